/*
 * Hosts a two-tab pager for one folder: a SearchFragment that browses pages and a MarkTextFragment
 * that shows the loaded page text with its marks. onCreate reads the folder and mode from intent
 * extras, tints the views with the folder's colour tag and registers itself as listener of both
 * fragments. Page callbacks from SearchFragment pass text and book info on to MarkTextFragment,
 * enable or disable the mark tab, and store quick or custom marks through RealmDataBaseHelper with
 * one shared Realm instance. When opened from a mark, onFragmentViewCreated loads that mark's page
 * into each fragment as its view is created.
 */
package ir.valvitra.lib.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.ViewPagerAdapter;
import ir.valvitra.lib.customview.CustomViewPager;
import ir.valvitra.lib.fragments.CreateCustomMarkFragment;
import ir.valvitra.lib.fragments.FragmentLifeCycleListener;
import ir.valvitra.lib.fragments.MarkTextFragment;
import ir.valvitra.lib.fragments.SearchFragment;
import ir.valvitra.lib.models.database.RealmDataBaseHelper;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.entities.MarkingPage;
import ir.valvitra.lib.util.SharedPrefs;
import ir.valvitra.lib.util.TapTargetHelper;

import java.util.ArrayList;

public class SearchAndMarkActivity extends AppCompatActivity implements SearchFragment.OnPageListener, FragmentLifeCycleListener, MarkTextFragment.MarkTextFragmentListener {
    SearchFragment searchFragment;
    MarkTextFragment markTextFragment;
    private CustomViewPager viewPager;
    private ProgressBar progressBar;
    private TextView textViewTitle;
    private RelativeLayout rootLayout;
    private TabLayout tabLayout;
    private String folderTitle;
    private long folderKey;
    private boolean isMarkOpened;//in this condition we use our activity from mark page so we show search and mark fragment with marks
    Toolbar toolbar;
    private CardView cardViewToolBar;
    /**
     * Pager pages in order, index 0 search and index 1 marks; the index-1 tab lookups and
     * setCurrentItem(1) below rely on the order set in onCreate.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Opened when the activity object is constructed and closed in onDestroy; every query and
     * addNewMark call here uses this instance, so they are only valid between those points.
     */
    private Realm realm = Realm.getDefaultInstance();
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Book details of the last page reported by onPageWithKnownTagLoaded; they start empty, so a
     * quick mark added before such a page is saved with blank title and author.
     */
    private String currentPageBookTitle = "";
    private String currentBookAuthor = "";
    private String currentPageBookInfo = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language flag picks the Persian or Arabic layout; every view lookup in findViewByIds
        // depends on that layout having been set.
        if (PersianCheck.langApp.equals("fa")) {
            setContentView(R.layout.activity_search_and_mark);
        } else if (PersianCheck.langApp.equals("ar")) {
            setContentView(R.layout.activity_search_and_mark_ar);
        }

        //use sensor orientation if enabled in settings, otherwise sensor portrait
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("screen_orientation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        findViewByIds();

        // The folder key is matched against Folder.creationDateAsKey below and passed to both
        // addNewMark calls, tying new marks to this folder.
        folderTitle = getIntent().getExtras().getString("FOLDER_TITLE");
        folderKey = getIntent().getExtras().getLong("FOLDER_KEY");
        isMarkOpened = getIntent().getExtras().getBoolean("IS_MARK_OPENED");

        //change color of root view background and tools background depend on current folder color tag
        Folder folder = realm.where(Folder.class).equalTo("creationDateAsKey", folderKey).findFirst();
        // With no matching folder the views keep their layout colours.
        if (folder != null) {
            cardViewToolBar.setCardBackgroundColor(folder.getColorTag());
            rootLayout.setBackgroundColor(folder.getColorTag());
            tabLayout.setBackgroundColor(folder.getColorTag());
        }
        //prepare tabs and fragments
        searchFragment = new SearchFragment();
        markTextFragment = new MarkTextFragment();
        // The activity becomes listener of both fragments before they reach the adapter, so
        // callbacks fired when their views are first created already arrive here.
        searchFragment.setOnPageListener(this);
        searchFragment.setLifeCycleListener(this);
        markTextFragment.setLifeCycleListener(this);
        markTextFragment.setMarkTextFragmentListener(this);
        fragments.add(searchFragment);
        fragments.add(markTextFragment);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments, this);
        // The adapter must be set before setupWithViewPager, which builds the tabs from it, and
        // addCustomLayoutToTabs needs those tabs to exist, so these calls keep this order.
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        addViewPagerPageListener();
        addCustomLayoutToTabs();
        //set mark tab disabled by default
        View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        setEnableTab(tab, false);
    }

    /**
     * Must run after setContentView; it also installs the toolbar as action bar with its own title
     * hidden, since page info is shown in textViewTitle instead.
     */
    private void findViewByIds() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        viewPager = findViewById(R.id.viewPager);
        progressBar = findViewById(R.id.progressBar);
        textViewTitle = findViewById(R.id.textViewTitle);
        rootLayout = findViewById(R.id.rootLayout);
        cardViewToolBar = findViewById(R.id.cardViewToolbar);
        tabLayout = findViewById(R.id.tabLayout);
        //set Typeface for text views
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Nassim.ttf");
        textViewTitle.setTypeface(typeface);
        //set progress bar color depend on sdk version
        changeProgressBarColor();
    }

    /**
     * set listener to detect view pager scrolling and stop action mode of search fragment
     */
    private void addViewPagerPageListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll, even a partial swipe, ends the search fragment's action mode so it
                // does not stay open while the other tab is shown.
                if (searchFragment != null) {
                    searchFragment.stopActionMode();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * a callback from webview to show some info of page in toolbar
     *
     * @param text          of page
     * @param currentUrl    of page
     * @param bookTitle     title of book
     * @param bookAuthor    author of book
     * @param pageBookInfo  info of page which is shown in toolbar title
     * @param scrollY       of web page
     */
    @Override
    public void onPageWithKnownTagLoaded(String text, String currentUrl, String bookTitle, String bookAuthor, String pageBookInfo, int scrollY) {
        //keep current page book info to have access from add mark callbacks in this activity
        this.currentPageBookTitle = bookTitle;
        this.currentBookAuthor = bookAuthor;
        this.currentPageBookInfo = pageBookInfo;

        // Mark key 0 is passed here, whereas onFragmentViewCreated passes the mark key from the
        // intent.
        if (markTextFragment != null) {
            markTextFragment.loadTextAndMarks(0, text, currentUrl, bookTitle, bookAuthor, pageBookInfo, scrollY, folderTitle, folderKey);
        }

        // The mark-tab guide is offered only in normal browsing, not when opened from a mark; both
        // flags default to true, so with no stored values it is shown.
        if (!isMarkOpened) {
            View tabIcon = viewPagerAdapter.getTabView(1);
            if (tabIcon != null) {
                SharedPrefs sharedPrefs = new SharedPrefs(this);
                if (sharedPrefs.getBoolean("GUID_ENABLED", true) && sharedPrefs.getBoolean("GO_TO_MARK_TAB_GUIDE", true)) {

                    // Only a click clears GO_TO_MARK_TAB_GUIDE and moves to the mark tab;
                    // dismissing without a click leaves the flag true, so the guide appears again
                    // on the next known page.
                    TapTargetHelper.showCircularTapTarget(this, tabIcon, "",
                            getString(PersianCheck.langApp.equals("fa") ? R.string.go_to_mark_tab_guide : R.string.go_to_mark_tab_guide_ar),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    sharedPrefs.putBoolean("GO_TO_MARK_TAB_GUIDE", false);
                                    viewPager.setCurrentItem(1);
                                }
                            });
                }
            }
        }

        // Runs for every known page, undoing the disable from onCreate or onDifferentSiteLoaded.
        View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        setEnableTab(tab, true);

        if (textViewTitle != null) {
            textViewTitle.setText(pageBookInfo);
        }
    }

    @Override
    public void onDifferentSiteLoaded(String message) {
        // For a page from another site the mark tab and swiping are turned off, and the title
        // shows the message, which onAddCustomMark then reads as its INFO.
        View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
        setEnableTab(tab, false);

        textViewTitle.setText(message);
    }

    @Override
    public void onAddCustomMark(String text, String url) {
        CreateCustomMarkFragment createCustomMarkFragment = new CreateCustomMarkFragment();
        Bundle args = new Bundle();
        args.putString("TEXT", text);
        // INFO is the toolbar title text at this moment, not currentPageBookInfo, so it may be a
        // message set by onDifferentSiteLoaded.
        args.putString("INFO", textViewTitle.getText().toString());
        args.putString("URL", url);
        createCustomMarkFragment.setArguments(args);
        createCustomMarkFragment.setFragmentListener(new CreateCustomMarkFragment.FragmentListener() {
            @Override
            public void onSubmit(String text, String url, String info) {
                // The mark is saved only when the fragment submits; book title and author are
                // stored empty, and the info is the value the fragment passes back.
                RealmDataBaseHelper.addNewMark(realm, text, url, folderKey,
                        "", info,
                        "", 0,
                        0, 0, 0,
                        true, true, -1);
            }
        });

        // Added to the back stack under CREATE_CUSTOM_MARK, so Back removes the form from
        // bottomContentLayout instead of closing the activity.
        getSupportFragmentManager().beginTransaction().
                addToBackStack("CREATE_CUSTOM_MARK")
                .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                .replace(R.id.bottomContentLayout, createCustomMarkFragment, "CREATE_CUSTOM_MARK")
                .commit();
    }

    @Override
    public void onAddQuickMark(String text, String url) {
        // Falls back to the toolbar title when no book info is stored; for example, before any
        // known page currentPageBookInfo is "", so the title text is saved as the info.
        String markInfo = this.currentPageBookInfo != null && !this.currentPageBookInfo.isEmpty() ? this.currentPageBookInfo : textViewTitle.getText().toString();

        Mark quickMark = RealmDataBaseHelper.addNewMark(realm, text, url, folderKey,
                currentPageBookTitle, markInfo,
                currentBookAuthor, 0,
                0, 0, 0,
                false, false, -1);
        // A null result from addNewMark skips the highlight, the toast and the onMarkCreated call.
        if (quickMark != null) {
            if (markTextFragment != null) {
                markTextFragment.applyNewWebMarkHighlight(quickMark);
            }

            Toast.makeText(this, PersianCheck.langApp.equals("fa") ? "\u0628\u0647 \u0641\u06cc\u0634\u200c\u0647\u0627\u06cc \u0645\u062a\u0646\u06cc \u0627\u0636\u0627\u0641\u0647 \u0634\u062f" : "\u062a\u0645\u062a \u0627\u0644\u0625\u0636\u0627\u0641\u0629 \u0625\u0644\u0649 \u0646\u0635\u0648\u0635 \u0627\u0644\u0641\u064a\u0634", Toast.LENGTH_SHORT).show();
            onMarkCreated(quickMark);
        }
    }

    @Override
    public void onMarkCreated(Mark mark) {

    }

    //detect and handle some data for receiving from mark page for showing a mark in search and mark activity
    @Override
    public void onFragmentViewCreated(Fragment fragment) {

        // Acts only when started from a mark; each fragment reports its view here, and each branch
        // loads that fragment's part of the mark's page.
        if (isMarkOpened) {
            long markKey = getIntent().getExtras().getLong("MARK_KEY");
            String url = getIntent().getExtras().getString("PAGE_URL");

            if (fragment instanceof SearchFragment) {
                // Selects the search tab, then loads the saved URL with the mark's text, or null
                // when no mark has that key.
                viewPager.setCurrentItem(0);
                Mark mark = realm.where(Mark.class).equalTo("creationDateAsKey", markKey).findFirst();

                ((SearchFragment) fragment).loadUrl(url, mark == null ? null : mark.getText());

            } else if (fragment instanceof MarkTextFragment) {
                // The page text is looked up by URL. With no saved MarkingPage, the mark fragment
                // gets "" as its text.
                MarkingPage page = realm.where(MarkingPage.class).equalTo("url", url).findFirst();
                String markText;
                if (page != null) {
                    markText = page.getText();
                } else {
                    markText = "";
                }
                ((MarkTextFragment) fragment).loadTextAndMarks(markKey, markText, url,
                        getIntent().getExtras().getString("PAGE_BOOK_TITLE"), getIntent().getExtras().getString("BOOK_AUTHOR"),
                        getIntent().getExtras().getString("PAGE_BOOK_INFO"), getIntent().getExtras().getInt("SCROLL_Y"),
                        folderTitle, folderKey);

                //enable mark tab button
                View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1);
                // The mark tab is enabled here because in this mode its text comes from the stored
                // page rather than from onPageWithKnownTagLoaded.
                setEnableTab(tab, true);

            }
        }
    }

    /**
     * change color of progress bar depend on sdk version
     */
    @SuppressLint("NewApi")
    private void changeProgressBarColor() {
        // Below Lollipop the drawable is wrapped so DrawableCompat can tint it, then unwrapped
        // back onto the bar; newer versions apply an SRC_IN colour filter directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable = progressBar.getIndeterminateDrawable();
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.textColorBlack));
            progressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter
                    (ContextCompat.getColor(this, R.color.textColorBlack), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * enable or disable mark tab button depend on inputted parameter
     */
    private void setEnableTab(View tab, boolean enable) {
        // A null tab is skipped, but swiping is still switched, so the pager alone can block
        // reaching the mark page.
        if (tab != null) {
            tab.setEnabled(enable);
            tab.setClickable(enable);
            tab.setAlpha(enable ? 1.0f : .3f);//.3f means disabled and 1.0f means else
        }

        viewPager.setPagingEnabled(enable);
    }

    @Override
    public void onProgressBarVisibilityChanged(int visibility) {
        // The visibility value from the fragment is applied unchanged, so callers pass
        // View.VISIBLE, INVISIBLE or GONE.
        progressBar.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(PersianCheck.langApp.equals("fa") ? R.menu.back_menu : R.menu.back_menu_ar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item finishes the activity; super still runs and its result is returned for
        // every item.
        if (item.getItemId() == R.id.actionBack) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Realm opened at construction; no code in this class uses it after this
        // point.
        realm.close();
    }

    private void addCustomLayoutToTabs() {
        // Tabs exist only after setupWithViewPager, so this loop gives each one the adapter's
        // custom view for its index.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View tabCustomView = viewPagerAdapter.getTabView(i);
                tab.setCustomView(tabCustomView);
            }
        }
    }

}
