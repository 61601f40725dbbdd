/*
 * Shows one text field for editing a heading and hands the edited text back when the user presses
 * back. setArguments stores the old text and hint before any view exists. onCreateView picks a
 * layout by the app language ("fa" or "ar"), looks up the field, applies the font and size saved
 * in default shared preferences, then fills the field. onBackPressed clears the active fragment on
 * the back handler and passes the field's current text to the listener set through
 * setHeadingListener.
 */
package ir.valvitra.lib.fragments;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

public class AddHeadingFragment extends BackHandledFragment {

    private EditText editText;
    private AddHeadingListener headingListener;
    /**
     * Filled only by setArguments. Both stay null when no bundle is given or the key is absent.
     */
    private String oldText;
    private String editTextHint;

    public void setHeadingListener(AddHeadingListener headingListener) {
        this.headingListener = headingListener;
    }

    public AddHeadingFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null) {
            return null;
        }
        setHasOptionsMenu(true);

        // The two branches differ only in the layout they inflate. In both, findViewByIds must run
        // first, because changeTypeFace and the setText calls all use editText.
        if (PersianCheck.langApp.equals("fa")) {
            View myFragmentView = inflater.inflate(R.layout.fragment_edit_heading, container, false);

            findViewByIds(myFragmentView);

            changeTypeFace();
            editText.setHint(editTextHint);
            editText.setText(oldText);
            // Runs after setText because it marks web URLs in the text the field holds at that
            // moment.
            Linkify.addLinks(editText, Linkify.WEB_URLS);
            return myFragmentView;
        } else if (PersianCheck.langApp.equals("ar")) {
            View myFragmentView = inflater.inflate(R.layout.fragment_edit_heading_ar, container, false);

            findViewByIds(myFragmentView);

            changeTypeFace();
            editText.setHint(editTextHint);
            editText.setText(oldText);
            Linkify.addLinks(editText, Linkify.WEB_URLS);
            return myFragmentView;
        }

        // Any language other than "fa" or "ar" leaves the fragment without a view.
        Log.w("AddHeadingFragment", "Unsupported language: " + PersianCheck.langApp + ". Returning null.");
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("TAG85", "getActivity() hashcode: " + System.identityHashCode(getActivity()));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            oldText = args.getString("OLD_TEXT");
            editTextHint = args.getString("EDIT_TEXT_HINT");
        }
    }

    private void changeTypeFace() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String fontName = sharedPreferences.getString("key_text_font", "Nassim.ttf");
        // The size is stored as a string and parsed here, so a non-numeric stored value throws
        // NumberFormatException. With nothing stored, "18" gives a text size of 18.
        int fontSize = Integer.parseInt(sharedPreferences.getString("key_text_font_size", "18"));
        AssetManager assetManager = getActivity().getAssets();

        // The font name is an asset path, "Nassim.ttf" when the preference is unset.
        Typeface typeface = Typeface.createFromAsset(assetManager, fontName);
        editText.setTypeface(typeface);
        editText.setTextSize(fontSize);
    }

    private void findViewByIds(View myFragmentView) {
        editText = myFragmentView.findViewById(R.id.editText);
    }


    @Override
    public boolean onBackPressed() {
        // Unregisters this fragment from the back handler before reporting the text. The method
        // returns false on every path.
        backHandlerInterface.setActiveFragment(null);
        if (headingListener != null) {
            // Reads editText, so it relies on onCreateView having produced a view.
            headingListener.onAddNewHeading(editText.getText().toString());
        }
        return false;
    }

    @Override
    public String getTagText() {
        return getTag();
    }

    public interface AddHeadingListener {
        void onAddNewHeading(String headingText);
    }
}
