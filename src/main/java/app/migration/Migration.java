/*
 * Base type for a schema migration from startVersion to endVersion. migrateWithConnection unwraps
 * a SupportConnection and forwards its database to migrateWithDatabase. The default
 * migrateWithDatabase only null-checks and then throws, so a subclass must override one of the two
 * methods.
 */
package app.migration;

import adapter.SupportConnection;

import checks.Checks;

import driver.DriverConnection;

import errors.MissingImplementationError;

import support.SupportDatabase;

public abstract class Migration {
    public final int startVersion;
    public final int endVersion;

    public void migrateWithDatabase(SupportDatabase supportDatabase){
        Checks.checkNotNull(supportDatabase, "db");
        throw new MissingImplementationError("Migration functionality with a SupportSQLiteDatabase (without a provided SQLiteDriver) requires overriding the migrate(SupportSQLiteDatabase) function.");
    }

    public void migrateWithConnection(DriverConnection connection){
        Checks.checkNotNull(connection, "connection");
        // Only connections backed by a support database can be forwarded; any other driver
        // connection needs an override of this method.
        if (!(connection instanceof SupportConnection)) {
            throw new MissingImplementationError("Migration functionality with a provided SQLiteDriver requires overriding the migrate(SQLiteConnection) function.");
        }

        migrateWithDatabase(((SupportConnection) connection).database);
    }

    public Migration(int startVersion, int endVersion){
        this.startVersion = startVersion;
        this.endVersion = endVersion;
    }
}
