/*
 * Runs read-only analytics queries over five preference tables that hold boolean, integer, float,
 * string and set values. Each row is keyed by category, key and username. Every public method
 * opens a fresh jOOQ context through createDslContext, runs one SELECT with equality filters and
 * sometimes a value filter, and copies the rows into a Guava immutable set, map or multimap. The
 * class keeps no state between calls apart from the injected DataSource and dialect, so calls can
 * come in any order. Any jOOQ DataAccessException is rethrown as an IOException whose message
 * names the table and the filter arguments.
 */
package cloud.lorrelin.jsup;

import static cloud.lorrelin.jsup.jooq.generated.Tables.BOOLEAN_PREFERENCES;
import static cloud.lorrelin.jsup.jooq.generated.Tables.FLOAT_PREFERENCES;
import static cloud.lorrelin.jsup.jooq.generated.Tables.INTEGER_PREFERENCES;
import static cloud.lorrelin.jsup.jooq.generated.Tables.SET_PREFERENCES;
import static cloud.lorrelin.jsup.jooq.generated.Tables.STRING_PREFERENCES;

import com.google.common.collect.BoundType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Range;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.Record2;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.SelectConditionStep;
import org.jooq.TableField;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jooq.impl.TableImpl;

/**
 * Only the two final fields set in the constructor are held, so the single shared instance carries
 * nothing from one query to the next.
 */
@Singleton
class UserPreferencesAnalyticsImpl implements UserPreferencesAnalytics {
    /**
     * Each query takes its connection from this DataSource, through the context that
     * createDslContext builds on every call.
     */
    private final DataSource dataSource;
    /**
     * Tells jOOQ which SQL dialect to render. It must match the database behind dataSource, or the
     * generated SQL may not run there.
     */
    private final SQLDialect sqlDialect;

    /**
     * The qualifier annotations choose which bound DataSource and SQLDialect are injected. A plain
     * DataSource binding would not satisfy this constructor.
     */
    @Inject
    UserPreferencesAnalyticsImpl(@UserPreferencesModule.UserPreferencesInternal DataSource dataSource,
                                 @UserPreferencesModule.UserPreferences SQLDialect sqlDialect) {
        this.dataSource = dataSource;
        this.sqlDialect = sqlDialect;
    }

    /**
     * The five category getters differ only in the table and column they pass to getCategories.
     */
    @Override
    public ImmutableSet<String> getBooleanCategories() throws IOException {
        return getCategories(BOOLEAN_PREFERENCES, BOOLEAN_PREFERENCES.CATEGORY);
    }

    @Override
    public ImmutableSet<String> getIntegerCategories() throws IOException {
        return getCategories(INTEGER_PREFERENCES, INTEGER_PREFERENCES.CATEGORY);
    }

    @Override
    public ImmutableSet<String> getFloatCategories() throws IOException {
        return getCategories(FLOAT_PREFERENCES, FLOAT_PREFERENCES.CATEGORY);
    }

    @Override
    public ImmutableSet<String> getStringCategories() throws IOException {
        return getCategories(STRING_PREFERENCES, STRING_PREFERENCES.CATEGORY);
    }

    @Override
    public ImmutableSet<String> getSetCategories() throws IOException {
        return getCategories(SET_PREFERENCES, SET_PREFERENCES.CATEGORY);
    }

    /**
     * Reads the category column from every row of the table, so the database returns one row per
     * stored preference, not one per category. The ImmutableSet builder collapses the repeats, so
     * three rows with category "ui" give a single "ui". Set order follows the order in which the
     * database returned the rows.
     */
    private ImmutableSet<String> getCategories(TableImpl<?> table, TableField<?, String> categoryField) throws IOException {
        try {
            // No WHERE clause and no DISTINCT, so the transfer grows with the table size, not with
            // the number of distinct categories.
            final Result<Record1<String>> result = createDslContext().
                    select(categoryField).
                    from(table).
                    fetch();
            // An empty result returns the shared empty set and never creates a builder.
            if (result.isEmpty()) {
                return ImmutableSet.of();
            }
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            // Guava builders reject null elements, so a row with a null category throws
            // NullPointerException here. That exception is not a DataAccessException and is not
            // turned into an IOException.
            for (Record1<String> record : result) {
                builder.add(record.value1());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            // Only jOOQ data-access failures are wrapped. The cause is kept so the underlying SQL
            // error stays visible to callers.
            throw new IOException("Failed to fetch categories from: " + table.getName(), dae);
        }
    }

    /**
     * Each typed name getter passes its table, category column, the caller's category and key
     * column to getPreferenceNames.
     */
    @Override
    public ImmutableSet<String> getBooleanPreferenceNames(String category) throws IOException {
        return getPreferenceNames(BOOLEAN_PREFERENCES, BOOLEAN_PREFERENCES.CATEGORY, category, BOOLEAN_PREFERENCES.KEY);
    }

    @Override
    public ImmutableSet<String> getIntegerPreferenceNames(String category) throws IOException {
        return getPreferenceNames(INTEGER_PREFERENCES, INTEGER_PREFERENCES.CATEGORY, category, INTEGER_PREFERENCES.KEY);
    }

    @Override
    public ImmutableSet<String> getFloatPreferenceNames(String category) throws IOException {
        return getPreferenceNames(FLOAT_PREFERENCES, FLOAT_PREFERENCES.CATEGORY, category, FLOAT_PREFERENCES.KEY);
    }

    @Override
    public ImmutableSet<String> getStringPreferenceNames(String category) throws IOException {
        return getPreferenceNames(STRING_PREFERENCES, STRING_PREFERENCES.CATEGORY, category, STRING_PREFERENCES.KEY);
    }

    @Override
    public ImmutableSet<String> getSetPreferenceNames(String category) throws IOException {
        return getPreferenceNames(SET_PREFERENCES, SET_PREFERENCES.CATEGORY, category, SET_PREFERENCES.KEY);
    }

    /**
     * Returns the distinct keys stored under one category. Each user who has a value for a key
     * adds a row, so the set removes the repeats: two users with key "theme" in category "ui" give
     * {"theme"}.
     */
    private ImmutableSet<String> getPreferenceNames(TableImpl<?> table,
                                                    TableField<?, String> categoryField,
                                                    String categoryValue,
                                                    TableField<?, String> keyField) throws IOException {
        try {
            // An equality test on the category; a category that matches no rows yields an empty
            // set, not an error.
            final Result<Record1<String>> result = createDslContext().
                    select(keyField).
                    from(table).
                    where(categoryField.eq(categoryValue)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableSet.of();
            }
            // Insertion order follows the database row order, and a later duplicate key is
            // ignored.
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            for (Record1<String> record : result) {
                builder.add(record.value1());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            // The message carries both the table name and the requested category, so a failure can
            // be traced to its inputs.
            throw new IOException(String.format("Failed to fetch preferences from %s for category %s", table.getName(), categoryValue), dae);
        }
    }

    /**
     * Maps each username to its stored value for one category/key pair. The value column is a
     * Byte, and any non-zero byte is read as true.
     */
    @Override
    public ImmutableMap<String, Boolean> getBooleanPreferencesByUser(String category, String preferenceName) throws IOException {
        try {
            // Username and value come back together so the map can be built in one pass.
            final Result<Record2<String, Byte>> result = createDslContext().
                    select(BOOLEAN_PREFERENCES.USERNAME, BOOLEAN_PREFERENCES.VALUE).
                    from(BOOLEAN_PREFERENCES).
                    where(BOOLEAN_PREFERENCES.CATEGORY.eq(category)).
                    and(BOOLEAN_PREFERENCES.KEY.eq(preferenceName)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            // ImmutableMap.Builder.build throws IllegalArgumentException if the same username
            // appears twice. The method therefore relies on each user having at most one row per
            // category and key.
            final ImmutableMap.Builder<String, Boolean> builder = ImmutableMap.builder();
            for (Record2<String, Byte> record : result) {
                // The comparison unboxes the Byte, so a null value column would throw
                // NullPointerException. A stored 2 maps to true, the same as 1.
                builder.put(record.value1(), record.value2() != 0);
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s", BOOLEAN_PREFERENCES.getName(), category, preferenceName), dae);
        }
    }

    /**
     * Lists the users whose stored byte equals the encoding of the requested boolean.
     */
    @Override
    public ImmutableSet<String> getUsersWithBooleanPreference(String category, String preferenceName, boolean value) throws IOException {
        try {
            // true is encoded as 1 and false as 0. The match is exact, so a row holding 2 counts
            // as true in getBooleanPreferencesByUser but is not returned here for true.
            final byte byteValue = value ? (byte) 1 : (byte) 0;
            // All three filters are combined with AND, so only rows matching category, key and
            // value at once are returned.
            final Result<Record1<String>> result = createDslContext().
                    select(BOOLEAN_PREFERENCES.USERNAME).
                    from(BOOLEAN_PREFERENCES).
                    where(BOOLEAN_PREFERENCES.CATEGORY.eq(category)).
                    and(BOOLEAN_PREFERENCES.KEY.eq(preferenceName)).
                    and(BOOLEAN_PREFERENCES.VALUE.eq(byteValue)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableSet.of();
            }
            // The set removes any repeated username, so duplicate rows do not raise an error here,
            // unlike in the map-building methods.
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            for (Record1<String> record : result) {
                builder.add(record.value1());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch users from %s for %s/%s with value %s", BOOLEAN_PREFERENCES.getName(), category, preferenceName, value), dae);
        }
    }

    /**
     * Returns every user's integer for one category and key, with no value filter. The range
     * overload also falls back to this method.
     */
    @Override
    public ImmutableMap<String, Integer> getIntegerPreferencesByUser(String category, String preferenceName) throws IOException {
        try {
            final Result<Record2<String, Integer>> result = createDslContext().
                    select(INTEGER_PREFERENCES.USERNAME, INTEGER_PREFERENCES.VALUE).
                    from(INTEGER_PREFERENCES).
                    where(INTEGER_PREFERENCES.CATEGORY.eq(category)).
                    and(INTEGER_PREFERENCES.KEY.eq(preferenceName)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            // As with the boolean map, a repeated username makes build throw
            // IllegalArgumentException, which is not converted to IOException.
            final ImmutableMap.Builder<String, Integer> builder = ImmutableMap.builder();
            for (Record2<String, Integer> record : result) {
                builder.put(record.value1(), record.value2());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s", INTEGER_PREFERENCES.getName(), category, preferenceName), dae);
        }
    }

    /**
     * Turns a Guava Range into SQL bounds on the value column, adding one comparison for each
     * bound that is present. For example, Range.closedOpen(5, 10) becomes VALUE >= 5 AND VALUE <
     * 10, and Range.greaterThan(3) becomes only VALUE > 3.
     */
    @Override
    public ImmutableMap<String, Integer> getIntegerPreferencesByUser(String category, String preferenceName, Range<Integer> range) throws IOException {
        // Range.all() has neither bound, so it delegates to the unfiltered query. The result is
        // the same as applying no value predicate.
        if (!range.hasLowerBound() && !range.hasUpperBound()) {
            return getIntegerPreferencesByUser(category, preferenceName);
        }
        try {
            // The query is kept as a mutable reference because each and() returns a new step, and
            // the bound predicates below are appended conditionally.
            SelectConditionStep<Record2<String, Integer>> query = createDslContext().
                    select(INTEGER_PREFERENCES.USERNAME, INTEGER_PREFERENCES.VALUE).
                    from(INTEGER_PREFERENCES).
                    where(INTEGER_PREFERENCES.CATEGORY.eq(category)).
                    and(INTEGER_PREFERENCES.KEY.eq(preferenceName));
            // The lower endpoint can only be read when a lower bound exists; Range.lowerEndpoint
            // throws IllegalStateException otherwise, hence the guard.
            if (range.hasLowerBound()) {
                // A CLOSED bound includes the endpoint (>=), while OPEN excludes it (>). So
                // atLeast(5) keeps a stored 5, and greaterThan(5) drops it.
                if (range.lowerBoundType().equals(BoundType.CLOSED)) {
                    query = query.and(INTEGER_PREFERENCES.VALUE.ge(range.lowerEndpoint()));
                } else {
                    query = query.and(INTEGER_PREFERENCES.VALUE.gt(range.lowerEndpoint()));
                }
            }

            // The upper bound is handled the same way: CLOSED maps to <= and OPEN maps to <.
            if (range.hasUpperBound()) {
                if (range.upperBoundType().equals(BoundType.CLOSED)) {
                    query = query.and(INTEGER_PREFERENCES.VALUE.le(range.upperEndpoint()));
                } else {
                    query = query.and(INTEGER_PREFERENCES.VALUE.lt(range.upperEndpoint()));
                }
            }
            // An empty Guava range such as closedOpen(5, 5) renders as VALUE >= 5 AND VALUE < 5.
            // It matches no rows and ends in the empty-map return below.
            final Result<Record2<String, Integer>> result = query.fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            // Rows come back already filtered by the database; the loop only copies them.
            final ImmutableMap.Builder<String, Integer> builder = ImmutableMap.builder();
            for (Record2<String, Integer> record : result) {
                builder.put(record.value1(), record.value2());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s and range %s", INTEGER_PREFERENCES.getName(), category, preferenceName, range.toString()), dae);
        }
    }

    /**
     * Exact integer match on value; the result is the set of usernames holding that value for the
     * category and key.
     */
    @Override
    public ImmutableSet<String> getUsersWithIntegerPreference(String category, String preferenceName, int value) throws IOException {
        try {
            final Result<Record1<String>> result = createDslContext().
                    select(INTEGER_PREFERENCES.USERNAME).
                    from(INTEGER_PREFERENCES).
                    where(INTEGER_PREFERENCES.CATEGORY.eq(category)).
                    and(INTEGER_PREFERENCES.KEY.eq(preferenceName)).
                    and(INTEGER_PREFERENCES.VALUE.eq(value)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableSet.of();
            }
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            for (Record1<String> record : result) {
                builder.add(record.value1());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch users from %s for %s/%s with value %s", INTEGER_PREFERENCES.getName(), category, preferenceName, value), dae);
        }
    }

    /**
     * The float table stores values as Double, so each value is narrowed to float on the way out.
     */
    @Override
    public ImmutableMap<String, Float> getFloatPreferencesByUser(String category, String preferenceName) throws IOException {
        try {
            // The record type is Double because of the column type, even though the method exposes
            // Float.
            final Result<Record2<String, Double>> result = createDslContext().
                    select(FLOAT_PREFERENCES.USERNAME, FLOAT_PREFERENCES.VALUE).
                    from(FLOAT_PREFERENCES).
                    where(FLOAT_PREFERENCES.CATEGORY.eq(category)).
                    and(FLOAT_PREFERENCES.KEY.eq(preferenceName)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            final ImmutableMap.Builder<String, Float> builder = ImmutableMap.builder();
            for (Record2<String, Double> record : result) {
                // floatValue rounds a stored double to the nearest float, so values with more
                // precision than a float can hold come back rounded. A null column value would
                // throw NullPointerException on this call.
                builder.put(record.value1(), record.value2().floatValue());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s", FLOAT_PREFERENCES.getName(), category, preferenceName), dae);
        }
    }

    /**
     * Same bound translation as the integer range overload. The difference is that Float endpoints
     * are widened to double so they can be compared with the Double column.
     */
    @Override
    public ImmutableMap<String, Float> getFloatPreferencesByUser(String category, String preferenceName, Range<Float> range) throws IOException {
        if (!range.hasLowerBound() && !range.hasUpperBound()) {
            return getFloatPreferencesByUser(category, preferenceName);
        }
        try {
            SelectConditionStep<Record2<String, Double>> query = createDslContext().
                    select(FLOAT_PREFERENCES.USERNAME, FLOAT_PREFERENCES.VALUE).
                    from(FLOAT_PREFERENCES).
                    where(FLOAT_PREFERENCES.CATEGORY.eq(category)).
                    and(FLOAT_PREFERENCES.KEY.eq(preferenceName));
            if (range.hasLowerBound()) {
                if (range.lowerBoundType().equals(BoundType.CLOSED)) {
                    // The cast unboxes the Float endpoint and widens it to double. For example,
                    // Range.atLeast(0.5f) becomes VALUE >= 0.5, since 0.5 is exact in both types.
                    query = query.and(FLOAT_PREFERENCES.VALUE.ge((double) range.lowerEndpoint()));
                } else {
                    query = query.and(FLOAT_PREFERENCES.VALUE.gt((double) range.lowerEndpoint()));
                }
            }

            if (range.hasUpperBound()) {
                if (range.upperBoundType().equals(BoundType.CLOSED)) {
                    query = query.and(FLOAT_PREFERENCES.VALUE.le((double) range.upperEndpoint()));
                } else {
                    query = query.and(FLOAT_PREFERENCES.VALUE.lt((double) range.upperEndpoint()));
                }
            }
            // Filtering is done in SQL against the widened endpoints. The narrowing to float
            // happens only when the rows are copied into the map.
            final Result<Record2<String, Double>> result = query.fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            final ImmutableMap.Builder<String, Float> builder = ImmutableMap.builder();
            for (Record2<String, Double> record : result) {
                builder.put(record.value1(), record.value2().floatValue());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s and range %s", FLOAT_PREFERENCES.getName(), category, preferenceName, range.toString()), dae);
        }
    }

    /**
     * Matches rows whose stored double equals the float argument widened to double. A stored
     * double that is not exactly representable as a float therefore never equals any float
     * argument.
     */
    @Override
    public ImmutableSet<String> getUsersWithFloatPreference(String category, String preferenceName, float value) throws IOException {
        try {
            // The value is passed through Double.valueOf(value), so the SQL parameter is the
            // float's exact double form.
            final Result<Record1<String>> result = createDslContext().
                    select(FLOAT_PREFERENCES.USERNAME).
                    from(FLOAT_PREFERENCES).
                    where(FLOAT_PREFERENCES.CATEGORY.eq(category)).
                    and(FLOAT_PREFERENCES.KEY.eq(preferenceName)).
                    and(FLOAT_PREFERENCES.VALUE.eq(Double.valueOf(value))).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableSet.of();
            }
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            for (Record1<String> record : result) {
                builder.add(record.value1());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch users from %s for %s/%s with value %s", FLOAT_PREFERENCES.getName(), category, preferenceName, value), dae);
        }
    }

    /**
     * Returns each user's string for one category and key. Duplicate usernames make build throw,
     * as in the other map getters.
     */
    @Override
    public ImmutableMap<String, String> getStringPreferencesByUser(String category, String preferenceName) throws IOException {
        try {
            final Result<Record2<String, String>> result = createDslContext().
                    select(STRING_PREFERENCES.USERNAME, STRING_PREFERENCES.VALUE).
                    from(STRING_PREFERENCES).
                    where(STRING_PREFERENCES.CATEGORY.eq(category)).
                    and(STRING_PREFERENCES.KEY.eq(preferenceName)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            for (Record2<String, String> record : result) {
                builder.put(record.value1(), record.value2());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s", STRING_PREFERENCES.getName(), category, preferenceName), dae);
        }
    }

    /**
     * Keeps only values that begin with the given text. The prefix test runs in the database
     * through jOOQ's startsWith predicate.
     */
    @Override
    public ImmutableMap<String, String> getStringPreferencesByUserStartingWith(String category, String preferenceName, String startsWith) throws IOException {
        try {
            // The prefix filter is added after the category and key filters, so all three apply
            // together.
            final Result<Record2<String, String>> result = createDslContext().
                    select(STRING_PREFERENCES.USERNAME, STRING_PREFERENCES.VALUE).
                    from(STRING_PREFERENCES).
                    where(STRING_PREFERENCES.CATEGORY.eq(category)).
                    and(STRING_PREFERENCES.KEY.eq(preferenceName)).
                    and(STRING_PREFERENCES.VALUE.startsWith(startsWith)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            for (Record2<String, String> record : result) {
                builder.put(record.value1(), record.value2());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s starting with %s", STRING_PREFERENCES.getName(), category, preferenceName, startsWith), dae);
        }
    }

    /**
     * Same as the prefix variant, but the value must end with the given text, using jOOQ's
     * endsWith predicate.
     */
    @Override
    public ImmutableMap<String, String> getStringPreferencesByUserEndingWith(String category, String preferenceName, String endsWith) throws IOException {
        try {
            final Result<Record2<String, String>> result = createDslContext().
                    select(STRING_PREFERENCES.USERNAME, STRING_PREFERENCES.VALUE).
                    from(STRING_PREFERENCES).
                    where(STRING_PREFERENCES.CATEGORY.eq(category)).
                    and(STRING_PREFERENCES.KEY.eq(preferenceName)).
                    and(STRING_PREFERENCES.VALUE.endsWith(endsWith)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            for (Record2<String, String> record : result) {
                builder.put(record.value1(), record.value2());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s ending with %s", STRING_PREFERENCES.getName(), category, preferenceName, endsWith), dae);
        }
    }

    /**
     * Keeps values that contain the given text anywhere, using jOOQ's contains predicate.
     * Otherwise it matches the prefix and suffix variants.
     */
    @Override
    public ImmutableMap<String, String> getStringPreferencesByUserContaining(String category, String preferenceName, String containing) throws IOException {
        try {
            final Result<Record2<String, String>> result = createDslContext().
                    select(STRING_PREFERENCES.USERNAME, STRING_PREFERENCES.VALUE).
                    from(STRING_PREFERENCES).
                    where(STRING_PREFERENCES.CATEGORY.eq(category)).
                    and(STRING_PREFERENCES.KEY.eq(preferenceName)).
                    and(STRING_PREFERENCES.VALUE.contains(containing)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableMap.of();
            }
            final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
            for (Record2<String, String> record : result) {
                builder.put(record.value1(), record.value2());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s containing %s", STRING_PREFERENCES.getName(), category, preferenceName, containing), dae);
        }
    }

    /**
     * Exact string equality on value; usernames are collected into a set, so repeated rows do not
     * fail.
     */
    @Override
    public ImmutableSet<String> getUsersWithStringPreference(String category, String preferenceName, String value) throws IOException {
        try {
            final Result<Record1<String>> result = createDslContext().
                    select(STRING_PREFERENCES.USERNAME).
                    from(STRING_PREFERENCES).
                    where(STRING_PREFERENCES.CATEGORY.eq(category)).
                    and(STRING_PREFERENCES.KEY.eq(preferenceName)).
                    and(STRING_PREFERENCES.VALUE.eq(value)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableSet.of();
            }
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            for (Record1<String> record : result) {
                builder.add(record.value1());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch users from %s for %s/%s with value %s", STRING_PREFERENCES.getName(), category, preferenceName, value), dae);
        }
    }

    /**
     * A set preference is stored as one row per member. A multimap gathers all members of a user
     * under that username: rows (alice, red) and (alice, blue) give alice -> {red, blue}.
     */
    @Override
    public ImmutableSetMultimap<String, String> getSetPreferencesByUser(String category, String preferenceName) throws IOException {
        try {
            final Result<Record2<String, String>> result = createDslContext().
                    select(SET_PREFERENCES.USERNAME, SET_PREFERENCES.VALUE).
                    from(SET_PREFERENCES).
                    where(SET_PREFERENCES.CATEGORY.eq(category)).
                    and(SET_PREFERENCES.KEY.eq(preferenceName)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableSetMultimap.of();
            }
            // ImmutableSetMultimap accepts repeated keys, so several rows per user are expected
            // here. An identical username/value pair is stored only once.
            final ImmutableSetMultimap.Builder<String, String> builder = ImmutableSetMultimap.builder();
            for (Record2<String, String> record : result) {
                builder.put(record.value1(), record.value2());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch preferences by user from %s for %s/%s", SET_PREFERENCES.getName(), category, preferenceName), dae);
        }
    }

    /**
     * Finds users whose set includes the given member. This is an equality test on the per-member
     * rows.
     */
    @Override
    public ImmutableSet<String> getUsersWhoseSetPreferenceHas(String category, String preferenceName, String value) throws IOException {
        try {
            // A user matches if any one of their member rows equals value. The builder keeps each
            // username once.
            final Result<Record1<String>> result = createDslContext().
                    select(SET_PREFERENCES.USERNAME).
                    from(SET_PREFERENCES).
                    where(SET_PREFERENCES.CATEGORY.eq(category)).
                    and(SET_PREFERENCES.KEY.eq(preferenceName)).
                    and(SET_PREFERENCES.VALUE.eq(value)).
                    fetch();
            if (result.isEmpty()) {
                return ImmutableSet.of();
            }
            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
            for (Record1<String> record : result) {
                builder.add(record.value1());
            }
            return builder.build();
        } catch (DataAccessException dae) {
            throw new IOException(String.format("Failed to fetch users from %s for %s/%s which has value %s", SET_PREFERENCES.getName(), category, preferenceName, value), dae);
        }
    }

    /**
     * Builds a new DSLContext on every call instead of keeping one in a field. Connection handling
     * is left to the injected DataSource, and the context is not reused across queries.
     */
    private DSLContext createDslContext() {
        return DSL.using(dataSource, sqlDialect);
    }
}
