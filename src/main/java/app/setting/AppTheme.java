/*
 * Names three theme modes: fixed Day, fixed Night and TIMED. Each maps to a material-dialogs Theme
 * or to a plain Day or Night, and TIMED is settled by comparing the current hour against the
 * shared themeHourFrom and themeHourTo.
 */
package app.setting;

import app.ToolsApplication;

import com.afollestad.materialdialogs.Theme;

import java.util.Calendar;

public enum AppTheme {
    Day(0), Night(1), TIMED(2);

    /**
     * These mirror the enum ids so the switches below can compare id against constants.
     */
    private static final int Day_INDEX = 0;
    private static final int Night_INDEX = 1;
    private static final int TIME_INDEX = 2;

    private int id;

    AppTheme(int id) {
        this.id = id;
    }

    public static AppTheme getTheme(int id) {
        switch (id) {
            // Any unknown id, such as 5 or -1, falls through to Day.
            default:
            case Day_INDEX:
                return Day;
            case Night_INDEX:
                return Night;
            case TIME_INDEX:
                return TIMED;
        }
    }

    /**
     * Day runs from themeHourFrom up to, but not including, themeHourTo. When themeHourTo is not
     * above themeHourFrom, every hour is Night.
     */
    public static AppTheme hourTheme() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= ToolsApplication.appPref.themeHourFrom && hour < ToolsApplication.appPref.themeHourTo) {
            return Day;
        } else {
            return Night;
        }
    }

    public int getId() {
        return id;
    }

    public Theme getMaterialDialogTheme() {
        switch (id) {
            default:
            case Day_INDEX:
                return Theme.LIGHT;
            case Night_INDEX:
                return Theme.DARK;
            case TIME_INDEX:
                // This is the same hour test as hourTheme: with the defaults 7 and 21, hour 21
                // gives DARK and hour 7 gives LIGHT.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (hour >= ToolsApplication.appPref.themeHourFrom && hour < ToolsApplication.appPref.themeHourTo) {
                    return Theme.LIGHT;
                } else {
                    return Theme.DARK;
                }

        }
    }

    // Returns theme that isn't TIMED.
    public AppTheme getSimpleTheme() {
        switch (id) {
            default:
            case Day_INDEX:
                return Day;
            case Night_INDEX:
                return Night;
            case TIME_INDEX:
                return hourTheme();
        }
    }

}
