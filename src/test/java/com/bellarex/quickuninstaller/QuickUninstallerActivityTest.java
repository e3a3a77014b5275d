/*
 * Robolectric tests that drive the uninstaller activity through its UI against a shadow package
 * manager holding two user apps and one system app. Each test installs the fake packages, launches
 * the activity and waits for its list. It then reads rows straight from the list adapter, clicks
 * toggles, buttons and popup-menu items, and checks the started intents, text colours, dialogs and
 * preferences. Uninstall results are fed back through the shadow activity to step through the
 * queue of checked apps.
 */
package com.bellarex.quickuninstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QuickUninstallerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Epoch milliseconds; DAY is 24 × 60 × 60 × 1000 = 86,400,000 ms, so Beta's update time is
     * exactly one day before Alpha's.
     */
    private static final long JUNE_2020 = 1592222400000L;
    private static final long DAY = 86400000L;
    /** The app itself is installed too, with no update time and no APK file under Robolectric. */
    private static final String SELF = "Quick Uninstaller 1.0;";

    /**
     * The system app's label Aardvark would sort first by name, so its absence from every listing
     * shows the system filter at work.
     */
    @Before
    public void installApps() throws Exception {
        // Beta is older and larger than Alpha, so each sort gives its own order
        install("com.example.alpha", "Alpha", 0, JUNE_2020, 512);
        install("com.example.beta", "Beta", 0, JUNE_2020 - DAY, 2560);
        install("com.example.system", "Aardvark", ApplicationInfo.FLAG_SYSTEM, JUNE_2020, 1);
    }

    /**
     * Makes a real file of kb × 1024 bytes as the APK, so the loader's length / 1024 yields kb
     * again, and sets the version to "1." plus kb, so a row reads like "Alpha 1.512"; the package
     * then goes into the shadow package manager.
     */
    private void install(String name, String label, int flags, long updated, int kb) throws Exception {
        File apk = folder.newFile(name + ".apk");
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            // The long literal keeps kb × 1024 from being computed as an int product.
            f.setLength(kb * 1024L);
        }
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.versionName = "1." + kb;
        p.lastUpdateTime = updated;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = flags;
        p.applicationInfo.sourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and running main-looper tasks for up to 200 ms each
     * pass, until the container gains a child; the list must then be its only child.
     */
    private QuickUninstallerActivity launch() throws Exception {
        QuickUninstallerActivity activity = Robolectric.buildActivity(QuickUninstallerActivity.class).setup().get();
        LinearLayout container = activity.findViewById(R.id.listContainer);
        for (int i = 0; i < 500 && container.getChildCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, container.getChildCount());
        return activity;
    }

    private static ListView list(Activity activity) {
        return (ListView) ((LinearLayout) activity.findViewById(R.id.listContainer)).getChildAt(0);
    }

    /**
     * Asks the adapter for a fresh view with nothing to recycle, so every call reflects the
     * adapter's current data and check states rather than what is on screen.
     */
    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Joins each row's title with a trailing semicolon, giving strings like "Alpha 1.512;Beta
     * 1.2560;" followed by SELF.
     */
    private static String names(Activity activity) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            names.append(((TextView) row(activity, i).findViewById(R.id.lvitemtext)).getText()).append(';');
        }
        return names.toString();
    }

    /**
     * Clicks the checkbox of a freshly built row, so the check only shows later through the state
     * the adapter keeps.
     */
    private static void check(Activity activity, int position) {
        ((CheckBox) row(activity, position).findViewById(R.id.lvcheckbox)).performClick();
    }

    /**
     * Opens the action menu and searches the most recently shown popup window's content, the
     * QuickAction's row of text views, for the item with this exact title; an unknown title fails
     * the test.
     */
    private static void menu(Activity activity, String title) {
        activity.findViewById(R.id.actionmenu).performClick();
        LinearLayout items = (LinearLayout) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Returns the delete intent so the test can hand its result back to the activity.
     */
    private static Intent assertUninstallOpened(Activity activity, String name) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:" + name, intent.getDataString());
        return intent;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launchListsUninstallableAppsByName() throws Exception {
        QuickUninstallerActivity activity = launch();
        // Name order puts the two user apps before the app itself, and Aardvark is absent.
        assertEquals("Alpha 1.512;Beta 1.2560;" + SELF, names(activity));
        View alpha = row(activity, 0);
        assertTrue(((TextView) alpha.findViewById(R.id.lvtextdate)).getText().toString().matches("Last Update: .*2020"));
        assertEquals("512KB", ((TextView) alpha.findViewById(R.id.lvtextsize)).getText().toString());
        // Beta's 2560 KB is shown in megabytes, 2560 / 1024 = 2.5, while Alpha's 512 KB stays in
        // kilobytes.
        assertEquals("2.5MB", ((TextView) row(activity, 1).findViewById(R.id.lvtextsize)).getText().toString());
        assertNotNull(((ImageView) alpha.findViewById(R.id.lvappicon)).getDrawable());
        // The selected sort toggle has white text and the others black.
        assertEquals(Color.WHITE, ((Button) activity.findViewById(R.id.sortname)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((Button) activity.findViewById(R.id.sortdate)).getCurrentTextColor());
    }

    @Test
    public void togglesResortTheList() throws Exception {
        QuickUninstallerActivity activity = launch();
        Button date = activity.findViewById(R.id.sortdate);
        date.performClick();
        // Date order runs oldest first: the app itself, with no update time, then Beta, a day
        // older than Alpha.
        assertEquals(SELF + "Beta 1.2560;Alpha 1.512;", names(activity));
        assertEquals(Color.WHITE, date.getCurrentTextColor());
        assertEquals(R.drawable.q_toggle_centerred, shadowOf(date.getBackground()).getCreatedFromResId());
        activity.findViewById(R.id.sortname).performClick();
        assertEquals("Alpha 1.512;Beta 1.2560;" + SELF, names(activity));
        activity.findViewById(R.id.sortsize).performClick();
        // Size order runs largest first: Beta at 2560 KB, Alpha at 512 KB, and the app itself
        // last, since it has no APK file to measure.
        assertEquals("Beta 1.2560;Alpha 1.512;" + SELF, names(activity));
        assertEquals(Color.BLACK, date.getCurrentTextColor());
    }

    @Test
    public void uninstallRunsCheckedAppsOneAfterAnotherThenReloads() throws Exception {
        QuickUninstallerActivity activity = launch();
        check(activity, 0);
        check(activity, 1);
        activity.findViewById(R.id.btuninstall).performClick();
        // Checked apps open the system delete screen one at a time, Beta before Alpha, and a
        // cancelled result still moves on to the next.
        Intent beta = assertUninstallOpened(activity, "com.example.beta");
        shadowOf(activity).receiveResult(beta, Activity.RESULT_CANCELED, null);
        Intent alpha = assertUninstallOpened(activity, "com.example.alpha");
        // Alpha is removed before its result arrives so the reload that follows no longer finds
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.alpha");
        shadowOf(activity).receiveResult(alpha, Activity.RESULT_OK, null);
        // No more delete screens start after the last result, and the reloaded list drops Alpha
        // but keeps the cancelled Beta.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(names(activity).contains("Alpha"));
        assertTrue(names(activity).contains("Beta"));

        // After the reload nothing is checked, so Uninstall starts nothing.
        activity.findViewById(R.id.btuninstall).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unselectAllClearsEveryCheck() throws Exception {
        QuickUninstallerActivity activity = launch();
        check(activity, 0);
        check(activity, 1);
        menu(activity, "Unselect All");
        assertFalse(((CheckBox) row(activity, 0).findViewById(R.id.lvcheckbox)).isChecked());
        // With every check cleared, Uninstall has nothing to open.
        activity.findViewById(R.id.btuninstall).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareAppOpensChooserAroundSend() throws Exception {
        QuickUninstallerActivity activity = launch();
        menu(activity, "Share App");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share...", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the plain-text send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Quick App Uninstaller for Android!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Im using Quick App Uninstaller"));
    }

    @Test
    public void rateAppOpensMarketPage() throws Exception {
        QuickUninstallerActivity activity = launch();
        menu(activity, "Rate this App");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.bellarex.quickuninstaller", intent.getDataString());
    }

    /**
     * Declining the rate dialog finishes the activity and leaves the "isshown" preference false,
     * so the next launch asks again; accepting stores true, opens the market page and keeps the
     * activity open.
     */
    @Test
    public void backShowsRateDialogUntilAccepted() throws Exception {
        QuickUninstallerActivity first = launch();
        first.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(first.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the button click left queued on the main looper before the finish state is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(first.isFinishing());
        assertFalse(prefs().getBoolean("isshown", false));

        QuickUninstallerActivity second = launch();
        second.onBackPressed();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate This App", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("isshown", false));
        assertEquals("market://details?id=com.bellarex.quickuninstaller",
                shadowOf(second).getNextStartedActivity().getDataString());
        assertFalse(second.isFinishing());

        // Clearing the recorded dialog makes a null result prove that this back press showed no
        // new dialog and finished directly.
        ShadowAlertDialog.reset();
        second.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(second.isFinishing());
    }
}
