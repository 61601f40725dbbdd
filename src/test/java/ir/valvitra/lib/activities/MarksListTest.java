/*
 * Robolectric tests drive the marks screen of a folder through the app's own screens, then check
 * both the shown rows and the stored Realm data. setUp fills the default Realm with four folders
 * and four marks in the leaf folder, and each test calls open() to walk home → notes → "Leaf"
 * before it taps rows, popups, the contextual action bar, menus and dialogs. The helpers share the
 * realm, leaf, activity and controller fields, so open() must run before any row, click, popup or
 * act call. After acting, most helpers idle the main looper so posted work settles, while
 * awaitStart and awaitToast poll with real sleeps for work done off the main thread.
 */
package ir.valvitra.lib.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.Sort;

import ir.valvitra.lib.MainActivitybaharSoundprogs;
import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.StubServerHelper;
import ir.valvitra.lib.models.database.RealmDataBaseHelper;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.entities.MarkingPage;
import ir.valvitra.lib.util.DateUtil;
import ir.valvitra.lib.util.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The marks of a folder, reached as the app does: home -> notes -> a leaf folder. */
@RunWith(RobolectricTestRunner.class)
public class MarksListTest {
    /**
     * URL of the page that m0 and m3 both point to; the fetch test serves BOOK_PAGE for it.
     */
    private static final String PAGE = "http://lib.eshia.ir/11006/1/5";
    /**
     * The fetch test expects this body to give the page the title "Book X" and text holding "line
     * one" followed by a newline, plus "line two".
     */
    private static final String BOOK_PAGE = "<html><head><title>p5</title></head><body><div id=\"contents_cover\"><table>"
            + "<tr><td class=\"Book_Title\"><span>Book X</span> part 1</td></tr>"
            + "<tr><td class=\"book-page-show\"><p>line one</p><p>line two</p></td></tr></table></div></body></html>";
    /**
     * Default Realm instance, used for all setup and for every check of stored marks and folders.
     */
    private Realm realm;
    /**
     * Key of the "Leaf" folder, where mark() puts every mark.
     */
    private long leaf;
    /**
     * The marks screen under test, set by open() and replaced after a recreate.
     */
    private MarksListActivity activity;
    private ActivityController<MarksListActivity> controller;

    /**
     * Folders are made before marks because mark() needs leaf, and the tests expect the leaf
     * folder to list m0, h1, p2, m3 in that order.
     */
    @Before
    public void setUp() throws Exception {
        PersianCheck.langApp = "fa";
        StubServerHelper.serve("update.example", "lib/android/fa/index.html", (String) null); // no new-version dialog
        realm = Realm.getDefaultInstance();
        new SharedPrefs(RuntimeEnvironment.getApplication()).putBoolean("GUID_ENABLED", false);
        // Parent has a child, so copying into it is refused with folder_has_child_folders, while
        // "Other" is a childless target.
        long parent = folder("Parent", 0);
        folder("Child", parent);
        folder("Other", 0);
        leaf = folder("Leaf", 0);
        // m0 and m3 share PAGE and its info, h1 is a heading with no URL, and p2 is a paragraph on
        // another page.
        mark("m0", PAGE, "info A", false, false);
        mark("h1", "", "", true, false);
        mark("p2", "http://lib.eshia.ir/11006/1/7", "info B", true, true);
        mark("m3", PAGE, "info A", false, false);
    }

    @Test
    public void listShowsMarksHeadingsAndParagraphsInOrderWithInfo() {
        // This mark passes 0 as its last argument where mark() passes -1, and it is expected to
        // show first, before m0.
        RealmDataBaseHelper.addNewMark(realm, "top", "", leaf, "", "", "", 0, 1, 0, 0, true, false, 0);
        Mark elsewhere = mark("elsewhere", PAGE, "", false, false);
        // Moving this mark to folder key 1 keeps it out of the leaf list, so it must not be shown.
        write(() -> elsewhere.setFolderKey(1));
        // Index 1 is m0 here, because "top" now sits at index 0.
        write(() -> marks(leaf).get(1).setComment("a note"));
        open();
        assertEquals(asList("top", "m0", "h1", "p2", "m3"), shown());
        Mark m0 = marks(leaf).get(1);
        assertEquals("info A", text(row(1), R.id.textViewBookTitle));
        assertEquals(DateUtil.getDate(m0.getCreationDateAsKey(), "HH:mm"), text(row(1), R.id.textViewCreationHour));
        assertFalse(text(row(1), R.id.textViewCreationDate).isEmpty());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imageButtonHasComment).getVisibility());
        // Row 4 is m3: an empty comment hides the icon as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(4).findViewById(R.id.imageButtonHasComment).getVisibility()); // empty comment
        // Row 2 is the heading h1, which shows no page info.
        assertEquals(View.GONE, row(2).findViewById(R.id.pageInfoLayout).getVisibility());
        assertTrue(text(row(3), R.id.textViewPageInfo).startsWith("info B\n"));
    }

    @Test
    public void openingAMarkFetchesItsPageOnceThenOpensIt() throws Exception {
        StubServerHelper.start();
        StubServerHelper.serve("lib.eshia.ir", "11006/1/5", BOOK_PAGE);
        // A null body stands for a page the server lacks, which the test expects to end in the
        // internet error toast.
        StubServerHelper.serve("lib.eshia.ir", "11006/1/9", (String) null);
        // Appended after m3, so "lost" is row 4.
        mark("lost", "http://lib.eshia.ir/11006/1/9", "", false, false);
        open();
        click(4); // a page the server does not have
        assertEquals(activity.getString(R.string.error_accessing_internet), awaitToast());
        // A failed fetch stores no page copy.
        assertEquals(0, realm.where(MarkingPage.class).findAll().size());

        click(0);
        // The page is fetched off the main thread, so the started activity is polled for rather
        // than read at once.
        Intent intent = awaitStart();
        assertEquals(SearchAndMarkActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PAGE, intent.getStringExtra("PAGE_URL"));
        MarkingPage page = realm.where(MarkingPage.class).findFirst();
        assertEquals("Book X", page.getTitle());
        assertTrue(page.getText().contains("line one\n") && page.getText().contains("line two"));

        // From here the server no longer has the page, so the next open must come from the copy
        // saved by the first fetch.
        StubServerHelper.serve("lib.eshia.ir", "11006/1/5", (String) null);
        click(3); // the same page, now from the saved copy
        // Row 3 is m3, and its order is passed on as PREFERRED_ORDER.
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("PREFERRED_ORDER", -1));
        assertEquals(1, realm.where(MarkingPage.class).findAll().size());

        // Toasts are cleared so the latest toast comes from this click.
        ShadowToast.reset();
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(0);
        // With no active network, nothing is started even though a saved copy exists.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_accessing_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingARowReordersTheMarks() {
        open();
        RecyclerView list = list();
        View first = row(0);
        // The touch point is the middle of the first row, in the list's coordinates.
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The press and the long click together start the drag.
        first.performLongClick();
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y + 2)); // too small to move
        idle(50);
        assertEquals(asList("m0", "h1", "p2", "m3"), texts(leaf));
        // Moving 1.5 row heights carries m0 past the middle of h1, so the two swap places.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y + first.getHeight() * 1.5f));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f));
        // The wait lets the drop and the reordering finish before Realm is read.
        idle(500);
        assertEquals(asList("h1", "m0", "p2", "m3"), texts(leaf));
    }

    @Test
    public void actionModeSendsRecoloursCopiesMovesAndDeletes() {
        open();
        // The long click starts action mode with m0 selected, and tapping row 3 adds m3.
        row(0).performLongClick();
        click(3);
        act(R.id.actionSend);
        // Sending goes through a chooser, so the text is read from the intent wrapped in
        // EXTRA_INTENT.
        String sent = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sent.indexOf("m0") < sent.indexOf("m3") && sent.indexOf("m0") >= 0);

        act(R.id.actionChangeColor);
        // The colour swatches are plain View instances with click listeners in the latest dialog.
        List<View> swatches = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v.getClass() == View.class && v.hasOnClickListeners());
        swatches.get(2).performClick();
        // The expected colour is the swatch's own ColorDrawable background.
        int color = ((android.graphics.drawable.ColorDrawable) swatches.get(2).getBackground()).getColor();
        assertEquals(color, marks(leaf).get(0).getColorTag());
        assertEquals(color, marks(leaf).get(3).getColorTag());

        // destination() returns the dialog's message, so each refused target is checked by its
        // text.
        act(R.id.actionCopy);
        assertEquals(activity.getString(R.string.folder_has_child_folders), destination("Parent"));
        assertEquals(activity.getString(R.string.same_source_dest_folders), destination("Leaf"));
        destination("Other");
        // Copying keeps the originals in the leaf folder and adds m0 and m3 to Other in order.
        assertEquals(asList("m0", "m3"), texts(folderKey("Other")));

        // Row 1 is h1; moving it appends it after the copies in Other and removes it from the leaf
        // folder.
        row(1).performLongClick();
        act(R.id.actionMove);
        destination("Other");
        assertEquals(asList("m0", "m3", "h1"), texts(folderKey("Other")));
        assertEquals(asList("m0", "p2", "m3"), texts(leaf));

        row(0).performLongClick();
        act(R.id.actionSelectAll);
        act(R.id.actionDelete);
        assertEquals(asList(), texts(leaf));
    }

    @Test
    public void rowPopupAddsEditsCommentsOpensSharesAndDeletes() {
        // Storing PAGE's copy up front puts its marks in the same state as after the first fetch
        // in the fetch test.
        write(() -> realm.copyToRealm(new MarkingPage(PAGE, "Book X", "info A", "line")));
        open();
        // "separate" on row 0 inserts the new heading before m0.
        popup(0, R.string.separate);
        type(dialogEdit(), "new heading");
        confirm();
        // Row 2 is now h1, and the new paragraph lands just before it.
        popup(2, R.string.add_paragraph);
        type(activity.findViewById(R.id.editText), "new paragraph");
        // Going back closes the paragraph editor with its text kept.
        activity.onBackPressed();
        idle(100);
        assertEquals(asList("new heading", "m0", "new paragraph", "h1", "p2", "m3"), texts(leaf));
        assertTrue(marks(leaf).get(2).isParagraph());

        popup(1, R.string.add_mark);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Row 1 is m0, whose order 1 is passed on with IS_MARK_OPENED false.
        assertEquals(1, intent.getIntExtra("PREFERRED_ORDER", -1));
        assertFalse(intent.getBooleanExtra("IS_MARK_OPENED", true));
        popup(1, R.string.description);
        // The description editor lives in a popup window, and typing alone stores the comment with
        // no confirm step.
        type(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                v -> v instanceof EditText).get(0), "why");
        assertEquals("why", marks(leaf).get(1).getComment());
        popup(1, R.string.observe);
        assertEquals(PAGE, shadowOf(activity).getNextStartedActivity().getStringExtra("PAGE_URL"));
        // Row 3 is h1, and its edit dialog opens with the current text.
        popup(3, R.string.editt);
        assertEquals("h1", dialogEdit().getText().toString());
        type(dialogEdit(), "h1 edited");
        confirm();
        // Row 5 is m3.
        popup(5, R.string.share);
        assertTrue(shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT).contains("m3"));
        popup(5, R.string.delete);
        assertEquals(asList("new heading", "m0", "new paragraph", "h1 edited", "p2"), texts(leaf));

        Folder folder = realm.where(Folder.class).equalTo("creationDateAsKey", leaf).findFirst();
        write(() -> folder.setLocked(true));
        // Reopening loads the folder in its locked state.
        open();
        popup(1, R.string.delete); // disabled in a locked folder
        popup(3, R.string.add_paragraph);
        // In a locked folder, add_paragraph opens no editor.
        assertNull(activity.findViewById(R.id.editText));
        assertEquals(5, texts(leaf).size());
    }

    @Test
    public void paragraphIsEditedLiveAndRemovedWhenEmptiedHeadingIsEdited() {
        open();
        // Row 2 is p2, and a click on a paragraph opens the inline editor.
        click(2);
        controller.recreate(); // the screen made anew (turned, where the settings let it turn) restores the open form
        // After a recreate, the controller holds the new activity, so the field must be reread.
        activity = controller.get();
        idle(100);
        type(activity.findViewById(R.id.editText), "");
        activity.onBackPressed();
        idle(100);
        // Going back closes the restored form.
        assertNull(activity.findViewById(R.id.editText));

        open();
        click(2);
        EditText editText = activity.findViewById(R.id.editText);
        // After the recreated form was emptied and closed, p2 still reads "p2".
        assertEquals("p2", editText.getText().toString());
        type(editText, "p2 edited");
        // Each text change is stored at once, without waiting for the form to close.
        assertEquals(asList("m0", "h1", "p2 edited", "m3"), texts(leaf));
        type(editText, "");
        assertEquals(asList("m0", "h1", "p2 edited", "m3"), texts(leaf)); // empty text is not saved
        activity.onBackPressed();
        idle(100);
        // Closing the form while it is empty deletes the paragraph.
        assertEquals(asList("m0", "h1", "m3"), texts(leaf));

        // Row 1 is the heading h1, and a click on it opens a dialog instead of the inline editor.
        click(1);
        type(dialogEdit(), "h1 edited");
        confirm();
        assertEquals(asList("m0", "h1 edited", "m3"), texts(leaf));
    }

    @Test
    public void optionsMenuAddsHeadingsAndParagraphsAtTheEnd() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_add_heading);
        // A zero-length idle runs the posted work that shows the dialog.
        idle(0);
        confirm(); // nothing typed: nothing added
        assertEquals(4, texts(leaf).size());
        shadowOf(activity).clickMenuItem(R.id.menu_add_heading);
        idle(0);
        type(dialogEdit(), "last heading");
        confirm();
        shadowOf(activity).clickMenuItem(R.id.menu_add_paragraph);
        idle(0);
        type(activity.findViewById(R.id.editText), "last paragraph");
        activity.onBackPressed();
        idle(100);
        assertEquals(asList("m0", "h1", "p2", "m3", "last heading", "last paragraph"), texts(leaf));
        // Index 5 is the last paragraph, stored as a paragraph rather than a heading.
        assertTrue(marks(leaf).get(5).isParagraph());
    }

    @Test
    public void tappingTheTitleRenamesTheFolderUnlessAnotherHasTheName() {
        open();
        TextView title = activity.findViewById(R.id.textViewFolderTitle);
        title.performClick();
        type(dialogEdit(), "Other");
        // The positive button is disabled while the typed title matches another folder.
        assertFalse(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        confirm(); // a taken title is refused
        assertEquals(activity.getString(R.string.folder_already_exists), ShadowToast.getTextOfLatestToast());
        title.performClick();
        type(dialogEdit(), "Leaf 2");
        confirm();
        // Both the title on screen and the stored folder carry the new name.
        assertEquals("Leaf 2", title.getText().toString());
        assertEquals("Leaf 2", realm.where(Folder.class).equalTo("creationDateAsKey", leaf).findFirst().getTitle());
    }

    // ---- helpers ----

    private long folder(String title, long parent) {
        // Each key is a base time plus one day per existing folder, so keys are unique and follow
        // creation order. For example, "Leaf" is made fourth and gets 1700000000000 + 3 × 86400000
        // = 1700259200000.
        long key = 1700000000000L + realm.where(Folder.class).findAll().size() * 86400000L;
        write(() -> {
            Folder folder = realm.createObject(Folder.class, key);
            folder.initValue(title, 0);
            // setUp passes 0 for a top-level folder.
            folder.setParentFolderKey(parent);
        });
        return key;
    }

    private long folderKey(String title) {
        // findFirst gives null when no folder has the title, so an unknown title fails here.
        return realm.where(Folder.class).equalTo("title", title).findFirst().getCreationDateAsKey();
    }

    private Mark mark(String text, String url, String info, boolean heading, boolean paragraph) {
        // Every mark goes to the leaf folder with source "Book", with heading and paragraph flags
        // as given.
        return RealmDataBaseHelper.addNewMark(realm, text, url, leaf, "Book", info, "", 0, 1, 0, 0, heading, paragraph, -1);
    }

    private List<Mark> marks(long folder) {
        // Sorting by order ascending makes the list index match the row the screen is expected to
        // show.
        return realm.where(Mark.class).equalTo("folderKey", folder).sort("order", Sort.ASCENDING).findAll();
    }

    private List<String> texts(long folder) {
        List<String> texts = new ArrayList<>();
        for (Mark mark : marks(folder)) {
            texts.add(mark.getText());
        }
        return texts;
    }

    /**
     * Realm allows writes only inside a transaction, so every change in setUp and in the tests
     * goes through here.
     */
    private void write(Runnable change) {
        realm.beginTransaction();
        change.run();
        realm.commitTransaction();
    }

    /** Home -> notes -> the leaf folder. */
    private void open() {
        Activity home = Robolectric.buildActivity(MainActivitybaharSoundprogs.class).setup().get();
        ViewGroup buttons = home.findViewById(R.id.home_buttons);
        Intent notes = null;
        // Home buttons are tapped in turn until one starts the notes screen, and that intent is
        // kept.
        for (int i = 0; notes == null; i++) {
            buttons.getChildAt(i).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            notes = next.getComponent().getClassName().equals(MainActivity.class.getName()) ? next : null;
        }
        // Building from the captured intent keeps any extras the home screen set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, notes).setup().get();
        idle(100);
        clickRow(main.findViewById(R.id.recyclerViewFolders), "Leaf");
        idle(500);
        // The marks screen is built from the intent the folders screen started when "Leaf" was
        // tapped.
        controller = Robolectric.buildActivity(MarksListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        idle(100);
        shadowOf(activity).clearNextStartedActivities(); // the folders screen's permission request
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerViewMarks);
    }

    /**
     * A RecyclerView binds only rows near the viewport, so the row is scrolled to and laid out
     * first, or the view holder would be null.
     */
    private View row(int position) {
        list().scrollToPosition(position);
        idle(0);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each adapter row is read through row(), so rows off screen are scrolled into view and bound
     * too.
     */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            texts.add(text(row(i), R.id.textViewMarkText));
        }
        return texts;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The tap goes to the card; the wait lets the resulting dialog, editor or fetch get going.
     */
    private void click(int position) {
        row(position).findViewById(R.id.cardViewMark).performClick();
        idle(400);
    }

    /**
     * Picks the first direct child of the list that holds a TextView with exactly this text; a
     * missing title fails on get(0).
     */
    private static void clickRow(RecyclerView recyclerView, String title) {
        find(recyclerView, v -> v.getParent() == recyclerView && find(v, t -> t instanceof TextView
                && ((TextView) t).getText().toString().equals(title)).size() > 0).get(0).performClick();
        idle(300);
    }

    /**
     * Opens the row's option button, then picks the popup entry whose label is the given string.
     */
    private void popup(int position, int title) {
        row(position).findViewById(R.id.imageButtonOption).performClick();
        idle(100);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        clickRow(menu.findViewById(R.id.recyclerView), activity.getString(title));
        idle(300);
    }

    /** Taps an item of the contextual action bar. */
    private void act(int id) {
        ((ActionMenuView) find(activity.getWindow().getDecorView(),
                v -> v instanceof ActionMenuView && v.getParent() instanceof ActionBarContextView).get(0))
                .getMenu().performIdentifierAction(id, 0);
        // The wait lets the action's dialog or list update show.
        idle(300);
    }

    /** In the destination dialog: from the top, into the folder titled so, then "move". */
    private String destination(String title) {
        // The destination chooser is the fragment tagged CHOOSE_DESTINATION.
        View dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CHOOSE_DESTINATION")).requireView();
        // Back is pressed until its button hides, which returns the chooser to the top level
        // before descending.
        while (dialog.findViewById(R.id.imageButtonBack).getVisibility() == View.VISIBLE) {
            dialog.findViewById(R.id.imageButtonBack).performClick();
        }
        idle(100);
        clickRow(dialog.findViewById(R.id.recyclerView), title);
        dialog.findViewById(R.id.buttonMove).performClick();
        idle(100);
        // The message shows why a move or copy was refused.
        return text(dialog, R.id.textViewMessage);
    }

    /**
     * The first EditText of the latest dialog, found depth-first.
     */
    private static EditText dialogEdit() {
        return (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText).get(0);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * setText fires the field's text watchers, and the zero-length idle runs what they post.
     */
    private static void type(View editText, String text) {
        ((EditText) editText).setText(text);
        idle(0);
    }

    /**
     * Walks the tree depth-first, with each parent before its children, so get(0) is the first
     * match in tree order.
     */
    private static List<View> find(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        if (test.test(root)) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), test));
        }
        return found;
    }

    /**
     * Down time and event time are both now, with no meta state.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Polls up to 300 times with real 100 ms sleeps, about 30 seconds, because the fetch runs off
     * the main thread; it returns null on timeout.
     */
    private Intent awaitStart() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            Thread.sleep(100);
            idle(0);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Polls the same way for the first toast, and returns null if none appears in time.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            idle(0);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs the tasks that are then due; 0
     * runs only the ones already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
