/*
 * Runs the main screen: a grid of folders stored in Realm, browsed through a stack of parent
 * folders that is mirrored by breadcrumb chips in a FlexboxLayout. The live Realm query in folders
 * is copied into foldersForAdapter by refreshAdapter, which runs when the query changes unless a
 * drag is in progress. Adapter callbacks rename, recolor, group, move, delete or send the selected
 * folders, writing each change to Realm in its own transaction, and drawer items start export,
 * login, inbox, settings, help and folder-picker flows. Every user-facing string is chosen by
 * PersianCheck.langApp being "fa" or "ar". onCreate must find the views and push the root folder
 * before the first changeDirectory, because that method pops and peeks the stack.
 */
package ir.valvitra.lib.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.flexbox.FlexboxLayout;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.valvitra.lib.ContactUs;
import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.FoldersAdapter;
import ir.valvitra.lib.adapters.models.CustomMenuItem;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.fragments.ChooseColorFragment;
import ir.valvitra.lib.fragments.ChooseDestinationDialog;
import ir.valvitra.lib.fragments.CreateNewFolderDialog;
import ir.valvitra.lib.fragments.DialogDownloadNewVersion;
import ir.valvitra.lib.fragments.DrawerFragment;
import ir.valvitra.lib.fragments.LoginFragment;
import ir.valvitra.lib.fragments.SendFragment;
import ir.valvitra.lib.models.database.RealmDataBaseHelper;
import ir.valvitra.lib.models.database.StorageXMLHelper;
import ir.valvitra.lib.models.entities.DownloadURL;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.xml.FolderPath;
import ir.valvitra.lib.models.xml.XMLImporter;
import ir.valvitra.lib.models.xml.XMLOperationsCallback;
import ir.valvitra.lib.models.xml.XmlExporterV1;
import ir.valvitra.lib.servercommunications.BackupXMLsRequest;
import ir.valvitra.lib.servercommunications.LoginRequest;
import ir.valvitra.lib.servercommunications.MultipleDownloader;
import ir.valvitra.lib.servercommunications.RestoreBackupRequest;
import ir.valvitra.lib.util.AlertDialogCreator;
import ir.valvitra.lib.util.CheckVersion;
import ir.valvitra.lib.util.FileHelper;
import ir.valvitra.lib.util.SharedPrefs;
import ir.valvitra.lib.util.TapTargetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Acts as the click listener for the folder adapter and the listener for the drawer fragment, so
 * grid actions and drawer items both land in this activity.
 */
public class MainActivity extends AppCompatActivity implements FoldersAdapter.FoldersClickListener, DrawerFragment.FragmentListener {

    /**
     * FORWARD appends a breadcrumb chip for the folder on top of the stack, and BACK removes the
     * last chip. Passing null to updateTextViewDirectory leaves the chips unchanged, which is how
     * a chip click or a repaired path re-queries a folder without adding a chip.
     */
    enum Dir {FORWARD, BACK}

    /**
     * Request codes passed to requestPermissions and read back in onRequestPermissionsResult. A
     * write-permission grant starts an export only when it arrives under REQUEST_FOR_EXPORT.
     */
    private static final int REQUEST_FOR_EXPORT = 11;
    private static final int REQUEST_FOR_IMPORT = 22;
    private static final int REQUEST_FOR_PHONE_STATE = 33;
    private Realm realm;
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerViewFolders;
    /**
     * Plain copy of the current query that the adapter displays. Positions handed back in
     * selection callbacks index this list as it stood at the last refreshAdapter.
     */
    private ArrayList<Folder> foldersForAdapter;
    private FoldersAdapter adapter;
    /**
     * Cleared during a drag so that Realm notifications do not rebuild the list under
     * ItemTouchHelper. clearView sets it again.
     */
    private boolean refreshRecyclerView;
    /**
     * Live query for what the grid shows. It holds either the children of the stack top sorted by
     * order, or the search matches while a query is typed, and it is replaced on every navigation.
     */
    private RealmResults<Folder> folders;
    /**
     * Bottom entry is the root folder with key 0 and the top entry is the folder on screen. The
     * invariant is that flexBoxDirectory has exactly one chip per entry, with chip i showing entry
     * i; popFoldersStackToIndex and the BACK branch rely on it.
     */
    private Stack<Folder> parentFoldersStack;
    private CardView cardViewToolbar;
    private static final String CHOOSE_COLOR_TAG = "CHOOSE_COLOR";
    private DrawerFragment drawerFragment;
    FlexboxLayout flexBoxDirectory;
    private ProgressBar progressBar, progressBarTop;
    SharedPrefs sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, and with it the text direction, depends on the app language. Only "fa" and
        // "ar" are handled here and in every later language branch.
        if(PersianCheck.langApp.equals("fa")){
            setContentView(R.layout.activity_main);}
        else if(PersianCheck.langApp.equals("ar")){
            setContentView(R.layout.activity_main_ar);
        }

        sharedPrefs = new SharedPrefs(this);
        refreshRecyclerView = true;
        // One Realm instance serves every query and write in this activity until onDestroy closes
        // it.
        this.realm = Realm.getDefaultInstance();
        // Views must exist before changeDirectory runs, since that call adds the first breadcrumb
        // to flexBoxDirectory.
        findViewByIds();
        parentFoldersStack = new Stack<>();
        String uriStr = sharedPrefs.getString("KEY_FOLDER_URI");

        Uri folderUri = null;
        if (uriStr != null) {
            folderUri = Uri.parse(uriStr);
        }

        if (folderUri != null) {
            hasPersistentPermission(folderUri);
        }
        // Asks for storage permission at startup. A grant under REQUEST_FOR_IMPORT triggers no
        // action in onRequestPermissionsResult, while a denial still shows the permission alert.
        isStoragePermissionGranted(REQUEST_FOR_IMPORT);

        Folder folderMain = null;

        if(PersianCheck.langApp.equals("fa")) {
           // The root is built with new rather than realm.createObject, so it is an unmanaged
           // object with key 0. Folders created at top level take 0 as their parentFolderKey.
           folderMain = new Folder(
                    0L,
                    getResources().getString(R.string.root_folder),
                    0);
            parentFoldersStack.push(folderMain);
        }
        else if(PersianCheck.langApp.equals("ar")) {
            folderMain = new Folder(
                    0L,
                    getResources().getString(R.string.root_folder_ar),
                    0);
            parentFoldersStack.push(folderMain);
        }

        foldersForAdapter = new ArrayList<>();
        // Long-press drag is disabled in the callback, so any drag has to be started explicitly
        // through this helper, which the adapter receives for that purpose.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(createHelperCallback());
        adapter = new FoldersAdapter(foldersForAdapter, this,this, itemTouchHelper);
        recyclerViewFolders.setLayoutManager(new GridLayoutManager(this, 3));
        itemTouchHelper.attachToRecyclerView(recyclerViewFolders);
        recyclerViewFolders.setAdapter(adapter);
        // Root is both the selected folder and the stack top here. changeDirectory pops it, finds
        // the stack empty, pushes it back, loads its children and adds the root chip.
        changeDirectory(parentFoldersStack.peek(), Dir.FORWARD);
        checkVersion();

        drawerFragment = new DrawerFragment();
        // The listener is set before the fragment is committed, so drawer callbacks reach this
        // activity from the first selection.
        drawerFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.navigationLayout,drawerFragment).commit();
    }

    /**
     * Picks a column count from the display width in pixels: under 640 gives 2, 640 to 959 gives
     * 3, and anything wider gives 4. For example, 720 px falls into the middle band and returns 3.
     */
    private int getNumOfColumns() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (displayMetrics.widthPixels < 640){
            return 2;

        }else if (displayMetrics.widthPixels < 960) {
            return 3;

        }else {
            return 4;
        }
    }

    /**
     * Needs a stored UID and otherwise only shows a login toast. It fetches the list of backup
     * URLs, downloads them all into APP_IMPORT_DIR, then imports when storage permission is
     * already granted. The top progress bar stays visible from the request until the download
     * finishes or either stage reports an error.
     */
    private void restoreXMLs() {
        String uid = sharedPrefs.getString("UID");
        if (uid == null) {
            if(PersianCheck.langApp.equals("fa")) {
                Toast.makeText(this, getString(R.string.login_first), Toast.LENGTH_SHORT).show();
            }
            else if(PersianCheck.langApp.equals("ar")){
                Toast.makeText(this, getString(R.string.login_first_ar), Toast.LENGTH_SHORT).show();
            }
            return;
        }

        RestoreBackupRequest restoreBackupRequest = new RestoreBackupRequest(uid);
        progressBarTop.setVisibility(View.VISIBLE);
        restoreBackupRequest.getBackupXMLs(new RestoreBackupRequest.Callback() {
            @Override
            public void onXMLsRetrieved(ArrayList<DownloadURL> downloadURLS) {
                MultipleDownloader multipleDownloader = new MultipleDownloader(FolderPath.APP_IMPORT_DIR, downloadURLS, new MultipleDownloader.DownloadCallback() {
                    @Override
                    public void onFinished() {
                        progressBarTop.setVisibility(View.INVISIBLE);
                        // If permission is missing, this call requests it and the import does not
                        // resume on its own after a grant.
                        if (isStoragePermissionGranted(REQUEST_FOR_IMPORT)){
                            importFromDir(FolderPath.APP_IMPORT_DIR);
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        Log.i("TAG21", "Downloading XMLs " + progress);
                    }

                    @Override
                    public void onError(String message) {
                        progressBarTop.setVisibility(View.INVISIBLE);
                    }
                });
                multipleDownloader.start();
            }

            @Override
            public void onError(String message) {
                progressBarTop.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Uploads the backups for the stored UID, stamped with the current time in milliseconds. A
     * completed call shows the server message, and any failure shows a generic no-internet toast
     * instead of the failure message.
     */
    private void backupXMLs() {
        String uid = sharedPrefs.getString("UID");
        if (uid == null) {

            if(PersianCheck.langApp.equals("fa")) {
                Toast.makeText(this, getString(R.string.login_first), Toast.LENGTH_SHORT).show();
            }
            else if(PersianCheck.langApp.equals("ar")){
                Toast.makeText(this, getString(R.string.login_first_ar), Toast.LENGTH_SHORT).show();
            }

            return;
        }

        BackupXMLsRequest backupXMLsRequest = new BackupXMLsRequest(this, uid, System.currentTimeMillis());
        progressBarTop.setVisibility(View.VISIBLE);
        backupXMLsRequest.backupXMLs(new BackupXMLsRequest.Callback() {
            @Override
            public void onCompleted(String message) {
                Log.i("TAG21", message);
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                progressBarTop.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(String message) {
                if(PersianCheck.langApp.equals("fa")) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.error_accessing_internet), Toast.LENGTH_SHORT).show();
                }

                else if(PersianCheck.langApp.equals("ar")){
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.error_accessing_internet_ar), Toast.LENGTH_SHORT).show();
                }


                progressBarTop.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Skips when a phone number is already stored, because a successful login saves both UID and
     * PHONE_NUMBER. The device's line number is used only when it has more than 5 characters.
     * Reading it needs READ_PHONE_STATE, and this method is reached from the grant branch of
     * onRequestPermissionsResult.
     */
    private void autoLogin() {
        if (sharedPrefs.getString("PHONE_NUMBER") != null) {
            return;
        }

        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final String phoneNumber = phoneMgr.getLine1Number();
        if (phoneNumber != null && phoneNumber.length() > 5) {
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.loginToServer(phoneNumber, new LoginRequest.Callback() {
                @Override
                public void onSuccess(String uid) {
                    sharedPrefs.putString("UID", uid);
                    sharedPrefs.putString("PHONE_NUMBER", phoneNumber);
                    if(PersianCheck.langApp.equals("fa")) {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.auto_logged_in), Toast.LENGTH_SHORT).show();
                    }
                    else if(PersianCheck.langApp.equals("ar")){
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.auto_logged_in_ar), Toast.LENGTH_SHORT).show();
                    }


                }

                @Override
                public void onFailure(String status) {
                    Log.i("TAG35", status);
                }
            });
        }
    }

    private void printContactList() {
        // Contact queries run on a new thread so that ContentResolver work stays off the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String phoneNumber = "";
                try {
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    while (cursor.moveToNext()) {
                        String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        // HAS_PHONE_NUMBER is read as text and parsed, and a value of 1 means
                        // phone rows exist for this contact. Phone rows are then matched by
                        // CONTACT_ID.
                        if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) == 1) {
                            //This is to read multiple phone numbers associated with the same contact
                            Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact_id, null, null);
                            while (phoneCursor.moveToNext()) {
                                phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                Log.i("TAG", "phoneNumber: " + phoneNumber);
                            }
                            phoneCursor.close();
                        }
                        //Read every email id associated with the contact
                        Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contact_id, null, null);
                        while (emailCursor.moveToNext()) {
                            emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        }
                        emailCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Slides the login fragment into bottomContentLayout and puts it on the back stack so Back
     * closes it. When login completes, the drawer header is refreshed to show the phone number.
     */
    private void showLoginDialog() {
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setListener(new LoginFragment.FragmentListener() {
            @Override
            public void onLoginCompleted(String phoneNumber, String userId) {
                if (drawerFragment != null) {
                    drawerFragment.addPhoneNumberToHeader();
                }
            }
        });
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.addToBackStack("LOGIN")
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .replace(R.id.bottomContentLayout, loginFragment, "LOGIN")
                .commit();
    }

    /**
     * Login state is just whether a UID is stored. autoLogin and the login fragment are what write
     * it.
     */
    private boolean isLoggedIn() {
        String userId = sharedPrefs.getString("UID");
        return userId != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Re-read on each resume so that a change made in settings applies on return. true lets
        // the sensor pick any orientation, and false keeps the screen to portrait or reverse
        // portrait.
        if (sp.getBoolean("screen_orientation", false)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Returns true only for a persisted grant whose URI equals this one exactly and which includes
     * read access.
     */
    private boolean hasPersistentPermission(Uri uri) {
        List<UriPermission> perms = getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : perms) {
            if (perm.getUri().equals(uri) && perm.isReadPermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Imports from the tree URI saved under KEY_FOLDER_URI and returns before any progress is
     * shown if none is saved. Progress is turned on just before importXML and off in both
     * callbacks. On success, the count and names of invalid XML files are handed to the drawer.
     */
    private void importFromDir(String folderPath) {
        String uriStr = sharedPrefs.getString("KEY_FOLDER_URI");
        if (uriStr == null) {
            return;
        }
        Uri folderUri = null;
        if (uriStr != null) {
            folderUri = Uri.parse(uriStr);
        }

        XMLImporter xmlImporter = new XMLImporter(this, folderUri, new XMLOperationsCallback() {
            @Override
            public void onSuccess(int numOfInvalidXMLs, ArrayList<String> invalidXMLs) {
                changeProgressingView(false);

                if(drawerFragment!=null) {
                    drawerFragment.addInvalidXMLsItem(numOfInvalidXMLs, invalidXMLs);
                }
            }

            @Override
            public void onFailure(String message) {
                changeProgressingView(false);
            }
        });
        changeProgressingView(true);
        xmlImporter.importXML();
    }

    /**
     * Builds the drag behavior for the folder grid. Items can be dragged up, down, left or right,
     * and swiping is disabled.
     */
    private ItemTouchHelper.Callback createHelperCallback() {
        return new ItemTouchHelper.Callback() {
            private boolean isDragging = false;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Stops Realm notifications from rebuilding the list mid-drag. Without this,
                // notifyDataSetChanged would reset the dragged view holder.
                refreshRecyclerView = false;
                isDragging = true;
                int sourcePosition = viewHolder.getAdapterPosition(), targetPosition = target.getAdapterPosition();
                // A target beyond the folder count is not passed to the adapter, yet the method
                // still returns true.
                if (targetPosition < folders.size()) {
                    adapter.onItemMove(sourcePosition, targetPosition);
                }
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

            }

            // Runs when the dragged view is released. Refresh is re-enabled, but no refresh
            // happens until the next Realm change. isDragging limits finishActionMode to gestures
            // that actually moved an item.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                refreshRecyclerView = true;
                if (isDragging) {
                    adapter.finishActionMode();
                    isDragging = false;
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }
        };
    }

    /**
     * A single instance is reused, so onStart and changeDirectory register the same listener each
     * time. While refreshRecyclerView is false, notifications are dropped rather than queued.
     */
    private RealmChangeListener realmChangeListener = new RealmChangeListener() {
        @Override
        public void onChange(Object o) {
            if (refreshRecyclerView) {
                refreshAdapter();
            }
        }
    };

    /**
     * Copies every result into the same list object the adapter already holds and rebinds the
     * whole grid. For example, if a rename changes one title, all cells are still rebound.
     */
    private void refreshAdapter() {
        foldersForAdapter.clear();
        for (Folder folder : folders) {
            foldersForAdapter.add(folder);
        }
        adapter.setFolders(foldersForAdapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // folders is always set by this point, because onCreate runs changeDirectory before
        // onStart.
        folders.addChangeListener(realmChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes listeners only from the results currently held in folders.
        folders.removeAllChangeListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's own Realm is closed before the activity's, and both must be closed here so
        // neither instance stays open after the screen is gone.
        adapter.closeRealm();
        realm.close();
    }

    private void findViewByIds() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the support action bar for onCreateOptionsMenu to place the search
        // view in it.
        setSupportActionBar(toolbar);
        recyclerViewFolders = findViewById(R.id.recyclerViewFolders);
        drawerLayout = findViewById(R.id.drawerLayout);
        ImageButton imageButtonDrawer = findViewById(R.id.imageButtonDrawer);
        drawerLayout = findViewById(R.id.drawerLayout);
        cardViewToolbar = findViewById(R.id.cardViewToolbar);
        progressBar = findViewById(R.id.progressBar);
        progressBarTop = findViewById(R.id.progressBarTop);



        TextView txtTitle = findViewById(R.id.textViewAppTitle);
        TextView txtWatermark = findViewById(R.id.textViewFishNegar);
        flexBoxDirectory = findViewById(R.id.flexBoxDirectory);

        // Nassim.ttf is loaded from assets and applied only to the title and the watermark text.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"Nassim.ttf");
        txtTitle.setTypeface(typeface);
        txtWatermark.setTypeface(typeface);
        imageButtonDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);

            }
        });
        LinearLayout addFolderButton = findViewById(R.id.addFolderButton);
        addFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The add-folder dialog opens 150 ms after the tap rather than immediately.
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAddFolder();

                    }
                }, 150);
            }
        });
        // Runs last, because the tour points at addFolderButton, which must already be found.
        startGuideTour(addFolderButton);
    }

    /**
     * Keeps the stack consistent with the selected folder, loads its sorted children and updates
     * the breadcrumbs. The top is popped so the new top can be compared with the selected folder's
     * parent: for a stack [root, A] with A selected, A's parent equals root's key 0, so A goes
     * back on top. A mismatch means the folder was reached from search results, so the path is
     * rebuilt instead, and in that case the popped folder is not pushed back.
     */
    private void changeDirectory(Folder selectedFolder, Dir dir) {
        Folder poppedFolder = parentFoldersStack.pop();
        if (parentFoldersStack.size() > 0) {
            if (selectedFolder.getParentFolderKey() == parentFoldersStack.peek().getCreationDateAsKey()) {
                parentFoldersStack.push(poppedFolder);
            } else {
                // user has clicked on a folder in search mode
                fixDirectoryView(selectedFolder);
            }
        } else {
            parentFoldersStack.push(poppedFolder);
        }

        // Replaces the live query with the selected folder's children in ascending order and
        // registers the change listener on the new results.
        folders = realm.where(Folder.class)
                .equalTo("parentFolderKey", selectedFolder.getCreationDateAsKey())
                .sort("order", Sort.ASCENDING).findAll();
        refreshAdapter();
        folders.addChangeListener(realmChangeListener);
        updateTextViewDirectory(dir);
    }

    /**
     * Rebuilds the stack and breadcrumbs for a folder reached from search. Chips and entries above
     * the root are removed, ancestors are collected from the folder upward until the stack top
     * (the root) or a null parent is reached, and they are pushed outermost first. For a folder C
     * under X under root, the stack becomes [root, X, C].
     */
    private void fixDirectoryView(Folder selectedFolder) {
        popFoldersStackToIndex(0);
        ArrayList<Folder> missingDirs = new ArrayList<>();
        while (selectedFolder != null) {
            if (selectedFolder.getCreationDateAsKey() != parentFoldersStack.peek().getCreationDateAsKey()) {
                missingDirs.add(selectedFolder);
                selectedFolder = RealmDataBaseHelper.getParentForFolder(realm, selectedFolder);
            } else {
                break;
            }
        }
        for (int i = missingDirs.size() - 1; i >= 0; --i) {
            parentFoldersStack.push(missingDirs.get(i));
            // The innermost folder gets no chip here. The changeDirectory call below passes null,
            // and the outer changeDirectory that called this method then adds C's chip through its
            // FORWARD step.
            if (i != 0) {
                updateTextViewDirectory(Dir.FORWARD);
            }
        }
        changeDirectory(parentFoldersStack.peek(), null);
        Log.i("ds","ds");
    }

    @Override
    public void onDrawerMenuSelected(CustomMenuItem item) {
        drawerLayout.closeDrawer(Gravity.START);
        switch (item.getKey()) {
            case "RESTORE":
                if(PersianCheck.langApp.equals("fa")) {
                    AlertDialogCreator.showAlert(MainActivity.this, getResources().getString(R.string.restore_disabled_for_now));
                }
                else if(PersianCheck.langApp.equals("ar")){
                    AlertDialogCreator.showAlert(MainActivity.this, getResources().getString(R.string.restore_disabled_for_now_ar));
                }
                break;

            case "BACKUP":
                if(PersianCheck.langApp.equals("fa")) {
                    AlertDialogCreator.showAlert(MainActivity.this, getResources().getString(R.string.backup_disabled_for_now));
                }
                else if(PersianCheck.langApp.equals("ar")){
                    AlertDialogCreator.showAlert(MainActivity.this, getResources().getString(R.string.backup_disabled_for_now_ar));
                }
                break;
            case "EXPORT_XML":
                exportXML();
                break;

            case "LOGIN":
                showLoginDialog();
                break;
            case "INBOX": {
                if (!isLoggedIn()) {
                    if(PersianCheck.langApp.equals("fa")) {
                        AlertDialogCreator.showAlert(this, getResources().getString(R.string.login_first));
                    }
                    else if(PersianCheck.langApp.equals("ar")){
                        AlertDialogCreator.showAlert(this, getResources().getString(R.string.login_first_ar));
                    }
                } else {
                    Intent intent = new Intent(this, InboxActivity.class);
                    // Request code 56 is matched in onActivityResult, where a result code of 56
                    // re-requests storage permission.
                    startActivityForResult(intent, 56);
                }
                break;
            }
            case "SETTINGS": {
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                        startActivityForResult(intent, 1);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    }
                }, 150);
                break;
            }
            case "RELOAD_DB": {
                // Opens an explanatory dialog, then the system folder picker. The chosen tree is
                // imported in onActivityResult.
                requestFolderAccess();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            }
            case "SEND_RECOMMENDATION":{
                Intent sendRecommendationIntent = new Intent(this, ContactUs.class);
                startActivity(sendRecommendationIntent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            }
            case "HELP":{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://library-help.example/help/libandroid"));
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * FORWARD inflates a chip with the color and title of the stack top and appends it. Each chip
     * reads its own index when tapped, so later removals do not leave it with a stale position.
     * Tapping chip 0 with chips [root, A, B] removes B and A, pops them, and re-queries root
     * without adding a chip.
     */
    private void updateTextViewDirectory(Dir dir) {
        if (dir == Dir.FORWARD) {

            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_directory, null, false);
            TextView txtTitle = view.findViewById(R.id.textViewFolderTitle);
            CardView cardView = view.findViewById(R.id.cardViewDirectory);
            cardView.setCardBackgroundColor(parentFoldersStack.peek().getColorTag());
            txtTitle.setText(parentFoldersStack.peek().getTitle());
            flexBoxDirectory.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("TAG56", "index of view: " + flexBoxDirectory.indexOfChild(v));
                    int index = flexBoxDirectory.indexOfChild(v);
                    popFoldersStackToIndex(index);
                    changeDirectory(parentFoldersStack.peek(), null);
                }
            });
        } else if (dir == Dir.BACK) {
            // Callers pop before calling with BACK, so the stack size equals the index of the last
            // chip. With three chips and a stack of two, chip 2 is removed.
            flexBoxDirectory.removeViewAt(parentFoldersStack.size());
        }
    }

    /**
     * Removes chips from the end down to index + 1, popping one stack entry per chip so that the
     * chip-per-entry invariant holds. If index is already the last chip, nothing changes.
     */
    private void popFoldersStackToIndex(int index) {
        for (int i = flexBoxDirectory.getChildCount() - 1; i > index; --i) {
            flexBoxDirectory.removeViewAt(i);
            parentFoldersStack.pop();
            Log.i("TAG56", "index of view: " + i);
        }
    }

    @Override
    @SafeVarargs
    public final void onItemClicked(Folder folder, int position, Pair<View, String>... sharedElements) {
        // The folder is pushed first so changeDirectory sees it on top of the stack. It is popped
        // again when the folder holds marks instead of subfolders.
        parentFoldersStack.push(folder);
        if (RealmDataBaseHelper.isAParentFolder(folder, realm)) {
            changeDirectory(folder, Dir.FORWARD);
        } else {
            parentFoldersStack.pop();
            Intent intent = new Intent(this, MarksListActivity.class);
            intent.putExtra("FOLDER_TITLE", folder.getTitle());
            intent.putExtra("FOLDER_KEY", folder.getCreationDateAsKey());
            // Requires at least three shared-element pairs, in the order folder, hour, date. Their
            // transition names are passed on so MarksListActivity can match the animation.
            intent.putExtra("FOLDER_TRANSITION_NAME", sharedElements[0].second);
            intent.putExtra("HOUR_TRANSITION_NAME", sharedElements[1].second);
            intent.putExtra("DATE_TRANSITION_NAME", sharedElements[2].second);
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, sharedElements).toBundle();
            startActivity(intent, options);
        }
    }

    @Override
    public void onRenameFolder(final Folder folder, final int itemPosition) {

        if (PersianCheck.langApp.equals("fa")) {
            CreateNewFolderDialog createNewFolderDialog = new CreateNewFolderDialog(getResources().getString(R.string.rename_folder), new CreateNewFolderDialog.DialogListener() {
                @Override
                public void onSubmit(String title) {
                    Folder existingFolder = realm.where(Folder.class)
                            .equalTo("title", title)
                            .findFirst();
                    if (existingFolder == null) {
                        realm.beginTransaction();
                        folder.setTitle(title);
                        realm.commitTransaction();
                        StorageXMLHelper helper = new StorageXMLHelper(realm);
                        try {
                            helper.renameFolder(folder.getCreationDateAsKey(), title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adapter.notifyItemChanged(itemPosition);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.folder_already_exists), Toast.LENGTH_SHORT).show();
                    }
                    adapter.finishActionMode();
                }
            });
            createNewFolderDialog.showDialog(this, folder.getTitle(), getResources().getString(R.string.folder_name));
        } else if (PersianCheck.langApp.equals("ar")) {
            CreateNewFolderDialog createNewFolderDialog = new CreateNewFolderDialog(getResources().getString(R.string.rename_folder_ar), new CreateNewFolderDialog.DialogListener() {
                @Override
                public void onSubmit(String title) {
                    Folder existingFolder = realm.where(Folder.class)
                            .equalTo("title", title)
                            .findFirst();
                    if (existingFolder == null) {
                        realm.beginTransaction();
                        folder.setTitle(title);
                        realm.commitTransaction();
                        StorageXMLHelper helper = new StorageXMLHelper(realm);
                        try {
                            helper.renameFolder(folder.getCreationDateAsKey(), title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adapter.notifyItemChanged(itemPosition);
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.folder_already_exists_ar), Toast.LENGTH_SHORT).show();
                    }
                    adapter.finishActionMode();
                }
            });
            createNewFolderDialog.showDialog(this, folder.getTitle(), getResources().getString(R.string.folder_name_ar));
        }


    }

    @Override
    public void onChangeFolderColor(ArrayList<Integer> selectedPositions) {
        final ArrayList<Folder> foldersToColorChange = new ArrayList<>();
        for (int i : selectedPositions) {
            foldersToColorChange.add(folders.get(i));
        }
        ChooseColorFragment chooseColorFragment = new ChooseColorFragment();
        chooseColorFragment.setChooseColorListener(new ChooseColorFragment.ChooseColorListener() {
            @Override
            public void onColorChosen(int color) {
                // Each folder is recolored in its own transaction. The change listener then
                // redraws the grid without an explicit notify.
                for (Folder folder : foldersToColorChange) {
                    realm.beginTransaction();
                    folder.setColorTag(color);
                    realm.commitTransaction();
                }
            }

            @Override
            public void onDismissed() {
                adapter.finishActionMode();
            }
        });
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // The fragment is tagged so that closeColorPicker can find it when action mode ends.
        transaction.addToBackStack(CHOOSE_COLOR_TAG)
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .replace(R.id.bottomContentLayout, chooseColorFragment, CHOOSE_COLOR_TAG)
                .commit();
    }

    @Override
    public void onGroupingFolders(ArrayList<Integer> selectedPositions) {
        final ArrayList<Folder> foldersToGroup = new ArrayList<>();
        for (int i : selectedPositions) {
            foldersToGroup.add(foldersForAdapter.get(i));
        }
        if (PersianCheck.langApp.equals("fa")) {
            CreateNewFolderDialog createNewFolderDialog = new CreateNewFolderDialog(getResources().getString(R.string.grouping), new CreateNewFolderDialog.DialogListener() {
                @Override
                public void onSubmit(String title) {
                    Folder createdFolder = addFolder(title);
                    if (createdFolder != null) {
                        for (Folder folder : foldersToGroup) {
                            realm.beginTransaction();
                            folder.setParentFolderKey(createdFolder.getCreationDateAsKey());
                            realm.commitTransaction();
                        }
                        adapter.finishActionMode();
                        RealmDataBaseHelper.refreshFolderOrders(realm, foldersForAdapter);
                    }
                }
            });
            createNewFolderDialog.showDialog(MainActivity.this, "", getResources().getString(R.string.folder_name));
        } else if (PersianCheck.langApp.equals("ar")) {
            CreateNewFolderDialog createNewFolderDialog = new CreateNewFolderDialog(getResources().getString(R.string.grouping_ar), new CreateNewFolderDialog.DialogListener() {
                @Override
                public void onSubmit(String title) {
                    Folder createdFolder = addFolder(title);
                    if (createdFolder != null) {
                        for (Folder folder : foldersToGroup) {
                            realm.beginTransaction();
                            folder.setParentFolderKey(createdFolder.getCreationDateAsKey());
                            realm.commitTransaction();
                        }
                        adapter.finishActionMode();
                        RealmDataBaseHelper.refreshFolderOrders(realm, foldersForAdapter);
                    }
                }
            });
            createNewFolderDialog.showDialog(MainActivity.this, "", getResources().getString(R.string.folder_name_ar));
        }

    }

    @Override
    public void onMoveFolders(ArrayList<Integer> selectedPositions) {
        final ArrayList<Folder> foldersToMove = new ArrayList<>();
        for (int i : selectedPositions) {
            foldersToMove.add(foldersForAdapter.get(i));
        }
        final ChooseDestinationDialog dialog = new ChooseDestinationDialog();
        dialog.setListener(new ChooseDestinationDialog.DialogListener() {
            @Override
            public void onDestFolderSelected(long destFolderKey) {
                Mark mark = realm.where(Mark.class).equalTo("folderKey", destFolderKey).findFirst();
                if (mark != null) {

                    if(PersianCheck.langApp.equals("fa")) {
                        dialog.setErrorMessage(getResources().getString(R.string.folder_has_marks));
                    } else if(PersianCheck.langApp.equals("ar")){
                        dialog.setErrorMessage(getResources().getString(R.string.folder_has_marks_ar));
                    }


                    return;
                }
                Folder destFolder = realm.where(Folder.class).equalTo("creationDateAsKey", destFolderKey).findFirst();
                if (destFolder != null && destFolder.isLocked()) {


                    if(PersianCheck.langApp.equals("fa")) {
                        dialog.setErrorMessage(getResources().getString(R.string.folder_is_locked));
                    }
                    else if(PersianCheck.langApp.equals("ar")){
                        dialog.setErrorMessage(getResources().getString(R.string.folder_is_locked_ar));
                    }

                    return;
                }
                boolean sameSourceAndDest = foldersToMove.get(0).getParentFolderKey() == destFolderKey;
                if (sameSourceAndDest == false) {
                    for (Folder folder : foldersToMove) {
                        if (folder.getCreationDateAsKey() == destFolderKey) {
                            sameSourceAndDest = true;
                            break;
                        }
                    }
                }
                if (!sameSourceAndDest) {
                    for (Folder folder : foldersToMove) {
                        RealmDataBaseHelper.renameFolderWithIdenticalTitles(realm, folder, destFolderKey);
                        realm.beginTransaction();
                        folder.setParentFolderKey(destFolderKey);
                        realm.commitTransaction();
                    }
                    dialog.dismiss();
                } else {


                    if(PersianCheck.langApp.equals("fa")) {
                        dialog.setErrorMessage(getResources().getString(R.string.same_source_dest_folders));
                    }
                    else if(PersianCheck.langApp.equals("ar")){
                        dialog.setErrorMessage(getResources().getString(R.string.same_source_dest_folders_ar));
                    }


                }
                // Reached after a move or after the same-folder error, but not after the marks or
                // lock errors, which return earlier.
                adapter.finishActionMode();
            }
        });
        dialog.show(getSupportFragmentManager(), "CHOOSE_DESTINATION");
    }

    @Override
    public void onAddButtonClicked() {
        showAddFolder();
    }

    @Override
    public void onDeleteFolder(ArrayList<Integer> selectedPositions) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        if(PersianCheck.langApp.equals("fa")) {
            alertDialog.setMessage(getResources().getString(R.string.sure_to_delete_folders));
        }
        else if(PersianCheck.langApp.equals("ar")){
            alertDialog.setMessage(getResources().getString(R.string.sure_to_delete_folders_ar));
        }

        final ArrayList<Folder> foldersToDelete = new ArrayList<>();
        for (int i : selectedPositions) {
            Folder folder = folders.get(i);
            if (folder.isLocked()) {


                if(PersianCheck.langApp.equals("fa")) {
                    Toast.makeText(this, getString(R.string.one_folder_is_locked), Toast.LENGTH_SHORT).show();
                }
                else if(PersianCheck.langApp.equals("ar")){
                    Toast.makeText(this, getString(R.string.one_folder_is_locked_ar), Toast.LENGTH_SHORT).show();
                }

                return;
            }
            foldersToDelete.add(folder);
        }

        TextView textForDialog = new TextView(this);
        textForDialog.setGravity(Gravity.CENTER);
        StringBuilder stringBuilder = new StringBuilder();
        for (Folder folder : foldersToDelete) {
            stringBuilder.append(folder.getTitle());
            // Arabic comma separator
            stringBuilder.append("\u060c ");
        }
        textForDialog.setText(stringBuilder.toString());
        alertDialog.setView(textForDialog);
        if(PersianCheck.langApp.equals("fa")) {
            alertDialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    changeProgressingView(true);
                    RealmDataBaseHelper.deleteFolderHierarchy(foldersToDelete, new RealmDataBaseHelper.DeleteCallBack() {
                        @Override
                        public void onSuccess() {
                            changeProgressingView(false);
                            Toast.makeText(MainActivity.this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(String message) {
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            changeProgressingView(false);
                        }
                    });
                    // Action mode ends as soon as deletion starts, without waiting for the result
                    // callback.
                    adapter.finishActionMode();
                }
            });
        }
        else if(PersianCheck.langApp.equals("ar")){
            alertDialog.setPositiveButton(getResources().getString(R.string.yes_ar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    changeProgressingView(true);
                    RealmDataBaseHelper.deleteFolderHierarchy(foldersToDelete, new RealmDataBaseHelper.DeleteCallBack() {
                        @Override
                        public void onSuccess() {
                            changeProgressingView(false);
                            Toast.makeText(MainActivity.this, getString(R.string.deleted_ar), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(String message) {
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                            changeProgressingView(false);
                        }
                    });
                    adapter.finishActionMode();
                }
            });
        }

        if(PersianCheck.langApp.equals("fa")) {
            alertDialog.setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            adapter.finishActionMode();
                        }
                    });
        }
        else if(PersianCheck.langApp.equals("ar")){
            alertDialog.setNegativeButton(getResources().getString(R.string.no_ar),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            adapter.finishActionMode();
                        }
                    });
        }

        alertDialog.show();
    }

    @Override
    public void onSendToPhoneNumber(ArrayList<Integer> selectedPositions) {
        ArrayList<Folder> foldersToSend = new ArrayList<>();
        for (int i : selectedPositions) {
            if (!RealmDataBaseHelper.isAParentFolder(folders.get(i), realm)) {
                foldersToSend.add(folders.get(i));
            }
        }
        SendFragment sendFragment = new SendFragment();
        sendFragment.setFoldersToSend(foldersToSend);
        sendFragment.setListener(new SendFragment.FragmentListener() {
            @Override
            public void onSentSuccess(String phoneNumber) {
            }
        });
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.addToBackStack("SEND_XML")
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .replace(R.id.bottomContentLayout, sendFragment, "SEND_XML")
                .commit();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) cardViewToolbar.getLayoutParams();
        marginLayoutParams.setMargins(0, 0, 0, 0);
        cardViewToolbar.setContentPadding(0, 0, 0, 0);
        cardViewToolbar.requestLayout();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Restores a 1 px content padding and the toolbar_margin dimension on left, top and right
        // with 0 at the bottom. It also closes the color picker, since recoloring belongs to the
        // ended selection.
        super.onSupportActionModeFinished(mode);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) cardViewToolbar.getLayoutParams();
        cardViewToolbar.setContentPadding(1, 1, 1, 1);
        int marginInPixel = (int) getResources().getDimension(R.dimen.toolbar_margin);
        marginLayoutParams.setMargins(marginInPixel, marginInPixel, marginInPixel, 0);
        cardViewToolbar.requestLayout();
        closeColorPicker();
    }

    private void closeColorPicker() {
        Fragment chooseColorFragment = getSupportFragmentManager().findFragmentByTag(CHOOSE_COLOR_TAG);
        if (chooseColorFragment != null) {
            // Pops the back-stack entry and also removes the fragment explicitly, so it disappears
            // even if the pop leaves it attached.
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().remove(chooseColorFragment).commit();
        }
    }

    /**
     * An empty title is ignored without a message. Duplicates are reported by addFolder.
     */
    final void showAddFolder() {
        if (PersianCheck.langApp.equals("fa")) {
            CreateNewFolderDialog createNewFolderDialog = new CreateNewFolderDialog(getResources().getString(R.string.addd), new CreateNewFolderDialog.DialogListener() {
                @Override
                public void onSubmit(String title) {
                    if (!title.equals("")) {
                        addFolder(title);
                    }
                }
            });
            createNewFolderDialog.showDialog(MainActivity.this, "", getResources().getString(R.string.folder_name));
        } else if (PersianCheck.langApp.equals("ar")) {
            CreateNewFolderDialog createNewFolderDialog = new CreateNewFolderDialog(getResources().getString(R.string.addd_ar), new CreateNewFolderDialog.DialogListener() {
                @Override
                public void onSubmit(String title) {
                    if (!title.equals("")) {
                        addFolder(title);
                    }
                }
            });
            createNewFolderDialog.showDialog(MainActivity.this, "", getResources().getString(R.string.folder_name_ar));
        }

    }


    /**
     * Adds a folder under the stack top, with the current time in milliseconds as its Realm
     * primary key. It returns null with a toast when a sibling already has the same exact title.
     */
    private Folder addFolder(String title) {
        Folder folder = realm.where(Folder.class)
                .equalTo("parentFolderKey", parentFoldersStack.peek().getCreationDateAsKey())
                .equalTo("title", title)
                .findFirst();
        Folder newFolder = null;
        if (folder == null) {
            int orderIndex = 0;
            RealmResults<Folder> siblingFolders = realm.where(Folder.class)
                    .equalTo("parentFolderKey", parentFoldersStack.peek().getCreationDateAsKey())
                    .sort("order", Sort.ASCENDING).findAll();
            // New folders go to the end. With sibling orders 0, 1 and 4 the new order is 5, and
            // with no siblings it is 0.
            if (siblingFolders.size() > 0) {
                orderIndex = siblingFolders.last().getOrder();
                ++orderIndex;
            }
            realm.beginTransaction();
            newFolder = realm.createObject(Folder.class, System.currentTimeMillis());
            newFolder.initValue(title, orderIndex);
            newFolder.setParentFolderKey(parentFoldersStack.peek().getCreationDateAsKey());
            realm.commitTransaction();
        } else {
            if( PersianCheck.langApp.equals("fa"))
            Toast.makeText(this, getResources().getString(R.string.folder_already_exists), Toast.LENGTH_SHORT).show();
            else if (PersianCheck.langApp.equals("ar"))
                Toast.makeText(this, getResources().getString(R.string.folder_already_exists_ar), Toast.LENGTH_SHORT).show();
        }
        return newFolder;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(PersianCheck.langApp.equals("fa")) {
            getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        }
        else if(PersianCheck.langApp.equals("ar")){
            getMenuInflater().inflate(R.menu.main_activity_menu_ar, menu);
        }

        MenuItem item = menu.findItem(R.id.actionSearch);
        SearchView searchView = (SearchView) item.getActionView();

        if(PersianCheck.langApp.equals("fa")) {
            searchView.setQueryHint(getString(R.string.search_in_titles));
        }
        else if(PersianCheck.langApp.equals("ar")){
            searchView.setQueryHint(getString(R.string.search_in_titles_ar));
        }


        searchView.setBackgroundResource(R.drawable.search_view_bg);
        final int SEARCH_TEXT_SIZE = 12;
        setSearchviewTextSize(searchView, SEARCH_TEXT_SIZE);
        ((LinearLayout) searchView.getChildAt(0)).setGravity(Gravity.RIGHT);
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // A non-empty query searches titles across all folders at any depth, unsorted, and
                // hides the breadcrumbs because the results do not belong to the stack top.
                // Clearing the query restores the sorted children of the stack top. Returning
                // false leaves the default SearchView handling in place.
                if (query.length() > 0) {
                    flexBoxDirectory.setVisibility(View.INVISIBLE);
                    folders = realm.where(Folder.class)
                            .contains("title", query)
                            .findAll();
                    refreshAdapter();
                } else {
                    folders = realm.where(Folder.class)
                            .equalTo("parentFolderKey", parentFoldersStack.peek().getCreationDateAsKey())
                            .sort("order", Sort.ASCENDING).findAll();
                    refreshAdapter();
                    flexBoxDirectory.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        return true;
    }

    /**
     * Looks up the query text field by resource name and sets its size in sp. If no such id
     * resolves, or the lookup throws, it walks the SearchView children 0, 2, 1, 0 instead, which
     * depends on the widget's internal layout.
     */
    private void setSearchviewTextSize(SearchView searchView, int textSize) {
        try {
            int id = searchView.getContext()
                    .getResources()
                    .getIdentifier("app:id/search_src_text", null, null);
            AutoCompleteTextView searchPlate = searchView.findViewById(id);
            if (searchPlate != null) {
                searchPlate.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            } else {
                AutoCompleteTextView searchText = (AutoCompleteTextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
                searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        } catch (Exception e) {
            AutoCompleteTextView searchText = (AutoCompleteTextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
    }

    /**
     * Asks whether to show the tour while GUID_ENABLED is true. Yes highlights the add-folder
     * button if ADD_FOLDER_GUIDE is still true. Tapping the target clears that flag and opens the
     * add dialog, and cancelling clears all three guide flags. No clears GUID_ENABLED, so the
     * question is not asked on later launches.
     */
    private void startGuideTour(final View addFolderOptionView) {
        final boolean isGuideEnabled = sharedPrefs.getBoolean("GUID_ENABLED", true);
        if (!isGuideEnabled) {
            return;
        }
        final Activity thisActivity = this;
        DialogInterface.OnClickListener guideListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        sharedPrefs.putBoolean("GUID_ENABLED", true);
                        final boolean isGuideEnabled = sharedPrefs.getBoolean("GUID_ENABLED", true);
                        if (isGuideEnabled) {
                            final boolean isAddFolderGuided = sharedPrefs.getBoolean("ADD_FOLDER_GUIDE", true);
                            if (isAddFolderGuided) {
                                if (PersianCheck.langApp.equals("fa")) {
                                    TapTargetHelper.showCircularTapTargetRightAway(thisActivity, addFolderOptionView, getResources().getString(R.string.add_folder), getResources().getString(R.string.add_folder_guide),
                                            new TapTargetView.Listener() {
                                                @Override
                                                public void onTargetClick(TapTargetView view) {
                                                    super.onTargetClick(view);
                                                    sharedPrefs.putBoolean("ADD_FOLDER_GUIDE", false);
                                                    showAddFolder();
                                                }

                                                @Override
                                                public void onTargetCancel(TapTargetView view) {
                                                    super.onTargetCancel(view);
                                                    sharedPrefs.putBoolean("ADD_FOLDER_GUIDE", false);
                                                    sharedPrefs.putBoolean("OPEN_FOLDER_GUIDE", false);
                                                    sharedPrefs.putBoolean("GUID_ENABLED", false);
                                                }
                                            });
                                } else if (PersianCheck.langApp.equals("ar")) {
                                    TapTargetHelper.showCircularTapTargetRightAway(thisActivity, addFolderOptionView, getResources().getString(R.string.add_folder_ar), getResources().getString(R.string.add_folder_guide_ar),
                                            new TapTargetView.Listener() {
                                                @Override
                                                public void onTargetClick(TapTargetView view) {
                                                    super.onTargetClick(view);
                                                    sharedPrefs.putBoolean("ADD_FOLDER_GUIDE", false);
                                                    showAddFolder();
                                                }

                                                @Override
                                                public void onTargetCancel(TapTargetView view) {
                                                    super.onTargetCancel(view);
                                                    sharedPrefs.putBoolean("ADD_FOLDER_GUIDE", false);
                                                    sharedPrefs.putBoolean("OPEN_FOLDER_GUIDE", false);
                                                    sharedPrefs.putBoolean("GUID_ENABLED", false);
                                                }
                                            });
                                }

                            }
                        }
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        sharedPrefs.putBoolean("GUID_ENABLED", false);
                        break;
                    }
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (PersianCheck.langApp.equals("fa")) {
            builder.setMessage(getString(R.string.show_guide_tour)).setPositiveButton(getString(R.string.yes), guideListener)
                    .setNegativeButton(getString(R.string.no), guideListener).show();
        } else if (PersianCheck.langApp.equals("ar")) {
            builder.setMessage(getString(R.string.show_guide_tour_ar)).setPositiveButton(getString(R.string.yes_ar), guideListener)
                    .setNegativeButton(getString(R.string.no_ar), guideListener).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Below the root it goes up one level, popping before
        // changeDirectory so that BACK removes the right chip.
        if (drawerLayout.isDrawerOpen(Gravity.START))
            drawerLayout.closeDrawer(Gravity.START);
        else {
            if (parentFoldersStack.size() > 1) {
                parentFoldersStack.pop();
                changeDirectory(parentFoldersStack.peek(), Dir.BACK);
            } else {
                // At the root, all folders are exported as XML files to APP_MAIN_DIR, with no
                // callback, before the activity closes.
                XmlExporterV1 xmlExporterV1 = new XmlExporterV1(FolderPath.APP_MAIN_DIR, this, null);
                xmlExporterV1.exportFoldersToXMLs();
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void exportXML() {
        // Clears APP_IMPORT_DIR before checking permission. When permission is missing, the grant
        // in onRequestPermissionsResult calls this method again, so the clearing runs once more.
        FileHelper.deleteAllFiles(FolderPath.APP_IMPORT_DIR);
        if (isStoragePermissionGranted(REQUEST_FOR_EXPORT)) {
            XmlExporterV1 xmlExporterV1 = new XmlExporterV1(FolderPath.APP_EXPORT_DIR, MainActivity.this, new XMLOperationsCallback() {
                @Override
                public void onSuccess(int numberOfFolders, ArrayList<String> titles) {
                    if (PersianCheck.langApp.equals("fa")) {
                        AlertDialogCreator.showAlert(MainActivity.this, getResources().getString(R.string.xml_eporting_succeeded));
                    } else if (PersianCheck.langApp.equals("ar")) {
                        AlertDialogCreator.showAlert(MainActivity.this, getResources().getString(R.string.xml_eporting_succeeded_ar));
                    }
                    changeProgressingView(false);
                }

                @Override
                public void onFailure(String message) {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                    changeProgressingView(false);
                }
            });
            changeProgressingView(true);
            xmlExporterV1.exportFoldersToXMLs();
        }

    }

    /**
     * Request code for the system folder-tree picker, checked in onActivityResult.
     */
    private static final int FOLDER_REQUEST_CODE = 9999;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A picked tree gets a persisted read and write grant, so access survives a restart. Its
        // URI is saved under KEY_FOLDER_URI before importFromDir runs, because that method reads
        // the saved value.
        if (requestCode == FOLDER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri treeUri = resultData.getData();
                if(treeUri == null){
                    return;
                }
                getContentResolver().takePersistableUriPermission(
                        treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                sharedPrefs.putString("KEY_FOLDER_URI", treeUri.toString());
                importFromDir(treeUri.toString());
            }
        }
        else if (requestCode == 56 && resultCode == 56) {
            isStoragePermissionGranted(REQUEST_FOR_IMPORT);
        }
        // super runs for every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, resultData);

    }

    /**
     * Returns true when write storage is already granted or the SDK is below 23. Otherwise it
     * requests the permission under the given code and returns false, and the answer arrives later
     * in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Same pattern as the storage check, applied to READ_PHONE_STATE.
     */
    public boolean isPhonePermissionGranted(int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission in the result is handled on its own. A denial shows the write-permission
        // alert and hides the progress view, either when no rationale is due or when the denied
        // permission is write storage. A write grant resumes export only under REQUEST_FOR_EXPORT,
        // and a phone-state grant starts autoLogin.
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];

            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                boolean showRationale = shouldShowRequestPermissionRationale(permission);

                if (!showRationale) {
                    // user denied flagging NEVER ASK AGAIN

                    if(PersianCheck.langApp.equals("fa")) {
                        AlertDialogCreator.showAlert(this, getResources().getString(R.string.need_write_permissions));
                    }
                    else if(PersianCheck.langApp.equals("ar")){
                        AlertDialogCreator.showAlert(this, getResources().getString(R.string.need_write_permissions_ar));
                    }

                    changeProgressingView(false);
                } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    // user denied WITHOUT never ask again

                    if(PersianCheck.langApp.equals("fa")) {
                        AlertDialogCreator.showAlert(this, getResources().getString(R.string.need_write_permissions));
                    }
                    else if(PersianCheck.langApp.equals("ar")){
                        AlertDialogCreator.showAlert(this, getResources().getString(R.string.need_write_permissions_ar));
                    }
                    changeProgressingView(false);
                }
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                // user did NOT deny this is a GRANT
                if (requestCode == REQUEST_FOR_EXPORT) {
                    exportXML();
                }
            } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                autoLogin();
            }

        }
    }

    /**
     * Shows the grid or the spinner, never both. INVISIBLE keeps the grid's layout space, so
     * nothing jumps when it returns.
     */
    final void changeProgressingView(boolean toFront) {
        recyclerViewFolders.setVisibility(toFront == true ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(toFront == true ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Starts the version request. The download dialog appears only when the reported version is
     * strictly greater than G.APP_VERSION.
     */
    private void checkVersion() {
        CheckVersion checkVersion = new CheckVersion();
        checkVersion.setOnResponseListener(new CheckVersion.OnResponseListener() {
            @Override
            public void onResponse(double  version) {

                Log.i("TAGG", "version: " + version);
                if (version > G.APP_VERSION) {
                    DialogDownloadNewVersion dialogDownloadNewVersion = new DialogDownloadNewVersion();
                    dialogDownloadNewVersion.show(getSupportFragmentManager(), "FRAGMENT_DOWNLOAD_NEW_VERSION");
                }
            }
        });
        checkVersion.start();
    }

    /**
     * Explains the picker steps first. Only the positive button opens the system picker, and
     * Cancel simply closes the dialog.
     */
    public void requestFolderAccess() {
        new AlertDialog.Builder(this)
                .setTitle("Folder Access Needed")
                .setMessage("Please select the folder you want this app to read.\n\n" +
                        "1. Tap 'Select Folder' below.\n" +
                        "2. Navigate to your desired folder.\n" +
                        "3. Tap the 'USE THIS FOLDER' button at the bottom.")
                .setPositiveButton("Select Folder", (dialog, which) -> {
                    openSystemPicker();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void openSystemPicker() {
        Toast.makeText(this, "Tap 'USE THIS FOLDER' at the bottom", Toast.LENGTH_LONG).show();

        // The picked tree comes back through onActivityResult under FOLDER_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, FOLDER_REQUEST_CODE);
    }

}
