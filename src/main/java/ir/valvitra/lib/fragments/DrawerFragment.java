/*
 * Builds the navigation drawer. onCreateView picks the fa or ar layout, and any other langApp
 * value gives no view. It fills drawerMenuItems with nine localized entries, each with an icon
 * resource and a fixed key, and hands them to MenuItemsAdapter, which reports taps back through
 * onItemClicked. onItemClicked forwards every tapped item to the FragmentListener given to
 * setListener, so setListener has to be called before the first tap. addInvalidXMLsItem appends to
 * the same list and adapter, so onCreateView must have run first, and onResume refreshes the
 * header from the values LoginFragment saves.
 */
package ir.valvitra.lib.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.models.CustomMenuItem;
import ir.valvitra.lib.adapters.popups.MenuItemsAdapter;
import ir.valvitra.lib.util.AlertDialogCreator;
import ir.valvitra.lib.util.SharedPrefs;

import java.util.ArrayList;

public class DrawerFragment extends Fragment implements MenuItemsAdapter.ClickListener {

    private FragmentListener listener;
    /**
     * Menu entries in display order; the adapter shows this list, so any addition must be followed
     * by a notify call, as addInvalidXMLsItem does.
     */
    private ArrayList<CustomMenuItem> drawerMenuItems;
    private MenuItemsAdapter adapter;
    /**
     * Header text view; stays null when no view was built or the layout has no such id.
     */
    TextView textViewLoggedInPhone;
    /**
     * Summary text shown in the alert for the INVALID_XMLS entry; rebuilt on every
     * addInvalidXMLsItem call.
     */
    private String invalidXMLsMessage="";

    /**
     * Interface for the communication between the activity and the fragment.
     */

    public interface FragmentListener {

        /**
         * Called for every tapped entry, including INVALID_XMLS after its alert is shown; the
         * item's key tells which action was chosen.
         */
        void onDrawerMenuSelected(CustomMenuItem menuItem);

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
            rootView = inflater.inflate(R.layout.fragment_drawer, container, false);
            // List order is display order. Keys are the same in both languages, so listeners and
            // isMenuItemExist can match on them while the labels change.
            drawerMenuItems = new ArrayList<CustomMenuItem>() {{
                add(new CustomMenuItem(getString(R.string.login), R.drawable.ic_login, "LOGIN"));
                add(new CustomMenuItem(getString(R.string.inbox), R.drawable.ic_inbox, "INBOX"));
                add(new CustomMenuItem(getString(R.string.exportXML), android.R.drawable.ic_menu_upload, "EXPORT_XML"));
                add(new CustomMenuItem(getString(R.string.settings), R.drawable.ic_settings_white, "SETTINGS"));
                add(new CustomMenuItem(getString(R.string.send_recommendation), R.drawable.ic_mailbox, "SEND_RECOMMENDATION"));
                add(new CustomMenuItem(getString(R.string.reload_db), R.drawable.ic_reload_white, "RELOAD_DB"));
                add(new CustomMenuItem(getString(R.string.backup_to_server), 0, "BACKUP"));
                add(new CustomMenuItem(getString(R.string.restore_backup_from_server), 0, "RESTORE"));
                add(new CustomMenuItem(getString(R.string.help), android.R.drawable.ic_menu_help, "HELP"));
            }};
            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
            textViewLoggedInPhone = rootView.findViewById(R.id.textViewLoggedInPhone);
            // The adapter is created only when both the activity and the list view exist;
            // addInvalidXMLsItem later calls into this adapter.
            if (getActivity() != null && recyclerView != null) {
                adapter = new MenuItemsAdapter(getActivity(), drawerMenuItems, this);
                //noinspection ConstantConditions
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(adapter);
            }
        } else if (PersianCheck.langApp.equals("ar")) {
            rootView = inflater.inflate(R.layout.fragment_drawer_ar, container, false);
            drawerMenuItems = new ArrayList<CustomMenuItem>() {{
                add(new CustomMenuItem(getString(R.string.login_ar), R.drawable.ic_login, "LOGIN"));
                add(new CustomMenuItem(getString(R.string.inbox_ar), R.drawable.ic_inbox, "INBOX"));
                add(new CustomMenuItem(getString(R.string.exportXML_ar), android.R.drawable.ic_menu_upload, "EXPORT_XML"));
                add(new CustomMenuItem(getString(R.string.settings_ar), R.drawable.ic_settings_white, "SETTINGS"));
                add(new CustomMenuItem(getString(R.string.send_recommendation_ar), R.drawable.ic_mailbox, "SEND_RECOMMENDATION"));
                add(new CustomMenuItem(getString(R.string.reload_db_ar), R.drawable.ic_reload_white, "RELOAD_DB"));
                add(new CustomMenuItem(getString(R.string.backup_to_server_ar), 0, "BACKUP"));
                add(new CustomMenuItem(getString(R.string.restore_backup_from_server_ar), 0, "RESTORE"));
                add(new CustomMenuItem(getString(R.string.help_ar), android.R.drawable.ic_menu_help, "HELP"));
            }};
            RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
            textViewLoggedInPhone = rootView.findViewById(R.id.textViewLoggedInPhone);
            if (getActivity() != null && recyclerView != null) {
                adapter = new MenuItemsAdapter(getActivity(), drawerMenuItems, this);
                //noinspection ConstantConditions
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recyclerView.setAdapter(adapter);
            }
        } else {
            // With no view, onViewCreated is not called and drawerMenuItems is not filled by this
            // call.
            Log.w("YourFragment", "Unsupported language: " + PersianCheck.langApp + ". Returning null.");
            return null;
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a number saved by a login while this fragment was paused shows
        // up when it returns.
        addPhoneNumberToHeader();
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
                // Back is consumed (true) and removes the fragment; any other key returns false
                // and goes on to normal handling.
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
     * Removes this fragment directly with commit and adds no back stack entry, so back navigation
     * does not bring it back.
     */
    private void finishFragment () {
        //noinspection ConstantConditions
        getActivity().getSupportFragmentManager().beginTransaction().remove( this ).commit();
    }

    /**
     * Example: xmlsCount 10 with names a.xml and b.xml gives the labels all_xmls 10, loaded_xmls 8
     * and invalid_xmls 2, then a.xml and b.xml, each ending in a newline. The loaded figure is
     * xmlsCount minus the number of names.
     */
    public void addInvalidXMLsItem(int xmlsCount, ArrayList<String> invalidXMLsNames) {
        StringBuilder message = new StringBuilder();
        message.append(getResources().getString(R.string.all_xmls));
        message.append(" ");
        message.append(xmlsCount);
        message.append("\n");
        message.append(getResources().getString(R.string.loaded_xmls));
        message.append(" ");
        message.append(xmlsCount - invalidXMLsNames.size());
        message.append("\n");
        message.append(getResources().getString(R.string.invalid_xmls));
        message.append(" ");
        message.append(invalidXMLsNames.size());
        message.append("\n");
        for (String invalidXMLsName: invalidXMLsNames) {
            message.append(invalidXMLsName);
            message.append("\n");
        }
        invalidXMLsMessage = message.toString();
        // The entry is appended only once; later calls replace the message but keep the first
        // call's icon, which is the info icon when that call had invalid names and 0 otherwise.
        if (!isMenuItemExist("INVALID_XMLS")) {
            drawerMenuItems.add(
                    new CustomMenuItem(getString(R.string.invalid_xmls),
                            (invalidXMLsNames.size() > 0) ?
                                    android.R.drawable.ic_menu_info_details : 0, "INVALID_XMLS"));
            // The new entry is last, so its position is size - 1; notifying only that insertion
            // lets the list show it without a full refresh.
            adapter.notifyItemInserted(drawerMenuItems.size() - 1);
        }
    }

    /**
     * Linear scan comparing keys; true at the first match, false for an empty list.
     */
    private boolean isMenuItemExist(String key) {
        for (CustomMenuItem menuItem: drawerMenuItems) {
            if (menuItem.getKey().equals(key))
                return true;
        }
        return false;
    }

    @Override
    public void onItemClicked(CustomMenuItem item) {
        // INVALID_XMLS opens the stored summary and is still passed to the listener afterwards;
        // every other key goes to the listener alone.
        if (item.getKey().equals("INVALID_XMLS"))
            AlertDialogCreator.showAlert(getActivity(),
                    invalidXMLsMessage);
        //noinspection ConstantConditions
        listener.onDrawerMenuSelected(item);
    }

    /**
     * Missing prefs values become empty strings. Example: COUNTRY_CODE 98 and PHONE_NUMBER 123
     * give "+ 98 123"; with both missing the text is a plus sign followed by two spaces.
     */
    public void addPhoneNumberToHeader() {
        SharedPrefs sharedPrefs = new SharedPrefs(getActivity());
        String phone = sharedPrefs.getString("COUNTRY_CODE") == null ? "" : sharedPrefs.getString("COUNTRY_CODE");
        phone = "+ " + phone + " ";
        String phoneNumber = sharedPrefs.getString("PHONE_NUMBER") == null ? "" : sharedPrefs.getString("PHONE_NUMBER");
        phone += phoneNumber;
        // No view (a language other than fa or ar) leaves the field unset.
        if (textViewLoggedInPhone != null) textViewLoggedInPhone.setText(phone);
    }

}
