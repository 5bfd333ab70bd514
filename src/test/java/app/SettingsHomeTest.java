/*
 * Robolectric tests of the settings screen, the tools home activity, the full-screen ad flow and
 * the colour, icon and image utilities. The helpers act as a user would: clickPref taps a settings
 * row and returns the newest dialog, chooseColor taps a swatch and confirms, and pressBack sends
 * one key press. Each helper then idles the main looper so posted work runs before the assertions.
 * The shared state is the static appPref, which tests set directly and which restartApp replaces
 * from the saved file. restartInstalledMinutesAgo backdates the install time so the ad delay can
 * be tested.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.ad.FullScreenActivity;
import app.ad.FullScreenAdManager;
import app.audio.playing.AppImageDownloader;
import app.radio.lanlevan.R;
import app.setting.AppPref;
import app.setting.AppTheme;
import app.setting.SettingsActivity;
import app.setting.theme.ATHUtil;
import app.tools.MainActivity;
import app.util.ColorUtil;
import app.util.IconUtil;
import app.util.PrefUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static app.ToolsApplication.appPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23 settings, J24 tools home, J25 ads, and the rules of the utilities (J26) they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHomeTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int color(int res) {
        // Resolves a colour resource to an ARGB int so it can be compared with colours stored in
        // appPref.
        return app().getResources().getColor(res);
    }

    /** Taps the settings row at position; returns the latest dialog. */
    private static MaterialDialog clickPref(Activity activity, int position) {
        // performItemClick needs the row's view, so the row must already exist as a laid-out child
        // at that index.
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a colour of the chooser, then done; returns the colour tapped. */
    private static int chooseColor(MaterialDialog chooser, int index) {
        // md_grid is the chooser's swatch grid, and index picks a child by position.
        View circle = ((ViewGroup) chooser.findViewById(com.afollestad.materialdialogs.commons.R.id.md_grid)).getChildAt(index);
        circle.performClick();
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The swatch tag is expected as two parts split by a colon. The second part is the colour
        // int that appPref should end up holding.
        return Integer.parseInt(((String) circle.getTag()).split(":")[1]);
    }

    private static void pressBack(Activity activity) {
        // A down and an up event together make one back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void restartInstalledMinutesAgo(long minutes) throws Exception {
        // Moves the package's first install time back by the given minutes (60000 ms each) before
        // restarting, because ad set-up at start is compared against fullAdDelay.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .firstInstallTime = System.currentTimeMillis() - minutes * 60000;
        restartApp();
    }

    @Test
    public void settingsStoreThemeColoursAndSwitchesAndScreensTakeThem() throws Exception {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Row 0 is the theme chooser, and its item 1 selects Night.
        clickPref(controller.get(), 0).getRecyclerView().getChildAt(1).performClick();
        idle();
        assertEquals(AppTheme.Night, appPref.selectedTheme);
        // The running activity must take the new theme at once, as seen through its iconColor
        // attribute.
        assertEquals(color(R.color.md_blue_grey_50), ATHUtil.resolveColor(controller.get(), R.attr.iconColor));
        // Hours -1 to 24 span the whole day, so TIMED resolves to the day theme. That is why the
        // icon colour differs from Night.
        appPref.themeHourFrom = -1;
        appPref.themeHourTo = 24;
        clickPref(controller.get(), 0).getRecyclerView().getChildAt(2).performClick();
        idle();
        assertEquals(AppTheme.TIMED, appPref.selectedTheme);
        assertEquals(color(R.color.md_blue_grey_500), ATHUtil.resolveColor(controller.get(), R.attr.iconColor));

        int primary = chooseColor(clickPref(controller.get(), 1), 4);
        MaterialDialog accentChooser = clickPref(controller.get(), 2);
        // It opens on its custom page, the default accent not being among its presets.
        accentChooser.getActionButton(DialogAction.NEUTRAL).performClick();
        int accent = chooseColor(accentChooser, 6);
        assertEquals(primary, appPref.primaryColor);
        assertEquals(accent, appPref.accentColor);
        SettingsActivity activity = controller.get();
        assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        // The status bar takes the darker variant that ColorUtil.getStatusColor derives from the
        // primary colour.
        assertEquals(ColorUtil.getStatusColor(primary), activity.getWindow().getStatusBarColor());

        // Row 3 toggles nav-bar colouring: off gives black and on gives the primary colour.
        clickPref(activity, 3);
        assertFalse(appPref.isNavColored);
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
        clickPref(activity, 3);
        assertTrue(appPref.isNavColored);
        assertEquals(primary, activity.getWindow().getNavigationBarColor());

        clickPref(activity, 4);
        // Row 4 shows only a restart toast. Its effect appears after the save and restart below.
        assertEquals(activity.getString(R.string.change_restart_app), ShadowToast.getTextOfLatestToast());
        PrefUtil.savePref(appPref); // as the app does on leaving
        restartApp();
        // randomColors is a private static table of index triples into availableColors. After the
        // restart, the primary, accent and icon colours must all come from one row.
        Field rows = AppPref.class.getDeclaredField("randomColors");
        rows.setAccessible(true);
        boolean fromRow = false;
        for (int[] row : (int[][]) rows.get(null)) {
            fromRow |= appPref.primaryColor == color(AppPref.availableColors.get(row[0]))
                    && appPref.accentColor == color(AppPref.availableColors.get(row[1]))
                    && appPref.iconColor == color(AppPref.availableColors.get(row[2]));
        }
        assertTrue(fromRow);
    }

    @Test
    public void toolsHomeTabsColoursSecondBackAndRating() throws Exception {
        appPref.primaryColor = 0xff102030;
        MainActivity activity = null;
        // The rating dialog is expected to be showing by the third launch.
        for (int start = 0; start < 3; start++) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());

        int[] tabs = {R.id.tab_home, R.id.tab_card, R.id.tab_puzzle, R.id.tab_tool, R.id.tab_game};
        int[] containers = {R.id.home_container, R.id.card_container, R.id.puzzle_container, R.id.tool_container, R.id.game_container};
        // Tabs are visited out of order. After each tap only the matching container is visible and
        // the other four are GONE.
        for (int tab : new int[]{1, 4, 0}) {
            activity.findViewById(tabs[tab]).performClick();
            for (int i = 0; i < containers.length; i++) {
                assertEquals(i == tab ? View.VISIBLE : View.GONE, activity.findViewById(containers[i]).getVisibility());
            }
        }
        // Home was tapped last, so the puzzle tab is unselected and shows the primary colour,
        // while the selected home tab's text takes the accent.
        assertEquals(0xff102030, ((ColorDrawable) activity.findViewById(R.id.tab_puzzle).getBackground()).getColor());
        assertEquals(appPref.accentColor, ((TextView) activity.findViewById(R.id.tab_home)).getCurrentTextColor());

        File saved = new File(activity.getFilesDir(), AppPref.class.getName());
        // The first back press only shows the exit tip. Waiting 2.1 s lets that window lapse, so
        // the next press again counts as a first press. Only the third press, inside the window,
        // finishes the activity.
        pressBack(activity);
        assertEquals(activity.getString(R.string.press_again_exit_tip), ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        pressBack(activity);
        assertFalse(activity.isFinishing());
        // Preferences are written only when the activity really exits.
        assertFalse(saved.exists());
        pressBack(activity);
        assertTrue(activity.isFinishing());
        assertTrue(saved.exists());
    }

    @Test
    public void adsStartWhenDueAndSelfAdOpensEachAppsOwnUrl() {
        FullScreenAdManager manager = FullScreenAdManager.getInstance();
        // With no locale override, the manager is set up during start with the app and with the id
        // lists split on spaces.
        assertSame(app(), manager.application);
        assertEquals(Arrays.asList(appPref.fullFacebookAds.split(" ")), manager.facebookIds);
        // The two admob ids from the preference are the last two of the manager's list, appended
        // after ids it already holds.
        assertEquals(Arrays.asList(appPref.fullAdmobAds.split(" ")),
                manager.admobIds.subList(manager.admobIds.size() - 2, manager.admobIds.size()));

        // The four self-ad fields are comma-separated lists that pair up by index.
        appPref.selfFullAdPkgs = "org.example.one,org.example.two";
        appPref.selfFullAdTitles = "One,Two";
        appPref.selfFullAdUrls = "https://example.org/one,https://example.org/two";
        appPref.selfFlowAdUrls = "https://example.org/flow";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FullScreenActivity.showSelfFullAd(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is replayed into a real activity build so that its rows can be
        // inspected.
        FullScreenActivity activity = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0);
        assertEquals("One", ((TextView) rows.getChildAt(0)).getText().toString());
        // Tapping the second row opens the second URL, which shows that titles and URLs pair by
        // index.
        rows.getChildAt(1).performClick();
        assertEquals("https://example.org/two", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void adsWaitForDelayAndNotFranceSelfAdForPercentAndView() throws Exception {
        FullScreenAdManager manager = FullScreenAdManager.getInstance();
        // Under the French locale the manager is not set up at start.
        assertNotSame(app(), manager.application);
        RuntimeEnvironment.setQualifiers("en-rUS");
        // After switching locale, an install time one minute short of fullAdDelay still leaves the
        // manager unset, and one minute past it sets it up.
        restartInstalledMinutesAgo(appPref.fullAdDelay - 1);
        assertNotSame(app(), manager.application);
        restartInstalledMinutesAgo(appPref.fullAdDelay + 1);
        assertSame(app(), manager.application);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        appPref.selfFullAdPkgs = "org.example.one";
        // With a zero percent chance, no self ad is shown even when packages are configured.
        appPref.selfFullAdPercent = 0;
        FullScreenActivity.showSelfFullAd(host);
        assertNull(shadowOf(host).getNextStartedActivity());
        // With no packages configured, FullScreenActivity finishes as soon as it is set up.
        appPref.selfFullAdPkgs = "";
        assertTrue(Robolectric.buildActivity(FullScreenActivity.class).setup().get().isFinishing());
    }

    @Test
    public void timedThemeAndItsDialogThemeFollowTheHours() {
        assertEquals(AppTheme.Day, AppTheme.getTheme(7));
        appPref.themeHourFrom = -1;
        appPref.themeHourTo = 24;
        assertEquals(Theme.LIGHT, AppTheme.TIMED.getMaterialDialogTheme());
        // With an empty 0-to-0 window, TIMED resolves to Night and to the dark dialog theme.
        appPref.themeHourFrom = 0;
        appPref.themeHourTo = 0;
        assertEquals(AppTheme.Night, AppTheme.TIMED.getSimpleTheme());
        assertEquals(Theme.DARK, AppTheme.TIMED.getMaterialDialogTheme());
    }

    @Test
    public void colourAndIconRules() {
        // getStatusColor scales each channel by 0.6: 100, 150, 200 gives 60, 90, 120.
        assertEquals(Color.rgb(60, 90, 120), ColorUtil.getStatusColor(Color.rgb(100, 150, 200)));
        int primary = appPref.primaryColor;
        // In this setup randomColor leaves primaryColor as it was.
        appPref.randomColor();
        assertEquals(primary, appPref.primaryColor);

        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // A BitmapDrawable gives back its own bitmap, not a new one.
        assertSame(bitmap, IconUtil.drawableToBitmap(new BitmapDrawable(app().getResources(), bitmap)));
        // A drawable with no intrinsic size still gives a bitmap at least one pixel wide.
        assertEquals(1, IconUtil.drawableToBitmap(new ColorDrawable(Color.RED)).getWidth());
        Drawable icon = IconUtil.icon(app(), GoogleMaterial.Icon.gmd_favorite, Color.RED);
        // 24 dp is converted to pixels with the display density and rounded. The icon and the
        // bitmap drawn from it must both have that size.
        int px = Math.round(24 * app().getResources().getDisplayMetrics().density);
        assertEquals(px, icon.getIntrinsicWidth());
        assertEquals(px, IconUtil.drawableToBitmap(icon).getHeight());
    }

    @Test
    public void imageDownloaderPackageAudioAndDefaultUris() throws Exception {
        AppImageDownloader downloader = new AppImageDownloader(app());
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        shadowOf(app().getPackageManager()).setApplicationIcon("org.example.app", new BitmapDrawable(app().getResources(), bitmap));
        assertTrue(downloader.getStream("package://org.example.app", null).available() > 0);
        try {
            // An audio path that does not exist has no embedded picture, so getStream must throw
            // IOException.
            downloader.getStream("audio:///none.mp3", null);
            fail("no embedded picture");
        } catch (IOException expected) {
        }
        File file = new File(app().getCacheDir(), "a.txt");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        assertEquals(3, downloader.getStream("file://" + file.getPath(), null).available());
    }

    @Test
    public void refusedStoragePermissionOffersSettingsUnlessNotAskAgain() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // A denial shows a dialog whose positive button opens the app-details screen for this
        // package.
        activity.onRequestPermissionsResult(code, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("package:" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // With don't-ask-again set, a second denial opens no new dialog, so the latest dialog is
        // still the earlier one.
        appPref.dontAskStoragePermissionAgain = true;
        activity.onRequestPermissionsResult(code, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
