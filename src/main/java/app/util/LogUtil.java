/*
 * Logging entry points with empty bodies, so every call discards its message.
 */
package app.util;

public class LogUtil {
    public static void log(String string) {
    }

    public static void log(String tag,String string) {
    }
}
