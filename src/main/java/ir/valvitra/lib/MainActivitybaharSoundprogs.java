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
        typeface = Typeface.createFromAsset(getAssets(), "font/eshiatrad.ttf");
    }

    private void addButton(int faText, int arText, Intent target) {
        Button button = new Button(this);
        button.setText("ar".equals(PersianCheck.langApp) ? arText : faText);
        button.setTypeface(typeface);
        button.setOnClickListener(v -> startActivity(target));
        buttons.addView(button);
    }
}
