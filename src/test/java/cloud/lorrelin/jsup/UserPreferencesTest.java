/*
 * JUnit's Parameterized runner runs every test twice, once with H2 and once with HSQLDB. Before
 * each test a new in-memory database with a unique name is created, UserPreferencesModule is
 * installed over it, and the store and analytics objects are taken from the injector. Tests write
 * through UserPreferencesDb and check what it and UserPreferencesAnalytics return. The sql, count
 * and hasIndex helpers bypass the library with plain JDBC on the same DataSource to inspect the
 * schema, insert raw rows or drop a table.
 */
package cloud.lorrelin.jsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Range;
import com.google.inject.AbstractModule;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.hsqldb.jdbc.JDBCDataSource;
import org.jooq.SQLDialect;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Each job of the library, run through UserPreferencesModule as a caller installs it, on H2 and HSQLDB. */
@RunWith(Parameterized.class)
public class UserPreferencesTest {
  /**
   * Shared by all test instances and never reset, so each call to install gets a number no earlier
   * test used and no test sees another's rows.
   */
  private static final AtomicInteger DATABASES = new AtomicInteger();

  /**
   * The "{0}" pattern names each run after its dialect, so a failure report shows which database
   * it came from.
   */
  @Parameters(name = "{0}")
  public static Collection<Object[]> dialects() {
    // Each inner array is one run and holds the single constructor argument.
    return Arrays.asList(new Object[][] {{SQLDialect.H2}, {SQLDialect.HSQLDB}});
  }

  private final SQLDialect dialect;
  private DataSource dataSource;
  private UserPreferencesDb db;
  private UserPreferencesAnalytics analytics;

  public UserPreferencesTest(SQLDialect dialect) {
    this.dialect = dialect;
  }

  @Before
  public void install() {
    // The first test to run gets "jsup1", the next "jsup2", and so on, across both dialects.
    String name = "jsup" + DATABASES.incrementAndGet();
    if (dialect == SQLDialect.H2) {
      JdbcDataSource h2 = new JdbcDataSource();
      // Without DB_CLOSE_DELAY=-1, H2 would drop the in-memory database once no connection is
      // open. The helpers and the library each open their own connections, so the data must
      // outlive them.
      h2.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
      dataSource = h2;
    } else {
      JDBCDataSource hsqldb = new JDBCDataSource();
      hsqldb.setUrl("jdbc:hsqldb:mem:" + name);
      // SA is HSQLDB's default administrator user.
      hsqldb.setUser("SA");
      dataSource = hsqldb;
    }
    // By the time this returns, installCreatesSchemaAndTablesAndSecondStartKeepsThem expects the
    // jsup schema, its five tables and their indexes to exist.
    Injector injector = Guice.createInjector(new UserPreferencesModule(), bindings(dataSource, dialect));
    db = injector.getInstance(UserPreferencesDb.class);
    analytics = injector.getInstance(UserPreferencesAnalytics.class);
  }

  /**
   * A null argument leaves its binding out. missingBindingFailsInjectorCreation uses this to build
   * setups that lack the DataSource or the dialect.
   */
  private static AbstractModule bindings(final DataSource dataSource, final SQLDialect dialect) {
    return new AbstractModule() {
      @Override
      protected void configure() {
        if (dataSource != null) {
          bind(DataSource.class).annotatedWith(UserPreferencesModule.UserPreferences.class).toInstance(dataSource);
        }
        if (dialect != null) {
          bind(SQLDialect.class).annotatedWith(UserPreferencesModule.UserPreferences.class).toInstance(dialect);
        }
      }
    };
  }

  /**
   * Runs one statement on its own connection, outside the library. Try-with-resources closes the
   * statement and the connection even when the statement fails.
   */
  private void sql(String statement) throws SQLException {
    try (Connection connection = dataSource.getConnection(); Statement st = connection.createStatement()) {
      st.execute(statement);
    }
  }

  /**
   * Reads only the first column of the first row, so the query must return at least one row, as
   * count(*) does. On an empty result, getInt would throw.
   */
  private int count(String query) throws SQLException {
    try (Connection connection = dataSource.getConnection(); Statement st = connection.createStatement();
        ResultSet rs = st.executeQuery(query)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  private boolean hasIndex(String table) throws SQLException {
    // Passing unique=false lists all indexes, not only unique ones. The schema is given in
    // lowercase "jsup" to match the quoted schema name used in the raw SQL below.
    try (Connection connection = dataSource.getConnection();
        ResultSet rs = connection.getMetaData().getIndexInfo(null, "jsup", table, false, false)) {
      while (rs.next()) {
        // For example, the table SET_PREFERENCES must carry an index named I_SET_PREFERENCES.
        if (("I_" + table).equals(rs.getString("INDEX_NAME"))) {
          return true;
        }
      }
      return false;
    }
  }

  @Test
  public void installCreatesSchemaAndTablesAndSecondStartKeepsThem() throws Exception {
    // One table per value type: boolean, integer, float, string and set.
    assertEquals(5, count("select count(*) from information_schema.tables where table_schema = 'jsup'"));
    for (String type : Arrays.asList("BOOLEAN", "INTEGER", "FLOAT", "STRING", "SET")) {
      assertTrue(type, hasIndex(type + "_PREFERENCES"));
    }
    db.setInteger("ann", "ui", "size", 3);

    // A second injector over the same DataSource stands in for a restart. The stored 3 must still
    // read back and the table count must stay at five, so a repeated install may neither drop nor
    // duplicate tables.
    Injector again = Guice.createInjector(new UserPreferencesModule(), bindings(dataSource, dialect));
    assertEquals(Integer.valueOf(3), again.getInstance(UserPreferencesDb.class).getInteger("ann", "ui", "size"));
    assertEquals(5, count("select count(*) from information_schema.tables where table_schema = 'jsup'"));
  }

  @Test
  public void missingBindingFailsInjectorCreation() {
    // The first module lacks the dialect and the second lacks the DataSource. Each must make
    // injector creation fail with a message naming the UserPreferences annotation.
    for (AbstractModule partial : Arrays.asList(bindings(dataSource, null), bindings(null, dialect))) {
      try {
        Guice.createInjector(new UserPreferencesModule(), partial);
        fail("a missing @UserPreferences binding was accepted");
      } catch (CreationException expected) {
        assertTrue(expected.getMessage().contains("UserPreferences"));
      }
    }
  }

  @Test
  public void booleanPreference() throws IOException {
    db.setBoolean("ann", "ui", "dark", true);
    db.setBoolean("bob", "ui", "dark", false);
    assertEquals(Boolean.TRUE, db.getBoolean("ann", "ui", "dark"));
    assertEquals(Boolean.FALSE, db.getBoolean("bob", "ui", "dark"));
    db.setBoolean("ann", "ui", "dark", false);
    assertEquals(Boolean.FALSE, db.getBoolean("ann", "ui", "dark"));
    // Setting null clears the value. Bob's row under the same category and name stays, so clearing
    // affects one user only.
    db.setBoolean("ann", "ui", "dark", null);
    assertNull(db.getBoolean("ann", "ui", "dark"));
    assertEquals(Boolean.FALSE, db.getBoolean("bob", "ui", "dark"));
  }

  @Test
  public void integerPreference() throws IOException {
    db.setInteger("ann", "ui", "size", 12);
    db.setInteger("bob", "ui", "size", -4);
    assertEquals(Integer.valueOf(12), db.getInteger("ann", "ui", "size"));
    assertEquals(Integer.valueOf(-4), db.getInteger("bob", "ui", "size"));
    db.setInteger("ann", "ui", "size", 14);
    assertEquals(Integer.valueOf(14), db.getInteger("ann", "ui", "size"));
    db.setInteger("ann", "ui", "size", null);
    assertNull(db.getInteger("ann", "ui", "size"));
    assertEquals(Integer.valueOf(-4), db.getInteger("bob", "ui", "size"));
  }

  @Test
  public void floatPreference() throws IOException {
    db.setFloat("ann", "ui", "zoom", 0.1f);
    db.setFloat("bob", "ui", "zoom", 2.5f);
    assertEquals(Float.valueOf(0.1f), db.getFloat("ann", "ui", "zoom"));
    assertEquals(Float.valueOf(2.5f), db.getFloat("bob", "ui", "zoom"));
    db.setFloat("ann", "ui", "zoom", 1.75f);
    assertEquals(Float.valueOf(1.75f), db.getFloat("ann", "ui", "zoom"));
    db.setFloat("ann", "ui", "zoom", null);
    assertNull(db.getFloat("ann", "ui", "zoom"));
    assertEquals(Float.valueOf(2.5f), db.getFloat("bob", "ui", "zoom"));
  }

  @Test
  public void stringPreference() throws IOException {
    db.setString("ann", "ui", "theme", "solarized");
    db.setString("bob", "ui", "theme", "plain");
    assertEquals("solarized", db.getString("ann", "ui", "theme"));
    assertEquals("plain", db.getString("bob", "ui", "theme"));
    db.setString("ann", "ui", "theme", "dark");
    assertEquals("dark", db.getString("ann", "ui", "theme"));
    db.setString("ann", "ui", "theme", null);
    assertNull(db.getString("ann", "ui", "theme"));
    assertEquals("plain", db.getString("bob", "ui", "theme"));

    // 513 characters is one more than the 512 the failure message below refers to.
    char[] tooLong = new char[513];
    Arrays.fill(tooLong, 'x');
    try {
      db.setString("ann", "ui", "theme", new String(tooLong));
      fail("a value over 512 characters was stored");
    } catch (IOException expected) {
      // The write is expected to fail as an IOException whose message names the table.
      assertTrue(expected.getMessage().contains("STRING_PREFERENCES"));
    }
    // After the failed write the earlier cleared state still reads null, so a rejected value
    // leaves nothing behind.
    assertNull(db.getString("ann", "ui", "theme"));
  }

  @Test
  public void setPreference() throws IOException {
    // A set that was never written reads as an empty set, not null.
    assertEquals(ImmutableSet.of(), db.getSet("ann", "ui", "tags"));
    db.addToSet("ann", "ui", "tags", ImmutableSet.of("a", "b", "c"));
    // Adding "b" again does not duplicate it: the stored set becomes the union {a, b, c, d}.
    db.addToSet("ann", "ui", "tags", ImmutableSet.of("b", "d"));
    db.addToSet("bob", "ui", "tags", ImmutableSet.of("a"));
    assertEquals(ImmutableSet.of("a", "b", "c", "d"), db.getSet("ann", "ui", "tags"));
    assertEquals(ImmutableSetMultimap.of("ann", "a", "ann", "b", "ann", "c", "ann", "d", "bob", "a"),
        analytics.getSetPreferencesByUser("ui", "tags"));

    // Removing "absent", which was never added, is not an error; only "a" and "c" go.
    db.removeFromSet("ann", "ui", "tags", ImmutableSet.of("a", "c", "absent"));
    assertEquals(ImmutableSet.of("b", "d"), db.getSet("ann", "ui", "tags"));
    // A null element set removes the whole set for this user, while bob's set stays.
    db.removeFromSet("ann", "ui", "tags", null);
    assertEquals(ImmutableSet.of(), db.getSet("ann", "ui", "tags"));
    assertEquals(ImmutableSet.of("a"), db.getSet("bob", "ui", "tags"));
  }

  /**
   * Spreads seven values over three users, three categories and all five types. Each category or
   * name query below must then see only its own type's table.
   */
  private void storeOneOfEachType() throws IOException {
    db.setBoolean("ann", "ui", "dark", true);
    db.setBoolean("ann", "mail", "digest", false);
    db.setInteger("ann", "ui", "size", 12);
    db.setFloat("bob", "ui", "zoom", 1.5f);
    db.setFloat("bob", "audio", "volume", 0.5f);
    db.setString("bob", "ui", "theme", "plain");
    db.addToSet("cat", "mail", "lists", ImmutableSet.of("news", "sales"));
  }

  @Test
  public void categoriesInUse() throws IOException {
    // Categories are read from stored rows, so an empty table gives an empty set.
    assertEquals(ImmutableSet.of(), analytics.getBooleanCategories());
    storeOneOfEachType();
    db.setBoolean("bob", "ui", "dark", false);
    // Bob's "ui" row repeats ann's category and still appears once. ImmutableSet equality ignores
    // order.
    assertEquals(ImmutableSet.of("ui", "mail"), analytics.getBooleanCategories());
    assertEquals(ImmutableSet.of("ui"), analytics.getIntegerCategories());
    assertEquals(ImmutableSet.of("ui", "audio"), analytics.getFloatCategories());
    assertEquals(ImmutableSet.of("ui"), analytics.getStringCategories());
    assertEquals(ImmutableSet.of("mail"), analytics.getSetCategories());
  }

  @Test
  public void preferenceNamesUnderCategory() throws IOException {
    storeOneOfEachType();
    db.setBoolean("ann", "ui", "compact", true);
    db.setBoolean("bob", "ui", "dark", false);
    // Bob's second "dark" row appears once, and the float, string and integer names under "ui" are
    // not mixed in.
    assertEquals(ImmutableSet.of("dark", "compact"), analytics.getBooleanPreferenceNames("ui"));
    assertEquals(ImmutableSet.of("size"), analytics.getIntegerPreferenceNames("ui"));
    assertEquals(ImmutableSet.of("volume"), analytics.getFloatPreferenceNames("audio"));
    assertEquals(ImmutableSet.of("theme"), analytics.getStringPreferenceNames("ui"));
    assertEquals(ImmutableSet.of("lists"), analytics.getSetPreferenceNames("mail"));
    // "ui" is used only by other types, so the set table has no names under it.
    assertEquals(ImmutableSet.of(), analytics.getSetPreferenceNames("ui"));
  }

  @Test
  public void booleanAnalytics() throws IOException {
    db.setBoolean("ann", "ui", "dark", true);
    db.setBoolean("bob", "ui", "dark", false);
    db.setBoolean("cat", "ui", "dark", true);
    // Dan's row sits under another name, "compact", so it must not appear in the "dark" results.
    db.setBoolean("dan", "ui", "compact", true);
    assertEquals(ImmutableMap.of("ann", true, "bob", false, "cat", true),
        analytics.getBooleanPreferencesByUser("ui", "dark"));
    assertEquals(ImmutableSet.of("ann", "cat"), analytics.getUsersWithBooleanPreference("ui", "dark", true));
    assertEquals(ImmutableSet.of("bob"), analytics.getUsersWithBooleanPreference("ui", "dark", false));
  }

  @Test
  public void booleanStoredAsOtherNonzeroByteReadsTrueButMatchesOnlyItsOwnValue() throws Exception {
    // Writes the byte 2 straight into the boolean table, a value the store's own setter is never
    // used to write here.
    sql("insert into \"jsup\".BOOLEAN_PREFERENCES values ('eve', 'ui', 'dark', 2)");
    // The plain read and the by-user map treat 2 as true.
    assertEquals(Boolean.TRUE, db.getBoolean("eve", "ui", "dark"));
    assertEquals(ImmutableMap.of("eve", true), analytics.getBooleanPreferencesByUser("ui", "dark"));
    // The filtered queries are expected to compare the stored value exactly, so 2 matches neither
    // true nor false.
    assertEquals(ImmutableSet.of(), analytics.getUsersWithBooleanPreference("ui", "dark", true));
    assertEquals(ImmutableSet.of(), analytics.getUsersWithBooleanPreference("ui", "dark", false));
  }

  @Test
  public void integerAnalytics() throws IOException {
    db.setInteger("ann", "ui", "size", 3);
    db.setInteger("bob", "ui", "size", 7);
    db.setInteger("cat", "ui", "size", 10);
    db.setInteger("dan", "ui", "width", 7);
    assertEquals(ImmutableMap.of("ann", 3, "bob", 7, "cat", 10), analytics.getIntegerPreferencesByUser("ui", "size"));
    assertEquals(ImmutableMap.of("ann", 3, "bob", 7, "cat", 10),
        analytics.getIntegerPreferencesByUser("ui", "size", Range.closed(3, 10)));
    // With sizes 3, 7 and 10: open(3, 10) excludes both ends, leaving bob's 7. closedOpen(3, 10)
    // keeps 3 and drops 10.
    assertEquals(ImmutableMap.of("bob", 7), analytics.getIntegerPreferencesByUser("ui", "size", Range.open(3, 10)));
    assertEquals(ImmutableMap.of("ann", 3, "bob", 7),
        analytics.getIntegerPreferencesByUser("ui", "size", Range.closedOpen(3, 10)));
    // greaterThan(3) drops ann's 3, and atMost(7) drops cat's 10. all() applies no bound.
    assertEquals(ImmutableMap.of("bob", 7, "cat", 10), analytics.getIntegerPreferencesByUser("ui", "size", Range.greaterThan(3)));
    assertEquals(ImmutableMap.of("ann", 3, "bob", 7), analytics.getIntegerPreferencesByUser("ui", "size", Range.atMost(7)));
    assertEquals(ImmutableMap.of("ann", 3, "bob", 7, "cat", 10),
        analytics.getIntegerPreferencesByUser("ui", "size", Range.<Integer>all()));
    assertEquals(ImmutableSet.of("bob"), analytics.getUsersWithIntegerPreference("ui", "size", 7));
  }

  @Test
  public void floatAnalytics() throws IOException {
    db.setFloat("ann", "ui", "zoom", 0.1f);
    db.setFloat("bob", "ui", "zoom", 1.5f);
    db.setFloat("cat", "ui", "zoom", 2.5f);
    db.setFloat("dan", "ui", "scale", 1.5f);
    assertEquals(ImmutableMap.of("ann", 0.1f, "bob", 1.5f, "cat", 2.5f), analytics.getFloatPreferencesByUser("ui", "zoom"));
    assertEquals(ImmutableMap.of("ann", 0.1f, "bob", 1.5f, "cat", 2.5f),
        analytics.getFloatPreferencesByUser("ui", "zoom", Range.closed(0.1f, 2.5f)));
    // With zooms 0.1, 1.5 and 2.5: open drops both ends, openClosed drops only 0.1, lessThan(2.5f)
    // drops cat and atLeast(1.5f) drops ann.
    assertEquals(ImmutableMap.of("bob", 1.5f), analytics.getFloatPreferencesByUser("ui", "zoom", Range.open(0.1f, 2.5f)));
    assertEquals(ImmutableMap.of("bob", 1.5f, "cat", 2.5f),
        analytics.getFloatPreferencesByUser("ui", "zoom", Range.openClosed(0.1f, 2.5f)));
    assertEquals(ImmutableMap.of("ann", 0.1f, "bob", 1.5f), analytics.getFloatPreferencesByUser("ui", "zoom", Range.lessThan(2.5f)));
    assertEquals(ImmutableMap.of("bob", 1.5f, "cat", 2.5f), analytics.getFloatPreferencesByUser("ui", "zoom", Range.atLeast(1.5f)));
    assertEquals(ImmutableMap.of("ann", 0.1f, "bob", 1.5f, "cat", 2.5f),
        analytics.getFloatPreferencesByUser("ui", "zoom", Range.<Float>all()));
    // An exact-equality query on 0.1f must find ann, so the stored float must read back with
    // exactly the same value.
    assertEquals(ImmutableSet.of("ann"), analytics.getUsersWithFloatPreference("ui", "zoom", 0.1f));
  }

  @Test
  public void stringAnalytics() throws IOException {
    db.setString("ann", "ui", "theme", "dark blue");
    db.setString("bob", "ui", "theme", "light blue");
    db.setString("cat", "ui", "theme", "dark red");
    db.setString("dan", "ui", "font", "dark");
    assertEquals(ImmutableMap.of("ann", "dark blue", "bob", "light blue", "cat", "dark red"),
        analytics.getStringPreferencesByUser("ui", "theme"));
    // The prefix "dark" matches "dark blue" and "dark red" but not "light blue". Dan's "dark" is
    // under the name "font" and is left out.
    assertEquals(ImmutableMap.of("ann", "dark blue", "cat", "dark red"),
        analytics.getStringPreferencesByUserStartingWith("ui", "theme", "dark"));
    assertEquals(ImmutableMap.of("ann", "dark blue", "bob", "light blue"),
        analytics.getStringPreferencesByUserEndingWith("ui", "theme", "blue"));
    // "ar" occurs inside "dark blue" and "dark red" only.
    assertEquals(ImmutableMap.of("ann", "dark blue", "cat", "dark red"),
        analytics.getStringPreferencesByUserContaining("ui", "theme", "ar"));
    // Only a whole-value match counts, so "dark red" finds cat alone.
    assertEquals(ImmutableSet.of("cat"), analytics.getUsersWithStringPreference("ui", "theme", "dark red"));
  }

  @Test
  public void setAnalytics() throws IOException {
    db.addToSet("ann", "mail", "lists", ImmutableSet.of("news", "sales"));
    db.addToSet("bob", "mail", "lists", ImmutableSet.of("news"));
    db.addToSet("cat", "mail", "lists", ImmutableSet.of("jobs"));
    db.addToSet("dan", "mail", "topics", ImmutableSet.of("news"));
    assertEquals(ImmutableSetMultimap.of("ann", "news", "ann", "sales", "bob", "news", "cat", "jobs"),
        analytics.getSetPreferencesByUser("mail", "lists"));
    // Ann and bob both hold "news". Dan holds it too, but under "topics", so he is excluded. An
    // unused element gives an empty set.
    assertEquals(ImmutableSet.of("ann", "bob"), analytics.getUsersWhoseSetPreferenceHas("mail", "lists", "news"));
    assertEquals(ImmutableSet.of(), analytics.getUsersWhoseSetPreferenceHas("mail", "lists", "none"));
  }

  @Test
  public void databaseFailureIsIOExceptionNamingTable() throws Exception {
    // Dropping the table behind the library's back makes every later use of it fail at the
    // database.
    sql("drop table \"jsup\".SET_PREFERENCES");
    try {
      db.addToSet("ann", "mail", "lists", ImmutableSet.of("news"));
      fail("the store hid a database failure");
    } catch (IOException expected) {
      // Writes and analytics reads alike are expected to report the failure as an IOException
      // naming the table.
      assertTrue(expected.getMessage().contains("SET_PREFERENCES"));
    }
    try {
      analytics.getSetCategories();
      fail("the analytics hid a database failure");
    } catch (IOException expected) {
      assertTrue(expected.getMessage().contains("SET_PREFERENCES"));
    }
  }
}
