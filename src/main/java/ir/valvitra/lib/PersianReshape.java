package ir.valvitra.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Prepares Persian and Arabic text for a TextView: the font from assets/font/ and right-to-left layout.
 * The platform's text engine joins the letters itself, so reshape hands the text on as it is.
 */
public class PersianReshape {
    /** state 1 is Persian, 2 is Arabic; other states leave the view as it is. */
    public static void setPersian(Context context, TextView textView, int state, String font) {
        if (state != 1 && state != 2) {
            return;
        }
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/" + font));
        textView.setTextDirection(View.TEXT_DIRECTION_RTL);
        textView.setText(reshape(textView.getText().toString()));
    }

    public static String reshape(String text) {
        return text == null ? "" : text;
    }
}
