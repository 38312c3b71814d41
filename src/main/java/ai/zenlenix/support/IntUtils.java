/*
 * Static helpers for joining strings, guarded integer operations, index-prefix copies and HMS
 * error logging. None of them keeps state apart from the fixed index table.
 */
package ai.zenlenix.support;

import com.huawei.hms.support.log.HMSLog;

public abstract class IntUtils {
    public static final int[] DEFAULT_INDICES = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    public static String concat(final String left, final String right) {
        return left + right;
    }

    /**
     * The value follows the string, so concatInt(7, "id") gives "id7".
     */
    public static String concatInt(final int value, final String right) {
        return new StringBuilder(right).append(value)
                .toString();
    }

    /**
     * Zero is rejected, because throw null raises NullPointerException; decrement(5) gives 4.
     */
    public static int decrement(final int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    public static boolean checkedEquals(final int value, final int other) {
        if (value == 0) {
            throw null;
        }
        return value == other;
    }

    /**
     * Returns the first n entries of DEFAULT_INDICES, so 3 gives {1, 2, 3}. For n above 9,
     * arraycopy throws IndexOutOfBoundsException, and a negative n throws
     * NegativeArraySizeException.
     */
    public static int[] copyOfPrefix(final int nativeRequestCode) {
        final int[] indices = new int[nativeRequestCode];
        System.arraycopy(IntUtils.DEFAULT_INDICES, 0, indices, 0, nativeRequestCode);
        return indices;
    }

    /**
     * Mutates the caller's builder by appending the message ("null" when there is none), then logs
     * the whole text at error level.
     */
    public static void logException(final Exception e, final StringBuilder sb, final String TAG) {
        sb.append(e.getMessage());
        HMSLog.e(TAG, sb.toString());
    }
}
