/*
 * Offers tagged and untagged log calls whose empty bodies discard every message.
 */
package com.lanlevan.music;

/**
 * 类: LogUtil
 */
public class LogUtil {

    // 日志输出已关闭
    public static void log(String string) {
    }

    public static void log(String tag, String string) {
    }
}
