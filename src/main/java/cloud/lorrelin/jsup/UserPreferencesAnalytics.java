/*
 * Declares read-only queries over stored preferences, split by value type: boolean, integer,
 * float, string and set. For each type the queries narrow in steps: the categories in use, then
 * the preference names within one category, then each user's value for one category and name, and
 * finally the users holding one given value. Every query returns an immutable Guava collection and
 * reports storage failures as IOException.
 */
package cloud.lorrelin.jsup;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Range;

import java.io.IOException;

/** Analytics for the user preferences db. */
public interface UserPreferencesAnalytics {
  /**
   * There is one category listing per value type, so a caller who wants every category must query
   * each type.
   */
  ImmutableSet<String> getBooleanCategories() throws IOException;
  ImmutableSet<String> getIntegerCategories() throws IOException;
  ImmutableSet<String> getFloatCategories() throws IOException;
  ImmutableSet<String> getStringCategories() throws IOException;
  ImmutableSet<String> getSetCategories() throws IOException;

  ImmutableSet<String> getBooleanPreferenceNames(String category) throws IOException;
  ImmutableSet<String> getIntegerPreferenceNames(String category) throws IOException;
  ImmutableSet<String> getFloatPreferenceNames(String category) throws IOException;
  ImmutableSet<String> getStringPreferenceNames(String category) throws IOException;
  ImmutableSet<String> getSetPreferenceNames(String category) throws IOException;

  /**
   * The result is keyed by user name, so each user appears at most once for a given category and
   * preference name.
   */
  ImmutableMap<String, Boolean> getBooleanPreferencesByUser(String category, String preferenceName) throws IOException;
  ImmutableSet<String> getUsersWithBooleanPreference(String category, String preferenceName, boolean value)
          throws IOException;

  ImmutableMap<String, Integer> getIntegerPreferencesByUser(String category, String preferenceName) throws IOException;
  /**
   * This overload keeps only values inside the Guava Range, whose bounds can each be open, closed
   * or absent.
   */
  ImmutableMap<String, Integer> getIntegerPreferencesByUser(String category, String preferenceName,
                                                Range<Integer> valueRange) throws IOException;
  ImmutableSet<String> getUsersWithIntegerPreference(String category, String preferenceName, int value)
          throws IOException;

  ImmutableMap<String, Float> getFloatPreferencesByUser(String category, String preferenceName) throws IOException;
  ImmutableMap<String, Float> getFloatPreferencesByUser(String category, String preferenceName, Range<Float> valueRange)
          throws IOException;
  ImmutableSet<String> getUsersWithFloatPreference(String category, String preferenceName, float value) throws IOException;

  ImmutableMap<String, String> getStringPreferencesByUser(String category, String preferenceName) throws IOException;
  /**
   * These three string filters match the stored value by prefix, suffix or substring and return
   * the same user-to-value map as the unfiltered query.
   */
  ImmutableMap<String, String> getStringPreferencesByUserStartingWith(
      String category, String preferenceName, String valuePrefix) throws IOException;
  ImmutableMap<String, String> getStringPreferencesByUserEndingWith(
      String category, String preferenceName, String valueSuffix) throws IOException;
  ImmutableMap<String, String> getStringPreferencesByUserContaining(
      String category, String preferenceName, String valueSubstring) throws IOException;
  ImmutableSet<String> getUsersWithStringPreference(String category, String preferenceName, String value)
          throws IOException;

  /**
   * A set preference gives one user many values, so the multimap key is the user name and each of
   * its entries is one element of that user's set.
   */
  ImmutableSetMultimap<String, String> getSetPreferencesByUser(String category, String preferenceName)
          throws IOException;
  /**
   * The value is a single element to look for in each user's set, not a whole set to compare.
   */
  ImmutableSet<String> getUsersWhoseSetPreferenceHas(String category, String preferenceName, String value)
          throws IOException;
}
