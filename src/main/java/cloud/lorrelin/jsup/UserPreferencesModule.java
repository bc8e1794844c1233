/*
 * Wires the user-preferences services into Guice and prepares their database. configure() requires
 * the application to bind a DataSource and an SQLDialect under @UserPreferences, and binds the two
 * service interfaces to their implementations. provideDataSource takes that application-supplied
 * source and creates the jsup schema and five preference tables with their indexes. It then
 * returns the same source under @UserPreferencesInternal. Because the provider is a singleton,
 * this setup runs once per injector, and any consumer of the internal key receives the source only
 * after the DDL has succeeded.
 */
package cloud.lorrelin.jsup;

import static cloud.lorrelin.jsup.jooq.generated.Tables.BOOLEAN_PREFERENCES;
import static cloud.lorrelin.jsup.jooq.generated.Tables.FLOAT_PREFERENCES;
import static cloud.lorrelin.jsup.jooq.generated.Tables.INTEGER_PREFERENCES;
import static cloud.lorrelin.jsup.jooq.generated.Tables.SET_PREFERENCES;
import static cloud.lorrelin.jsup.jooq.generated.Tables.STRING_PREFERENCES;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;
import static org.jooq.impl.DSL.constraint;

import com.google.inject.AbstractModule;
import com.google.inject.BindingAnnotation;
import com.google.inject.Key;
import com.google.inject.Provides;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

public class UserPreferencesModule extends AbstractModule {

	/**
	 * Public qualifier the application puts on the DataSource and SQLDialect bindings this module
	 * consumes.
	 */
	@BindingAnnotation
	@Target({FIELD, PARAMETER, METHOD})
	@Retention(RUNTIME)
	public @interface UserPreferences {

	}

	/**
	 * Package-private qualifier for the data source after table setup, so only code in this
	 * package can request the prepared source.
	 */
	@BindingAnnotation
	@Target({FIELD, PARAMETER, METHOD})
	@Retention(RUNTIME)
	@interface UserPreferencesInternal {

	}

	@Override
	protected void configure() {
		// requireBinding makes injector creation fail if the application has not bound these keys,
		// instead of failing later when something is injected.
		requireBinding(Key.get(DataSource.class, UserPreferences.class));
		requireBinding(Key.get(SQLDialect.class, UserPreferences.class));

		bind(UserPreferencesDb.class).to(UserPreferencesDbImpl.class);
		bind(UserPreferencesAnalytics.class).to(UserPreferencesAnalyticsImpl.class);
	}

	// Creates the schema and preference tables before handing out the data source
	@Inject
	@Provides
	@Singleton
	@UserPreferencesInternal
	DataSource provideDataSource(@UserPreferences DataSource ds, @UserPreferences SQLDialect dialect) {
		// This context is used only for the DDL below and is discarded afterwards.
		DSLContext create = DSL.using(ds, dialect);

		try {
			// The schema statement runs before any of the table statements.
			createSchemaIfNotExists(create, dialect);

			// Scalar tables use (username, category, key) as the primary key, so a user holds at
			// most one value per category and key; booleans are stored as TINYINT.
			create.createTableIfNotExists(BOOLEAN_PREFERENCES)
					.column(BOOLEAN_PREFERENCES.USERNAME, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(BOOLEAN_PREFERENCES.CATEGORY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(BOOLEAN_PREFERENCES.KEY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(BOOLEAN_PREFERENCES.VALUE, SQLDataType.TINYINT.nullable(false))
					.constraints(constraint("PK_" + BOOLEAN_PREFERENCES.getName())
							.primaryKey(BOOLEAN_PREFERENCES.USERNAME, BOOLEAN_PREFERENCES.CATEGORY, BOOLEAN_PREFERENCES.KEY))
					.execute();

			// The index starts at category rather than username, which serves queries that filter
			// by category, key and value across all users.
			create.createIndexIfNotExists("I_" + BOOLEAN_PREFERENCES.getName())
					.on(BOOLEAN_PREFERENCES, BOOLEAN_PREFERENCES.CATEGORY, BOOLEAN_PREFERENCES.KEY, BOOLEAN_PREFERENCES.VALUE).execute();

			create.createTableIfNotExists(INTEGER_PREFERENCES)
					.column(INTEGER_PREFERENCES.USERNAME, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(INTEGER_PREFERENCES.CATEGORY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(INTEGER_PREFERENCES.KEY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(INTEGER_PREFERENCES.VALUE, SQLDataType.INTEGER.nullable(false))
					.constraints(constraint("PK_" + INTEGER_PREFERENCES.getName())
							.primaryKey(INTEGER_PREFERENCES.USERNAME, INTEGER_PREFERENCES.CATEGORY, INTEGER_PREFERENCES.KEY))
					.execute();

			create.createIndexIfNotExists("I_" + INTEGER_PREFERENCES.getName())
					.on(INTEGER_PREFERENCES, INTEGER_PREFERENCES.CATEGORY, INTEGER_PREFERENCES.KEY, INTEGER_PREFERENCES.VALUE).execute();

			create.createTableIfNotExists(FLOAT_PREFERENCES)
					.column(FLOAT_PREFERENCES.USERNAME, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(FLOAT_PREFERENCES.CATEGORY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(FLOAT_PREFERENCES.KEY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(FLOAT_PREFERENCES.VALUE, SQLDataType.FLOAT.nullable(false))
					.constraints(constraint("PK_" + FLOAT_PREFERENCES.getName())
							.primaryKey(FLOAT_PREFERENCES.USERNAME, FLOAT_PREFERENCES.CATEGORY, FLOAT_PREFERENCES.KEY))
					.execute();

			create.createIndexIfNotExists("I_" + FLOAT_PREFERENCES.getName())
					.on(FLOAT_PREFERENCES, FLOAT_PREFERENCES.CATEGORY, FLOAT_PREFERENCES.KEY, FLOAT_PREFERENCES.VALUE).execute();

			create.createTableIfNotExists(STRING_PREFERENCES)
					.column(STRING_PREFERENCES.USERNAME, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(STRING_PREFERENCES.CATEGORY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(STRING_PREFERENCES.KEY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(STRING_PREFERENCES.VALUE, SQLDataType.VARCHAR.length(512).nullable(false))
					.constraints(constraint("PK_" + STRING_PREFERENCES.getName())
							.primaryKey(STRING_PREFERENCES.USERNAME, STRING_PREFERENCES.CATEGORY, STRING_PREFERENCES.KEY))
					.execute();

			create.createIndexIfNotExists("I_" + STRING_PREFERENCES.getName())
					.on(STRING_PREFERENCES, STRING_PREFERENCES.CATEGORY, STRING_PREFERENCES.KEY, STRING_PREFERENCES.VALUE).execute();

			// VALUE joins the primary key here, so one user can hold several distinct values under
			// the same category and key: ("u1","ui","tags","a") and ("u1","ui","tags","b") both
			// fit, but a second "a" row violates the key.
			create.createTableIfNotExists(SET_PREFERENCES)
					.column(SET_PREFERENCES.USERNAME, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(SET_PREFERENCES.CATEGORY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(SET_PREFERENCES.KEY, SQLDataType.VARCHAR.length(512).nullable(false))
					.column(SET_PREFERENCES.VALUE, SQLDataType.VARCHAR.length(512).nullable(false))
					.constraints(constraint("PK_" + SET_PREFERENCES.getName())
							.primaryKey(SET_PREFERENCES.USERNAME, SET_PREFERENCES.CATEGORY, SET_PREFERENCES.KEY, SET_PREFERENCES.VALUE))
					.execute();

			create.createIndexIfNotExists("I_" + SET_PREFERENCES.getName())
					.on(SET_PREFERENCES, SET_PREFERENCES.CATEGORY, SET_PREFERENCES.KEY, SET_PREFERENCES.VALUE).execute();
		} catch (DataAccessException dae) {
			// Any DDL failure is rethrown unchecked, so Guice reports it as a provisioning error,
			// and the source is never handed out half-initialised.
			throw new RuntimeException("Unable to create tables", dae);
		}

		// The object returned is the one passed in; only the database state has changed.
		return ds;
	}

	private void createSchemaIfNotExists(DSLContext create, SQLDialect dialect) {
		// For H2 and HSQLDB the name is double-quoted, which keeps it as lowercase jsup instead of
		// letting those databases fold it to upper case.
		String schemaName = "jsup";
		if (dialect.equals(SQLDialect.H2) || dialect.equals(SQLDialect.HSQLDB)) {
			schemaName = "\"jsup\"";
		}
		// HSQLDB is sent a plain CREATE SCHEMA, and an existing schema is detected from the
		// exception message instead of through IF NOT EXISTS.
		if (dialect.equals(SQLDialect.HSQLDB)) {
			try {
				create.execute("create schema " + schemaName);
			} catch (Exception ex) {
				// Only an error whose message contains "already exists" is swallowed; every other
				// failure propagates.
				if (!ex.getMessage().contains("already exists")) {
					throw ex;
				}
			}
		} else {
			// All other dialects rely on IF NOT EXISTS to make repeated startups harmless.
			create.execute("create schema if not exists " + schemaName);
		}
	}

}
