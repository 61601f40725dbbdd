/*
 * Shows one control per setting and writes each change straight to the default SharedPreferences
 * with apply(), so there is no save step. A switch handles the orientation flag, bindChoice wires
 * a label and spinner for each of the three string settings, and a seek bar stores the highlight
 * word count while its label shows the current number. Labels use the Arabic strings when
 * PersianCheck.langApp is "ar" and the Persian ones otherwise.
 */
package ir.valvitra.lib.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

import java.util.Arrays;

/**
 * The note-taking app's settings, kept in the default preferences that its screens read:
 * screen_orientation (boolean), key_text_font (an asset font), key_text_font_size and
 * key_item_font_size (numbers as strings) and words_to_highlight (int).
 */
public class SettingActivity extends AppCompatActivity {

    /**
     * Stored verbatim as the key_text_font value, and matched by exact string when the screen
     * opens.
     */
    private static final String[] FONTS = {"Nassim.ttf", "font/eshiatrad.ttf", "font/trado.ttf", "font/tradbdo.ttf"};
    /**
     * Shared by both size spinners; sizes are kept as strings, so the stored value is, for
     * example, "18", not 18.
     */
    private static final String[] SIZES = {"14", "16", "18", "20", "22", "24", "26", "28"};
    private SharedPreferences preferences;
    /**
     * Read once in onCreate; a language change while the screen is open does not relabel it.
     */
    private boolean ar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ar = PersianCheck.langApp.equals("ar");
        setTitle(ar ? R.string.settings_ar : R.string.settings);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Switch orientation = findViewById(R.id.switchScreenOrientation);
        orientation.setText(ar ? R.string.setting_screen_orientation_ar : R.string.setting_screen_orientation);
        orientation.setChecked(preferences.getBoolean("screen_orientation", false));
        orientation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                preferences.edit().putBoolean("screen_orientation", checked).apply();
            }
        });
        bindChoice(R.id.textViewTextFont, R.id.spinnerTextFont, R.string.setting_text_font, R.string.setting_text_font_ar, "key_text_font", FONTS, "Nassim.ttf");
        bindChoice(R.id.textViewTextFontSize, R.id.spinnerTextFontSize, R.string.setting_text_font_size, R.string.setting_text_font_size_ar, "key_text_font_size", SIZES, "18");
        bindChoice(R.id.textViewItemFontSize, R.id.spinnerItemFontSize, R.string.setting_item_font_size, R.string.setting_item_font_size_ar, "key_item_font_size", SIZES, "18");

        final TextView wordsLabel = findViewById(R.id.textViewWordsToHighlight);
        SeekBar words = findViewById(R.id.seekBarWordsToHighlight);
        // Set before the listener is attached, so opening the screen writes nothing; SeekBar
        // clamps a stored value outside its range.
        words.setProgress(preferences.getInt("words_to_highlight", 8));
        showWords(wordsLabel, words.getProgress());
        words.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every change, not only user drags, since fromUser is ignored.
                preferences.edit().putInt("words_to_highlight", progress).apply();
                showWords(wordsLabel, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void showWords(TextView label, int words) {
        // The label is the localized text, a space, then the count, for example the text followed
        // by " 8".
        label.setText(getString(ar ? R.string.setting_words_to_highlight_ar : R.string.setting_words_to_highlight) + " " + words);
    }

    private void bindChoice(int labelId, int spinnerId, int fa, int arabic, final String key, final String[] values, String defaultValue) {
        ((TextView) findViewById(labelId)).setText(ar ? arabic : fa);
        Spinner spinner = findViewById(spinnerId);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        // indexOf gives -1 for a stored value missing from the array, for example "15" among
        // SIZES, and Math.max turns that into position 0, the "14" entry.
        int current = Arrays.asList(values).indexOf(preferences.getString(key, defaultValue));
        spinner.setSelection(Math.max(current, 0));
        // The spinner reports its initial selection here once laid out, so a value that fell back
        // to position 0 is then saved as the first entry.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putString(key, values[position]).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
