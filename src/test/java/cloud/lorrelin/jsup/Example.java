/*
 * Builds a Guice injector from UserPreferencesModule plus an inline module that binds an H2
 * in-memory DataSource and the H2 SQLDialect under the @UserPreferences annotation. It then takes
 * the store and the analytics object from that injector, writes preferences of every type for
 * three users, and prints one direct read and three analytics queries over those rows.
 */
package cloud.lorrelin.jsup;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.jooq.SQLDialect;

/** A short example of use: installs jsup over an in-memory H2 database and prints a few answers. */
public class Example {
  public static void main(String[] args) throws Exception {
    final JdbcDataSource h2 = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
    // rows written over one connection are still there when a later call opens another.
    h2.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");

    Injector injector = Guice.createInjector(new UserPreferencesModule(), new AbstractModule() {
      @Override
      protected void configure() {
        // The annotated DataSource and SQLDialect are the only two bindings this program gives
        // UserPreferencesModule.
        bind(DataSource.class).annotatedWith(UserPreferencesModule.UserPreferences.class).toInstance(h2);
        bind(SQLDialect.class).annotatedWith(UserPreferencesModule.UserPreferences.class).toInstance(SQLDialect.H2);
      }
    });
    UserPreferencesDb db = injector.getInstance(UserPreferencesDb.class);
    UserPreferencesAnalytics analytics = injector.getInstance(UserPreferencesAnalytics.class);

    db.setBoolean("ann", "ui", "darkMode", true);
    db.setBoolean("bob", "ui", "darkMode", false);
    db.setInteger("ann", "ui", "fontSize", 12);
    db.setInteger("bob", "ui", "fontSize", 16);
    db.setInteger("cat", "ui", "fontSize", 20);
    db.setFloat("ann", "audio", "volume", 0.8f);
    db.setString("bob", "ui", "theme", "solarized");
    db.addToSet("ann", "mail", "lists", ImmutableSet.of("news", "releases"));
    db.addToSet("cat", "mail", "lists", ImmutableSet.of("news"));

    System.out.println("ann's volume: " + db.getFloat("ann", "audio", "volume"));
    System.out.println("dark mode by user: " + analytics.getBooleanPreferencesByUser("ui", "darkMode"));
    // Range.closedOpen(12, 20) takes 12 ≤ size < 20, so ann's 12 and bob's 16 are printed and
    // cat's 20 is left out.
    System.out.println("font size in [12, 20): " + analytics.getIntegerPreferencesByUser("ui", "fontSize", Range.closedOpen(12, 20)));
    // Both ann and cat added "news" to their mail lists sets, so both users are expected here.
    System.out.println("users on the news list: " + analytics.getUsersWhoseSetPreferenceHas("mail", "lists", "news"));
  }
}
