/*
 * Robolectric tests of the search-and-mark screen, reached the way a user does: home, notes, a new
 * folder, its marks list, then the search button. setUp has the stub server give two book pages
 * and one wiki page. Static helpers walk the view tree, move the main looper's clock and poll for
 * background results. They also play back WebView link loads and calls from the page's script into
 * the app. Each test then checks the web tab (URL, title, address bar), the mark tab (text, spans,
 * scroll) and the marks and saved pages that land in the default Realm.
 */
package ir.valvitra.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import ir.valvitra.lib.MainActivitybaharSoundprogs;
import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.StubServerHelper;
import ir.valvitra.lib.customview.CustomWebView;
import ir.valvitra.lib.customview.MarkClickableSpan;
import ir.valvitra.lib.customview.WebAppInterface;
import ir.valvitra.lib.models.database.RealmDataBaseHelper;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.entities.MarkingPage;
import ir.valvitra.lib.util.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SearchAndMarkTest {
    /**
     * PAGE5 and PAGE6 are the only book pages the stub server gives; any other page number under
     * this book, such as 404, gets no page.
     */
    static final String LIB = "https://lib.eshia.ir", PAGE5 = LIB + "/13040/1/5", PAGE6 = LIB + "/13040/1/6";
    /**
     * The page-info line the screen is expected to build from page 5's title cell; its last part
     * tracks the page number, as the page 6 check shows with its ending.
     */
    static final String INFO = "کتاب الف، مؤلف ب، ج1، ص5";
    Realm realm;
    /**
     * Set by folders() to the key of the folder it creates; marks() reads only marks in this
     * folder.
     */
    long folderKey;

    /** A book page as lib.eshia.ir gives it: title cell and text cell inside div#contents_cover. */
    static String bookPage(int page, String... lines) {
        StringBuilder text = new StringBuilder();
        // Each line becomes its own paragraph; the mark tab's expected text shows each paragraph
        // as one line ending in a newline.
        for (String line : lines) text.append("<p>").append(line).append("</p>");
        return "<html><head><title>صفحه " + page + "</title></head><body><div id=\"contents_cover\"><table><tr>"
                + "<td class=\"Book_Title\"><span>نام کتاب : کتاب الف نویسنده : مؤلف ب</span> جلد : 1 صفحه : " + page + "</td></tr>"
                + "<tr><td class=\"book-page-show\">" + text + "</td></tr></table></div></body></html>";
    }

    @Before
    public void setUp() throws Exception {
        // The home screen's buttons are matched by the notes_fa string, so the app language is
        // fixed before any activity is built.
        PersianCheck.langApp = "fa";
        new SharedPrefs(RuntimeEnvironment.getApplication()).putBoolean("GUID_ENABLED", false);
        StubServerHelper.start();
        StubServerHelper.serve("update.example", "lib/android/fa/index.html", (String) null); // no new-version dialog
        // The rfdAlaem span holding 7 is expected to show up in the mark tab as a phrase of text
        // in place of the digit.
        StubServerHelper.serve("lib.eshia.ir", "13040/1/5", bookPage(5, "سطر اول متن کتاب", "سطر دوم <span class=\"rfdAlaem\">7</span>"));
        StubServerHelper.serve("lib.eshia.ir", "13040/1/6", bookPage(6, "متن صفحه ششم"));
        // This page has a title and no book cells, so only the screen title should change when it
        // loads.
        StubServerHelper.serve("wikifeqh.ir", "page", "<html><head><title>ویکی فقه: طهارت</title></head><body>طهارت</body></html>");
        // The tests read marks and saved pages from the same default Realm the app writes to.
        realm = Realm.getDefaultInstance();
    }

    /** Home -> notes; a folder is added there through its dialog. */
    MainActivity folders() {
        MainActivitybaharSoundprogs home = Robolectric.buildActivity(MainActivitybaharSoundprogs.class).setup().get();
        // Clicks every button under home_buttons whose text is the notes label; the click starts
        // an intent that is then used to build MainActivity.
        for (View b : find(home.findViewById(R.id.home_buttons), v -> v instanceof Button
                && ((Button) v).getText().toString().equals(home.getString(R.string.notes_fa)))) b.performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Lets posted and delayed main-thread work from setup run before the add-folder button is
        // tapped.
        idle(400);
        main.findViewById(R.id.addFolderButton).performClick();
        idle(400);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText("پوشه");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);
        // findFirst returns null if the dialog saved nothing, and the call on it then fails the
        // test here.
        folderKey = realm.where(Folder.class).equalTo("title", "پوشه").findFirst().getCreationDateAsKey();
        return main;
    }

    /** The folder -> its marks. */
    static MarksListActivity marksList(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.recyclerViewFolders);
        // Picks the grid's direct child whose subtree holds a TextView with the folder's title;
        // get(0) throws if no such row is bound.
        find(grid, v -> v.getParent() == grid && !find(v, t -> t instanceof TextView
                && ((TextView) t).getText().toString().equals("پوشه")).isEmpty()).get(0).performClick();
        idle(500);
        // The intent the folder click started is replayed to build the marks list.
        MarksListActivity list = Robolectric.buildActivity(MarksListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(100);
        return list;
    }

    /** The marks screen's search button. */
    SearchAndMarkActivity open() {
        MarksListActivity list = marksList(folders());
        list.findViewById(R.id.linearLayoutSearch).performClick();
        // Builds the search screen from the intent that the search button started.
        return open(shadowOf(list).getNextStartedActivity());
    }

    static SearchAndMarkActivity open(Intent intent) {
        // Fails at once if the intent targets another activity, before any lookups on the wrong
        // screen.
        assertEquals(SearchAndMarkActivity.class.getName(), intent.getComponent().getClassName());
        SearchAndMarkActivity a = Robolectric.buildActivity(SearchAndMarkActivity.class, intent).setup().get();
        idle(0);
        return a;
    }

    /**
     * Depth-first and pre-order: the root is tested first, then each child's subtree in child
     * order; a view that is not a ViewGroup is a leaf, so a lone TextView gives a list of zero or
     * one.
     */
    static List<View> find(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), test));
        }
        return found;
    }

    /**
     * Moves the paused main looper's clock ahead by ms and runs every task due by then; idle(0)
     * runs only tasks already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Work finished on background threads reaches the UI through the main looper, so each 50 ms
     * sleep is followed by a looper run. At most 300 tries is about 15 s before the final
     * assertion fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    static CustomWebView web(SearchAndMarkActivity a) {
        return a.findViewById(R.id.webView);
    }

    static String title(SearchAndMarkActivity a) {
        return ((TextView) a.findViewById(R.id.textViewTitle)).getText().toString();
    }

    static View markTab(SearchAndMarkActivity a) {
        // The TabLayout's first child is its strip of tab views; index 1 of that strip is the mark
        // tab.
        return ((ViewGroup) ((TabLayout) a.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(1);
    }

    static TextView markText(SearchAndMarkActivity a) {
        return a.findViewById(R.id.textViewCellText);
    }

    /** As the WebView does for a link the user taps: asks the client, loads, and reports the page finished. */
    static void clickLink(SearchAndMarkActivity a, String url) {
        // The shadow WebView calls none of its client's callbacks itself, so the sequence a tapped
        // link gives is played here in order: override check, load, history entry, page started,
        // page finished.
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        client.shouldOverrideUrlLoading(web(a), url);
        web(a).loadUrl(url);
        shadowOf(web(a)).pushEntryToHistory(url);
        client.onPageStarted(web(a), url, null);
        client.onPageFinished(web(a), url);
    }

    /** Opens a book page and waits for the mark tab to take its text. */
    static void openBookPage(SearchAndMarkActivity a, String url) throws InterruptedException {
        // The text is compared with its value before the click. Otherwise, opening a second page
        // would pass at once on the first page's text.
        String before = markText(a).getText().toString();
        clickLink(a, url);
        waitFor(() -> !markText(a).getText().toString().equals(before) && markText(a).getText().length() > 0);
    }

    /** Long-press in the web page, then the action bar's item; the page's script then calls the bridge. */
    static void markWebSelection(SearchAndMarkActivity a, String selected, int item) throws InterruptedException {
        shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a)); // WebView hands long-presses to its engine
        // The contextual action bar's menu is the ActionMenuView whose parent is an
        // ActionBarContextView. performIdentifierAction must return true for the item to count as
        // handled.
        assertTrue(((ActionMenuView) find(a.getWindow().getDecorView(), v -> v instanceof ActionMenuView
                && v.getParent() instanceof ActionBarContextView).get(0)).getMenu().performIdentifierAction(item, 0));
        // The item id goes into the script call, so the page reports which action the selection is
        // for.
        assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("getTextWithType(window.getSelection().toString(), " + item + ")"));
        WebAppInterface bridge = (WebAppInterface) shadowOf(web(a)).getJavascriptInterface("Android");
        // The bridge is called on a separate thread and joined. A page's script calls into a
        // JavascriptInterface off the main thread, and idle(0) then runs what the bridge posted
        // back.
        Thread page = new Thread(() -> bridge.getTextWithType(selected, item));
        page.start();
        page.join();
        idle(0);
    }

    List<Mark> marks() {
        return realm.where(Mark.class).equalTo("folderKey", folderKey).findAll();
    }

    static int spans(TextView tv) {
        // Counts MarkClickableSpans over the whole text, that is, the marks currently highlighted.
        return ((Spanned) tv.getText()).getSpans(0, tv.length(), MarkClickableSpan.class).length;
    }

    @Test
    public void webTabAddressBarHomePagesAndPreviousPage() throws Exception {
        SearchAndMarkActivity a = open();
        // The screen opens on the library's home page with the address bar hidden.
        assertEquals(LIB, shadowOf(web(a)).getLastLoadedUrl());
        View bar = a.findViewById(R.id.layoutURL);
        assertEquals(View.GONE, bar.getVisibility());

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        int[] items = {R.id.textViewSearchFatwaLib, R.id.textViewSearchWikifegh, R.id.textViewSearchFeghaahat, R.id.textViewSearchMainLib};
        String[] urls = {"https://lib.efatwa.ir/", "https://wikifeqh.ir/", "https://www.eshia.ir", LIB};
        int[] titles = {R.string.search_in_efatwa, R.string.wikifegh, R.string.feghaahat, R.string.fegh_lib};
        // Runs one step past the four home pages; the last step taps the "others" entry, which has
        // no URL or title in the arrays.
        for (int i = 0; i <= items.length; i++) {
            toolbar.getMenu().findItem(R.id.actionHomePage).getActionView().performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            // Each entry is tapped in the popup shown by the home-page action view; the popup must
            // close after the tap.
            popup.getContentView().findViewById(i < items.length ? items[i] : R.id.textViewSearchOthers).performClick();
            idle(200);
            assertFalse(popup.isShowing());
            if (i < items.length) {
                assertEquals(urls[i], shadowOf(web(a)).getLastLoadedUrl());
                assertEquals(a.getString(titles[i]), title(a));
                assertEquals(View.GONE, bar.getVisibility());
            }
        }
        // "others": a blank page and the address bar
        assertEquals("about:blank", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(a.getString(R.string.others), title(a));
        assertEquals(View.VISIBLE, bar.getVisibility());

        EditText address = a.findViewById(R.id.editTextUrl);
        address.setText("");
        a.findViewById(R.id.imageButtonGo).performClick(); // nothing typed: nothing loads
        assertEquals("about:blank", shadowOf(web(a)).getLastLoadedUrl());
        address.setText("lib.eshia.ir/13040/1/6");
        a.findViewById(R.id.imageButtonGo).performClick();
        assertEquals("http://lib.eshia.ir/13040/1/6", shadowOf(web(a)).getLastLoadedUrl());
        address.setText("کتاب طهارت");
        // Text that is not an address, sent with the search action, becomes a web search query
        // with the text percent-encoded.
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.google.com/search?q=%DA%A9%D8%AA%D8%A7%D8%A8%20%D8%B7%D9%87%D8%A7%D8%B1%D8%AA",
                shadowOf(web(a)).getLastLoadedUrl());

        shadowOf(a).clickMenuItem(R.id.actionPrevPage); // no history yet
        idle(200);
        assertEquals(0, shadowOf(web(a)).getGoBackInvocations());
        // Two history entries make going back possible; back then lands on PAGE5, the earlier one.
        shadowOf(web(a)).pushEntryToHistory(PAGE5);
        shadowOf(web(a)).pushEntryToHistory(PAGE6);
        shadowOf(a).clickMenuItem(R.id.actionPrevPage);
        idle(200);
        // Exactly one goBack since the earlier tap, which had no history and called none.
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertEquals(PAGE5, web(a).getUrl());
        // Going back within the WebView's history must not close the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void bookPageEnablesMarkTabOtherSiteOnlySetsTitle() throws Exception {
        SearchAndMarkActivity a = open();
        // The mark tab stays disabled until a book page has loaded.
        assertFalse(markTab(a).isEnabled());
        openBookPage(a, PAGE5);
        assertTrue(markTab(a).isEnabled());
        assertEquals(INFO, title(a).trim());
        // Expected mark text: each paragraph on its own line ending in a newline, the second
        // starting with a space, and the rfdAlaem span replaced by text.
        assertEquals("سطر اول متن کتاب\n سطر دوم علیه السلام\n", markText(a).getText().toString());
        openBookPage(a, PAGE6);
        // The page info follows the new page, with its last part carrying 6.
        assertTrue(title(a).endsWith("ص6"));
        assertTrue(markText(a).getText().toString().contains("متن صفحه ششم"));

        clickLink(a, "https://wikifeqh.ir/page");
        // A non-book page only sets the title from its HTML title and turns the mark tab off.
        waitFor(() -> title(a).equals("ویکی فقه: طهارت"));
        assertFalse(markTab(a).isEnabled());

        clickLink(a, LIB + "/13040/1/404"); // a page the server doesn't have
        // A failed load is reported by a toast; the title must keep the last page's value.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("ویکی فقه: طهارت", title(a));
    }

    @Test
    public void quickMarkIsSavedHighlightedAndToasted() throws Exception {
        SearchAndMarkActivity a = open();
        openBookPage(a, PAGE5);
        // Item 2 is the quick mark, saved at once with the page's info and followed by a toast.
        markWebSelection(a, "سطر اول", 2);
        assertEquals("به فیش‌های متنی اضافه شد", ShadowToast.getTextOfLatestToast());
        markWebSelection(a, "دوم علیه", 2);
        markWebSelection(a, "متنی که در این صفحه نیست", 2); // saved, but there is nothing to highlight
        List<Mark> marks = marks();
        assertEquals(3, marks.size());
        Mark first = marks.get(0);
        assertEquals("سطر اول", first.getText());
        assertEquals(PAGE5, first.getPageUrl());
        assertEquals("کتاب الف", first.getBookTitle().trim());
        assertEquals("مؤلف ب", first.getBookAuthor().trim());
        assertEquals(INFO, first.getPageBookInfo().trim());
        assertFalse(first.isHeading());
        // Quick marks get orders in the sequence they were made, so the third one has order 2.
        assertEquals(2, marks.get(2).getOrder());
        // Only the first two texts occur on the page, so two of the three saved marks are
        // highlighted.
        assertEquals(2, spans(markText(a)));
    }

    @Test
    public void customMarkNeedsInfoAndSavesHeadingParagraph() throws Exception {
        SearchAndMarkActivity a = open();
        openBookPage(a, PAGE5);
        // Item 1 is the custom mark: it opens a form with the selected text and the page info
        // filled in, and nothing is saved yet.
        markWebSelection(a, "سطر اول متن", 1);
        TextView text = a.findViewById(R.id.textViewMarkText);
        EditText info = a.findViewById(R.id.editTextMarkInfo);
        assertEquals("سطر اول متن", text.getText().toString());
        assertEquals(INFO, info.getText().toString().trim());
        // With the info field empty, submit shows the cant_be_empty error and saves nothing.
        info.setText("");
        a.findViewById(R.id.cardViewSubmit).performClick();
        idle(200);
        assertEquals(a.getString(R.string.cant_be_empty), info.getError());
        assertEquals(0, marks().size());
        info.setText("طهارت، مسئله ۱");
        View submit = a.findViewById(R.id.cardViewSubmit);
        submit.performClick();
        idle(50);
        submit.performClick(); // a second tap before the first is handled
        idle(200);
        // After submit the form is gone, so its info field is no longer in the view tree.
        assertNull(a.findViewById(R.id.editTextMarkInfo));

        // the page's script may also call getText: a custom mark too
        WebAppInterface bridge = (WebAppInterface) shadowOf(web(a)).getJavascriptInterface("Android");
        // getText opens the same custom-mark form with the info filled in again, and submitting it
        // saves a second mark.
        bridge.getText("سطر دوم");
        idle(0);
        a.findViewById(R.id.cardViewSubmit).performClick();
        idle(200);
        List<Mark> marks = marks();
        // Two marks in all: the double tap on the first form saved one mark.
        assertEquals(2, marks.size());
        assertEquals("طهارت، مسئله ۱", marks.get(0).getPageBookInfo());
        // A custom mark is saved as both heading and paragraph, with the edited info and the
        // page's URL.
        assertTrue(marks.get(0).isHeading() && marks.get(0).isParagraph());
        assertEquals(PAGE5, marks.get(0).getPageUrl());
        assertEquals("سطر دوم", marks.get(1).getText());
        assertEquals(INFO, marks.get(1).getPageBookInfo().trim());
    }

    @Test
    public void markTabSavesSelectionsAndComments() throws Exception {
        SearchAndMarkActivity a = open();
        openBookPage(a, PAGE5);
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        idle(0);
        TextView tv = markText(a);
        String page = tv.getText().toString();
        // start is the index of the first word and end is start plus the length of the two-word
        // phrase, so the selection covers exactly that phrase.
        int start = page.indexOf("اول"), end = start + "اول متن".length();
        Selection.setSelection((Spannable) tv.getText(), end, start); // dragged backward
        // The action mode is started with the TextView's own custom selection callback, which
        // supplies actionMark.
        ActionMode mode = tv.startActionMode(tv.getCustomSelectionActionModeCallback());
        assertTrue(mode.getMenu().performIdentifierAction(R.id.actionMark, 0));
        int second = page.indexOf("دوم");
        Selection.setSelection((Spannable) tv.getText(), second, second + 3);
        tv.startActionMode(tv.getCustomSelectionActionModeCallback()).getMenu().performIdentifierAction(R.id.actionMark, 0);

        List<Mark> marks = marks();
        assertEquals(2, marks.size());
        assertEquals("اول متن", marks.get(0).getText());
        // Though the selection was dragged backward, the mark is stored with the smaller offset as
        // start and the larger as end.
        assertEquals(start, marks.get(0).getStartPos());
        assertEquals(end, marks.get(0).getEndPos());
        assertEquals("کتاب الف", marks.get(0).getBookTitle().trim());
        assertEquals("دوم", marks.get(1).getText());
        MarkingPage saved = realm.where(MarkingPage.class).equalTo("url", PAGE5).findFirst();
        // Marking in the mark tab also saves the whole page text under its URL, which is what lets
        // a mark reopen its page later.
        assertEquals(page, saved.getText());
        assertEquals(2, spans(tv));

        // Lets delayed work after marking run before the span is clicked.
        idle(500);
        // The span covering the first mark's first character is the first mark's span; clicking it
        // opens the comment popup.
        MarkClickableSpan span = ((Spanned) tv.getText()).getSpans(start, start + 1, MarkClickableSpan.class)[0];
        span.onClick(tv);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((EditText) popup.getContentView().findViewById(R.id.editTextCommentText)).setText("نکته");
        // The comment is saved as the text changes, with no button pressed; the other mark keeps
        // an empty string.
        assertEquals("نکته", marks().get(0).getComment());
        assertEquals("", marks().get(1).getComment());
    }

    @Test
    public void markOpenedFromMarksListShowsItsSavedPageScrolledWithMarks() throws Exception {
        MainActivity main = folders();
        String offline = LIB + "/13040/2/60"; // saved when it was marked; the site doesn't give it now
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 80; i++) text.append("سطر ").append(i).append('\n');
        realm.beginTransaction();
        // The page copy saved in Realm is the only source for this page's text, since the stub
        // server does not give it.
        realm.copyToRealmOrUpdate(new MarkingPage(offline, "کتاب الف", INFO, text.toString()));
        realm.commitTransaction();
        int at = text.indexOf("سطر 60");
        // The first mark has real offsets for "سطر 60" (at to at+6), and the 900 passed here is
        // the scroll offset checked at the end of the test.
        RealmDataBaseHelper.addNewMark(realm, "سطر 60", offline, folderKey, "کتاب الف", INFO, "مؤلف ب", at, at + 6, 0, 900, false, false, -1);
        // Short sleeps give the three marks different creation times, which keeps their list
        // positions 0, 1 and 2.
        Thread.sleep(2);
        // This mark has zero offsets, yet a span is expected over its text, so the screen finds
        // such a mark by its text in the page.
        RealmDataBaseHelper.addNewMark(realm, "سطر 2", offline, folderKey, "کتاب الف", INFO, "مؤلف ب", 0, 0, 0, 0, false, false, -1);
        Thread.sleep(2);
        // a custom mark: its page was never saved
        RealmDataBaseHelper.addNewMark(realm, "متن", LIB + "/13040/2/61", folderKey, "", "مسئله", "", 0, 0, 0, 0, true, true, -1);
        MarksListActivity list = marksList(main);

        // Clears earlier toasts so the wait below sees only the failed load from this screen.
        ShadowToast.reset();
        SearchAndMarkActivity a = openMark(list, 0, R.id.cardViewMark);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null); // the fresh copy fails to load
        idle(1000);
        // After the fresh load fails, the saved copy is shown: its URL loaded, mark tab on, text
        // equal to the stored page.
        assertEquals(offline, shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(markTab(a).isEnabled());
        TextView tv = markText(a);
        assertEquals(text.toString(), tv.getText().toString());
        Spanned shown = (Spanned) tv.getText();
        assertEquals(1, shown.getSpans(text.indexOf("سطر 2"), text.indexOf("سطر 2") + 1, MarkClickableSpan.class).length);
        assertTrue(shown.getSpans(at, at + 1, MarkClickableSpan.class).length > 0);
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        View screen = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) { // the frames that run the smooth scroll
            idle(16);
            screen.draw(canvas);
        }
        assertEquals(900, a.findViewById(R.id.scrollView).getScrollY());

        SearchAndMarkActivity b = openMark(list, 2, R.id.imageButtonUrl); // its page link
        assertEquals(LIB + "/13040/2/61", shadowOf(web(b)).getLastLoadedUrl());
        // The custom mark's page was never saved, so the mark tab is empty and the address bar is
        // shown.
        assertEquals("", markText(b).getText().toString());
        assertEquals(View.VISIBLE, b.findViewById(R.id.layoutURL).getVisibility());

        // tv belongs to the first screen, a, so the new mark is made on the saved page opened from
        // position 0.
        Selection.setSelection((Spannable) tv.getText(), 0, 5); // a new mark there keeps the book's author
        tv.startActionMode(tv.getCustomSelectionActionModeCallback()).getMenu().performIdentifierAction(R.id.actionMark, 0);
        Mark added = realm.where(Mark.class).equalTo("text", "سطر 0").findFirst();
        assertEquals("مؤلف ب", added.getBookAuthor());
        assertEquals(0, added.getOrder()); // placed at the opened mark's position
    }

    static SearchAndMarkActivity openMark(MarksListActivity list, int position, int click) {
        RecyclerView rows = list.findViewById(R.id.recyclerViewMarks);
        // Clicks the view with id click inside the row at this adapter position; the row must
        // already be laid out or the holder lookup gives null.
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(click).performClick();
        idle(400);
        return open(shadowOf(list).getNextStartedActivity());
    }
}
