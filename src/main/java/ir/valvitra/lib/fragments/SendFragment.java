/*
 * Presents a form for sending a folder to a phone number: the user picks a calling code from a
 * spinner and types the rest, and submit validates the number, exports the first folder given to
 * setFoldersToSend as XML and uploads it through SendToAndUploadXMLRequest. PersianCheck.langApp
 * picks the layout and error strings; "fa" and "ar" build the same flow, and any other value makes
 * onCreateView return null. The countryCode field is shared: the spinner listener writes it and
 * the submit runnable reads it. setFoldersToSend and setListener must be called before an upload
 * can finish. The back key, the close card and a successful upload all remove the fragment through
 * finishFragment.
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
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import io.realm.Realm;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.xml.XmlExporterV1;
import ir.valvitra.lib.servercommunications.SendToAndUploadXMLRequest;
import ir.valvitra.lib.util.SharedPrefs;
import ir.valvitra.lib.util.StringUtil;

import java.util.ArrayList;

public class SendFragment extends Fragment {

    /**
     * Receives the server response after a successful upload; onCompleted calls it directly, so it
     * must be set before submit is pressed.
     */
    private FragmentListener listener;

    public interface FragmentListener {
        public void onSentSuccess(String msg);
    }

    public void setListener(FragmentListener listener) {
        this.listener = listener;
    }

    private ProgressBar progressBar;

    /**
     * Only the element at index 0 is exported and uploaded, so the list must hold at least one
     * folder by the time a phone number passes validation, or get(0) throws.
     */
    private ArrayList<Folder> foldersToSend;

    public void setFoldersToSend(ArrayList<Folder> foldersToSend) {
        this.foldersToSend = foldersToSend;
    }

    /**
     * Starts as "98", the first spinner item, and is replaced by whichever item the spinner
     * reports; the submit runnable prepends it to the typed digits.
     */
    String countryCode="98";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = null;

        // The "fa" and "ar" branches differ only in the layout they inflate and the error strings
        // they show.
        if(PersianCheck.langApp.equals("fa")) {
            v = inflater.inflate(R.layout.fragment_send,container,false);
            setHasOptionsMenu(true);

            progressBar = v.findViewById(R.id.progressBar);

            final EditText editTextPhoneNumber = v.findViewById(R.id.editTextPhoneNumber);

            Typeface typeFace= Typeface.createFromAsset(getActivity().getAssets(), "Nassim.ttf");
            editTextPhoneNumber.setTypeface(typeFace);

            CardView cardViewSubmit = v.findViewById(R.id.cardViewSubmit);
            CardView cardViewClose = v.findViewById(R.id.cardViewClose);

            // The spinner shows this array and its listener indexes the same array by position, so
            // position 1 selects "964".
            final String[] items = new String[] {"98", "964", "963", "961"};
            Spinner spinner = v.findViewById(R.id.spinner);

            ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);

            spinner.setAdapter(adapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    countryCode = items[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            cardViewSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The submit work runs 150 ms after the click, posted through G.handler rather
                    // than run inside onClick.
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The full number is the code followed by the typed text; for example,
                            // code "964" and typed "123" give "964123".
                            String phone = countryCode + editTextPhoneNumber.getText().toString();

                            // matches("") is true only for empty text, so whitespace-only input
                            // falls through to isValidPhone. That check sees the number with its
                            // code included.
                            if(editTextPhoneNumber.getText().toString().matches("")){
                                editTextPhoneNumber.setError(getResources().getString(R.string.cant_be_empty));
                                return;
                            }
                            if(!StringUtil.isValidPhone(phone)){
                                editTextPhoneNumber.setError(getResources().getString(R.string.invalid_phone_number));
                                return;
                            }


                            // Only this folder is sent, even when the list holds more.
                            Folder theFolder = foldersToSend.get(0);

                            String UID = new SharedPrefs(getActivity()).getString("UID");
                            // The folder is exported with a Realm default instance obtained on
                            // whatever thread runs this runnable, and closed once written.
                            Realm realm = Realm.getDefaultInstance();
                            String xml = new XmlExporterV1("", getActivity(), null).writeOneFolderToXML(realm, theFolder, false);
                            realm.close();
                            String title = theFolder.getTitle();
                            // The upload file name is the folder's creation-date key turned into a
                            // string, while title carries the folder title.
                            String fileName = String.valueOf(foldersToSend.get(0).getCreationDateAsKey());


                            SendToAndUploadXMLRequest sendRequest = new SendToAndUploadXMLRequest();
                            // On success the progress bar is hidden before the listener is told
                            // and the fragment removed. On failure the message is shown on the
                            // field and as a toast, and the fragment stays so the user can submit
                            // again.
                            sendRequest.uploadXML(xml, title, UID, fileName, phone, new SendToAndUploadXMLRequest.Callback() {
                                @Override
                                public void onCompleted(String response) {
                                    Log.i("TAG92",response);
                                    changeProgressView(false);
                                    listener.onSentSuccess(response);
                                    finishFragment();
                                }

                                @Override
                                public void onFailure(String error) {
                                    editTextPhoneNumber.setError(error);
                                    Toast.makeText(editTextPhoneNumber.getContext(), error, Toast.LENGTH_SHORT).show();
                                    changeProgressView(false);
                                }
                            });

                            // The progress bar is shown once the request has been started, and
                            // both callbacks hide it again.
                            changeProgressView(true);

                        }
                    }, 150);
                }
            });

            // Close also waits 150 ms, then removes the fragment without sending anything.
            cardViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishFragment();
                        }
                    }, 150);
                }
            });

        } else if(PersianCheck.langApp.equals("ar")) {
            // Mirrors the "fa" branch, using the Arabic layout and the _ar error strings.
            v = inflater.inflate(R.layout.fragment_send_ar,container,false);
            setHasOptionsMenu(true);

            progressBar = v.findViewById(R.id.progressBar);

            final EditText editTextPhoneNumber = v.findViewById(R.id.editTextPhoneNumber);

            Typeface typeFace= Typeface.createFromAsset(getActivity().getAssets(), "Nassim.ttf");
            editTextPhoneNumber.setTypeface(typeFace);

            CardView cardViewSubmit = v.findViewById(R.id.cardViewSubmit);
            CardView cardViewClose = v.findViewById(R.id.cardViewClose);

            final String[] items = new String[] {"98", "964", "963", "961"};
            Spinner spinner = v.findViewById(R.id.spinner);

            ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);

            spinner.setAdapter(adapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    countryCode = items[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            cardViewSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String phone = countryCode + editTextPhoneNumber.getText().toString();

                            if(editTextPhoneNumber.getText().toString().matches("")){
                                editTextPhoneNumber.setError(getResources().getString(R.string.cant_be_empty_ar));
                                return;
                            }
                            if(!StringUtil.isValidPhone(phone)){
                                editTextPhoneNumber.setError(getResources().getString(R.string.invalid_phone_number_ar));
                                return;
                            }


                            Folder theFolder = foldersToSend.get(0);

                            String UID = new SharedPrefs(getActivity()).getString("UID");
                            Realm realm = Realm.getDefaultInstance();
                            String xml = new XmlExporterV1("", getActivity(), null).writeOneFolderToXML(realm, theFolder, false);
                            realm.close();
                            String title = theFolder.getTitle();
                            String fileName = String.valueOf(foldersToSend.get(0).getCreationDateAsKey());


                            SendToAndUploadXMLRequest sendRequest = new SendToAndUploadXMLRequest();
                            sendRequest.uploadXML(xml, title, UID, fileName, phone, new SendToAndUploadXMLRequest.Callback() {
                                @Override
                                public void onCompleted(String response) {
                                    Log.i("TAG92",response);
                                    changeProgressView(false);
                                    listener.onSentSuccess(response);
                                    finishFragment();
                                }

                                @Override
                                public void onFailure(String error) {
                                    editTextPhoneNumber.setError(error);
                                    Toast.makeText(editTextPhoneNumber.getContext(), error, Toast.LENGTH_SHORT).show();
                                    changeProgressView(false);
                                }
                            });

                            changeProgressView(true);

                        }
                    }, 150);
                }
            });

            cardViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishFragment();
                        }
                    }, 150);
                }
            });
        }

        return v;
    }

    /**
     * INVISIBLE hides the bar but keeps its space in the layout.
     */
    private void changeProgressView(boolean showProgress){
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //---fragment lock + back press consume : BEGIN --------------------------------------------
        view.setFocusableInTouchMode(true);
        // The root view is made focusable and focused so that key events, the back key included,
        // reach the listener below.
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Back removes this fragment and returns true, so the event is consumed here;
                // every other key returns false and is handled as usual.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    finishFragment();
                    return true;
                }

                return false;
            }
        } );
        //---fragment lock + back press consume : END ----------------------------------------------
    }

    /**
     * Removes without adding to the back stack. Once the fragment is gone (left while a request
     * was pending), there is nothing to remove.
     */
    private void finishFragment(){
        if (!isAdded()) return;
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }

}
