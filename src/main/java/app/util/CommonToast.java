/*
 * Toast shortcuts that take their context from ToolsApplication.getInstance(), so callers pass
 * none. info and success show the same plain system toast, while error inflates a custom layout
 * shown at screen center. Each string-resource overload resolves the text and delegates to the
 * String form, and overloads without a duration use Toast.LENGTH_SHORT.
 */
package app.util;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.ToolsApplication;
import app.radio.lanlevan.R;

public class CommonToast {
    public static void info(String info) {
        Toast.makeText(ToolsApplication.getInstance().getApplicationContext(), info, Toast.LENGTH_SHORT).show();

    }
    public static void success(String info) {
        Toast.makeText(ToolsApplication.getInstance().getApplicationContext(), info, Toast.LENGTH_SHORT).show();

    }
    public static void error(String info) {
        error(info,Toast.LENGTH_SHORT);
    }

    /**
     * Falls back to the generic error string resource.
     */
    public static void error() {
        error(R.string.error);
    }

    public static void error(String info,int duration){
        // Inflated without a parent because the view is handed to the Toast below.
        View view = LayoutInflater.from(ToolsApplication.getInstance()).inflate(R.layout.toast_error, null);
        TextView messageView = view.findViewById(R.id.message_view);
        messageView.setText(info);
        Toast toast = new Toast(ToolsApplication.getInstance());
        // Centered with zero offsets, unlike info and success, which keep the default toast
        // position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }

    public static  void info(int stringRes) {
        info(ToolsApplication.getInstance().getString(stringRes));
    }

    public static  void error(int stringRes) {
        error(ToolsApplication.getInstance().getString(stringRes));
    }

    public static void success(int stringRes) {
        success(ToolsApplication.getInstance().getString(stringRes));
    }


    public static void info(String info,int duration) {
        Toast.makeText(ToolsApplication.getInstance().getApplicationContext(), info, duration).show();

    }

    public static void success(String info,int duration) {
        Toast.makeText(ToolsApplication.getInstance().getApplicationContext(), info, duration).show();

    }

    public static void info(int stringRes,int duration) {
        info(ToolsApplication.getInstance().getString(stringRes),duration);
    }


    public static void error(int stringRes,int duration) {
      error(ToolsApplication.getInstance().getString(stringRes),duration);
    }

    public static void success(int stringRes,int duration) {
        success(ToolsApplication.getInstance().getString(stringRes),duration);
    }

}
