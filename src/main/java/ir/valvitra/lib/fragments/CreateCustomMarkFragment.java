/*
 * Form for attaching info to a piece of text. It shows the text itself, an editable info field
 * that is prefilled, and submit and close cards. setArguments captures the text, url and info.
 * onCreateView picks a layout by language ("fa" or "ar") and wires the same handlers in both
 * branches, which differ only in the layout and the error string. Submitting non-empty info sends
 * the text, url and info to the listener, pops the back stack and removes the fragment; empty info
 * puts an error on the field instead. Closing, and the back key, only remove the fragment through
 * finishFragment and never call the listener.
 */
package ir.valvitra.lib.fragments;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.application.G;

public class CreateCustomMarkFragment extends Fragment {

    /**
     * These three stay null unless setArguments receives a bundle.
     */
    private String text;
    private String url;
    private String markInfo;
    private FragmentListener fragmentListener;

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if (args != null) {
            text = args.getString("TEXT");
            url = args.getString("URL");
            markInfo = args.getString("INFO");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater == null) {
            return null;
        }
        setHasOptionsMenu(true);
        View myFragmentView;

        // The "ar" branch repeats this one line for line, so a change made to one branch must also
        // be made in the other.
        if (PersianCheck.langApp.equals("fa")) {
            myFragmentView = inflater.inflate(R.layout.fragment_create_custom_mark, container, false);

            final TextView textViewMarkText = myFragmentView.findViewById(R.id.textViewMarkText);
            final EditText editTextMarkInfo = myFragmentView.findViewById(R.id.editTextMarkInfo);

            // The font is applied only while the fragment is attached to an activity. The null
            // checks on each view allow for a layout that lacks one of the ids.
            if (getActivity() != null) {
                AssetManager assetManager = getActivity().getAssets();
                Typeface typeface = Typeface.createFromAsset(assetManager, "Nassim.ttf");

                if (textViewMarkText != null) {
                    textViewMarkText.setTypeface(typeface);
                }
                if (editTextMarkInfo != null) {
                    editTextMarkInfo.setTypeface(typeface);
                }
            }
            if (textViewMarkText != null) {
                textViewMarkText.setText(text);
            }
            if (editTextMarkInfo != null) {
                editTextMarkInfo.setText(markInfo);
            }

            CardView cardViewSubmit = myFragmentView.findViewById(R.id.cardViewSubmit);
            CardView cardViewClose = myFragmentView.findViewById(R.id.cardViewClose);

            if (cardViewSubmit != null) {
                cardViewSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is handled after a 150 ms delay. The fragment's state is
                        // checked again inside because it can change in that time: a second tap
                        // within the delay finds the form already removed and does nothing.
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                // As a regular expression, "" matches only the empty string. So
                                // whitespace-only info such as "  " passes this check and is
                                // submitted.
                                if (editTextMarkInfo != null && !editTextMarkInfo.getText().toString().matches("")) {
                                    // The listener is called first, while the fragment is still
                                    // added, and only then is the fragment popped and removed.
                                    if (fragmentListener != null)
                                        fragmentListener.onSubmit(text, url, editTextMarkInfo.getText().toString());
                                    if (getActivity() != null)
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    finishFragment();
                                } else if (editTextMarkInfo != null)
                                    editTextMarkInfo.setError(getResources().getString(R.string.cant_be_empty));
                            }
                        }, 150);
                    }
                });
            }
            if (cardViewClose != null) {
                cardViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This runnable has no isAdded check of its own; finishFragment performs
                        // that check.
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishFragment();
                            }
                        }, 150);
                    }
                });
            }

        } else if (PersianCheck.langApp.equals("ar")) {
            myFragmentView = inflater.inflate(R.layout.fragment_create_custom_mark_ar, container, false);

            final TextView textViewMarkText = myFragmentView.findViewById(R.id.textViewMarkText);
            final EditText editTextMarkInfo = myFragmentView.findViewById(R.id.editTextMarkInfo);

            if (getActivity() != null) {
                AssetManager assetManager = getActivity().getAssets();
                Typeface typeface = Typeface.createFromAsset(assetManager, "Nassim.ttf");

                if (textViewMarkText != null) {
                    textViewMarkText.setTypeface(typeface);
                }
                if (editTextMarkInfo != null) {
                    editTextMarkInfo.setTypeface(typeface);
                }
            }
            if (textViewMarkText != null) {
                textViewMarkText.setText(text);
            }
            if (editTextMarkInfo != null) {
                editTextMarkInfo.setText(markInfo);
            }

            CardView cardViewSubmit = myFragmentView.findViewById(R.id.cardViewSubmit);
            CardView cardViewClose = myFragmentView.findViewById(R.id.cardViewClose);

            if (cardViewSubmit != null) {
                cardViewSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) return;
                                // Same rule as the "fa" branch: only empty info is rejected.
                                if (editTextMarkInfo != null && !editTextMarkInfo.getText().toString().matches("")) {
                                    if (fragmentListener != null)
                                        fragmentListener.onSubmit(text, url, editTextMarkInfo.getText().toString());
                                    if (getActivity() != null)
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    finishFragment();
                                } else if (editTextMarkInfo != null)
                                    editTextMarkInfo.setError(getResources().getString(R.string.cant_be_empty_ar));
                            }
                        }, 150);
                    }
                });
            }
            if (cardViewClose != null) {
                cardViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishFragment();
                            }
                        }, 150);
                    }
                });
            }

        } else {
            // The warning is written only if logging is enabled at WARN level for this tag. Either
            // way, the fragment gets no view for an unsupported language.
            if (Log.isLoggable("YourFragment", Log.WARN)) {
                Log.w("YourFragment", "Unsupported language: " + PersianCheck.langApp + ". Returning null.");
            }
            return null;
        }
        return myFragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be focusable in touch mode and hold focus, because a
        // View.OnKeyListener receives key events only while its view is focused.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returns true for the back key so it is not handled further, and false for every
                // other key so those pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finishFragment();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Commits a removal of this fragment and does not touch the back stack. Once the fragment is
     * gone (submitted, then closed within the delay), there is nothing to remove.
     */
    private void finishFragment() {
        if (!isAdded()) return;
        // commit schedules the removal rather than performing it at once. getActivity is non-null
        // here because isAdded returned true.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }


    /**
     * Implemented by the caller to receive the submitted text, url and info.
     */
    public  interface FragmentListener {
        void onSubmit(String text, String url, String info);
    }
}
