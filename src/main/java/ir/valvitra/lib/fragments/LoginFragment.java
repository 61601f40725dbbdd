/*
 * Collects a phone number and country code, validates them and sends a login request. onCreateView
 * builds the fa or ar layout, and any other langApp value gives no view. It prefills the number
 * from SharedPrefs and wires a country code spinner, a submit card and a close card, each click
 * running 150 ms later through G.handler. On success the UID, the number and the country code go
 * into SharedPrefs, where DrawerFragment's header reads the last two. The listener then gets the
 * joined number and the UID, and the fragment removes itself.
 */
package ir.valvitra.lib.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.servercommunications.LoginRequest;
import ir.valvitra.lib.util.SharedPrefs;
import ir.valvitra.lib.util.StringUtil;

public class LoginFragment extends Fragment {

    /**
     * May stay unset; a successful login then just skips the notification.
     */
    private FragmentListener listener;
    /**
     * Shown while a request is pending and hidden again on either outcome.
     */
    private ProgressBar progressBar;
    /**
     * Starts as the first spinner item and follows each selection; read when a submit runs and
     * saved on success.
     */
    String countryCode = "98";

    /**
     * Interface for the communication between the activity and the fragment.
     */

    public interface FragmentListener {

        /**
         * phoneNumber is the country code directly followed by the typed digits, e.g. 98 and 123
         * give 98123; uid is the value the login request returned.
         */
        void onLoginCompleted(String phoneNumber, String uid);

    }
    /**
     * Set the interface listener
     *
     * @param listener object that implements FragmentListener
     */
    public void setListener(FragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (inflater == null) return null;
        setHasOptionsMenu(true);

        View rootView;

        if (PersianCheck.langApp.equals("fa")) {
            rootView = inflater.inflate(R.layout.fragment_login, container, false);

            // Everything below needs the activity for prefs, assets and the adapter; without it
            // the plain layout is returned.
            if (getActivity() == null) return rootView;

            SharedPrefs sharedPrefs = new SharedPrefs(getActivity());

            progressBar = rootView.findViewById(R.id.progressBar);

            final EditText editTextPhoneNumber = rootView.findViewById(R.id.editTextPhoneNumber);
            // Without the phone field there is nothing to submit, so no listeners are attached.
            if (editTextPhoneNumber == null) return rootView;
            //noinspection ConstantConditions
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Nassim.ttf");
            editTextPhoneNumber.setTypeface(typeface);
            editTextPhoneNumber.setText(sharedPrefs.getString("PHONE_NUMBER"));

            Spinner spinner = rootView.findViewById(R.id.spinner);
            // The spinner position indexes this array, so the displayed choice and countryCode
            // stay in step.
            final String[] items = {"98", "964", "963", "961"};

            ArrayAdapter<String> adapter = new ArrayAdapter<>
                    (getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, items);

            if (spinner != null) {
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // country code instance variable
                        countryCode = items[position];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            CardView cardViewSubmit = rootView.findViewById(R.id.cardViewSubmit);

            CardView cardViewClose = rootView.findViewById(R.id.cardViewClose);

            if (cardViewSubmit != null) {
                cardViewSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The checks run 150 ms after the tap and read the field and countryCode
                        // at that moment, not at tap time.
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (editTextPhoneNumber == null) return;
                                final String phoneNumber = editTextPhoneNumber.getText().toString();
                                final String fullNumber = countryCode + phoneNumber;
                                // Empty input is caught before the format check and gets its own
                                // message; otherwise fullNumber would be the country code alone.
                                if (phoneNumber.isEmpty()) {
                                    //noinspection ConstantConditions
                                    editTextPhoneNumber.setError(getResources().getString( R.string.cant_be_empty ));
                                } else if (!StringUtil.isValidPhone(fullNumber)) {
                                    //noinspection ConstantConditions
                                    editTextPhoneNumber.setError(getResources().
                                            getString(R.string.invalid_phone_number));
                                } else {
                                    // The request is started first and the progress bar is shown
                                    // right after; onSuccess and onFailure both hide it again.
                                    new LoginRequest().loginToServer(fullNumber, new LoginRequest.Callback() {
                                        @Override
                                        public void onSuccess(String uid) {
                                            //save UID & phone number to preferences:
                                            sharedPrefs.putString("UID", uid);
                                            // The number is stored without the country code, which
                                            // is saved separately next, while the listener
                                            // receives the joined fullNumber.
                                            sharedPrefs.putString("PHONE_NUMBER", phoneNumber);
                                            sharedPrefs.putString("COUNTRY_CODE", countryCode);
                                            //send phone number & UID to the listener:
                                            //noinspection ConstantConditions
                                            if (listener != null)
                                                listener.onLoginCompleted(fullNumber, uid);
                                            changeProgressView(false);
                                            finishFragment();
                                        }

                                        // The server's error text is not shown; the field gets the
                                        // login_error string from its own context, which unlike
                                        // getResources() does not need the fragment to be
                                        // attached.
                                        @Override
                                        public void onFailure(String error) {
                                            //noinspection ConstantConditions
                                            if (editTextPhoneNumber != null)
                                                editTextPhoneNumber.setError(editTextPhoneNumber.getContext()
                                                        .getString(R.string.login_error));
                                            changeProgressView(false);
                                        }
                                    });
                                    changeProgressView(true);
                                }

                            }
                        }, 150);
                    }
                });
            }

            if (cardViewClose != null) {
                cardViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Close also waits 150 ms, then removes the fragment without sending a
                        // request or saving anything.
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
            // Same setup as the fa branch, using the ar layout; the prefs, spinner, submit and
            // close handling follow it step by step.
            rootView = inflater.inflate(R.layout.fragment_login_ar, container, false);

            if (getActivity() == null) return rootView;

            SharedPrefs sharedPrefs = new SharedPrefs(getActivity());

            progressBar = rootView.findViewById(R.id.progressBar);

            final EditText editTextPhoneNumber = rootView.findViewById(R.id.editTextPhoneNumber);
            if (editTextPhoneNumber == null) return rootView;
            //noinspection ConstantConditions
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Nassim.ttf");
            editTextPhoneNumber.setTypeface(typeface);
            editTextPhoneNumber.setText(sharedPrefs.getString("PHONE_NUMBER"));

            Spinner spinner = rootView.findViewById(R.id.spinner);
            // Same four codes in the same order as the fa branch, so a given position means the
            // same code.
            final String[] items = {"98", "964", "963", "961"};

            ArrayAdapter<String> adapter = new ArrayAdapter<>
                    (getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, items);

            if (spinner != null) {
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // country code instance variable
                        countryCode = items[position];
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

            CardView cardViewSubmit = rootView.findViewById(R.id.cardViewSubmit);

            CardView cardViewClose = rootView.findViewById(R.id.cardViewClose);

            if (cardViewSubmit != null) {
                cardViewSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (editTextPhoneNumber == null) return;
                                final String phoneNumber = editTextPhoneNumber.getText().toString();
                                // Joined exactly as in the fa branch: countryCode followed by the
                                // typed text.
                                final String fullNumber = countryCode + phoneNumber;
                                if (phoneNumber.isEmpty()) {
                                    //noinspection ConstantConditions
                                    editTextPhoneNumber.setError(getResources().getString( R.string.cant_be_empty ));
                                } else if (!StringUtil.isValidPhone(fullNumber)) {
                                    //noinspection ConstantConditions
                                    editTextPhoneNumber.setError(getResources().
                                            getString(R.string.invalid_phone_number));
                                } else {
                                    // As in the fa branch, success saves UID, number and country
                                    // code, notifies the listener and removes the fragment, while
                                    // failure only shows login_error.
                                    new LoginRequest().loginToServer(fullNumber, new LoginRequest.Callback() {
                                        @Override
                                        public void onSuccess(String uid) {
                                            //save UID & phone number to preferences:
                                            sharedPrefs.putString("UID", uid);
                                            sharedPrefs.putString("PHONE_NUMBER", phoneNumber);
                                            sharedPrefs.putString("COUNTRY_CODE", countryCode);
                                            //send phone number & UID to the listener:
                                            //noinspection ConstantConditions
                                            if (listener != null)
                                                listener.onLoginCompleted(fullNumber, uid);
                                            changeProgressView(false);
                                            finishFragment();
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            //noinspection ConstantConditions
                                            if (editTextPhoneNumber != null)
                                                editTextPhoneNumber.setError(editTextPhoneNumber.getContext()
                                                        .getString(R.string.login_error));
                                            changeProgressView(false);
                                        }
                                    });
                                    changeProgressView(true);
                                }

                            }
                        }, 150);
                    }
                });
            }

            if (cardViewClose != null) {
                cardViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes the fragment after the same 150 ms delay as submit.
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
            // With no view, onViewCreated is not called, so there is no back key handling either.
            Log.w("YourFragment", "Unsupported language: " + PersianCheck.langApp + ". Returning null.");
            return null;
        }
        return rootView;
    }

    /**
     * INVISIBLE hides the bar but keeps its space in the layout, so nothing shifts when it
     * toggles.
     */
    private void changeProgressView(boolean showProgress) {
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This is needed to receive key events!
        view.setFocusableInTouchMode(true);
        // Key events reach the listener below only while this view holds focus.
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Back is consumed and removes the fragment, even while a request is pending;
                // other keys return false and pass on.
                if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                    finishFragment();
                    return true;
                } else {
                    return false;
                }
            }
        } );

    }

    /**
     * Removes only this fragment with commit. No back stack entry is added here. Once the fragment
     * is gone (left while a request was pending), there is nothing to remove.
     */
    private void finishFragment () {
        if (!isAdded()) return;
        //noinspection ConstantConditions
        getActivity().getSupportFragmentManager().beginTransaction().remove( this ).commit();
    }

}
