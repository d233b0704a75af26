package com.galvino.easyappmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Binds DBManager cursor rows into list_view items. When query is non-null, its first
 * case-insensitive match in the app name is highlighted.
 */
public class MyCursorAdapter extends CursorAdapter {

    private PackageManager packageManager;
    private Context myContext;
    String query = null;

    public MyCursorAdapter(Context context, Cursor cursor, String query) {
        // Flags 0 registers no content observer. New data needs a new cursor and adapter, which is
        // what MainActivity creates each time.
        super(context, cursor, 0);
        this.packageManager = context.getPackageManager();
        this.query = query;
        this.myContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_view, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView image = view.findViewById(R.id.icon);
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.desc);
        TextView version = view.findViewById(R.id.version);
        TextView date = view.findViewById(R.id.date);

        String appName = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.NAME));

        if (query != null) {
            // Lowercasing both sides with Locale.US keeps the match case-insensitive. For example,
            // "File Manager" with query "man" gives fIndex 5 and lIndex 8, so "Man" is bolded. An
            // empty query gives fIndex 0 and a zero-length span.
            int fIndex = appName.toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US));
            final int lIndex = fIndex + query.length();
            if (fIndex != -1) {
                Spannable wordToSpan = new SpannableString(appName);
                ColorStateList highlightColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor("#aeea00")});
                // Exclusive endpoints keep the bold span from growing if text is inserted at its
                // edges.
                wordToSpan.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1, highlightColor, null), fIndex, lIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(wordToSpan);
            } else {
                title.setText(appName);
            }
        } else {
            title.setText(appName);
        }

        final String pname = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.PNAME));
        description.setText(pname);

        String cursorVersion = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.VERSION));
        version.setText(cursorVersion);

        String cursorDate = cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.DATE));
        date.setText(cursorDate);

        // If the package no longer exists, the exception is logged and the icon view is cleared,
        // so a recycled item shows no other app's icon.
        try {
            Drawable icon = packageManager.getApplicationIcon(pname);
            image.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            image.setImageDrawable(null);
        }

        ImageView info = view.findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if (v != null)
                myContext.startActivity(newAppDetailsIntent(myContext, pname));
            }
        });
    }

    // To open Settings App, in-App call
    public static Intent newAppDetailsIntent(Context context, String packagename) {
        Intent intent = null;
        // GINGERBREAD and later use the public app-details action. FROYO and older start the
        // Settings activity directly, and the extra key differs between those two.
        // FLAG_ACTIVITY_NEW_TASK is set because the context passed in need not be an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + packagename));
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", packagename);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", packagename);
        }
        return intent;
    }
}
