package cn.trinea.android.common.util;

/**
 * Replacement for the one member of trinea's android-common that the app calls; no registry serves
 * that library.
 */
public class StringUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
