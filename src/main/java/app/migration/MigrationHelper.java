/*
 * Static helpers for migrations and small chores. migrateConnection passes a support connection's
 * database to a DatabaseWriter, and the other methods build strings, maps and log lines.
 */
package app.migration;

import adapter.SupportConnection;

import checks.Checks;

import com.huawei.hms.support.log.HMSLog;

import driver.DriverConnection;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import registry.RegistryEntry;

public abstract class MigrationHelper {

    public static void migrateConnection(DatabaseWriter databaseWriter, DriverConnection connection) {
        Checks.checkNotNull(connection, "connection");
        // Other connection types are skipped silently, so the writer never runs for them.
        if (connection instanceof SupportConnection) {
            databaseWriter.write(((SupportConnection) connection).database);
        }
    }

    public static boolean isNotNull(Object any) {
        return any != null;
    }

    public static void checkIsNull(Object any) {
        // Any non-null value throws ClassCastException; only null passes.
        if (any != null) {
            throw new ClassCastException();
        }
    }

    /**
     * The message comes first and the number after it: logInfo(3, "retry ", tag) logs "retry 3".
     */
    public static void logInfo(int number, String message, String tag) {
        HMSLog.i(tag, new StringBuilder(message).append(number).toString());
    }

    /**
     * The map is copied first, so later changes to the given map do not show through the returned
     * view.
     */
    public static Map unmodifiableCopy(HashMap hashMap) {
        return Collections.unmodifiableMap(new HashMap<>(hashMap));
    }

    public static HashMap singletonMap(Class cls, RegistryEntry entity) {
        HashMap hashMap = new HashMap();
        hashMap.put(cls, entity);
        return hashMap;
    }

    /**
     * The builder is modified in place, and the returned string includes whatever it already held.
     */
    public static String appendAll(StringBuilder builder, String str, String str2) {
        builder.append(str);
        builder.append(str2);

        return builder.toString();
    }

    public static String concat(String s1, String s2) {
        return new StringBuilder(s1).append(s2).toString();
    }

    /**
     * The order is prefix, number1, suffix, number2, so formatKey("v", 1, 2, "_") gives "v1_2".
     */
    public static String formatKey(String prefix, int number1, int number2, String suffix) {
        return new StringBuilder(prefix).append(number1).append(suffix).append(number2).toString();
    }
}
