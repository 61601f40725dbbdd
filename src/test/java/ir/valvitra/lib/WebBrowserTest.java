/*
 * Robolectric tests of the in-app web browser screen, reached the way a user reaches it.
 * homeButton builds the home screen and clicks a section button, and open starts web_Browser with
 * the intent that click produced. visit and finished imitate page loads by pushing onto the shadow
 * WebView's history and calling the activity's own WebViewClient.onPageFinished directly.
 * Assertions read state back through shadows (loaded URL, started intents, toasts, icon resource
 * ids) and through the "AppPrefs" preferences, where favorites and history are kept as JSON
 * arrays.
 */
package ir.valvitra.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    /**
     * BOOK's last two path segments, 1 and 5, are what the title assertions below expect as the
     * volume and page numbers.
     */
    static final String LIB = Constants.HOME_URL, BOOK = LIB + "/13040/1/5";

    @Before
    public void setUp() {
        // This static field is shared JVM state, so it is reset before every test; that way the
        // Persian texts asserted below hold whatever order the tests run in.
        PersianCheck.langApp = "fa";
    }

    static SharedPreferences prefs() {
        // These are the same preferences the browser writes favorites, history and the per-section
        // last page into, so tests read its results straight from here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    /** Builds the home screen, clicks the section button with this text and returns the intent it sent. */
    static Intent homeButton(int faText) {
        MainActivitybaharSoundprogs home = Robolectric.buildActivity(MainActivitybaharSoundprogs.class).setup().get();
        ViewGroup buttons = home.findViewById(R.id.home_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            // The click goes to every child whose text matches. The cast assumes all children of
            // home_buttons are Buttons.
            if (b.getText().toString().equals(home.getString(faText))) b.performClick();
        }
        // If no button matched, nothing was started and this returns null.
        return shadowOf(home).getNextStartedActivity();
    }

    static web_Browser open(Intent intent) {
        return Robolectric.buildActivity(web_Browser.class, intent).setup().get();
    }

    static web_Browser section(int faText) {
        return open(homeButton(faText));
    }

    static WebView web(Activity b) {
        return b.findViewById(R.id.webview);
    }

    /** As the WebView does when a page loads: records it in its back/forward list, then reports it finished. */
    static void visit(web_Browser b, String url) {
        // Pushing the entry first means the shadow WebView's current URL is already url when the
        // finished callback runs.
        shadowOf(web(b)).pushEntryToHistory(url);
        finished(b, url);
    }

    static void finished(web_Browser b, String url) {
        // This reports a finish without touching history. It is used on its own after a back
        // click, where the shadow history has already moved but no load is reported.
        shadowOf(web(b)).getWebViewClient().onPageFinished(web(b), url);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Draining the main looper runs whatever the click posted, so the assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int icon(Activity a, int id) {
        // Icons are compared by the drawable resource id the ImageButton was created from, not by
        // bitmap.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static JSONArray stored(String key) throws Exception {
        // A missing key reads as an empty array.
        return new JSONArray(prefs().getString(key, "[]"));
    }

    @Test
    public void sectionButtonsOpenTheirSites() {
        int[] texts = {R.string.web_library_fa, R.string.web_wiki_fa, R.string.web_feghahat_fa, R.string.web_fatwa_fa};
        String[] urls = {LIB, Constants.HOME_URL_WIKI, Constants.HOME_URL_FEGHAAHAT, Constants.HOME_URL_FATWA};
        // These are parallel arrays: index i pairs a button text with the URL it must load and its
        // button_id extra. The fatwa button sends no id, hence null.
        String[] ids = {"blibrary", "viky", "feghahatSchool", null};
        for (int i = 0; i < texts.length; i++) {
            Intent intent = homeButton(texts[i]);
            assertEquals(web_Browser.class.getName(), intent.getComponent().getClassName());
            assertEquals(ids[i], intent.getStringExtra("button_id"));
            assertEquals(urls[i], shadowOf(web(open(intent))).getLastLoadedUrl());
        }
        // an empty url falls back to a search engine's home page
        Intent empty = new Intent(RuntimeEnvironment.getApplication(), web_Browser.class).putExtra("url", "");
        assertEquals("https://www.google.com", shadowOf(web(open(empty))).getLastLoadedUrl());
    }

    @Test
    public void backForwardReloadHomeAndBackAtFirstPage() {
        web_Browser b = section(R.string.web_library_fa);
        // With a single history entry the back icon is the inactive one, and clicking back leaves
        // the URL unchanged.
        visit(b, LIB);
        assertEquals(R.drawable.backn, icon(b, R.id.btn_back));
        click(b, R.id.btn_back); // nothing to go back to
        assertEquals(LIB, web(b).getUrl());
        visit(b, BOOK);
        visit(b, LIB + "/13040/1/6");
        // With three entries and the current page last, back turns active and forward stays
        // inactive.
        assertEquals(R.drawable.backa, icon(b, R.id.btn_back));
        assertEquals(R.drawable.forwardn, icon(b, R.id.btn_forward));
        click(b, R.id.btn_back);
        // The shadow does not report the load after going back, so finished is called by hand; the
        // URL bar then shows the finished URL and forward becomes active.
        finished(b, BOOK);
        assertEquals(BOOK, ((TextView) b.findViewById(R.id.url_bar)).getText().toString());
        assertEquals(R.drawable.forwarda, icon(b, R.id.btn_forward));
        click(b, R.id.btn_forward);
        assertEquals(LIB + "/13040/1/6", web(b).getUrl());
        click(b, R.id.btn_reload);
        // Reload is checked only by its invocation count.
        assertEquals(1, shadowOf(web(b)).getReloadInvocations());

        click(b, R.id.btn_home);
        Intent home = shadowOf(b).getNextStartedActivity();
        assertEquals(MainActivitybaharSoundprogs.class.getName(), home.getComponent().getClassName());
        // The home button reuses an existing home screen (clear-top plus single-top) and leaves
        // this activity open.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertEquals("persian", home.getStringExtra("lang"));
        assertFalse(b.isFinishing());

        b.onBackPressed();
        b.onBackPressed();
        // Two presses walk from /6 through BOOK to LIB inside the WebView, and no activity is
        // started.
        assertEquals(LIB, web(b).getUrl());
        assertNull(shadowOf(b).getNextStartedActivity());
        b.onBackPressed(); // at the first page: back to the home screen
        home = shadowOf(b).getNextStartedActivity();
        assertEquals(MainActivitybaharSoundprogs.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("from_home", false));
        assertTrue(b.isFinishing());
    }

    @Test
    public void bookmarkToggles() throws Exception {
        web_Browser b = section(R.string.web_library_fa);
        visit(b, LIB);
        // Bookmarking the current page shows the "added" toast and switches to the filled icon. It
        // also stores the page under "blibrary_history", the button_id plus "_history".
        click(b, R.id.btn_bookmark);
        assertEquals("به فیوریت‌ها اضافه شد", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.faverity, icon(b, R.id.btn_bookmark));
        assertEquals(LIB, prefs().getString("blibrary_history", null));
        visit(b, BOOK);
        // BOOK is not a favorite yet, so loading it brings back the empty icon.
        assertEquals(R.drawable.faveritn, icon(b, R.id.btn_bookmark));
        click(b, R.id.btn_bookmark);
        JSONArray fav = stored("favorites_list");
        assertEquals(2, fav.length());
        // Favorites are JSON objects kept in insertion order. BOOK's title gets the volume 1 and
        // page 5 suffix built from its last two path segments.
        assertEquals(BOOK + " جلد: 1 صفحه: 5", fav.getJSONObject(1).getString("title"));
        assertEquals(BOOK, prefs().getString("blibrary_history", null));
        // A second click on a page that is already bookmarked removes it, leaving only LIB at
        // index 0.
        click(b, R.id.btn_bookmark);
        assertEquals("از فیوریت‌ها حذف شد", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.faveritn, icon(b, R.id.btn_bookmark));
        assertEquals(LIB, stored("favorites_list").getJSONObject(0).getString("url"));
        assertEquals(1, stored("favorites_list").length());

        web_Browser fatwa = section(R.string.web_fatwa_fa); // no button_id: no section key
        visit(fatwa, Constants.HOME_URL_FATWA);
        click(fatwa, R.id.btn_bookmark);
        // The fatwa page is still added to favorites, but the blibrary section key keeps BOOK.
        assertEquals(2, stored("favorites_list").length());
        assertEquals(BOOK, prefs().getString("blibrary_history", null));
        // no page at all: nothing to bookmark
        web_Browser none = open(new Intent(RuntimeEnvironment.getApplication(), web_Browser.class));
        click(none, R.id.btn_bookmark);
        assertEquals(2, stored("favorites_list").length());
    }

    @Test
    public void finishedPagesGoToHistoryNewestFirstWithBookTitles() throws Exception {
        web_Browser b = section(R.string.web_library_fa);
        String fatwa = "https://lib.efatwa.ir/45/2/9", odd = LIB + "/13040/x/5";
        // Four loads with BOOK twice give four history entries, so repeat visits are not
        // collapsed.
        visit(b, BOOK);
        visit(b, fatwa);
        visit(b, odd); // not a volume/page path: title kept
        visit(b, BOOK);
        JSONArray h = stored("history");
        assertEquals(4, h.length());
        // History is newest first: index 0 is the last visit and index 3 the first.
        assertEquals(BOOK + " جلد: 1 صفحه: 5", h.getJSONObject(0).getString("title"));
        // The path segment x is not a number, so the title is the plain URL.
        assertEquals(odd, h.getJSONObject(1).getString("title"));
        assertEquals(fatwa + " جلد: 2 صفحه: 9", h.getJSONObject(2).getString("title"));
        // Timestamps never increase from index 0 towards the oldest entry.
        assertTrue(h.getJSONObject(0).getLong("timestamp") >= h.getJSONObject(3).getLong("timestamp"));

        // With selectedLang set to "araby", the same volume/page URL is titled with the Arabic
        // labels instead.
        prefs().edit().putString("selectedLang", "araby").apply();
        visit(section(R.string.web_fatwa_fa), fatwa);
        assertEquals(fatwa + " الجزء: 2 الصفحة: 9", stored("history").getJSONObject(0).getString("title"));
    }

    @Test
    public void sharesThePageLink() {
        web_Browser b = section(R.string.web_wiki_fa);
        // Both the section's home URL and a URL with a non-ASCII path segment are shared as the
        // exact string that was loaded.
        for (String url : new String[]{Constants.HOME_URL_WIKI, Constants.HOME_URL_WIKI + "نماز"}) {
            visit(b, url);
            click(b, R.id.btn_shaire);
            Intent chooser = shadowOf(b).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("اشتراک‌گذاری لینک", chooser.getStringExtra(Intent.EXTRA_TITLE));
            // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));
        }
        web_Browser none = open(new Intent(RuntimeEnvironment.getApplication(), web_Browser.class));
        click(none, R.id.btn_shaire);
        // With no page loaded, nothing is started and a toast says there is no link to share.
        assertNull(shadowOf(none).getNextStartedActivity());
        assertEquals("لینکی برای اشتراک‌گذاری وجود ندارد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchesInPageWithNextPreviousAndCount() {
        web_Browser b = section(R.string.web_library_fa);
        visit(b, BOOK);
        ShadowWebView w = shadowOf(web(b));
        click(b, R.id.searchin);
        // Opening in-page search swaps the toolbar out for the search bar.
        assertEquals(View.GONE, b.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.searchin_bar).getVisibility());
        SearchView sv = b.findViewById(R.id.search);
        TextView all = b.findViewById(R.id.all);

        sv.setQuery("it's", false);
        // The query goes into the script as a single-quoted literal, so the apostrophe must come
        // out escaped as \'.
        assertTrue(w.getLastEvaluatedJavascript().contains("var query = 'it\\'s';"));
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("3"); // the page found three
        // The counter starts on match 1 of 3.
        assertEquals("1/3", all.getText().toString());
        click(b, R.id.next);
        // The script checks i === 1, so one next makes the zero-based match 1, the second one,
        // current.
        assertTrue(w.getLastEvaluatedJavascript().contains("i === 1"));
        click(b, R.id.next);
        click(b, R.id.next);
        // Two more nexts go 2/3, then 3/3, then wrap round to 1/3.
        assertEquals("1/3", all.getText().toString());
        click(b, R.id.past);
        // Going back from the first match wraps to the last one.
        assertEquals("3/3", all.getText().toString());

        sv.setQuery("   ", false); // blank: cleared, no count
        assertEquals(View.GONE, all.getVisibility());
        sv.setQuery("zzz", false);
        w.getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        // With zero matches, next changes nothing visible and the counter stays hidden.
        click(b, R.id.next);
        assertEquals(View.GONE, all.getVisibility());
        click(b, R.id.close);
        // Closing the search bar brings the toolbar back.
        assertEquals(View.VISIBLE, b.findViewById(R.id.toolbar).getVisibility());

        click(b, R.id.searchin);
        visit(b, LIB); // a new page closes the search bar
        assertEquals(View.GONE, b.findViewById(R.id.searchin_bar).getVisibility());
    }

    @Test
    public void messengerShareLinksGoToTheirApps() {
        web_Browser b = section(R.string.web_library_fa);
        WebViewClient client = shadowOf(web(b)).getWebViewClient();
        // Each row pairs a messenger share URL with the package that its view intent must target.
        String[][] links = {{"https://eitaa.com/share/url?url=a", "ir.eitaa.messenger"},
                {"https://telegram.me/share/url?url=b", "org.telegram.messenger"},
                {"https://api.whatsapp.com/send?text=c", "com.whatsapp"}};
        for (String[] link : links) {
            // Returning true means the WebView does not load the link itself and the app handles
            // it instead.
            assertTrue(client.shouldOverrideUrlLoading(web(b), link[0]));
            Intent view = shadowOf(b).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link[0]), view.getData());
            assertEquals(link[1], view.getPackage());
            // FLAG_ACTIVITY_NO_HISTORY keeps the messenger out of the back stack.
            assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        }
        // the app is not installed: any app that views the link gets it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent any = new Intent(Intent.ACTION_VIEW, Uri.parse(links[0][0]));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "some.browser";
        browser.activityInfo.name = "some.browser.Main";
        // checkActivities(true) makes a start fail when nothing resolves the intent. Only the
        // package-less view intent gets a resolver here, so the package-specific start fails and
        // the fallback one succeeds.
        shadowOf(b.getPackageManager()).addResolveInfoForIntent(any, browser);
        assertTrue(client.shouldOverrideUrlLoading(web(b), links[0][0]));
        // filterEquals compares action, data and package, among other fields, which proves the
        // fallback intent carries no package.
        assertTrue(any.filterEquals(shadowOf(b).getNextStartedActivity()));
        assertFalse(client.shouldOverrideUrlLoading(web(b), BOOK));
        assertFalse(client.shouldOverrideUrlLoading(web(b), (String) null));
        // An ordinary page URL and a null URL are both left to the WebView, and nothing is started
        // for either.
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void oldFavoritesAreMigrated() throws Exception {
        // This is the old storage format: a JSON array of plain URL strings rather than objects.
        prefs().edit().putString("favorites_list", "[\"" + LIB + "\",\"" + BOOK + "\"]").apply();
        web_Browser b = section(R.string.web_library_fa);
        JSONArray fav = stored("favorites_list");
        assertEquals(2, fav.length());
        assertEquals(BOOK, fav.getJSONObject(1).getString("url"));
        // A migrated entry takes its URL as its title, without the volume/page suffix that new
        // bookmarks get.
        assertEquals(BOOK, fav.getJSONObject(1).getString("title"));
        // The section starts on LIB, which is among the migrated entries, so the filled icon shows
        // straight away.
        assertEquals(R.drawable.faverity, icon(b, R.id.btn_bookmark));
        visit(b, LIB);
        click(b, R.id.btn_bookmark); // the migrated entry can be removed
        assertEquals(BOOK, stored("favorites_list").getJSONObject(0).getString("url"));

        prefs().edit().putString("favorites_list", "not json").apply();
        section(R.string.web_library_fa);
        // Stored favorites that fail to parse are replaced with an empty array when the screen
        // opens.
        assertEquals("[]", prefs().getString("favorites_list", null));
    }
}
