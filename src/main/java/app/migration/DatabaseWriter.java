/*
 * Callback that receives a support database; MigrationHelper.migrateConnection passes it one to
 * write to.
 */
package app.migration;

import support.SupportDatabase;

public interface DatabaseWriter {
    void write(SupportDatabase supportDatabase);
}
