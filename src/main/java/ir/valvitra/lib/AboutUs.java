/*
 * Builds an about screen whose title, two description texts and their fonts follow the app
 * language. The value "fa" selects the Persian strings and font, and any other value selects the
 * Arabic ones. Tapping either the button text or the logo opens the same web page through an
 * ACTION_VIEW intent, which Android routes to an external browser.
 */
package ir.valvitra.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * AboutUs (درباره ما)
 */
public class AboutUs extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_about_us);

        // Read once here. Every branch below compares it with "fa", so anything other than exactly
        // "fa" falls through to the Arabic text.
        String lang = PersianCheck.getLangApp();

        TextView titleText = findViewById(R.id.title_about_us);
        // Each view lookup is null-checked, so a layout that lacks that id still shows the screen
        // instead of crashing.
        if (titleText != null) {
            titleText.setText(lang.equals("fa") ? "درباره ما" : "عنا بنا");
        }

        TextView descText = findViewById(R.id.desc1);
        TextView desc2Text = findViewById(R.id.desc2);
        
        // Both description views must exist. If either one is missing, neither gets text, color or
        // font.
        if (descText != null && desc2Text != null) {
            if (lang.equals("fa")) {
                descText.setText(R.string.description_fa);
                desc2Text.setText(R.string.description_secondary_fa);
                // Only the first description is set to black. The second keeps the color from its
                // layout.
                descText.setTextColor(getResources().getColor(android.R.color.black));

                // Both descriptions share one typeface object loaded from the APK assets.
                Typeface tf = Typeface.createFromAsset(getAssets(), "font/eshiatrad.ttf");
                descText.setTypeface(tf);
                desc2Text.setTypeface(tf);
            } else {
                Typeface tf = Typeface.createFromAsset(getAssets(), "font/tradbdo.ttf");
                descText.setText(R.string.description_ar);
                desc2Text.setText(R.string.description_secondary_ar);
                descText.setTextColor(getResources().getColor(android.R.color.black));
                descText.setTypeface(tf);
                desc2Text.setTypeface(tf);
            }
        }

        TextView btnBahar = findViewById(R.id.btn_bahar_sound);
        if (btnBahar != null) {
            btnBahar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("https://www.studio.example"));
                    startActivity(browserIntent);
                }
            });
        }

        ImageView logo = findViewById(R.id.logo_image);
        if (logo != null) {
            // Opens the same page as the button, so either tap leads to one destination.
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse("https://www.studio.example"));
                    startActivity(browserIntent);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
