/*
 * Drives MainActivity the way a user would, over four apps: the three that Start installs, plus
 * this app, shown as Easy App Manager and counted as a User app. Every test begins from a finished
 * scan. It then acts through the toolbar menu, the SearchView, list rows and the detail dialog
 * that a row tap opens. It checks results through the titles the list adapter currently holds.
 * Dialogs, toasts, the clipboard and started intents are read back through Robolectric shadows,
 * and the main looper is idled wherever posted work must land before an assertion.
 */
package com.galvino.easyappmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each job as a user runs it: MainActivity started by its host with Start's apps installed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * ALL is all four titles in name order. USER drops Calculator, the only System app.
     */
    private static final List<String> ALL = Arrays.asList("Calculator", "Easy App Manager", "Notes", "Sync Service");
    private static final List<String> USER = Arrays.asList("Easy App Manager", "Notes", "Sync Service");

    private MainActivity activity;
    private ListView list;
    private Toolbar toolbar;

    @Before
    public void setUp() {
        Start.installApps();
        activity = Start.startMainActivity();
        list = activity.findViewById(R.id.list);
        toolbar = activity.findViewById(R.id.toolbar);
    }

    /**
     * Each row is built from the adapter, so the result reflects the adapter's current data, not
     * what the ListView has laid out.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(Start.text(Start.rowView(list, i), R.id.title));
        }
        return names;
    }

    /**
     * The looper is idled so the menu has been built, with its counts and check marks, before
     * anything reads it.
     */
    private Menu openMenu() {
        toolbar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar.getMenu();
    }

    /**
     * The item's action runs directly, as a tap would trigger it, so the menu does not need to be
     * open.
     */
    private void choose(int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private SearchView searchView() {
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /**
     * The position is looked up by title in the current list, so the named app must be shown. The
     * latest dialog is then the detail dialog that the click opened.
     */
    private Dialog tapRow(String name) {
        int position = names().indexOf(name);
        list.performItemClick(Start.rowView(list, position), position, list.getItemIdAtPosition(position));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startShowsLoadingThenListsScannedAppsByName() {
        // The first dialog shown is the loading dialog. Once the scan has run, it must already be
        // dismissed.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(progress.getWindow().getDecorView()).innerText().contains("Loading applications..."));
        assertFalse(progress.isShowing());

        assertEquals(ALL, names());
        // Start.row joins the title, package name, version and install date of one row.
        assertEquals("Calculator | com.example.calculator | 2.1 | 05 Mar 2024", Start.row(list, 0));
        assertNotNull(((ImageView) Start.rowView(list, 0).findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void rotatingDuringTheScanListsEachAppOnce() {
        // Scans are queued rather than run, so both the first activity's scan and the recreated
        // activity's scan are still pending after recreate. Running them all afterwards must still
        // leave each app listed once.
        List<Runnable> scans = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        scans.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is read again from the recreated activity, because the old views belong to the
        // destroyed instance.
        list = controller.get().findViewById(R.id.list);
        assertEquals(ALL, names());
    }

    @Test
    public void menuCountsCategoriesFiltersAndChecksTheChosenOne() {
        Menu menu = openMenu();
        // Each category title carries its size in brackets: 4 apps in all, 1 System, 3 User.
        assertEquals("All [4]", menu.findItem(R.id.all_apps_apps).getTitle().toString());
        assertEquals("System Apps [1]", menu.findItem(R.id.system_apps).getTitle().toString());
        assertEquals("User Apps [3]", menu.findItem(R.id.installed_apps).getTitle().toString());
        assertTrue(menu.findItem(R.id.all_apps_apps).isChecked());

        choose(R.id.system_apps);
        assertEquals(Arrays.asList("Calculator"), names());
        choose(R.id.installed_apps);
        assertEquals(USER, names());
        // The check moves to the chosen item and clears from the previous one, so only one
        // category is checked at a time.
        assertTrue(openMenu().findItem(R.id.installed_apps).isChecked());
        assertFalse(menu.findItem(R.id.all_apps_apps).isChecked());
        choose(R.id.all_apps_apps);
        assertEquals(ALL, names());
    }

    @Test
    public void searchTypingClearingAndSubmittingWithinTheCategory() {
        choose(R.id.installed_apps);
        SearchView search = searchView();
        // Passing false fires only a text change, so filtering happens while typing and stays
        // within the User category. "no" leaves only Notes.
        search.setQuery("no", false);
        assertEquals(Arrays.asList("Notes"), names());
        Spanned title = (Spanned) ((TextView) Start.rowView(list, 0).findViewById(R.id.title)).getText();
        // The highlight span covers the matched characters: "no" at the start of "Notes" spans 0
        // to 2.
        TextAppearanceSpan highlight = title.getSpans(0, title.length(), TextAppearanceSpan.class)[0];
        assertEquals(0, title.getSpanStart(highlight));
        assertEquals(2, title.getSpanEnd(highlight));

        // Clearing the query restores the whole chosen category, not every app.
        search.setQuery("", false);
        assertEquals(USER, names());

        // Here the query is submitted, still within User. Only Easy App Manager contains "a", and
        // Calculator is excluded by the category.
        search.setQuery("a", true);
        assertEquals(Arrays.asList("Easy App Manager"), names());

        // The listener is fetched by reflection and called directly so the empty submit reaches
        // it. It must report the submit as handled and keep the last filtered list.
        SearchView.OnQueryTextListener listener = ReflectionHelpers.getField(search, "mOnQueryChangeListener");
        assertTrue(listener.onQueryTextSubmit(""));
        assertEquals(Arrays.asList("Easy App Manager"), names());
    }

    @Test
    public void tappingRowShowsDetailsAndCloseDismisses() {
        Dialog dialog = tapRow("Calculator");
        assertTrue(dialog.isShowing());
        assertNotNull(((ImageView) dialog.findViewById(R.id.overlapImage)).getDrawable());
        assertEquals("Calculator", ((TextView) dialog.findViewById(R.id.txtAppname)).getText().toString());
        assertEquals("com.example.calculator", ((TextView) dialog.findViewById(R.id.txtPname)).getText().toString());
        assertEquals("Version: 2.1", ((TextView) dialog.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("Install Date: 05 Mar 2024", ((TextView) dialog.findViewById(R.id.txtInstall)).getText().toString());

        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openStartsLaunchIntentAndIsDisabledWithoutOne() {
        tapRow("Calculator").findViewById(R.id.btnOpen).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The target is the activity that Start registered for Calculator's launcher intent.
        assertEquals("com.example.calculator.Main", started.getComponent().getClassName());

        // Sync Service was installed without a launcher entry, so its Open button is disabled and
        // dimmed to half opacity.
        View open = tapRow("Sync Service").findViewById(R.id.btnOpen);
        assertFalse(open.isEnabled());
        assertEquals(0.5f, open.getAlpha(), 0f);
    }

    @Test
    public void copyPutsPackageNameOnClipboardAndSaysSo() {
        tapRow("Notes").findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("com.example.notes", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("\"com.example.notes\" copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uninstallRescansOnlyOnceConfirmedAndResetsFilter() {
        // Starting from the System filter makes the later reset to All visible.
        choose(R.id.system_apps);
        Dialog dialog = tapRow("Calculator");
        dialog.findViewById(R.id.btnUninstall).performClick();
        // Uninstall is started for a result with ACTION_DELETE on a package URI, and the detail
        // dialog is closed at once.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals(Uri.parse("package:com.example.calculator"), started.getData());
        assertFalse(dialog.isShowing());

        // A cancelled result must not rescan, so the System filter and its single row stay.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Calculator"), names());

        // The package is removed first, so the rescan triggered by RESULT_OK no longer finds
        // Calculator. The list then shows every remaining app, with All checked again.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.calculator");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(USER, names());
        assertTrue(openMenu().findItem(R.id.all_apps_apps).isChecked());
    }

    @Test
    public void infoIconOpensAppDetailsSettings() {
        // Position 2 in ALL order is Notes.
        Start.rowView(list, 2).findViewById(R.id.info).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), started.getData());
    }

    @Test
    public void fabOpensAbout() {
        activity.findViewById(R.id.fab).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(shadowOf(about.getWindow().getDecorView()).innerText().contains("Easy App Manager"));
    }
}
