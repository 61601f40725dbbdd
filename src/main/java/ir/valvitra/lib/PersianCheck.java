/*
 * Startup activity that picks the app language and remembers it. onCreate reads saved preferences
 * into static fields; if a choice is already confirmed, it sets langApp and forwards straight to
 * MainActivitybaharSoundprogs. Otherwise it shows two choice buttons and an exit button. Each
 * choice button saves the choice to preferences, the static fields and SettingManager before
 * moving on. Other classes read the choice through static getters such as getLangApp, which
 * returns "fa" until something sets it.
 */
package ir.valvitra.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;

public class PersianCheck extends Activity {
    /**
     * Starts as "fa", so readers such as MainListArrayAdapter get Persian text until a saved
     * Arabic choice is loaded.
     */
    public static String langApp = "fa";
    public static String langu;
    public static String besure;

    // Preference Keys
    static final String PREFS_NAME = "AppPrefs";
    static final String KEY_LANGU_PERM = "langu_permanent";
    private static final String KEY_BESURE = "besure_permanent";
    private static final String KEY_LANG = "selectedLang";

    Button yesButton, noButton, exitButton;

    public static String getLangApp() {
        return langApp;
    }

    public static String getLangu() {
        return langu;
    }

    public static String getbesure() {
        return besure;
    }

    public static void setLangu(String language) {
        langu = language;
    }

    public static void setLangApp(String language) {
        langApp = language;
    }

    public static void setbesure(String besureLang) {
        besure = besureLang;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.persian_check_layout);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Load persistent data
        besure = prefs.getString(KEY_BESURE, "no");
        langu = prefs.getString(KEY_LANGU_PERM, "");

        // Check if we already have a valid setup
        if ("yes".equals(besure) && ("persian".equals(langu) || "araby".equals(langu))) {
            // The stored language word maps to a short code: "araby" becomes "ar", and "persian"
            // becomes "fa".
            langApp = "araby".equals(langu) ? "ar" : "fa";
            startActivity(new Intent(this, MainActivitybaharSoundprogs.class));
            finish();
            return;
        }

        // Otherwise show the language selection UI
        yesButton = findViewById(R.id.yes_reshape);
        noButton = findViewById(R.id.no_reshape);
        exitButton = findViewById(R.id.exit);

        Typeface cstm_typeface = Typeface.createFromAsset(getAssets(), "font/eshiatrad.ttf");

        if (yesButton != null) yesButton.setTypeface(cstm_typeface);
        if (noButton != null) noButton.setTypeface(cstm_typeface);
        if (exitButton != null) exitButton.setTypeface(cstm_typeface);

        if (yesButton != null) {
            yesButton.setOnClickListener(v -> {
                saveData("persian", "yes", "fa");
                moveToMain();
            });
        }

        if (noButton != null) {
            noButton.setOnClickListener(v -> {
                saveData("araby", "yes", "ar");
                moveToMain();
            });
        }

        if (exitButton != null) {
            exitButton.setOnClickListener(v -> handleExitLogic());
        }
    }

    // Helper to save all preferences
    private void saveData(String userLang, String besureValue, String appLang) {
        langu = userLang;
        besure = besureValue;
        langApp = appLang;

        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putString(KEY_LANGU_PERM, userLang);
        editor.putString(KEY_BESURE, besureValue);
        // KEY_LANG gets the language word, such as "persian", not the short code.
        editor.putString(KEY_LANG, userLang);
        editor.apply();

        // Save setting manager state as well
        new SettingManager(this).setLang(appLang);
        // The Persian state is 1 for Persian and 2 otherwise, which matches the 2 that
        // MainListArrayAdapter passes for non-Persian rows.
        new SettingManager(this).setPersianState(userLang.equals("persian") ? 1 : 2);
    }

    private void moveToMain() {
        Intent intent = new Intent(PersianCheck.this, MainActivitybaharSoundprogs.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // finish removes this screen, so going back from the main screen does not return here.
        finish();
    }

    // Centralized Exit Logic
    private void handleExitLogic() {
        // If user has already selected a language, save state so next start goes to Main
        if ("persian".equals(langu) || "araby".equals(langu)) {
            // Reached from the exit button, the back key and onUserLeaveHint, so leaving the
            // screen in any of these ways after a language is known marks the choice as confirmed.
            saveData(langu, "yes", langApp);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExitLogic();
            // Returning true consumes the back key, so the default handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        // User is leaving the activity - save state so we don't ask again
        handleExitLogic();
        super.onUserLeaveHint();
    }
}
