/*
 * Shows the settings screen: the activity colors its bars and hosts a PreferenceFragment whose
 * listeners write choices straight into the shared ToolsApplication.appPref. Theme and color
 * changes end in recreate(), so the rebuilt activity runs colorBar and rereads the new values. The
 * navigation bar switch is instead applied to the window at once. Color pickers are
 * ColorChooserDialogs whose result comes back to the activity through ColorCallback, keyed by the
 * dialog title.
 */
package app.setting;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import app.ToolsApplication;
import app.audio.base.BaseAppActivity;
import app.radio.lanlevan.R;
import app.setting.ui.PreferenceColor;
import app.util.ColorUtil;
import app.util.CommonToast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class SettingsActivity extends BaseAppActivity implements ColorChooserDialog.ColorCallback {

    /**
     * Colors the action bar with primaryColor and tints the system bars according to API level: on
     * API 19 and 20 through SystemBarTintManager, and on 21 and up through the window. Below 19
     * only the action bar changes. Other activities can call it with their own root view.
     */
    public static void colorBar(AppCompatActivity activity, View view) {
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ToolsApplication.appPref.primaryColor));
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(ToolsApplication.appPref.primaryColor);
            // On API 19 and 20, view is pushed down by a top margin equal to the status bar
            // height. Its layout params must be MarginLayoutParams, or this cast throws.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(0, tintManager.getConfig().getStatusBarHeight(), 0, 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // Setting FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clearing translucent status are both
            // needed for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ColorUtil.getStatusColor(ToolsApplication.appPref.primaryColor));
            // When isNavColored is false, the navigation bar color is left as it was.
            if (ToolsApplication.appPref.isNavColored) {
                window.setNavigationBarColor(ColorUtil.getStatusColor(ToolsApplication.appPref.primaryColor));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setSupportActionBar(findViewById(R.id.toolbar));

        // colorBar and the title run only when the toolbar became the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            colorBar(this, findViewById(R.id.root));
            getSupportActionBar().setTitle(R.string.settings);
        }

        // On recreation the FragmentManager restores the fragment itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor) {

        // The title resource identifies which picker closed, because it is the preference's title
        // resource passed when the dialog was built. Any other title changes no color but still
        // recreates the activity.
        switch (dialog.getTitle()) {

            case R.string.accent_color_title:
                ToolsApplication.appPref.accentColor = selectedColor;
                break;

            case R.string.primary_color:
                ToolsApplication.appPref.primaryColor = selectedColor;
                break;
        }

        // Recreating reruns onCreate, so colorBar and the preference swatches pick up the new
        // color.
        recreate();

    }

    /**
     * Dismissing without a choice leaves both colors unchanged.
     */
    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog) {

    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            String lightTheme = getString(R.string.light);
            String darkTheme = getString(R.string.dark);
            // This is the label for TIMED. With hours 7 and 21 it reads light:7-21 dark:21-7,
            // where light and dark are the localized strings.
            String otherTheme = lightTheme + ":" +
                    ToolsApplication.appPref.themeHourFrom + "-" + ToolsApplication.appPref.themeHourTo +
                    " " + darkTheme + ":" + ToolsApplication.appPref.themeHourTo + "-" + ToolsApplication.appPref.themeHourFrom;
            // The item order matches AppTheme ids 0, 1 and 2, so the selected index maps through
            // getTheme, and selectedTheme.getId() preselects the right row.
            final String[] themeItems = new String[]{lightTheme, darkTheme, otherTheme};
            findPreference(getString(R.string.pref_key_theme)).setOnPreferenceClickListener(
                    preference -> {

                        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                        builder.items(themeItems)
                                .itemsCallbackSingleChoice(ToolsApplication.appPref.selectedTheme.getId(), (dialog, itemView, which, text) -> {
                                    ToolsApplication.appPref.selectedTheme = AppTheme.getTheme(which);
                                    dialog.dismiss();
                                    getActivity().recreate();
                                    return true;
                                });
                        builder.title(R.string.theme);

                        builder.build().show();
                        return true;
                    }
            );

            PreferenceColor primaryColorPref = (PreferenceColor) findPreference(getString(R.string.pref_key_primary_color));
            primaryColorPref.setColor(ToolsApplication.appPref.primaryColor,
                    ToolsApplication.appPref.accentColor);
            primaryColorPref.setOnPreferenceClickListener(
                    preference -> {

                        // onColorSelection switches on the title resource given here. The cast
                        // requires the host to be SettingsActivity, whose support fragment manager
                        // shows the dialog.
                        new ColorChooserDialog.Builder(getActivity(), preference.getTitleRes())
                                .preselect(ToolsApplication.appPref.primaryColor)
                                .doneButton(R.string.ok)
                                .cancelButton(android.R.string.cancel)
                                .show(((SettingsActivity) getActivity()).getSupportFragmentManager());
                        return true;
                    }
            );

            PreferenceColor accentColorPref = (PreferenceColor) findPreference(getString(R.string.pref_key_accent_color));
            accentColorPref.setColor(ToolsApplication.appPref.accentColor,
                    ToolsApplication.appPref.primaryColor);
            accentColorPref.setOnPreferenceClickListener(
                    preference -> {

                        // accentMode(true) makes the chooser offer accent shades; the result
                        // arrives through onColorSelection under the accent title.
                        new ColorChooserDialog.Builder(getActivity(), preference.getTitleRes())
                                .preselect(ToolsApplication.appPref.accentColor)
                                .accentMode(true)
                                .doneButton(R.string.ok)
                                .cancelButton(android.R.string.cancel)
                                .show(((SettingsActivity) getActivity()).getSupportFragmentManager());
                        return true;
                    });


            Preference navColored = findPreference(getString(R.string.pref_key_nav_colored));
            // setNavigationBarColor exists only from API 21, so on older devices the switch is
            // disabled and shows an explanatory summary.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                navColored.setEnabled(true);
                navColored.setOnPreferenceChangeListener(
                        (preference, newValue) -> {

                            // The change is applied to the window immediately, without recreate,
                            // using either primaryColor as is or black. Returning true lets the
                            // preference keep the new value.
                            boolean isColored = (boolean) newValue;
                            int color = Color.BLACK;
                            if (isColored) {
                                color = ToolsApplication.appPref.primaryColor;
                            } else {
                                color = Color.BLACK;
                            }
                            getActivity().getWindow().setNavigationBarColor(color);
                            ToolsApplication.appPref.isNavColored = isColored;
                            return true;
                        });
            } else {
                navColored.setEnabled(false);
                navColored.setSummary(R.string.pref_only_lollipop);
            }

            // The click listener only shows a notice. The change listener below stores the flag,
            // which takes effect the next time randomColor runs.
            findPreference(getString(R.string.pref_key_is_random_color)).setOnPreferenceClickListener(
                    preference -> {
                        CommonToast.info(R.string.change_restart_app);
                        return true;
                    }
            );
            findPreference(getString(R.string.pref_key_is_random_color)).setOnPreferenceChangeListener(
                    (preference, newValue) -> {
                        ToolsApplication.appPref.isRandomColor = (boolean) newValue;
                        return true;
                    });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Removes the dividers and pads the top and bottom of the list. With clipToPadding
            // off, rows scroll through the padding instead of being cut off at it.
            ListView list = view.findViewById(android.R.id.list);
            list.setDivider(null);
            list.setDividerHeight(0);
            int vPaddingMaterial = getResources().getDimensionPixelSize(R.dimen.list_top_bottom_padding);
            list.setPadding(0, vPaddingMaterial, 0, vPaddingMaterial);
            list.setClipToPadding(false);
        }

    }
}
