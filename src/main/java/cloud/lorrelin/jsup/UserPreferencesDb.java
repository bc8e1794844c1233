/*
 * Stores each user's preferences, addressed by user name, category and key, with a getter and
 * setter per scalar type plus add and remove operations for string sets. Scalar getters return
 * null when no entry exists, and passing null to a scalar setter removes the entry.
 */
package cloud.lorrelin.jsup;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nullable;

public interface UserPreferencesDb {
  @Nullable Boolean getBoolean(String userName, String category, String key) throws IOException;
  void setBoolean(String userName, String category, String key, @Nullable Boolean value) throws IOException;

  @Nullable Integer getInteger(String userName, String category, String key) throws IOException;
  void setInteger(String userName, String category, String key, @Nullable Integer value) throws IOException;

  @Nullable Float getFloat(String userName, String category, String key) throws IOException;
  void setFloat(String userName, String category, String key, @Nullable Float value) throws IOException;

  @Nullable String getString(String userName, String category, String key) throws IOException;
  void setString(String userName, String category, String key, @Nullable String value) throws IOException;

  /**
   * The result is never null; a set with no elements comes back empty.
   */
  ImmutableSet<String> getSet(String userName, String category, String key) throws IOException;
  void addToSet(String userName, String category, String key, Set<String> values) throws IOException;
  /**
   * A null values argument clears the whole set, while a non-null one removes only the listed
   * elements.
   */
  void removeFromSet(String userName, String category, String key, @Nullable Set<String> values) throws IOException;
}
