/*
 * Robolectric tests of the folders screen backed by a Realm database, each reaching MainActivity
 * through the home screen's notes button. setUp resets state shared between tests: the language
 * flag, the first-run guide flag, the storage permission, the stubbed version page and any files
 * left in the main app directory. Tests seed folders and marks through NotesData and drive the UI
 * with clicks, popup menus, the action-mode menu and synthetic touches. They then check Realm
 * records, grid titles, dialogs, toasts and files on disk, using helpers that search view trees
 * recursively and read adapter fields by reflection.
 */
package ir.valvitra.lib.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ir.valvitra.lib.activities.MainLooper.await;
import static ir.valvitra.lib.activities.MainLooper.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;

import io.realm.Realm;

import ir.valvitra.lib.ContactUs;
import ir.valvitra.lib.MainActivitybaharSoundprogs;
import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.StubServerHelper;
import ir.valvitra.lib.adapters.FoldersAdapter;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.xml.FolderPath;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The folders screen, reached as the app does: home -> notes. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    /**
     * This is the path on the stub host that the update test serves a version page at; setUp
     * removes it before every test.
     */
    private static final String VERSION = "lib/android/fa/index.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private Realm realm;
    private NotesData data;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        PersianCheck.langApp = "fa";
        realm = Realm.getDefaultInstance();
        data = new NotesData(realm, 1000);
        // This turns the first-run guide off so most tests see no tour dialog; the guide test
        // turns it back on.
        new SharedPrefs(app).putBoolean("GUID_ENABLED", false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null body deletes the version page, so no newer version is offered unless a test
        // serves one.
        StubServerHelper.serve("update.example", VERSION, (String) null);
        File[] old = new File(FolderPath.APP_MAIN_DIR).listFiles(File::isFile);
        // Leftover files would upset the count of written XML files; listFiles returns null when
        // the directory does not exist yet.
        for (File file : old == null ? new File[0] : old) file.delete();
    }

    @Test
    public void addsFoldersButNotAnEmptyOrTakenTitle() throws Exception {
        open();
        add("A");
        add("B");
        assertEquals(asList("A", "B"), titles());
        // The grid has one extra cell for the add button, so two folders give a count of 3. B,
        // added second, gets order 1.
        assertEquals(3, grid().getAdapter().getItemCount()); // and the add button
        assertEquals(1, folder("B").getOrder());

        activity.findViewById(R.id.addFolderButton).performClick();
        idle();
        ok();
        // Confirming an empty title sets an error on the field and keeps the dialog open.
        assertEquals(app.getString(R.string.field_empty), find(dialog(), EditText.class).get(0).getError().toString());
        assertTrue(dialog().isShowing());
        type("A");
        // Typing a title that is taken disables the positive button and shows a notice in the
        // dialog, and no third folder is stored.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(texts(dialog()).contains(app.getString(R.string.folder_already_exists)));
        assertEquals(2, realm.where(Folder.class).findAll().size());
    }

    @Test
    public void entersAFolderBacksUpAndWritesEveryFolderAtTheRoot() {
        long a = data.seed("A", 0);
        data.seed("A1", a);
        data.seed("A2", a);
        data.seed("B", 0);
        open();
        click(0);
        assertEquals(asList("A1", "A2"), titles());
        // Opening A shows its children, and the path bar gains a crumb for A after the root crumb.
        assertEquals(asList(app.getString(R.string.root_folder), "A"), texts(activity.findViewById(R.id.flexBoxDirectory)));

        ViewGroup path = activity.findViewById(R.id.flexBoxDirectory);
        path.getChildAt(1).performClick(); // the folder already shown
        assertEquals(asList("A1", "A2"), titles());
        assertEquals(2, path.getChildCount());
        activity.onBackPressed();
        // Back inside a folder goes up one level and trims the path bar to the root crumb.
        idle();
        assertEquals(asList("A", "B"), titles());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.flexBoxDirectory)).getChildCount());
        activity.onBackPressed();
        // Back at the root writes one XML file for every folder, children included, into the main
        // directory and finishes. The files appear asynchronously, hence the await.
        await(() -> xmls(FolderPath.APP_MAIN_DIR).size() == 4);
        assertEquals(asList("A.xml", "A1.xml", "A2.xml", "B.xml"), xmls(FolderPath.APP_MAIN_DIR));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renamesRecoloursLocksAndUnlocks() {
        data.seed("A", 0);
        data.seed("B", 0);
        open();
        popup(0, R.string.rename);
        type("B");
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ok(); // a taken title is refused
        // The refusal is reported by a toast.
        assertEquals(app.getString(R.string.folder_already_exists), ShadowToast.getTextOfLatestToast());
        popup(0, R.string.rename);
        type("A2");
        ok();
        assertEquals(asList("A2", "B"), titles());

        popup(0, R.string.change_color);
        ViewGroup colours = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("CHOOSE_COLOR").getView();
        // The colour picker is a fragment tagged CHOOSE_COLOR. Clicking its third child stores
        // 0xFFA5D6A7 on A2 and removes the fragment.
        colours.getChildAt(2).performClick();
        idle();
        assertEquals(0xFFA5D6A7, folder("A2").getColorTag());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CHOOSE_COLOR"));

        popup(1, R.string.lock);
        assertTrue(folder("B").isLocked());
        // Locking shows a lock image on the folder's cell.
        assertNotNull(((android.widget.ImageView) row(grid(), 1).findViewById(R.id.imageViewLockStatus)).getDrawable());
        Dialog before = ShadowDialog.getLatestDialog();
        popup(1, R.string.rename); // greyed out while locked
        // The same latest dialog proves that the disabled rename item opened nothing.
        assertEquals(before, ShadowDialog.getLatestDialog());
        // The popup stays open after the disabled click, so it is dismissed by hand before the
        // next popup.
        shadowOf(app).getLatestPopupWindow().dismiss();
        popup(1, R.string.unlock);
        assertFalse(folder("B").isLocked());
    }

    @Test
    public void deletesAfterConfirmButNotWhileLocked() {
        long a = data.seed("A", 0);
        long b = data.seed("B", 0);
        long b1 = data.seed("B1", b);
        // B1 gets a mark so the test can check that deleting B removes its child's marks too.
        data.mark(b1, "m", 0);
        realm.beginTransaction();
        // A is locked straight in Realm, without going through the UI.
        folder("A").setLocked(true);
        realm.commitTransaction();
        open();
        row(grid(), 0).performLongClick();
        click(1);
        // A long press starts multi-select on A, and the click adds B. Delete then refuses because
        // one selected folder is locked.
        action(R.id.actionDelete);
        assertEquals(app.getString(R.string.one_folder_is_locked), ShadowToast.getTextOfLatestToast());
        action(R.id.actionCancel);

        popup(1, R.string.delete);
        assertEquals(app.getString(R.string.sure_to_delete_folders), message());
        // The dialog lists B followed by an Arabic comma (U+060C) and a space.
        assertTrue(texts(dialog()).contains("B\u060c "));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> realm.where(Folder.class).findAll().size() == 1);
        assertEquals(a, realm.where(Folder.class).findFirst().getCreationDateAsKey());
        // Deleting B also removes its child B1 and B1's mark, leaving only A.
        assertEquals(0, realm.where(Mark.class).findAll().size());
        await(() -> asList("A").equals(titles()));
    }

    @Test
    public void movesIntoAnotherFolderAndGroups() {
        long a = data.seed("A", 0);
        data.seed("A1", a);
        data.seed("B", 0);
        data.seed("C", 0);
        data.mark(data.seed("D", 0), "m", 0);
        open();
        row(grid(), 1).performLongClick();
        click(2);
        // This selects B, then C, and opens the move dialog fragment tagged CHOOSE_DESTINATION.
        action(R.id.actionMove);
        View dlg = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CHOOSE_DESTINATION")).getView();
        RecyclerView places = dlg.findViewById(R.id.recyclerView);
        TextView error = dlg.findViewById(R.id.textViewMessage);
        dlg.findViewById(R.id.buttonMove).performClick(); // where they already are
        assertEquals(app.getString(R.string.same_source_dest_folders), error.getText().toString());
        // At the root of the destination list, position 3 is D.
        row(places, 3).performClick();
        idle();
        dlg.findViewById(R.id.buttonMove).performClick(); // D holds marks
        assertEquals(app.getString(R.string.folder_has_marks), error.getText().toString());
        dlg.findViewById(R.id.imageButtonBack).performClick();
        row(places, 0).performClick();
        // The image button goes back to the root list, and position 0 enters A.
        idle();
        // The directory label shows the chosen path as the view renders it.
        assertEquals(" I A", ((TextView) dlg.findViewById(R.id.textViewDirectory)).getText().toString());
        dlg.findViewById(R.id.buttonMove).performClick();
        idle();
        assertEquals(a, folder("B").getParentFolderKey());
        assertEquals(a, folder("C").getParentFolderKey());
        // B and C now live inside A, so the root shows only A and D.
        assertEquals(asList("A", "D"), titles());

        row(grid(), 0).performLongClick();
        click(1);
        action(R.id.actionGrouping);
        type("G");
        // Selecting A and D and grouping them under the new title G creates G at the root and
        // moves both into it.
        ok();
        assertEquals(asList("G"), titles());
        assertEquals(folder("G").getCreationDateAsKey(), folder("D").getParentFolderKey());
        assertEquals(folder("G").getCreationDateAsKey(), folder("A").getParentFolderKey());
    }

    @Test
    public void dragReordersAndAStillTouchKeepsTheSelection() {
        data.seed("A", 0);
        data.seed("B", 0);
        data.seed("C", 0);
        open();
        RecyclerView grid = grid();
        View from = row(grid, 1), to = row(grid, 0);
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
        float dx = to.getLeft() - from.getLeft();
        // Adding 5 px in the direction of travel takes the drag just past the target cell's edge.
        // For example, a -100 px gap becomes -105 px.
        dx += Math.signum(dx) * 5;
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // Holding past the long-press timeout starts the drag before any move is sent.
        hold();
        // A halfway move and then a final move give the drag helper two steps to follow before the
        // release.
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx / 2, y));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y));
        idle();
        assertEquals(0, folder("B").getOrder());
        assertEquals(1, folder("A").getOrder());
        assertEquals(false, adapterField("multiSelectMode")); // a real move ends the selection
        assertEquals(asList("B", "A", "C"), titles());

        View c = row(grid, 2);
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c.getLeft() + 5, c.getTop() + 5));
        hold();
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c.getLeft() + 5, c.getTop() + 5));
        idle();
        // A long press without movement enters selection mode and leaves C's order unchanged.
        assertEquals(true, adapterField("multiSelectMode"));
        assertEquals(2, folder("C").getOrder());
    }

    @Test
    public void searchesTitlesAndOpensAResultWithItsPath() {
        long a = data.seed("A", 0);
        data.seed("deep", data.seed("A1", a));
        data.seed("B", 0);
        open();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.actionSearch).getActionView();
        search.setQuery("zz", false);
        // A query with no match leaves only the add cell, so the title list is empty.
        assertEquals(asList(), titles());
        search.setQuery("A", false);
        // Search matches titles at every depth: A and A1 contain the query, but deep and B do not.
        assertEquals(asList("A", "A1"), titles());
        click(1);
        assertEquals(asList("deep"), titles());
        // Opening a result shows its content and rebuilds the full path from the root.
        assertEquals(asList(app.getString(R.string.root_folder), "A", "A1"), texts(activity.findViewById(R.id.flexBoxDirectory)));
    }

    @Test
    public void sharesAFoldersMarksAsTextButNotAParent() {
        data.seed("A1", data.seed("A", 0));
        long b = data.seed("B", 0);
        data.mark(b, "second", 1);
        data.mark(b, "first", 0);
        open();
        // With title 0 the popup items are only listed. A, which has a child folder, offers no
        // share item.
        assertFalse(popup(0, 0).contains(app.getString(R.string.share)));
        shadowOf(app).getLatestPopupWindow().dismiss();
        popup(1, R.string.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Marks are shared in order-field order, so "first" (order 0) comes before "second" (order
        // 1) although it was seeded later.
        assertTrue(text.indexOf("first") >= 0 && text.indexOf("first") < text.indexOf("second"));
    }

    @Test
    public void drawerExportsAndReloadsXmlsReportingInvalidOnes() throws Exception {
        long a = data.seed("A", 0);
        data.seed("B", 0);
        data.mark(a, "m", 0);
        open();
        drawer(2);
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Drawer item 2 writes one XML file for every folder into the export directory and then
        // shows a success dialog.
        assertEquals(asList("A.xml", "B.xml"), xmls(FolderPath.APP_EXPORT_DIR));
        assertEquals(app.getString(R.string.xml_eporting_succeeded), message());

        File dir = new File(FolderPath.APP_EXPORT_DIR);
        Files.write(new File(dir, "C.xml").toPath(), ("<eshia-lib><folder creationDateAsKey=\"5000\" title=\"B\" order=\"0\"><marks>"
                + "<mark creationDateAsKey=\"5001\" startPos=\"0\" endPos=\"3\" scrollViewX=\"0\" order=\"0\">new</mark>"
                + "</marks></folder></eshia-lib>").getBytes());
        // C.xml reuses key 5000 with the taken title B, bad.xml has a folder with no key, and
        // D.xml points at a parent 7000 that does not exist.
        Files.write(new File(dir, "bad.xml").toPath(), "<eshia-lib><folder title=\"x\"/></eshia-lib>".getBytes());
        Files.write(new File(dir, "D.xml").toPath(), ("<eshia-lib><folder creationDateAsKey=\"6000\" title=\"D\" parentFolderKey=\"7000\"><marks>"
                + "<mark creationDateAsKey=\"6001\" endPos=\"3\" scrollViewX=\"0\" order=\"0\">no start</mark>" // startPos missing
                + "</marks></folder></eshia-lib>").getBytes());
        Tree.dir = dir;
        Robolectric.setupContentProvider(Tree.class, "notes.tree");
        // The provider serves the export directory as a document tree under the authority
        // notes.tree, with root as the tree's document id.
        Uri tree = DocumentsContract.buildTreeDocumentUri("notes.tree", "root");
        for (String name : dir.list()) { // what the provider's files read as
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, name),
                    () -> new ByteArrayInputStream(read(new File(dir, name))));
        }
        drawer(5);
        ok();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(tree));
        RecyclerView items = activity.findViewById(R.id.navigationLayout).findViewById(R.id.recyclerView);
        // The navigation list reaching 10 items is awaited as the sign that the import has
        // finished.
        await(() -> items.getAdapter().getItemCount() == 10);
        // The imported B clashed with the existing B, so it was stored as B1.
        assertEquals("B1", realm.where(Folder.class).equalTo("creationDateAsKey", 5000L).findFirst().getTitle());
        // A, B, the imported B1 and D make four; bad.xml added no folder.
        assertEquals(4, realm.where(Folder.class).findAll().size()); // A and B were there already
        assertEquals("new", realm.where(Mark.class).equalTo("folderKey", 5000L).findFirst().getText());
        // The unknown parent 7000 is dropped, which puts D at the root, and D's mark without
        // startPos is not imported.
        assertEquals(0, realm.where(Folder.class).equalTo("creationDateAsKey", 6000L).findFirst().getParentFolderKey());
        assertEquals(0, realm.where(Mark.class).equalTo("folderKey", 6000L).findAll().size());
        drawer(9);
        String report = message();
        // Drawer item 9 shows the import report, which must contain the counts 5, 3 and 2 and name
        // both files that had problems.
        assertTrue(report, report.contains(" 5\n") && report.contains(" 3\n") && report.contains(" 2\n")
                && report.contains("bad.xml") && report.contains("D.xml"));
    }

    @Test
    public void drawerOpensSettingsContactAndHelp() {
        open();
        drawer(1); // the inbox needs a login first
        assertEquals(app.getString(R.string.login_first), message());
        drawer(3);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        ((Spinner) setting.findViewById(R.id.spinnerTextFontSize)).setSelection(4);
        ((SeekBar) setting.findViewById(R.id.seekBarWordsToHighlight)).setProgress(5);
        setting.findViewById(R.id.switchScreenOrientation).performClick();
        idle();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("22", prefs.getString("key_text_font_size", "18"));
        assertEquals(5, prefs.getInt("words_to_highlight", 8));
        controller.pause().resume();
        // Pause and resume make MainActivity apply the switched setting; 4 is
        // ActivityInfo.SCREEN_ORIENTATION_SENSOR.
        assertEquals(4, activity.getRequestedOrientation());

        drawer(4);
        assertEquals(ContactUs.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer(8);
        // Drawer item 4 opens ContactUs, and item 8 opens the help page by URL.
        assertEquals("https://library-help.example/help/libandroid", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void firstRunGuideLeadsToAddingAFolderThenToOpeningIt() {
        new SharedPrefs(app).putBoolean("GUID_ENABLED", true);
        open();
        assertEquals(app.getString(R.string.show_guide_tour), message());
        // With the guide on, opening shows a dialog offering the tour, and accepting it puts a tap
        // target over the add button.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tapTarget(activity.findViewById(R.id.addFolderButton));
        type("A");
        ok();
        idle();
        // Once a folder is added through the guide, the add-folder step is marked done and the
        // open-folder step is still pending.
        assertFalse(new SharedPrefs(app).getBoolean("ADD_FOLDER_GUIDE", true));
        assertTrue(new SharedPrefs(app).getBoolean("OPEN_FOLDER_GUIDE", true));
        tap(-5000, -5000); // a tap far from the folder's guide puts the guides away
        assertFalse(new SharedPrefs(app).getBoolean("OPEN_FOLDER_GUIDE", true));
        assertFalse(new SharedPrefs(app).getBoolean("GUID_ENABLED", true));
        Dialog last = ShadowDialog.getLatestDialog();
        open();
        // A second open shows no new dialog because the guide is now off.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void newerVersionOnlyOffersTheDownload() throws Exception {
        StubServerHelper.start();
        StubServerHelper.serve("update.example", VERSION, "<html><body>\n16897\n</body></html>");
        open();
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            idle();
        }
        // 16897 is not newer, so after about 1.5 s of polling no download fragment may be present.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DOWNLOAD_NEW_VERSION"));
        StubServerHelper.serve("update.example", VERSION, "<html><body>\n16898.5\n</body></html>");
        open();
        // 16898.5 counts as newer, so the download fragment and its dialog appear.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_DOWNLOAD_NEW_VERSION") != null);
        assertEquals(app.getString(R.string.new_version_available), message());
    }

    /** A document tree of one folder's files, as the system picker hands it over. */
    public static class Tree extends ContentProvider {
        /**
         * This is set by the test before the provider is created. It is static because Robolectric
         * instantiates the provider itself.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            MatrixCursor cursor = new MatrixCursor(columns);
            // A last path segment of "children" lists every file in dir. Otherwise segment 3 is
            // the document id, as in /tree/root/document/<id>.
            for (String doc : path.get(path.size() - 1).equals("children") ? dir.list() : new String[]{path.get(3)}) {
                // The id root stands for dir itself and is reported as a directory; every other id
                // is a file name reported as text/xml.
                File file = doc.equals("root") ? dir : new File(dir, doc);
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Columns other than MIME type and display name, such as the document id, get
                    // the id string.
                    row[i] = columns[i].equals(Document.COLUMN_MIME_TYPE) ? (file.isDirectory() ? Document.MIME_TYPE_DIR : "text/xml")
                            : columns[i].equals(Document.COLUMN_DISPLAY_NAME) ? file.getName() : doc;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only query is used by the picker flow, so the remaining overrides return nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] args) {
            return 0;
        }
    }

    private void open() {
        MainActivitybaharSoundprogs home = Robolectric.buildActivity(MainActivitybaharSoundprogs.class).setup().get();
        for (View button : find(home.findViewById(R.id.home_buttons), Button.class)) {
            if (((Button) button).getText().toString().equals(app.getString(R.string.notes_fa))) button.performClick();
        }
        Intent notes = shadowOf(home).getNextStartedActivity();
        // This discards any for-result start the home screen made, so later
        // getNextStartedActivityForResult calls return the ones MainActivity made.
        shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), notes.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, notes).setup();
        activity = controller.get();
        idle();
    }

    /** Long enough for a long press. */
    private static void hold() {
        // 700 ms of looper time passes the default 500 ms long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private Folder folder(String title) {
        return realm.where(Folder.class).equalTo("title", title).findFirst();
    }

    private void add(String title) throws InterruptedException {
        activity.findViewById(R.id.addFolderButton).performClick();
        idle();
        type(title);
        ok();
        Thread.sleep(2); // the creation time (real time) is the key
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void type(String text) {
        find(dialog(), EditText.class).get(0).setText(text);
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recyclerViewFolders);
    }

    private static View row(RecyclerView list, int position) {
        idle();
        // A view holder exists only for rows that are laid out, so the list scrolls to the
        // position and idles first; a row that is still unbound throws NullPointerException.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            idle();
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int position) {
        row(grid(), position).performClick();
        idle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The loop stops one short of the item count because the last cell is assumed to be the
        // add button.
        for (int i = 0; i < grid().getAdapter().getItemCount() - 1; i++) {
            titles.add(((TextView) row(grid(), i).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    /** Opens a folder's popup and clicks the item titled title (none for 0); returns the items' titles. */
    private List<String> popup(int position, int title) {
        row(grid(), position).findViewById(R.id.cardViewOption).performClick();
        // The popup's content view is a RecyclerView of items, each read by its first TextView.
        RecyclerView items = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            View item = row(items, i);
            titles.add(texts(item).get(0));
            if (title != 0 && texts(item).get(0).equals(app.getString(title))) item.performClick();
        }
        // Looper work is drained after a matching click so its dialog or change is visible to the
        // caller.
        idle();
        return titles;
    }

    private void drawer(int position) {
        activity.findViewById(R.id.imageButtonDrawer).performClick();
        row(activity.findViewById(R.id.navigationLayout).findViewById(R.id.recyclerView), position).performClick();
        idle();
    }

    private Object adapterField(String name) {
        try {
            Field field = FoldersAdapter.class.getDeclaredField(name);
            // Private FoldersAdapter state is read by reflection, and a failure becomes an
            // AssertionError so the test fails with the cause.
            field.setAccessible(true);
            return field.get(grid().getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void action(int id) {
        ((ActionMode) adapterField("actionMode")).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Touches the middle of target through the guide circle over it. */
    private void tapTarget(View target) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // These are screen coordinates; tap converts them to the guide view's own coordinates.
        tap(at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
    }

    private void tap(float x, float y) {
        List<View> guides = find(activity.getWindow().getDecorView(), TapTargetView.class);
        // The most recently added TapTargetView is the guide currently on top.
        View guide = guides.get(guides.size() - 1);
        int[] from = new int[2];
        guide.getLocationOnScreen(from);
        // Coordinates are made relative to the guide before dispatch. Only ACTION_DOWN is sent,
        // and performClick stands in for the release.
        guide.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - from[0], y - from[1]));
        guide.performClick();
        idle();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // The down time is 0 and the event time is now, with no meta state.
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> xmls(String dir) {
        String[] names = new File(dir).list((d, name) -> name.endsWith(".xml"));
        List<String> list = new ArrayList<>(names == null ? asList() : asList(names));
        // A missing directory gives an empty list, and names are sorted so assertions compare in a
        // fixed order.
        list.sort(null);
        return list;
    }

    private static List<String> texts(Object root) {
        List<String> texts = new ArrayList<>();
        // For a dialog, the search starts from its window's decor view.
        for (View view : find(root instanceof Dialog ? ((Dialog) root).getWindow().getDecorView() : (View) root, TextView.class)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static List<View> find(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup) {
            // The search is depth-first with the root first, so results follow view-tree order;
            // type and popup rely on that order when they take get(0).
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    private static <T> List<T> find(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Each match is cast to the requested type, so callers get EditTexts or other types
        // without casting.
        for (View view : find(dialog.getWindow().getDecorView(), type)) found.add(type.cast(view));
        return found;
    }
}
