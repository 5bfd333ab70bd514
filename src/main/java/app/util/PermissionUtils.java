/*
 * Permission and settings helpers: a two-layer permission check, a camera probe, a FileProvider
 * URI builder, and a dialog that sends the user to this app's system settings page.
 * showStoragePermissionDialog builds its dialog through showBasicDialog and wires the positive
 * button to goSetting.
 */
package app.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import app.ToolsApplication;
import app.radio.lanlevan.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

public class PermissionUtils {

    public static boolean checkSelfPermission(Context activity, String permission) {
        // Starts true, so below KitKat every permission is reported as granted without any check.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            AppOpsManager appOpsManager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            // permissionToOp returns null for permissions that have no app-op; only then is the
            // app-op step skipped, and the runtime check alone decides.
            String appOp = AppOpsManagerCompat.permissionToOp(permission);

            // Both checks must pass: a denied app-op or an ungranted runtime permission each sets
            // false.
            if (appOp != null && appOpsManager.checkOpNoThrow(appOp, Process.myUid(), activity.getPackageName()) != AppOpsManagerCompat.MODE_ALLOWED) {
                result = false;
            }
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }

    public static Uri getTakePhotoUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider", which must match a FileProvider
        // declared for the app.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void goSetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK allows starting from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // A failure to open the settings screen is only printed.
            e.printStackTrace();
        }
    }

    public static boolean isCameraUsable() {
        boolean canUse = true;
        Camera camera = null;
        try {
            // Camera.open returns null when there is no back-facing camera, so getParameters then
            // throws; that, or any other failure here, marks the camera unusable.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
        } catch (Exception e) {
            canUse = false;
        }
        // The camera is released whenever it was opened, so the probe does not keep it locked.
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return canUse;
    }

    /**
     * content holds, in order, body, title, positive label, negative label and an optional neutral
     * label. The array needs at least five entries, and a null at index 4 means no neutral button.
     * Colors and theme come from appPref.
     */
    public static MaterialDialog showBasicDialog(Context context, String[] content) {
        int accentColor=ToolsApplication.appPref.accentColor;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(content[0])
                .widgetColor(accentColor)
                .theme(ToolsApplication.appPref.appTheme.getMaterialDialogTheme())
                .title(content[1])
                .positiveText(content[2])
                .positiveColor(accentColor)
                .negativeText(content[3])
                .negativeColor(accentColor);
        if (content[4] != null) {
            builder.neutralText(content[4]).neutralColor(accentColor);
        }
        return builder.build();
    }

    public static void showStoragePermissionDialog(Activity activity) {
        MaterialDialog permissionDialog = showBasicDialog(activity, new String[]{activity.getString(R.string.grant_permission_tip),
                activity.getString(R.string.grant_permission),
                activity.getString(R.string.grant),
                activity.getString(R.string.cancel), null});
        // This listener takes over the positive button, so the dialog is dismissed here after
        // goSetting.
        permissionDialog.getActionButton(DialogAction.POSITIVE).setOnClickListener(v -> {
            goSetting(activity);
            permissionDialog.dismiss();
        });
        // Back presses and outside taps do not close the dialog, so it closes only through its
        // buttons.
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }


}
