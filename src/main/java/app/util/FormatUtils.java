/*
 * Formats milliseconds as seconds with one decimal plus "s"; for example, 1234 gives 12.34, which
 * rounds to 12 and shows as 1.2s.
 */
package app.util;

import java.text.DecimalFormat;

public class FormatUtils {
    public static String formatTime(long mills) {
        float seconds = Math.round(mills / 100f) / 10f;
        DecimalFormat decimalFormat = new DecimalFormat("0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
        return decimalFormat.format(seconds) + "s";
    }
}
