/*
 * Builds the home screen at runtime: onCreate inflates a layout, loads one font, then appends a
 * button per destination to the home_buttons container in call order. Each button opens its own
 * prepared Intent; four open web_Browser with a url extra, and three of those also carry a
 * button_id extra.
 */
package ir.valvitra.lib;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's home: one button for each program or section of the app.
 */
public class MainActivitybaharSoundprogs extends AppCompatActivity {
    private LinearLayout buttons;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        buttons = findViewById(R.id.home_buttons);
        // Loaded once here and shared by every button, so it must be set before any addButton
        // call.
        typeface = Typeface.createFromAsset(getAssets(), "font/eshiatrad.ttf");
        addButton(R.string.lessons_fa, R.string.lessons_ar, new Intent(this, MainList.class));
        addButton(R.string.notes_fa, R.string.notes_ar, new Intent(this, ir.valvitra.lib.activities.MainActivity.class));
        addButton(R.string.web_library_fa, R.string.web_library_ar, new Intent(this, web_Browser.class).putExtra("url", Constants.HOME_URL).putExtra("button_id", "blibrary"));
        addButton(R.string.web_wiki_fa, R.string.web_wiki_ar, new Intent(this, web_Browser.class).putExtra("url", Constants.HOME_URL_WIKI).putExtra("button_id", "viky"));
        addButton(R.string.web_feghahat_fa, R.string.web_feghahat_ar, new Intent(this, web_Browser.class).putExtra("url", Constants.HOME_URL_FEGHAAHAT).putExtra("button_id", "feghahatSchool"));
        addButton(R.string.web_fatwa_fa, R.string.web_fatwa_ar, new Intent(this, web_Browser.class).putExtra("url", Constants.HOME_URL_FATWA));
    }

    private void addButton(int faText, int arText, Intent target) {
        Button button = new Button(this);
        // Only the exact value "ar" picks the Arabic string; any other value, null included, falls
        // back to the Persian one.
        button.setText("ar".equals(PersianCheck.langApp) ? arText : faText);
        button.setTypeface(typeface);
        // The listener keeps this Intent, so every tap starts the same Intent object.
        button.setOnClickListener(v -> startActivity(target));
        buttons.addView(button);
    }
}
