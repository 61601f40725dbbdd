/*
 * Shows the marks of one folder, found by the key passed in the launching Intent, under a toolbar
 * that is coloured and labelled from the folder's Realm record. onCreate picks the layout by app
 * language, loads the folder from a Realm instance that stays open until onDestroy, binds the
 * header views, and adds the MarksListFragment under the tag "MARKS_LIST" on first creation.
 * Tapping the search bar opens SearchAndMarkActivity, but only with network access; tapping the
 * title opens a rename dialog that writes the new title to Realm and to StorageXMLHelper. Back
 * presses go first to whichever BackHandledFragment registered itself, and starting or finishing
 * an action mode switches the toolbar card between flush and inset.
 */
package ir.valvitra.lib.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.getkeepsafe.taptargetview.TapTargetView;

import io.realm.Realm;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.fragments.BackHandledFragment;
import ir.valvitra.lib.fragments.CreateNewFolderDialog;
import ir.valvitra.lib.fragments.MarksListFragment;
import ir.valvitra.lib.models.database.StorageXMLHelper;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.util.DateUtil;
import ir.valvitra.lib.util.MiscUtils;
import ir.valvitra.lib.util.PersianCalendar;
import ir.valvitra.lib.util.SharedPrefs;
import ir.valvitra.lib.util.TapTargetHelper;

public class MarksListActivity extends AppCompatActivity implements View.OnClickListener, BackHandledFragment.BackHandlerInterface {

    /**
     * Set by fragments through setActiveFragment and read in onBackPressed; while it is null, no
     * fragment can take the back press.
     */
    private BackHandledFragment activeFragment;
    private CardView cardViewToolbar;
    private Folder folder;
    private LinearLayout linearLayoutSearch;
    /**
     * The folder's creationDateAsKey value: it looks up the Folder, is shown as the creation date
     * and hour, and is passed on to search and rename.
     */
    private long folderKey;
    private MarksListFragment marksListFragment;
    /**
     * Starts as the Intent's FOLDER_TITLE and is replaced after a rename, so later search Intents
     * carry the current title.
     */
    private String folderTitle;
    /**
     * Opened in onCreate and closed in onDestroy; folder is read from this instance and is used
     * only between those two calls.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only "fa" and "ar" choose a layout here; every later findViewById relies on the layout
        // set in this step.
        if (PersianCheck.langApp.equals("fa")) {
            setContentView(R.layout.activity_marks);
        } else if (PersianCheck.langApp.equals("ar")) {
            setContentView(R.layout.activity_marks_ar);
        }
        // When the "screen_orientation" preference is true, the screen follows the sensor;
        // otherwise, and by default, it stays in portrait, either way up.
        setRequestedOrientation(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("screen_orientation", false)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setupEnterTransitionSpeed();
        realm = Realm.getDefaultInstance();
        // The launcher must supply extras holding FOLDER_TITLE and FOLDER_KEY, and getExtras() is
        // dereferenced directly.
        folderTitle = getIntent().getExtras().getString("FOLDER_TITLE");
        folderKey = getIntent().getExtras().getLong("FOLDER_KEY");
        // The views below read colour and dates from this object, so a Folder with this
        // creationDateAsKey must exist.
        folder = realm.where(Folder.class).equalTo("creationDateAsKey", folderKey).findFirst();
        findViewByIds();
        // On recreation the fragment manager restores the fragment by itself, and adding another
        // would stack a duplicate; in that case the field stays null until dispatchKeyEvent finds
        // the fragment by its tag.
        if (savedInstanceState == null) {
            marksListFragment = new MarksListFragment();
            Transition fadeTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
            marksListFragment.setExitTransition(fadeTransition);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, marksListFragment, "MARKS_LIST")
                    .commit();
        }
        Log.i("TAG85", "MarksListActivity hashcode: " + System.identityHashCode(this));
    }

    /**
     * Slows the shared-element move into this screen to 400 ms; the transition API exists only
     * from Lollipop.
     */
    private void setupEnterTransitionSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = TransitionInflater.from(this).inflateTransition(android.R.transition.move);
            transition.setDuration(400);
            getWindow().setSharedElementEnterTransition(transition);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the search guide keeps appearing until one of its listeners
        // clears a preference flag.
        showGuideForSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Binds the header views, installs the toolbar as action bar, and fills the header from the
     * folder: its colour tag on the card, the title background and the root layout, and its key as
     * the creation time.
     */
    private void findViewByIds() {
        cardViewToolbar = findViewById(R.id.cardViewToolbar);
        LinearLayout rootLayout = findViewById(R.id.rootLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        linearLayoutSearch = findViewById(R.id.linearLayoutSearch);
        TextView textViewFolderTitle = findViewById(R.id.textViewFolderTitle);
        TextView textViewCreationHour = findViewById(R.id.textViewCreationHour);
        TextView textViewCreationDate = findViewById(R.id.textViewCreationDate);
        TextView textViewSearch = findViewById(R.id.textViewSearch);

        cardViewToolbar.setCardBackgroundColor(folder.getColorTag());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textViewFolderTitle.setBackgroundColor(folder.getColorTag());
            // add transitionNames to views
            textViewFolderTitle.setTransitionName(getIntent().getExtras().getString("FOLDER_TRANSITION_NAME"));
            textViewCreationHour.setTransitionName(getIntent().getExtras().getString("HOUR_TRANSITION_NAME"));
            textViewCreationDate.setTransitionName(getIntent().getExtras().getString("DATE_TRANSITION_NAME"));
        }

        Typeface type = Typeface.createFromAsset(getAssets(), "Nassim.ttf");
        textViewSearch.setTypeface(type);
        textViewFolderTitle.setTypeface(type);
        textViewFolderTitle.setText(folderTitle);
        // The creation key doubles as the creation time in milliseconds, shown as a Persian
        // calendar date and as a 24-hour "HH:mm" time.
        textViewCreationDate.setText(PersianCalendar.getPersianDateFromTimeInMillis(folder.getCreationDateAsKey()));
        textViewCreationHour.setText(DateUtil.getDate(folder.getCreationDateAsKey(), "HH:mm"));
        rootLayout.setBackgroundColor(folder.getColorTag());
        linearLayoutSearch.setOnClickListener(this);
        textViewFolderTitle.setOnClickListener(this);
    }

    private void showGuideForSearch() {
        SharedPrefs sharedPrefs = new SharedPrefs(this);
        // Both flags default to true. Tapping the target clears only OPEN_SEARCH_GUIDE and opens
        // search; cancelling clears GUID_ENABLED as well.
        if (sharedPrefs.getBoolean("GUID_ENABLED", true) && sharedPrefs.getBoolean("OPEN_SEARCH_GUIDE", true)) {
            if (PersianCheck.langApp.equals("fa")) {
                TapTargetHelper.showCircularTapTarget(this, linearLayoutSearch, getString(R.string.search),
                        getString(R.string.open_search_guide), new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);
                                sharedPrefs.putBoolean("OPEN_SEARCH_GUIDE", false);
                                goToSearchAndMarkActivity();
                            }

                            @Override
                            public void onTargetCancel(TapTargetView view) {
                                super.onTargetCancel(view);
                                sharedPrefs.putBoolean("OPEN_SEARCH_GUIDE", false);
                                sharedPrefs.putBoolean("GUID_ENABLED", false);
                            }
                        });
            } else if (PersianCheck.langApp.equals("ar")) {
                TapTargetHelper.showCircularTapTarget(this, linearLayoutSearch, getString(R.string.search_ar),
                        getString(R.string.open_search_guide_ar), new TapTargetView.Listener() {
                            @Override
                            public void onTargetClick(TapTargetView view) {
                                super.onTargetClick(view);
                                sharedPrefs.putBoolean("OPEN_SEARCH_GUIDE", false);
                                goToSearchAndMarkActivity();
                            }

                            @Override
                            public void onTargetCancel(TapTargetView view) {
                                super.onTargetCancel(view);
                                sharedPrefs.putBoolean("OPEN_SEARCH_GUIDE", false);
                                sharedPrefs.putBoolean("GUID_ENABLED", false);
                            }
                        });
            }

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.linearLayoutSearch) {
            goToSearchAndMarkActivity();
        } else if (id == R.id.textViewFolderTitle) {
            renameFolder();
        }
    }

    private void renameFolder() {
        final boolean arabic = PersianCheck.langApp.equals("ar");
        // A separate Realm instance, which the dialog's submit callback uses for the duplicate
        // check and the write.
        final Realm realm = Realm.getDefaultInstance();
        CreateNewFolderDialog createNewFolderDialog = new CreateNewFolderDialog(getString(arabic ? R.string.rename_folder_ar : R.string.rename_folder), new CreateNewFolderDialog.DialogListener() {
            @Override
            public void onSubmit(String title) {
                // As in MainActivity.onRenameFolder, a title that any folder already has is refused.
                if (realm.where(Folder.class).equalTo("title", title).findFirst() == null) {
                    // Realm allows changes to a managed object only inside a transaction.
                    realm.beginTransaction();
                    folder.setTitle(title);
                    realm.commitTransaction();
                    // A failure in the XML storage is only printed, and the Realm title stays
                    // committed.
                    try {
                        new StorageXMLHelper(realm).renameFolder(folderKey, title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    folderTitle = title;
                    ((TextView) findViewById(R.id.textViewFolderTitle)).setText(title);
                } else {
                    Toast.makeText(MarksListActivity.this, getString(arabic ? R.string.folder_already_exists_ar : R.string.folder_already_exists), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The dialog opens with the current title filled in.
        createNewFolderDialog.showDialog(this, folder.getTitle(), getString(arabic ? R.string.folder_name_ar : R.string.folder_name));
    }

    private void goToSearchAndMarkActivity() {
        // Without network this shows a toast in the app's language and does not start the search
        // screen.
        if (!MiscUtils.isNetworkAvailable(this)) {
            if (PersianCheck.langApp.equals("fa")) {
                Toast.makeText(MarksListActivity.this, getString(R.string.error_accessing_internet), Toast.LENGTH_SHORT).show();
            } else if (PersianCheck.langApp.equals("ar")) {
                Toast.makeText(MarksListActivity.this, getString(R.string.error_accessing_internet_ar), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        Intent intent = new Intent(this, SearchAndMarkActivity.class);
        intent.putExtra("FOLDER_TITLE", folderTitle);
        intent.putExtra("FOLDER_KEY", folderKey);
        // Tells SearchAndMarkActivity that it opens for searching, not with a mark already open.
        intent.putExtra("IS_MARK_OPENED", false);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Looked up by tag because the field can be null after recreation. This runs for both
            // the key-down and key-up events and leaves the action mode before normal back
            // handling.
            marksListFragment = (MarksListFragment) getSupportFragmentManager().findFragmentByTag("MARKS_LIST");
            if (marksListFragment != null) {
                marksListFragment.disableActionMode();
            }
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // A fragment returns true when it handled back itself; only otherwise does the activity
        // finish as usual.
        if (activeFragment == null || !activeFragment.onBackPressed()) {
            super.onBackPressed();
        }
        // Applied even when a fragment consumed the press; it only changes an activity transition
        // that is already pending.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /* ***************************************
     * Program Menu
     *****************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (PersianCheck.langApp.equals("fa")) {
            getMenuInflater().inflate(R.menu.back_menu, menu);
        } else if (PersianCheck.langApp.equals("ar")) {
            getMenuInflater().inflate(R.menu.back_menu_ar, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.actionBack) {
            // The back action runs on a posted runnable 150 ms after the tap instead of at once.
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            }, 150L);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // While an action mode is showing, the toolbar card loses its margins and padding.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardViewToolbar.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        cardViewToolbar.setContentPadding(0, 0, 0, 0);
        cardViewToolbar.requestLayout();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Restores the inset layout: 1 px content padding, and toolbar_margin on the left, top and
        // right with no bottom margin.
        super.onSupportActionModeFinished(mode);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardViewToolbar.getLayoutParams();
        cardViewToolbar.setContentPadding(1, 1, 1, 1);
        int margin = (int) getResources().getDimension(R.dimen.toolbar_margin);
        params.setMargins(margin, margin, margin, 0);
        cardViewToolbar.requestLayout();
    }

    @Override
    public void setActiveFragment(BackHandledFragment activeFragment) {
        // Called by BackHandledFragment subclasses, so onBackPressed can consult the fragment that
        // is currently active.
        this.activeFragment = activeFragment;
    }

}
