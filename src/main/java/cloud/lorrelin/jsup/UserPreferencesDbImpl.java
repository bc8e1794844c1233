/*
 * Implements the per-user preference store over a SQL database through jOOQ, with one table per
 * value type and rows addressed by user name, category and key. Each call builds a fresh
 * DSLContext from the injected DataSource and dialect, runs a single query or a loop of single-row
 * statements, and turns any jOOQ DataAccessException into an IOException naming the table and the
 * coordinates. Scalar setters delete on null and upsert otherwise, so each scalar table keeps at
 * most one row per coordinate. Set values are stored as one row per element.
 */
package cloud.lorrelin.jsup;

import cloud.lorrelin.jsup.jooq.generated.Tables;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;

/**
 * A single shared instance is enough because the only state is the two final fields set at
 * construction.
 */
@Singleton
class UserPreferencesDbImpl implements UserPreferencesDb {
  private final DataSource dataSource;
  /**
   * Besides configuring every DSLContext, the dialect selects which insert statement addToSet
   * uses.
   */
  private final SQLDialect sqlDialect;

  @Inject
  UserPreferencesDbImpl(@UserPreferencesModule.UserPreferencesInternal DataSource dataSource,
      @UserPreferencesModule.UserPreferences SQLDialect sqlDialect) {
    this.dataSource = dataSource;
    this.sqlDialect = sqlDialect;
  }

  @Override @Nullable
  public Boolean getBoolean(final String userName, final String category, final String key) throws IOException {
    try {
      final Result<Record> result = createDslContext().select()
          .from(Tables.BOOLEAN_PREFERENCES)
          .where(Tables.BOOLEAN_PREFERENCES.USERNAME.eq(userName))
          .and(Tables.BOOLEAN_PREFERENCES.CATEGORY.eq(category))
          .and(Tables.BOOLEAN_PREFERENCES.KEY.eq(key))
          .fetch();
      if (result.isEmpty()) {
        // A missing row returns null, the same state a null setBoolean produces by deleting the
        // row.
        return null;
      }

      // Booleans are stored as a byte: setBoolean writes 1 for true and 0 for false, and any
      // nonzero byte reads back as true.
      return result.get(0).get(Tables.BOOLEAN_PREFERENCES.VALUE) != 0;
    } catch (DataAccessException dae) {
      throw new IOException(String.format("Failed to fetch from %s %s/%s/%s",
          Tables.BOOLEAN_PREFERENCES.getName(), userName, category, key), dae);
    }
  }

  @Override
  public void setBoolean(final String userName, final String category, final String key, @Nullable Boolean value)
      throws IOException {
    try {
      if (value == null) {
        // Null means "unset", so the row is deleted rather than stored with a null value.
        createDslContext().delete(Tables.BOOLEAN_PREFERENCES)
            .where(Tables.BOOLEAN_PREFERENCES.USERNAME.eq(userName))
            .and(Tables.BOOLEAN_PREFERENCES.CATEGORY.eq(category))
            .and(Tables.BOOLEAN_PREFERENCES.KEY.eq(key))
            .execute();
      } else {
        byte byteValue = value ? (byte) 1 : (byte) 0;
        // The merge is keyed on user name, category and key, so it updates an existing row or
        // inserts a new one, keeping at most one row per coordinate.
        createDslContext().mergeInto(Tables.BOOLEAN_PREFERENCES,
                DSL.field(Tables.BOOLEAN_PREFERENCES.USERNAME), DSL.field(Tables.BOOLEAN_PREFERENCES.CATEGORY),
                DSL.field(Tables.BOOLEAN_PREFERENCES.KEY), DSL.field(Tables.BOOLEAN_PREFERENCES.VALUE))
            .key(DSL.field(Tables.BOOLEAN_PREFERENCES.USERNAME),
                DSL.field(Tables.BOOLEAN_PREFERENCES.CATEGORY),
                DSL.field(Tables.BOOLEAN_PREFERENCES.KEY))
            .values(userName, category, key, byteValue)
            .execute();
      }
    } catch (DataAccessException dae) {
      // The value appears in the message so a failed write shows what was being saved.
      throw new IOException(String.format("Failed to save into %s %s/%s/%s: %s",
          Tables.BOOLEAN_PREFERENCES.getName(), userName, category, key, value), dae);
    }
  }

  @Override @Nullable
  public Integer getInteger(String userName, String category, String key) throws IOException {
    try {
      final Result<Record> result = createDslContext().select()
          .from(Tables.INTEGER_PREFERENCES)
          .where(Tables.INTEGER_PREFERENCES.USERNAME.eq(userName))
          .and(Tables.INTEGER_PREFERENCES.CATEGORY.eq(category))
          .and(Tables.INTEGER_PREFERENCES.KEY.eq(key))
          .fetch();
      if (result.isEmpty()) {
        return null;
      }

      // The upsert in setInteger keeps at most one row per coordinate, so taking the first row
      // returns the only value.
      return result.get(0).get(Tables.INTEGER_PREFERENCES.VALUE);
    } catch (DataAccessException dae) {
      throw new IOException(String.format("Failed to fetch from %s %s/%s/%s",
          Tables.INTEGER_PREFERENCES.getName(), userName, category, key), dae);
    }
  }

  @Override
  public void setInteger(String userName, String category, String key, @Nullable Integer value) throws IOException {
    try {
      if (value == null) {
        createDslContext().delete(Tables.INTEGER_PREFERENCES)
            .where(Tables.INTEGER_PREFERENCES.USERNAME.eq(userName))
            .and(Tables.INTEGER_PREFERENCES.CATEGORY.eq(category))
            .and(Tables.INTEGER_PREFERENCES.KEY.eq(key))
            .execute();
      } else {
        // This is the same upsert as for booleans; the Integer goes into the column unchanged.
        createDslContext().mergeInto(Tables.INTEGER_PREFERENCES,
                DSL.field(Tables.INTEGER_PREFERENCES.USERNAME), DSL.field(Tables.INTEGER_PREFERENCES.CATEGORY),
                DSL.field(Tables.INTEGER_PREFERENCES.KEY), DSL.field(Tables.INTEGER_PREFERENCES.VALUE))
            .key(DSL.field(Tables.INTEGER_PREFERENCES.USERNAME),
                DSL.field(Tables.INTEGER_PREFERENCES.CATEGORY),
                DSL.field(Tables.INTEGER_PREFERENCES.KEY))
            .values(userName, category, key, value)
            .execute();
      }
    } catch (DataAccessException dae) {
      throw new IOException(String.format("Failed to save into %s %s/%s/%s: %s",
          Tables.INTEGER_PREFERENCES.getName(), userName, category, key, value), dae);
    }
  }

  @Override @Nullable
  public Float getFloat(String userName, String category, String key) throws IOException {
    try {
      final Result<Record> result = createDslContext().select()
          .from(Tables.FLOAT_PREFERENCES)
          .where(Tables.FLOAT_PREFERENCES.USERNAME.eq(userName))
          .and(Tables.FLOAT_PREFERENCES.CATEGORY.eq(category))
          .and(Tables.FLOAT_PREFERENCES.KEY.eq(key))
          .fetch();
      if (result.isEmpty()) {
        return null;
      }

      // The column is read as a Double and narrowed to float. A value written by setFloat
      // comes back unchanged. Values with more precision than a float are rounded.
      return result.get(0).get(Tables.FLOAT_PREFERENCES.VALUE).floatValue();
    } catch (DataAccessException dae) {
      throw new IOException(String.format("Failed to fetch from %s %s/%s/%s",
          Tables.FLOAT_PREFERENCES.getName(), userName, category, key), dae);
    }
  }

  @Override
  public void setFloat(String userName, String category, String key, @Nullable Float value) throws IOException {
    try {
      if (value == null) {
        createDslContext().delete(Tables.FLOAT_PREFERENCES)
            .where(Tables.FLOAT_PREFERENCES.USERNAME.eq(userName))
            .and(Tables.FLOAT_PREFERENCES.CATEGORY.eq(category))
            .and(Tables.FLOAT_PREFERENCES.KEY.eq(key))
            .execute();
      } else {
        // The float is widened to double before storing. Widening is exact, so 0.1f is stored as
        // 0.100000001490116... and getFloat narrows it back to exactly 0.1f.
        createDslContext().mergeInto(Tables.FLOAT_PREFERENCES,
                DSL.field(Tables.FLOAT_PREFERENCES.USERNAME), DSL.field(Tables.FLOAT_PREFERENCES.CATEGORY),
                DSL.field(Tables.FLOAT_PREFERENCES.KEY), DSL.field(Tables.FLOAT_PREFERENCES.VALUE))
            .key(DSL.field(Tables.FLOAT_PREFERENCES.USERNAME),
                DSL.field(Tables.FLOAT_PREFERENCES.CATEGORY),
                DSL.field(Tables.FLOAT_PREFERENCES.KEY))
            .values(userName, category, key, value.doubleValue())
            .execute();
      }
    } catch (DataAccessException dae) {
      throw new IOException(String.format("Failed to save into %s %s/%s/%s: %s",
          Tables.FLOAT_PREFERENCES.getName(), userName, category, key, value), dae);
    }
  }

  @Override @Nullable
  public String getString(String userName, String category, String key) throws IOException {
    try {
      final Result<Record> result = createDslContext().select()
          .from(Tables.STRING_PREFERENCES)
          .where(Tables.STRING_PREFERENCES.USERNAME.eq(userName))
          .and(Tables.STRING_PREFERENCES.CATEGORY.eq(category))
          .and(Tables.STRING_PREFERENCES.KEY.eq(key))
          .fetch();
      if (result.isEmpty()) {
        return null;
      }

      return result.get(0).get(Tables.STRING_PREFERENCES.VALUE);
    } catch (DataAccessException dae) {
      throw new IOException(String.format("Failed to fetch from %s %s/%s/%s",
          Tables.STRING_PREFERENCES.getName(), userName, category, key), dae);
    }
  }

  @Override
  public void setString(String userName, String category, String key, @Nullable String value) throws IOException {
    try {
      if (value == null) {
        createDslContext().delete(Tables.STRING_PREFERENCES)
            .where(Tables.STRING_PREFERENCES.USERNAME.eq(userName))
            .and(Tables.STRING_PREFERENCES.CATEGORY.eq(category))
            .and(Tables.STRING_PREFERENCES.KEY.eq(key))
            .execute();
      } else {
        createDslContext().mergeInto(Tables.STRING_PREFERENCES,
                DSL.field(Tables.STRING_PREFERENCES.USERNAME), DSL.field(Tables.STRING_PREFERENCES.CATEGORY),
                DSL.field(Tables.STRING_PREFERENCES.KEY), DSL.field(Tables.STRING_PREFERENCES.VALUE))
            .key(DSL.field(Tables.STRING_PREFERENCES.USERNAME),
                DSL.field(Tables.STRING_PREFERENCES.CATEGORY),
                DSL.field(Tables.STRING_PREFERENCES.KEY))
            .values(userName, category, key, value)
            .execute();
      }
    } catch (DataAccessException dae) {
      throw new IOException(String.format("Failed to save into %s %s/%s/%s: %s",
          Tables.STRING_PREFERENCES.getName(), userName, category, key, value), dae);
    }
  }

  @Override
  public ImmutableSet<String> getSet(String userName, String category, String key) throws IOException {
    try {
      // Each element of a set is a separate row, so this query returns every element stored for
      // the coordinate.
      final Result<Record> result = createDslContext().select()
          .from(Tables.SET_PREFERENCES)
          .where(Tables.SET_PREFERENCES.USERNAME.eq(userName))
          .and(Tables.SET_PREFERENCES.CATEGORY.eq(category))
          .and(Tables.SET_PREFERENCES.KEY.eq(key))
          .fetch();
      if (result.isEmpty()) {
        // No rows means no set has been stored, which the caller sees as an empty set rather than
        // null.
        return ImmutableSet.of();
      }

      // Guava's set builder drops repeated values, so duplicate rows would still give one element
      // each.
      final ImmutableSet.Builder<String> builder = ImmutableSet.builder();
      for (final Record record : result) {
        builder.add(record.get(Tables.SET_PREFERENCES.VALUE));
      }
      return builder.build();
    } catch (DataAccessException dae) {
      throw new IOException(String.format("Failed to fetch from %s %s/%s/%s",
          Tables.SET_PREFERENCES.getName(), userName, category, key), dae);
    }
  }

  @Override
  public void addToSet(String userName, String category, String key, Set<String> values) throws IOException {
    // One context serves the whole loop, but each value runs as its own statement with no
    // enclosing transaction.
    final DSLContext dslContext = createDslContext();
    // An empty values set runs no statements. If a later value fails, the earlier ones stay
    // inserted and the IOException names the failing value.
    for (final String value : values) {
      try {
        if (sqlDialect.equals(SQLDialect.HSQLDB)) {
          // For HSQLDB the row is inserted and any row that collides with a unique key is skipped,
          // so adding an element already present is not an error.
          dslContext.insertInto(Tables.SET_PREFERENCES,
                  Tables.SET_PREFERENCES.USERNAME, Tables.SET_PREFERENCES.CATEGORY,
                  Tables.SET_PREFERENCES.KEY, Tables.SET_PREFERENCES.VALUE)
              .values(userName, category, key, value)
              .onDuplicateKeyIgnore()
              .execute();
        } else {
          // For other dialects the merge key covers all four columns, including the value. Adding
          // {"b","c"} to a set holding {"a","b"} therefore matches the existing "b" row and
          // inserts only "c", leaving a, b and c.
          dslContext.mergeInto(Tables.SET_PREFERENCES,
                  DSL.field(Tables.SET_PREFERENCES.USERNAME), DSL.field(Tables.SET_PREFERENCES.CATEGORY),
                  DSL.field(Tables.SET_PREFERENCES.KEY), DSL.field(Tables.SET_PREFERENCES.VALUE))
              .key(DSL.field(Tables.SET_PREFERENCES.USERNAME), DSL.field(Tables.SET_PREFERENCES.CATEGORY),
                  DSL.field(Tables.SET_PREFERENCES.KEY), DSL.field(Tables.SET_PREFERENCES.VALUE))
              .values(userName, category, key, value)
              .execute();
        }
      } catch (DataAccessException dae) {
        throw new IOException(String.format("Failed to add into %s %s/%s/%s: %s",
            Tables.SET_PREFERENCES.getName(), userName, category, key, value), dae);
      }
    }
  }

  @Override
  public void removeFromSet(String userName, String category, String key, @Nullable Set<String> values) throws IOException {
    final DSLContext dslContext = createDslContext();
    if (values == null) {
      try {
        // Null values clear the set by deleting every row for the coordinate in one statement. The
        // return statement skips the per-value loop.
        dslContext.delete(Tables.SET_PREFERENCES)
            .where(Tables.SET_PREFERENCES.USERNAME.eq(userName))
            .and(Tables.SET_PREFERENCES.CATEGORY.eq(category))
            .and(Tables.SET_PREFERENCES.KEY.eq(key))
            .execute();
        return;
      } catch (DataAccessException dae) {
        throw new IOException(String.format("Failed to remove all %s %s/%s/%s",
            Tables.SET_PREFERENCES.getName(), userName, category, key), dae);
      }
    }

    // Each listed value is deleted in its own statement, and values that are not stored delete
    // nothing. An empty set removes nothing, and a failure part-way leaves the earlier deletions
    // in place.
    for (final String value : values) {
      try {
        dslContext.delete(Tables.SET_PREFERENCES)
            .where(Tables.SET_PREFERENCES.USERNAME.eq(userName))
            .and(Tables.SET_PREFERENCES.CATEGORY.eq(category))
            .and(Tables.SET_PREFERENCES.KEY.eq(key))
            .and(Tables.SET_PREFERENCES.VALUE.eq(value))
            .execute();
      } catch (DataAccessException dae) {
        throw new IOException(String.format("Failed to remove from %s %s/%s/%s: %s",
            Tables.SET_PREFERENCES.getName(), userName, category, key, value), dae);
      }
    }
  }

  /**
   * The context is created from the injected DataSource on every call and is not cached, so
   * instances hold no connection state between calls.
   */
  private DSLContext createDslContext() {
    return DSL.using(dataSource, sqlDialect);
  }
}
