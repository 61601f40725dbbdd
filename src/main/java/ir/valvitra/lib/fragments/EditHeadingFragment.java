/*
 * Shows a single text field for viewing or editing a heading, entered with a shared-element move.
 * The caller passes old text, hint, transition name and an editable flag through setArguments.
 * setArguments copies them into fields that onCreateView later applies, so the arguments must be
 * set before the view is built. On API 21 and above, onCreate postpones the activity's enter
 * transition, and onViewCreated tags the card with the transition name and releases it. Edits go
 * to HeadingTextChangeListener as they happen, and onPause reports an empty field through the same
 * listener.
 */
package ir.valvitra.lib.fragments;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

public class EditHeadingFragment extends Fragment {

    private EditText editText;
    private String editTextHint;
    private String oldText;
    private CardView cardView;
    private String editTextTransitionName;
    private HeadingTextChangeListener textChangeListener;
    private boolean editable;

    public interface HeadingTextChangeListener {

        /**
         * Receives the full current text after each edit.
         */
        void onHeadingTextChanged(String headingText);

        /**
         * Called from onPause whenever the field is empty at that moment.
         */
        void onBackOnEmptyText();

    }

    public void setTextChangeListener(HeadingTextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection ConstantConditions
            getActivity().postponeEnterTransition();
            // The platform move transition, set to 400 ms, animates the shared element into place
            // once the postponed transition starts.
            Transition moveTransition = TransitionInflater.from(getContext()).inflateTransition
                    (android.R.transition.move);
            moveTransition.setDuration(400);
            setSharedElementEnterTransition(moveTransition);
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        if (inflater == null) return null;

        setHasOptionsMenu(true);

        View rootView;

        if (PersianCheck.langApp.equals("fa")) {
            rootView = inflater.inflate(R.layout.fragment_edit_heading, container, false);

            findViewByIds(rootView);

            changeTypeFace();

            // Without the text field the view is returned as it is, with no arguments applied and
            // no watcher.
            if (editText == null) return rootView;
            editText.setHint(editTextHint);
            editText.setText(oldText);
            // Removing the key listener blocks typing while the text still shows; editable is
            // false whenever the EDITABLE argument is missing.
            if (!editable) editText.setKeyListener(null);
            // Only the text present now is scanned for web URLs, so the old text gets links but
            // later typing does not.
            Linkify.addLinks(editText, Linkify.WEB_URLS);

            // The watcher is added after setText, so filling in oldText does not reach the
            // listener.
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

                }

                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count ) {

                }

                @Override
                public void afterTextChanged( Editable s ) {
                    if (textChangeListener != null)
                        textChangeListener.onHeadingTextChanged(s.toString());
                }
            });
        } else if (PersianCheck.langApp.equals("ar")) {
            // Same steps as the fa branch, using the ar layout.
            rootView = inflater.inflate(R.layout.fragment_edit_heading_ar, container, false);

            findViewByIds(rootView);

            changeTypeFace();

            if (editText == null) return rootView;
            editText.setHint(editTextHint);
            editText.setText(oldText);
            if (!editable) editText.setKeyListener(null);
            Linkify.addLinks(editText, Linkify.WEB_URLS);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

                }

                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count ) {

                }

                @Override
                public void afterTextChanged( Editable s ) {
                    if (textChangeListener != null)
                        textChangeListener.onHeadingTextChanged(s.toString());
                }
            });
        } else {
            Log.w("YourFragment", "Unsupported language: " + PersianCheck.langApp + ". Returning null.");
            return null;
        }
        return rootView;

    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            // Gives the card the name passed as TRANSITION_NAME so the framework can pair it with
            // the caller's shared element.
            ViewCompat.setTransitionName( cardView, editTextTransitionName );
            // The view is ready: the entrance postponed in onCreate may run.
            //noinspection ConstantConditions
            getActivity().startPostponedEnterTransition();
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            // Read into fields straight away; onCreateView applies them when the view is built.
            oldText = args.getString("OLD_TEXT");
            editTextHint = args.getString("EDIT_TEXT_HINT");
            editTextTransitionName = args.getString("TRANSITION_NAME");
            editable = args.getBoolean("EDITABLE");
            Log.i("TAG79", "Editable: " + editable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Empty text on pause is reported whatever the reason for pausing, when there is a view and
        // a listener.
        if (editText != null && editText.getText().toString().equals("") && textChangeListener != null)
            textChangeListener.onBackOnEmptyText();
    }

    private void changeTypeFace() {
        // Font file and size come from default shared preferences, falling back to Nassim.ttf and
        // 18. The size string is parsed as an int and given to setTextSize, which treats it as sp,
        // so "18" gives 18sp. A stored value that is not an integer makes parseInt throw.
        String fontFileName = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("key_text_font", "Nassim.ttf");
        int fontSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getString("key_text_font_size", "18"));
        //noinspection ConstantConditions
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), fontFileName);
        editText.setTypeface(typeface);
        editText.setTextSize(fontSize);
    }

    private void findViewByIds(View container) {
        // Either field is null when the inflated layout lacks that id.
        editText = container.findViewById( R.id.editText );
        cardView = container.findViewById( R.id.cardView );
    }

}
