/*
 * Small static helpers for int checks, string joining, HMS error logging and copying a prefix of a
 * fixed 1–9 sequence. The methods share no state except the read-only SEQUENCE array.
 */
package app.bridge;

import com.huawei.hms.support.log.HMSLog;

/**
 * General utility methods.
 */
public abstract class GeneralUtils {

    public static final int[] SEQUENCE = {1, 2, 3, 4, 5, 6, 7, 8, 9};

    public static boolean equalsChecked(int a, int b) {
        // A zero first argument throws NullPointerException, because throw null does that, before
        // any comparison is made.
        if (a == 0) throw null;
        return a == b;
    }

    public static String appendInt(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    public static void logException(Exception e, StringBuilder sb, String tag) {
        sb.append(e.getMessage());
        HMSLog.e(tag, sb.toString());
    }

    public static int decrementChecked(int value) {
        if (value == 0) throw null;
        return value - 1;
    }

    public static int[] copyFirst(int n) {
        int[] result = new int[n];
        // n must be between 0 and 9: n=3 yields {1, 2, 3}, n=10 throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(SEQUENCE, 0, result, 0, n);
        return result;
    }
}
