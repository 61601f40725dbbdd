/*
 * Application subclass that holds process-wide statics: the application context, set in onCreate,
 * and a Handler bound to the main looper that other classes use to post work to the UI thread.
 * onCreate also initialises Realm and sets its default configuration.
 */
package ir.valvitra.lib.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import ir.valvitra.lib.PersianCheck;

public class G extends Application {
    public static final double APP_VERSION = 16897;
    public static final String APP_DOWNLOAD_LINK = "<a href=\"http://library.example/download/lib/android/fa/auto\">" +
            "لینک دانلود" +
            "</a>";
    public static final String CHECK_VERSION = "http://mobileupdate.library.example/lib/android/fa/";
    public static final String DOC_CONVERTER_URL = "http://library.example/fishnegar/mobadel";
    public static Context context;
    public static Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if (PersianCheck.langApp.equals("fa")) {
        } else if (PersianCheck.langApp.equals("ar")) {
        }

        Realm.init(getApplicationContext());
        // Schema version 0 with deleteRealmIfMigrationNeeded means that when the model changes,
        // the stored file is deleted and recreated instead of migrated.
        RealmConfiguration config = new RealmConfiguration.Builder().name("default.realm").schemaVersion(0).deleteRealmIfMigrationNeeded().build();
        Realm.setDefaultConfiguration(config);

    }
}
