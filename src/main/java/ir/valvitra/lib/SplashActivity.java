/*
 * Shows a full-screen splash, starts a background check of a remote version file, and after 200 ms
 * opens PersianCheck and finishes. The check runs on its own single-thread executor and can
 * outlive the splash. If the first line of the remote file parses to a number greater than the
 * app's version string, a toast is posted on the main looper using the application context.
 */
package ir.valvitra.lib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    private static final String VERSION_URL = "https://data.example/Download/CheckVer/ValviTra/version.txt";
    private static final long SPLASH_TIMEOUT = 200; // 0.2 ثانیه

    /**
     * Read from R.string.version in onCreate before the check starts, so compareVersions always
     * sees it set.
     */
    private String thisVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // فول اسکرین
        hideSystemUI();

        // تنظیم layout بدون خطا
        try {
            setContentView(R.layout.activity_splash);
            thisVersion = getString(R.string.version);
        } catch (Exception e) {
            // If the layout or the version string cannot be loaded, the splash is skipped and no
            // version check is started.
            goToPersianCheck();
            return;
        }

        // بررسی نسخه در BG thread (غیرمسدودکننده)
        checkVersionInBackground();

        // نویگیشن بعد از تأخیر کوتاه
        new Handler(Looper.getMainLooper()).postDelayed(this::goToPersianCheck, SPLASH_TIMEOUT);
    }

    private void checkVersionInBackground() {
        // The fetch runs off the main thread, where Android refuses network calls. The executor's
        // thread is not tied to the activity, so the result can arrive after finish().
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                URL url = new URL(VERSION_URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Allows up to 10 seconds each for connecting and reading, far longer than the 200
                // ms splash.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // A status other than 200, an empty first line or any exception produces no
                // message for the user; errors are only logged.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String remoteVersion = reader.readLine();
                    if (remoteVersion != null) {
                        remoteVersion = remoteVersion.trim();
                    }
                    reader.close();

                    if (remoteVersion != null && !remoteVersion.isEmpty()) {
                        compareVersions(remoteVersion);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Network error in background", e);
            }
        });
    }

    private void compareVersions(String remoteVersion) {
        try {
            // Both strings keep only digits and dots before parsing. For example, "v2.5" becomes
            // 2.5, and a remote "2.6" is larger, so the toast shows. A value with two dots, such
            // as "1.2.3", fails to parse and ends in the catch with no toast.
            String cleanRemote = remoteVersion.replaceAll("[^0-9.]", "");
            String clean_this = thisVersion.replaceAll("[^0-9.]", "");
            double remoteNum = Double.parseDouble(cleanRemote);
            double thisNum = Double.parseDouble(clean_this);
            if (thisNum < remoteNum) {
                Log.d(TAG, "New version available: " + remoteVersion);
                showUpdateToast();
            }
        } catch (Exception e) {
            Log.e(TAG, "Parse error", e);
        }
    }

    /**
     * A toast on the main thread, as the splash closes before a dialog could be read. Until
     * PersianCheck has run in this process, its langApp is not restored: the saved choice decides.
     */
    private void showUpdateToast() {
        boolean arabic = PersianCheck.langu == null
                ? "araby".equals(getSharedPreferences(PersianCheck.PREFS_NAME, MODE_PRIVATE).getString(PersianCheck.KEY_LANGU_PERM, ""))
                : "ar".equals(PersianCheck.langApp);
        // compareVersions runs on the executor thread, so the toast is posted to the main looper;
        // the application context stays valid after the splash has finished.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(),
                arabic ? R.string.updateVersion_ar : R.string.updateVersion,
                Toast.LENGTH_LONG).show());
    }

    private void goToPersianCheck() {
        // Skips the call when the activity is already finishing, so a delayed post that fires
        // after finish() does not start PersianCheck a second time.
        if (!isFinishing()) {
            startActivity(new Intent(this, PersianCheck.class));
            finish();
        }
    }

    private void hideSystemUI() {
        // The window flag hides the status bar. The decor flags also hide the navigation bar, and
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }
}
