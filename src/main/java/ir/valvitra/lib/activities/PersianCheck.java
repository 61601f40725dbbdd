/*
 * Language picker screen. Picking the Persian or Arabic radio button applies that locale to the
 * app's resources, saves the choice through SettingManager and opens MainActivity. The chosen code
 * is also kept in the static langApp, which AboutUs reads through getLangApp. Key presses are
 * swallowed, so a language must be picked.
 */
package ir.valvitra.lib.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import ir.valvitra.lib.R;
import ir.valvitra.lib.activities.helper.LocaleHelper;

import java.util.Locale;

public class PersianCheck extends Activity{

    RadioGroup radioGroup;
    RadioButton radioPersian,radioArabic;
    ContentValues cv = new ContentValues();

    /**
     * This field is static, so it is shared with other screens and starts as "fa" again in each
     * new process; nothing here loads it from preferences. setLangApp changes only this value,
     * while setLocale also updates the resources.
     */
    static String langApp = "fa";//default
    String currentLang;
    Locale myLocale;

    public static String getLangApp() {
        return langApp;
    }

    public static void setLangApp(String langApp) {
        PersianCheck.langApp = langApp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.persian_check_layout);

        radioPersian = findViewById(R.id.yes_reshape);
        radioArabic = findViewById(R.id.no_reshape);
        radioGroup = findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The Persian branch also sets the persian flag to 1. The Arabic branch stores
                // only the lang string.
                if(checkedId == R.id.yes_reshape)
                {//Persian selected
                    setLocale("fa");
                    new SettingManager(PersianCheck.this).setPersianState(1);
                    Intent i = new Intent(PersianCheck.this, MainActivity.class);
                    // With CLEAR_TOP, if MainActivity is already in the task, the activities above
                    // it are finished and it is brought back to the top instead of stacking a
                    // second copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    // Persian
                    new SettingManager(PersianCheck.this).setLang("fa");
                } else {//Arabic selected
                    setLocale("ar");
                    // Arabic
                    new SettingManager(PersianCheck.this).setLang("ar");
                    Intent i = new Intent(PersianCheck.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            }
        });
    }

    public void setLocale(String localeName) {
        // The comparison is with langApp, the language last applied here, not the device locale.
        // The caller still saves the setting and starts MainActivity.
        if (!localeName.equals(langApp)) {
            langApp = localeName;
            Context context= LocaleHelper.setLocale(this, localeName);
            Resources res = context.getResources();
            myLocale = new Locale(localeName);
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            // Pushes the new locale into the resources of the context LocaleHelper returned,
            // keeping their current display metrics.
            res.updateConfiguration(conf, dm);
        } else {
            // Example: in a fresh process langApp is "fa", so picking Persian lands here and the
            // resource configuration is left unchanged.
            Toast.makeText(this,
                    "Language already selected!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }


}
