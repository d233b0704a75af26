/*
 * Plays the host's part. installApps registers apps, labels, versions, icons and launcher entries
 * on Robolectric's package manager. startMainActivity then launches MainActivity with AsyncTask
 * work run inline and the main looper drained, so the scan has finished when it returns. The
 * rowView, row and text helpers read rows back through the list adapter. MainActivityTest calls
 * these from its setUp. The start test runs the same steps and prints a count line followed by
 * each row.
 */
package com.galvino.easyappmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, as a device does it: a few apps on the package manager, then MainActivity
 * started and its scan let finish. Run by the README's start command; each listed row is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** 5 Mar 2024, noon UTC. */
    static final long INSTALLED = 1709640000000L;

    /** A System app and two User apps, one of them without a launch intent; this app gets an icon. */
    static void installApps() {
        // Only this app's icon is set here, not its package info, so its row and detail dialog
        // still get a drawable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(RuntimeEnvironment.getApplication().getPackageName(), new ColorDrawable(Color.GRAY));
        install("Calculator", "com.example.calculator", "2.1", true, true, Color.BLUE);
        install("Notes", "com.example.notes", "1.0", false, true, Color.GREEN);
        install("Sync Service", "com.example.sync", "3.4", false, false, Color.RED);
    }

    /**
     * Every app gets the same first-install time and is labelled through nonLocalizedLabel. Its
     * icon is a solid ColorDrawable in iconColor.
     */
    static void install(String label, String packageName, String version, boolean system, boolean launcher, int iconColor) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.firstInstallTime = INSTALLED;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The flags are replaced outright, so a system app carries FLAG_SYSTEM alone and any other
        // app carries no flags.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packageManager.installPackage(info);
        packageManager.setApplicationIcon(packageName, new ColorDrawable(iconColor));
        // Only launcher apps get a resolve entry, for a MAIN/LAUNCHER intent limited to their own
        // package. It names the activity package + ".Main", which the Open test checks. Without
        // it, as for Sync Service, the lookup resolves no launch activity.
        if (launcher) {
            ResolveInfo main = new ResolveInfo();
            main.activityInfo = new ActivityInfo();
            main.activityInfo.packageName = packageName;
            main.activityInfo.name = packageName + ".Main";
            packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), main);
        }
    }

    /** Starts MainActivity with its LoadApplications scan run to the end. */
    static MainActivity startMainActivity() {
        // With this executor, background work runs on the calling thread as soon as execute is
        // called. Idling the looper then delivers the results that were posted back to the main
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Row position of the list, bound by its adapter. */
    static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row on every call, independent of any
        // view the ListView already holds.
        return list.getAdapter().getView(position, null, list);
    }

    /** The four texts of row position as the list shows them. */
    static String row(ListView list, int position) {
        View view = rowView(list, position);
        // The title, package name, version and date are joined with " | " in that order, for
        // example "Calculator | com.example.calculator | 2.1 | " followed by the date.
        return text(view, R.id.title) + " | " + text(view, R.id.desc) + " | " + text(view, R.id.version) + " | " + text(view, R.id.date);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void start() {
        installApps();
        ListView list = startMainActivity().findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        // With installApps' apps plus this one, the header reads "4 apps:", followed by one row
        // per app in list order.
        System.out.println(adapter.getCount() + " apps:");
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println(row(list, i));
        }
    }
}
