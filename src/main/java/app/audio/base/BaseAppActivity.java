/*
 * Base activity that picks the light or dark style from the saved theme and then asks for
 * READ_EXTERNAL_STORAGE if it is not yet held. A granted answer posts PermissionGrantedEvent so
 * listeners can load local songs. A refusal shows the storage permission dialog unless the user
 * opted out of further asking.
 */
package app.audio.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import app.ToolsApplication;
import app.event.PermissionGrantedEvent;
import app.radio.lanlevan.R;
import app.setting.AppTheme;
import app.setting.MaterialDialogsUtil;
import app.util.ColorUtil;
import app.util.PermissionUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Applies the chosen theme and asks for the storage permission that the local songs need.
 */
public class BaseAppActivity extends AppCompatActivity {
    /**
     * Request code used to recognise the storage request's answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the activity's views are created with it.
        ToolsApplication.appPref.appTheme = ToolsApplication.appPref.selectedTheme.getSimpleTheme();
        setTheme(ToolsApplication.appPref.appTheme == AppTheme.Night ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        MaterialDialogsUtil.updateMaterialDialogsTheme(ColorUtil.getStatusColor(ToolsApplication.appPref.primaryColor));
        super.onCreate(savedInstanceState);
        if (!PermissionUtils.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request arrives with empty results, and other request codes are not this
        // class's concern.
        if (requestCode != REQUEST_STORAGE || grantResults.length == 0) {
            return;
        }
        // Only the first result is checked, since the request names exactly one permission.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(new PermissionGrantedEvent());
        } else if (!ToolsApplication.appPref.dontAskStoragePermissionAgain) {
            PermissionUtils.showStoragePermissionDialog(this);
        }
    }
}
