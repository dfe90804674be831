/*
 * Sets the app up on launch and tears it down on terminate: it loads the default preferences,
 * opens and closes the database once, then starts the download service and, when the preference
 * allows, the clipboard monitor. It also holds a shared string-to-integer type map.
 */
package cn.com.melvono.surefan;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import cn.com.melvono.surefan.provider.DownloaderProvider;
import cn.com.melvono.surefan.provider.SurefanDatabaseHelper;

import java.util.HashMap;

public class SurefanApplication extends Application {
    protected SharedPreferences pref;
    /**
     * getTypeMap returns this same instance, so callers that change it change the shared map;
     * commitTypeMap swaps in the caller's map rather than merging into it.
     */
    private HashMap<String, Integer> typeMap = new HashMap<>();

    public HashMap<String, Integer> getTypeMap() {
        return this.typeMap;
    }

    public void updateTypeMap() {
    }

    public void commitTypeMap(HashMap<String, Integer> typeMap) {
        this.typeMap = typeMap;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        stopService(new Intent("cn.com.melvono.surefan.DOWNLOAD"));
        stopService(new Intent("cn.com.melvono.surefan.MONITOR"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SurefanDatabaseHelper mOpenHelper = new SurefanDatabaseHelper(getApplicationContext(), "surefan.db", null, DownloaderProvider.DATABASE_VERSION);
        // Opening a writable handle and closing it at once prepares surefan.db at
        // DownloaderProvider.DATABASE_VERSION before either service starts.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.close();
        startService(new Intent("cn.com.melvono.surefan.DOWNLOAD"));
        // The preference defaults to false, so the monitor service starts only after
        // monitor_clipboard has been stored as true.
        boolean monitorClipboard = this.pref.getBoolean("monitor_clipboard", false);
        if (monitorClipboard) {
            startService(new Intent("cn.com.melvono.surefan.MONITOR"));
        }
    }
}
