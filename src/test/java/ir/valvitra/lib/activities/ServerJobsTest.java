/*
 * Robolectric tests of the notes screen's server jobs: login by phone, sending folders to another
 * number's inbox, turning a folder into a Word file, and the inbox list. Folders and marks are
 * seeded straight into Realm through NotesData before the notes screen is opened. Most steps are
 * UI taps on the activity that open() stores in a field. post and get talk to the stub server's
 * share pages directly, to set up or check server state around those taps. offline and
 * leaveBeforeTheAnswer route the app's requests through JVM proxy properties, which they clear
 * again afterwards.
 */
package ir.valvitra.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ir.valvitra.lib.activities.MainLooper.await;
import static ir.valvitra.lib.activities.MainLooper.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import ir.valvitra.lib.MainActivitybaharSoundprogs;
import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.StubServerHelper;
import ir.valvitra.lib.models.xml.FolderPath;
import ir.valvitra.lib.util.SharedPrefs;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** Login, send, Word and inbox of the notes (home -> notes), against the stub server's note-sharing pages. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Base URL of the stub server's share pages, and the phone number that the send and inbox
     * tests use as the sender.
     */
    private static final String SHARE = "http://share1.server.example/", SENDER = "989121110000";
    /**
     * Counter for number(); it starts from the clock so runs begun at different times use
     * different numbers on the stub server.
     */
    private static long next = System.currentTimeMillis() % 100000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private Realm realm;
    private NotesData data;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        PersianCheck.langApp = "fa";
        realm = Realm.getDefaultInstance();
        // Seeded folders and marks get keys from 3001 up.
        data = new NotesData(realm, 3000);
        new SharedPrefs(app).putBoolean("GUID_ENABLED", false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StubServerHelper.start();
        StubServerHelper.serve("update.example", "lib/android/fa/index.html", (String) null);
    }

    @Test
    public void logsInByPhoneFromTheDrawer() throws Exception {
        open();
        drawer(0);
        View login = fragment("LOGIN").getView();
        EditText phone = login.findViewById(R.id.editTextPhoneNumber);
        // Empty number gives cant_be_empty; "912" is too short and gives invalid_phone_number.
        submit(login);
        assertEquals(app.getString(R.string.cant_be_empty), phone.getError().toString());
        phone.setText("912");
        submit(login);
        assertEquals(app.getString(R.string.invalid_phone_number), phone.getError().toString());
        phone.setText("9121234567");
        // With the server unreachable, the login request fails and the field shows login_error.
        offline(() -> {
            submit(login);
            await(() -> phone.getError().toString().equals(app.getString(R.string.login_error)));
        });
        submit(login);
        // A successful login closes the login fragment and stores UID, country code and number.
        await(() -> !fragment("LOGIN").isAdded());
        SharedPrefs prefs = new SharedPrefs(app);
        assertEquals(uid("989121234567"), prefs.getString("UID")); // the number keeps its UID
        // The spinner's default entry gives code 98, and the header shows "+ code number".
        assertEquals("98", prefs.getString("COUNTRY_CODE"));
        TextView header = activity.findViewById(R.id.textViewLoggedInPhone);
        assertEquals("+ 98 9121234567", header.getText().toString());

        drawer(0);
        View again = fragment("LOGIN").getView();
        ((Spinner) again.findViewById(R.id.spinner)).setSelection(1);
        ((EditText) again.findViewById(R.id.editTextPhoneNumber)).setText("7701234567");
        submit(again);
        await(() -> !fragment("LOGIN").isAdded());
        assertEquals(uid("9647701234567"), prefs.getString("UID"));
        assertNotEquals(uid("989121234567"), prefs.getString("UID"));
        assertEquals("7701234567", prefs.getString("PHONE_NUMBER"));
        assertEquals("+ 964 7701234567", header.getText().toString());

        for (String answer : new String[]{"500 Error\r\n\r\n", "200 OK\r\n\r\nlate-uid"}) { // the form left before the server answers
            drawer(0);
            View form = fragment("LOGIN").getView();
            ((EditText) form.findViewById(R.id.editTextPhoneNumber)).setText("9121234567");
            leaveBeforeTheAnswer(form, answer);
        }
        // The second answer, "late-uid", arrives after the form was closed and is still stored,
        // and the header shows that login's number.
        assertEquals("late-uid", prefs.getString("UID"));
        assertEquals("+ 98 9121234567", header.getText().toString());
    }

    @Test
    public void sendsAFolderToAPhoneNumbersInbox() throws Exception {
        // P with child P1 and A are top-level folders, so P is at grid row 0 and A at row 1.
        data.seed("P1", data.seed("P", 0));
        long a = data.seed("A", 0);
        data.mark(a, "first", 0);
        data.mark(a, "second", 1);
        data.mark(a, "salt & pepper 1+1", 2);
        new SharedPrefs(app).putString("UID", uid(SENDER));
        String to = number();
        open();
        // A long-press on P starts selection mode and a tap adds A, so both are selected.
        row(grid(), 0).performLongClick();
        row(grid(), 1).performClick();
        // The adapter keeps its action mode in a private field, read by reflection.
        ActionMode mode = (ActionMode) field(grid().getAdapter(), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.actionSendXml, 0);
        idle();
        View send = fragment("SEND_XML").getView();
        EditText phone = send.findViewById(R.id.editTextPhoneNumber);
        // "93" is rejected as invalid; the valid number is then typed without its leading "98".
        phone.setText("93");
        submit(send);
        assertEquals(app.getString(R.string.invalid_phone_number), phone.getError().toString());
        phone.setText(to.substring(2));
        submit(send);
        await(() -> !fragment("SEND_XML").isAdded());

        JSONArray inbox = new JSONArray(post("inbox.php", "UID=" + uid(to)));
        // Only A reaches the inbox; P, though selected, is not sent.
        assertEquals(1, inbox.length()); // the parent folder P is left out
        assertEquals("A", inbox.getJSONObject(0).getString("Title"));
        assertEquals(SENDER, inbox.getJSONObject(0).getString("From"));
        String xml = get(inbox.getJSONObject(0).getString("url"));
        // The sent XML keeps the marks in their order values, with first before second.
        assertTrue(xml, xml.indexOf(">first<") > 0 && xml.indexOf(">first<") < xml.indexOf(">second<"));
        assertTrue(xml, xml.contains(">salt &amp; pepper 1+1<")); // the XML goes URL-encoded, as the form needs

        for (String answer : new String[]{"500 Error\r\n\r\n", "200 OK\r\n\r\nsent"}) { // the form left before the server answers
            mode.getMenu().performIdentifierAction(R.id.actionSendXml, 0);
            idle();
            View form = fragment("SEND_XML").getView();
            ((EditText) form.findViewById(R.id.editTextPhoneNumber)).setText(to.substring(2));
            leaveBeforeTheAnswer(form, answer);
        }
    }

    @Test
    public void convertsAFolderToWordOfTheChosenType() throws Exception {
        long a = data.seed("A", 0);
        data.mark(a, "first", 0);
        data.mark(a, "second", 1);
        data.mark(a, "salt & pepper 1+1", 2);
        // Any old file is removed so exists() below shows the result of this run only.
        File docx = new File(FolderPath.APP_DOCS_DIR, "A.docx");
        docx.delete();
        open();
        // Offline, conversion ends with the convert_error toast and writes no file.
        offline(() -> chooseWordType(0, R.string.convert_error));
        assertFalse(docx.exists());

        chooseWordType(0, R.string.doc_downloaded); // text and source
        String text = words(docx);
        assertTrue(text, text.indexOf("first") > 0 && text.indexOf("first") < text.indexOf("second"));
        // The source line joins the mark's book, author and page fields with " - ".
        assertTrue(text, text.contains("Book - Author - p. 3"));
        assertTrue(text, text.contains("salt & pepper 1+1"));
        chooseWordType(2, R.string.doc_downloaded); // text only
        text = words(docx);
        assertTrue(text, text.contains("second") && !text.contains("Book"));
    }

    @Test
    public void inboxListsDownloadsAndDeletesOnTheServer() throws Exception {
        String me = number();
        InboxActivity inbox = openInbox(me);
        RecyclerView list = inbox.findViewById(R.id.recyclerView);
        // Rows are found by title, because the order of the two sends is not fixed.
        int y = rowTitled(list, "Y");
        assertEquals(SENDER, ((TextView) row(list, y).findViewById(R.id.textViewSender)).getText().toString());

        File xml = new File(FolderPath.APP_MAIN_DIR, "Y.xml");
        xml.delete();
        row(list, y).performClick();
        // The row's status icon appears once its download has finished.
        await(() -> row(list, y).findViewById(R.id.imageViewStatus).getVisibility() == View.VISIBLE);
        // The saved file is the XML posted in openInbox, which carries the folder's title
        // attribute.
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("title=\"Y\""));
        // The inbox expects result code 56 once a download has been done.
        assertEquals(56, shadowOf(inbox).getResultCode());

        // Deleting offline shows error_deleteing and keeps both rows.
        offline(() -> {
            deleteAll(list);
            await(() -> app.getString(R.string.error_deleteing).equals(ShadowToast.getTextOfLatestToast()));
        });
        assertEquals(2, list.getAdapter().getItemCount());
        deleteAll(list);
        await(() -> list.getAdapter().getItemCount() == 0);
        // After the online delete, the server's inbox for this number is an empty JSON array.
        assertEquals("[]", post("inbox.php", "UID=" + uid(me)));
    }

    @Test
    public void inboxRowOptionDownloadsAnItemThenDeletesIt() throws Exception {
        String me = number();
        RecyclerView list = openInbox(me).findViewById(R.id.recyclerView);
        // other is the title not at row 0; the file checked is named after row 0's title.
        String other = rowTitled(list, "X") == 0 ? "Y" : "X";
        File xml = new File(FolderPath.APP_MAIN_DIR, (other.equals("X") ? "Y" : "X") + ".xml");
        xml.delete();
        row(list, 0).findViewById(R.id.imageButtonOption).performClick();
        popupItem(R.string.download);
        await(() -> row(list, 0).findViewById(R.id.imageViewStatus).getVisibility() == View.VISIBLE);
        assertTrue(xml.exists());
        row(list, 0).findViewById(R.id.imageButtonOption).performClick();
        popupItem(R.string.delete);
        // After the delete one row is left and it is the other title, not yet downloaded.
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(0, rowTitled(list, other));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.imageViewStatus).getVisibility()); // not downloaded
        JSONArray left = new JSONArray(post("inbox.php", "UID=" + uid(me)));
        assertEquals(1, left.length());
        assertEquals(other, left.getJSONObject(0).getString("Title"));
    }

    /** Folders X and Y sent to this number; its inbox, opened from the drawer, once both rows show. */
    private InboxActivity openInbox(String me) throws Exception {
        String sender = uid(SENDER);
        for (String title : new String[]{"X", "Y"}) {
            // FileID is the title's hashCode, so X and Y get different ids; the XML is a folder
            // with no marks.
            post("send.php", "UID=" + sender + "&FileID=" + title.hashCode() + "&toPhoneNumber=" + me + "&Title=" + title
                    + "&xml=<eshia-lib><folder title=\"" + title + "\"><marks/></folder></eshia-lib>");
        }
        // The app logs in as the receiving number so its inbox lists the two sends.
        new SharedPrefs(app).putString("UID", uid(me));
        open();
        drawer(1);
        // The drawer's item 1 starts the inbox for a result; that intent is replayed to build it.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, intent).setup().get();
        RecyclerView list = inbox.findViewById(R.id.recyclerView);
        // The list fills from the server in the background, so the test waits for both rows.
        await(() -> list.getAdapter().getItemCount() == 2);
        return inbox;
    }

    /** The server lists by file time, which two quick sends may share: the row is found by its title. */
    private static int rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (((TextView) row(list, i).findViewById(R.id.textViewInboxItemTitle)).getText().toString().equals(title)) return i;
        }
        // -1 when no row has this title; callers compare it or use it as a row index.
        return -1;
    }

    private void open() {
        MainActivitybaharSoundprogs home = Robolectric.buildActivity(MainActivitybaharSoundprogs.class).setup().get();
        ViewGroup buttons = home.findViewById(R.id.home_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Every child of home_buttons is cast to Button, and each one whose text is the notes
            // label is clicked.
            Button button = (Button) buttons.getChildAt(i);
            if (button.getText().toString().equals(app.getString(R.string.notes_fa))) button.performClick();
        }
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
    }

    private void drawer(int position) {
        activity.findViewById(R.id.imageButtonDrawer).performClick();
        // Drawer item 0 is login and item 1 is the inbox.
        row(activity.findViewById(R.id.navigationLayout).findViewById(R.id.recyclerView), position).performClick();
        idle();
    }

    private Fragment fragment(String tag) {
        // Null when no fragment has this tag, as after a form closes; the isAdded checks then
        // throw, and await keeps trying.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void submit(View form) {
        form.findViewById(R.id.cardViewSubmit).performClick();
        idle();
    }

    /** The folder popup's Word item, then the type at this row; waits for the toast that ends the job. */
    private void chooseWordType(int type, int toast) {
        // The last toast is kept by identity so that an equal toast left from an earlier call does
        // not end this wait.
        Toast before = ShadowToast.getLatestToast();
        row(grid(), 0).findViewById(R.id.cardViewOption).performClick();
        popupItem(R.string.convertToDoc);
        // The Word-type dialog is a RecyclerView; row 0 gives text and source, row 2 text only.
        row((RecyclerView) fragment("WORD_TYPE").getView(), type).performClick();
        await(() -> ShadowToast.getLatestToast() != before && app.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps the item with this title in the popup last shown. */
    private void popupItem(int title) {
        RecyclerView items = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            TextView text = row(items, i).findViewById(R.id.textViewTitle);
            // Rows with no textViewTitle are skipped; every row whose title matches is clicked.
            if (text != null && text.getText().toString().equals(app.getString(title))) row(items, i).performClick();
        }
        idle();
    }

    private static String words(File docx) throws Exception {
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(docx))) {
            // Returns the whole text of the .docx so tests can check the order and content of
            // marks.
            return new XWPFWordExtractor(document).getText();
        }
    }

    private void deleteAll(RecyclerView list) {
        // A long-press starts the adapter's action mode; then select-all, then delete.
        row(list, 0).performLongClick();
        ActionMode mode = (ActionMode) field(list.getAdapter(), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.actionSelectAll, 0);
        mode.getMenu().performIdentifierAction(R.id.actionDelete, 0);
        idle();
    }

    private RecyclerView grid() {
        return activity.findViewById(R.id.recyclerViewFolders);
    }

    private static View row(RecyclerView list, int position) {
        // Runs the looper first so the list has laid out and bound its holders; a position off
        // screen gives null and fails.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Object field(Object owner, String name) {
        try {
            // Only fields declared on the owner's own class are found; a miss becomes an
            // AssertionError.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A number (with code 98) that no test has used before. */
    private static String number() {
        // Twelve digits, with the counter taking the last eight; for example, next = 123 gives
        // "989300000123", and substring(2) drops the "98" code.
        return String.format("9893%08d", next++ % 100000000L);
    }

    private static String uid(String phone) throws Exception {
        // The login page returns the UID as the whole body; one phone gets the same UID each time,
        // as the login test checks.
        return post("login.php", "PhoneNumber=" + phone);
    }

    private static String post(String page, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SHARE + page).openConnection();
        // setDoOutput makes the request a POST; the body goes as raw UTF-8 bytes, and the reply
        // body is returned as a string.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String get(String url) throws Exception {
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Submits the form, closes it and goes back while its request waits at a proxy port; then the request gets
     * this answer (status on) over the stub server's certificate, and the form's progress ends.
     */
    private void leaveBeforeTheAnswer(View form, String answer) throws Exception {
        // Port 0 takes any free port; accept waits at most 30 s before failing.
        try (ServerSocket port = new ServerSocket(0)) {
            port.setSoTimeout(30000);
            // Set before submit, so the app's HTTPS request goes to this port and waits there
            // unanswered while the form is closed and back is pressed.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(port.getLocalPort()));
            submit(form);
            form.findViewById(R.id.cardViewClose).performClick();
            idle();
            activity.onBackPressed();
            idle();
            try (Socket tunnel = port.accept()) {
                headers(tunnel.getInputStream()); // CONNECT share1.server.example:443
                // Answers the proxy CONNECT, then runs TLS as the server on the same socket with
                // the stub server's key, so the app's certificate check matches the stub server.
                tunnel.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream("stubs/server/server.p12")) {
                    keys.load(in, "changeit".toCharArray());
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, "changeit".toCharArray());
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(keyManagers.getKeyManagers(), null, null);
                try (SSLSocket request = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, null, tunnel.getPort(), false)) {
                    request.setUseClientMode(false);
                    String head = headers(request.getInputStream()).toLowerCase();
                    // Reads the body by its Content-Length (15 is the length of "content-length:")
                    // so the request is fully consumed before the reply.
                    int length = head.indexOf("content-length:");
                    request.getInputStream().readNBytes(Integer.parseInt(head.substring(length + 15, head.indexOf('\r', length)).trim()));
                    // answer supplies the status and body; "200 OK\r\n\r\nlate-uid" gives status
                    // 200 and body "late-uid".
                    request.getOutputStream().write(("HTTP/1.0 " + answer).getBytes(StandardCharsets.UTF_8));
                    request.getOutputStream().flush();
                }
            }
        } finally {
            // Cleared in any case, so later requests go straight to the stub server again.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // The form's progress bar must end hidden whether the late answer was an error or a
        // success.
        await(() -> form.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
    }

    /** Reads a request's lines up to the blank one. */
    private static String headers(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time until the text ends in a blank line; each byte becomes one
        // char, which suits ASCII header lines.
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
            int c = in.read();
            // An early end of stream fails with what was read so far.
            if (c < 0) {
                throw new IOException("closed before its blank line: " + head);
            }
            head.append((char) c);
        }
        return head.toString();
    }

    /** Runs job while the servers can't be reached (every http(s) request goes to a closed port). */
    private static void offline(Runnable job) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 9 on localhost takes no connection, so every HTTP and HTTPS request made by job
        // fails.
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            job.run();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
