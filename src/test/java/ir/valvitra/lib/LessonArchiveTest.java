/*
 * Drives the lesson archive end to end under Robolectric. Each test marks courses as selected in
 * the course database, opens the archive through the home screen's lessons button, and then moves
 * screen to screen by taking the next started intent and building that activity. setUp puts the
 * app in Persian with storage permission granted and Wi-Fi connected. It also starts the stub HTTP
 * server with an update page and no course page, and makes background tasks run inline, so each
 * step has finished when the test goes on. serveCourse supplies lesson pages, texts and voices;
 * tests that need real background work restore the executor and poll with waitFor.
 */
package ir.valvitra.lib;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static ir.valvitra.lib.HistoryFavoritesTest.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The lesson archive, from the home screen's lessons button. */
@RunWith(RobolectricTestRunner.class)
public class LessonArchiveTest {
    /**
     * Host names the stub server answers for; COURSE and VOICE are the paths under which the
     * course's text pages and voice files are served.
     */
    private static final String SITE = "www.eshia.ir";
    private static final String UPDATE = "mobileupdate.app-site.example";
    private static final String COURSE = "/feqh/archive/text/ahmadi/feqh/1402/";
    private static final String VOICE = "/feqh/archive/voice/ahmadi/feqh/1402/";
    /**
     * 70000 zero bytes whose first and last bytes are made non-zero in setUp, so a byte-for-byte
     * comparison after a download catches a truncated or shifted copy.
     */
    private static final byte[] MP3 = new byte[70000];
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The static language is set on every run because a test in this class switches it to "ar"
        // mid-test.
        PersianCheck.langApp = "fa";
        new SettingManager(app).setLang("fa");
        new SettingManager(app).setPersianState(1);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE); // allowed on an earlier run
        // a phone on Wi-Fi (Robolectric's own network list has no type names)
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Wi-Fi is connected and mobile is disconnected, so any connectivity check the app makes
        // passes only through Wi-Fi.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", true));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        StubServerHelper.start();
        // The same version number this build reports, so by default no update alert appears.
        StubServerHelper.serve(UPDATE, "index.html", "<p>14040201</p>");
        // Serving null leaves the course index absent, so opening a course without serveCourse
        // yields the connection-error toast.
        StubServerHelper.serve(SITE, COURSE + "index.html", (String) null);
        // the app's background tasks run as they are started, so each step is done when the test goes on
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MP3[0] = 'I';
        MP3[MP3.length - 1] = 7;
    }

    @Test
    public void courseListShowsTheSelectedCourses() {
        // Indices follow the database's course order, so 0 and 2 select the first and third
        // courses and the list shows exactly two rows.
        ListView list = openArchive(0, 2).get().getListView();
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("خارج فقه", text(first, R.id.tv_topic_item));
        assertEquals("استاد: احمدی", text(first, R.id.tv_teacher_item));
        assertEquals("سال: 1402-1403", text(first, R.id.tv_year_item));
        // The row's image is checked by the drawable resource it was created from; a teacher
        // without a picture falls back to R.drawable.empty.
        assertEquals(R.drawable.ahmadi, picture(first));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("موضوع: مباحث الفاظ", text(second, R.id.tv_subject_item));
        assertEquals(R.drawable.empty, picture(second)); // no picture of this teacher
        // Switching the static language and building the row again shows the adapter picks the
        // label prefix at getView time, so "موضوع" becomes "الموضوع".
        PersianCheck.langApp = "ar";
        assertEquals("الموضوع: مباحث الفاظ", text(list.getAdapter().getView(1, null, list), R.id.tv_subject_item));
    }

    @Test
    public void addCourseThroughTopicTeacherAndYear() throws Exception {
        ActivityController<MainList> main = openArchive();
        // A second row for the same topic but in Arabic with another teacher, left unselected, so
        // the pickers must keep language variants apart.
        ContentValues arabic = new ContentValues(); // the same topic is taught in Arabic too
        arabic.put("topic", "خارج فقه");
        arabic.put("lang", "ar");
        arabic.put("wiki_teacher", "کریمی");
        arabic.put("year", "1446");
        arabic.put("selected", 0);
        CourseDatabase db = new CourseDatabase(app);
        db.getWritableDatabase().insert("courses", null, arabic);
        // Closed before the activity reads the database, so the inserted row is visible to it.
        db.close();
        main.get().findViewById(R.id.add_btn).performClick();
        // DataGetter uses one popup list for topic, teacher and year, filtered by the popup's
        // search view.
        DataGetter getter = next(main.get(), DataGetter.class);
        ListView items = getter.pop.getContentView().findViewById(R.id.listofitem);
        SearchView search = getter.pop.getContentView().findViewById(R.id.search_view);

        // A complete first choice for another topic, so the OK button shows before the topic is
        // changed.
        getter.findViewById(R.id.lesson1_btn).performClick();
        pick(items, "خارج اصول");
        getter.findViewById(R.id.teacher1_btn).performClick();
        pick(items, "کریمی");
        getter.findViewById(R.id.year1_btn).performClick();
        pick(items, "1402-1403");
        assertEquals(View.VISIBLE, getter.findViewById(R.id.ok_btn).getVisibility());

        getter.findViewById(R.id.lesson1_btn).performClick(); // another topic after all
        // Reopening the topic picker lists all four topic entries, unfiltered.
        assertEquals(4, items.getAdapter().getCount());
        search.setQuery("تفسیر", false); // no such topic
        // Filtering is not checked synchronously, so the count is polled until the adapter
        // settles.
        waitFor(() -> items.getAdapter().getCount() == 0);
        search.setQuery("فقه", false);
        waitFor(() -> items.getAdapter().getCount() == 2); // in Persian and in Arabic
        pick(items, "خارج فقه");
        assertFalse(getter.pop.isShowing());
        assertEquals(View.INVISIBLE, getter.findViewById(R.id.ok_btn).getVisibility()); // the old topic's course is dropped
        // Picking a new topic clears the earlier teacher to "-" and hides OK until teacher and
        // year are chosen again.
        assertEquals("-", text(getter.getWindow().getDecorView(), R.id.teacher1));

        getter.findViewById(R.id.teacher1_btn).performClick();
        assertEquals(2, items.getAdapter().getCount());
        pick(items, "احمدی");
        assertEquals(View.GONE, getter.findViewById(R.id.subject_set).getVisibility()); // no subjects to choose
        assertEquals(View.INVISIBLE, getter.findViewById(R.id.ok_btn).getVisibility()); // no OK before a year

        getter.findViewById(R.id.year1_btn).performClick();
        assertEquals(2, items.getAdapter().getCount());
        pick(items, "1401-1402");
        getter.findViewById(R.id.ok_btn).performClick();
        assertTrue(getter.isFinishing());

        // Pausing and resuming reloads the selected courses, so the list now holds only the newly
        // chosen one.
        main.pause().resume();
        ListView list = main.get().getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("سال: 1401-1402", text(list.getAdapter().getView(0, null, list), R.id.tv_year_item));
    }

    @Test
    public void removeCoursesByTrashButtonAndInDeleteMode() {
        MainList main = openArchive(0, 1, 2).get();
        ListView list = main.getListView();
        // The child laid out on screen is used, not a fresh adapter view, because the touch
        // handling lives on the attached frame.
        View row = list.getChildAt(0); // as laid out on the screen
        View content = row.findViewById(R.id.content_layout);
        ViewGroup frame = (ViewGroup) content.getParent();
        touch(frame, MotionEvent.ACTION_DOWN, 10, 10);
        // A gesture the list cancels must neither slide the row nor open the course.
        touch(frame, MotionEvent.ACTION_CANCEL, 11, 19); // the list took over a short scroll
        assertNull(shadowOf(main).getNextStartedActivity());
        touch(frame, MotionEvent.ACTION_DOWN, 10, 10);
        // Two moves, from x 10 to 40 and then to 50, give a total drag of 40, which the row
        // content follows exactly (within 0.5).
        touch(frame, MotionEvent.ACTION_MOVE, 40, 12);
        touch(frame, MotionEvent.ACTION_MOVE, 50, 12);
        assertEquals(40f, content.getTranslationX(), 0.5f); // follows the finger: the trash button shows
        // The trash button shown by the slide removes that course; three rows become two.
        row.findViewById(R.id.trash_btn).performClick();
        assertEquals(2, list.getAdapter().getCount());

        main.findViewById(R.id.delete_btn).performClick();
        // A fresh row is built so its delete-mode marker reflects the mode just switched on.
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete_mode).getVisibility());
        // In delete mode a row click asks for confirmation; the negative button keeps the course
        // and the positive one removes it.
        list.performItemClick(row, 0, 0);
        clickDialog(DialogInterface.BUTTON_NEGATIVE); // not this one after all
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(row, 0, 0);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("استاد: کریمی", text(list.getAdapter().getView(0, null, list), R.id.tv_teacher_item));
        // The removal is written to the database: only one selected year is left.
        assertEquals(1, new CourseList(app).getSelectedYears().size());
    }

    @Test
    public void openCourseRefreshesItsLessonsFromTheSite() throws Exception {
        MainList main = openArchive(0).get();
        // A null view is enough because the list's item click handler does not read it.
        main.getListView().performItemClick(null, 0, 0);
        // The course page is absent, so the lesson list opens empty and reports a connection
        // error.
        DownloadList lessons = next(main, DownloadList.class); // the course page isn't there yet
        assertEquals(app.getString(R.string.error_connection), toastText());
        ListView audio = lessons.findViewById(R.id.audio_list);
        assertEquals(0, audio.getAdapter().getCount());

        // Once the page is served, the refresh button fetches it again and fills three lessons.
        serveCourse();
        lessons.findViewById(R.id.refresh).performClick();
        idle();
        assertEquals(3, audio.getAdapter().getCount());
        View first = audio.getAdapter().getView(0, null, audio);
        assertEquals("طهارت", text(first, R.id.item_text2));
        assertEquals("1402/07/01", text(first, R.id.data));
        assertEquals(View.VISIBLE, first.findViewById(R.id.voice_download_btn).getVisibility());
        // The third lesson has no voice link, so its audio row is disabled and shows no download
        // button.
        assertFalse(audio.getAdapter().isEnabled(2)); // no voice for the third lesson
        assertEquals(View.INVISIBLE, audio.getAdapter().getView(2, null, audio).findViewById(R.id.voice_download_btn).getVisibility());

        lessons.findViewById(R.id.imageView_text).performClick();
        ListView texts = lessons.findViewById(R.id.text_list);
        assertEquals(View.GONE, audio.getVisibility());
        assertEquals(View.VISIBLE, texts.getVisibility());
        // The same lesson still has a text, so its text row offers a download.
        assertEquals(View.VISIBLE, texts.getAdapter().getView(2, null, texts).findViewById(R.id.download_btn).getVisibility());

        // The served page is read back from the server's directory and extended with a row that
        // has only a voice cell; after a refresh it still counts as a fourth lesson.
        File page = new File(new File(StubServerHelper.ROOT, SITE), COURSE + "index.html"); // a voice with no text or subject cell
        StubServerHelper.serve(SITE, COURSE + "index.html", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8)
                .replace("</table>", "<tr><td class=\"course-voice-download\"><a href=\"" + VOICE + "14020704.mp3\">mp3</a></td></tr></table>"));
        lessons.findViewById(R.id.refresh).performClick();
        idle();
        assertEquals(4, audio.getAdapter().getCount());
    }

    @Test
    public void downloadTextVoiceAndAll() throws Exception {
        DownloadList lessons = openCourse();
        // The activity's own lesson list is read directly to check download flags and file paths.
        List<CourseData> data = lessons._courses;
        ListView audio = lessons.findViewById(R.id.audio_list);
        ListView texts = lessons.findViewById(R.id.text_list);

        // External storage starts unmounted, so a text download only shows the no-memory-card
        // toast and saves nothing.
        texts.performItemClick(null, 0, 0);
        idle();
        assertEquals(app.getString(R.string.no_sdcard), toastText()); // no memory card
        assertFalse(data.get(0).is_text_downloaded());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        texts.performItemClick(null, 0, 0);
        idle();
        // The downloaded text file holds the lesson page's body text.
        String page = new String(Files.readAllBytes(new File(data.get(0).getTextFile()).toPath()), StandardCharsets.UTF_8);
        assertTrue(page.contains("متن جلسه‌ی طهارت"));
        // Downloading a text leaves its voice alone.
        assertFalse(data.get(0).is_voice_downloaded());

        // Clicking an audio row fetches the voice and also its text.
        audio.performItemClick(null, 1, 1); // the voice, and its text with it
        idle();
        assertArrayEquals(MP3, Files.readAllBytes(new File(data.get(1).getVoiceFile()).toPath()));
        // A finished download leaves no partial-voice state behind.
        assertFalse(data.get(1).is_voice_partly_downloaded());
        assertTrue(data.get(1).is_text_downloaded());

        // Download-all fetches everything still missing: the first voice and the third text, which
        // has no voice.
        lessons.findViewById(R.id.download_allmp3).performClick();
        idle();
        assertTrue(data.get(0).is_voice_downloaded());
        assertTrue(data.get(2).is_text_downloaded());
        // A downloaded row swaps its download button for a play button.
        View row = audio.getAdapter().getView(0, null, audio);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.voice_download_btn).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.voice_play_btn).getVisibility());
        // With nothing left to fetch, download-all only reports that all content is downloaded.
        lessons.findViewById(R.id.download_allmp3).performClick();
        assertEquals("همه محتواها دانلود شده!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsTheDownloadsAndLeavesNoPartOfThem() throws Exception {
        DownloadList lessons = openCourse();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The delay entry for the first voice slows its download enough for the test to cancel it
        // midway.
        StubServerHelper.serve(SITE, VOICE + "14020701.feqh.mp3.delay", "300"); // a slow network
        CourseData lesson = lessons._courses.get(0);
        File part = new File(lesson.getVoicePartFile());
        // Clearing the override brings back real background execution, so the test can press the
        // dialog while a download runs.
        ShadowPausedAsyncTask.overrideExecutor(null); // downloads run in the background, as in the app

        lessons.findViewById(R.id.download_allmp3).performClick();
        // The part file appearing shows the voice download has begun writing.
        waitFor(part::exists);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The activity clears _asyncDownload when the cancelled task ends.
        waitFor(() -> lessons._asyncDownload == null);
        // Cancelling deletes the part file and marks nothing as downloaded, neither this lesson's
        // text nor the next lesson's voice.
        assertFalse(part.exists());
        assertFalse(lesson.is_voice_downloaded());
        assertFalse(lesson.is_text_downloaded());
        assertFalse(lessons._courses.get(1).is_voice_downloaded());

        StubServerHelper.serve(SITE, VOICE + "14020702.feqh.mp3.delay", "300");
        File part2 = new File(lessons._courses.get(1).getVoicePartFile());
        ((ListView) lessons.findViewById(R.id.audio_list)).performItemClick(null, 1, 1); // its text first, then the voice
        waitFor(part2::exists);
        idle(); // the text's download has ended
        clickDialog(DialogInterface.BUTTON_NEGATIVE); // the voice's own dialog
        // Cancelling the voice removes its part file but keeps the text already saved.
        waitFor(() -> !part2.exists());
        assertFalse(lessons._courses.get(1).is_voice_downloaded());
        assertTrue(lessons._courses.get(1).is_text_downloaded());
    }

    @Test
    public void readDownloadedTextZoomAndSearchInIt() throws Exception {
        DownloadList lessons = openCourse();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        lessons.findViewById(R.id.imageView_text).performClick();
        ListView texts = lessons.findViewById(R.id.text_list);
        // The first click downloads the text; the second opens it in the reader.
        texts.performItemClick(null, 0, 0);
        idle();
        texts.performItemClick(null, 0, 0);
        Text text = next(lessons, Text.class);
        WebView page = text.findViewById(R.id.text_web_view);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("متن جلسه‌ی طهارت"));

        text.findViewById(R.id.zoom_in).performClick();
        // One zoom-in step stores the new font size, 52, in the reader's preferences.
        assertEquals(52f, text.getSharedPreferences("eShiaFontPrefs", 0).getFloat("font_size_key", 0), 0);

        text.findViewById(R.id.searchin).performClick();
        assertEquals(View.VISIBLE, text.findViewById(R.id.searchin_bar).getVisibility());
        SearchView search = text.findViewById(R.id.search);
        TextView count = text.findViewById(R.id.all);
        search.setQuery("طهارت", false);
        // The search word is passed quoted into the page's JavaScript; the callback's value is the
        // number of matches marked.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("'طهارت'"));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("2"); // the page marked two
        // With two matches the counter starts at "1/2".
        assertEquals("1/2", count.getText().toString());
        text.findViewById(R.id.next).performClick();
        assertEquals("2/2", count.getText().toString());
        // Next wraps from the last match back to the first, and past wraps from the first to the
        // last.
        text.findViewById(R.id.next).performClick();
        assertEquals("1/2", count.getText().toString());
        text.findViewById(R.id.past).performClick();
        assertEquals("2/2", count.getText().toString());
        search.setQuery("روزه", false); // not in this lesson
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        // Zero matches hide the counter.
        assertEquals(View.GONE, count.getVisibility());

        // Back closes an open search bar rather than the reader.
        text.onBackPressed(); // closes the search bar first
        assertEquals(View.GONE, text.findViewById(R.id.searchin_bar).getVisibility());
        assertFalse(text.isFinishing());
    }

    @Test
    public void playDownloadedVoiceAndResumeWhereItStopped() throws Exception {
        // Every media source reports a 600000 ms (10 minute) duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        DownloadList lessons = openCourse();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListView audio = lessons.findViewById(R.id.audio_list);
        // A lesson without a voice ignores the click.
        audio.performItemClick(null, 2, 2); // a lesson with no voice
        // The first click on a lesson downloads its voice but starts no player.
        audio.performItemClick(null, 0, 0);
        idle();
        assertNull(shadowOf(lessons).getNextStartedActivity());
        assertEquals(View.GONE, audio.getAdapter().getView(0, null, audio).findViewById(R.id.item_visited_date).getVisibility()); // not heard yet

        // The second click plays the downloaded voice and records the visit date shown on the row.
        audio.performItemClick(null, 0, 0);
        assertArrayEquals(MP3, Files.readAllBytes(new File(lessons._courses.get(0).getVoiceFile()).toPath())); // the visit is marked beside it
        TextView visited = audio.getAdapter().getView(0, null, audio).findViewById(R.id.item_visited_date);
        assertEquals(View.VISIBLE, visited.getVisibility());
        // The visit date is written in the Iranian calendar, currently a 14xx year.
        assertTrue(visited.getText().toString().matches("14\\d\\d/\\d\\d/\\d\\d")); // today, Iranian calendar
        Intent play = shadowOf(lessons).getNextStartedActivity();
        ActivityController<Text> player = Robolectric.buildActivity(Text.class, play).setup();
        idle();
        Text text = player.get();
        assertTrue(text.mediaPlayer.isPlaying());
        assertEquals("1402/07/01", text(text.getWindow().getDecorView(), R.id.item_text2));

        SeekBar seek = text.findViewById(R.id.seekBar);
        // A user seek to 120000 ms; the pause afterwards must report at least that position.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 120000, true);
        idle();
        text.findViewById(R.id.play_pause_btn).performClick();
        assertFalse(text.mediaPlayer.isPlaying());
        int stoppedAt = text.mediaPlayer.getCurrentPosition();
        assertTrue(stoppedAt >= 120000);
        text.findViewById(R.id.speed).performClick();
        // The speed choices open in a popup window, read from the application's latest popup.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.speed_1_5x).performClick();
        assertEquals("1.5x", text(text.getWindow().getDecorView(), R.id.speed));
        // Destroying the player stores where it stopped; a new player built from the same intent
        // starts playing from at least there.
        player.pause().stop().destroy();

        Text again = Robolectric.buildActivity(Text.class, play).setup().get();
        idle();
        assertTrue(again.mediaPlayer.isPlaying());
        assertTrue(again.mediaPlayer.getCurrentPosition() >= stoppedAt);
    }

    @Test
    public void drawerSettingsShareHelpContactAboutExit() {
        MainList main = openArchive().get();
        assertEquals("تنظیمات", text(main.getWindow().getDecorView(), R.id.btn_settings));
        main.findViewById(R.id.btn_share).performClick();
        // Share goes through a chooser, so the actual share intent is inside EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.app-site.example/DownLoad/", share.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.btn_help).performClick();
        assertEquals("https://app-site.example/Product/Archive/Android/", shadowOf(main).getNextStartedActivity().getDataString());

        main.findViewById(R.id.btn_about).performClick();
        AboutUs about = next(main, AboutUs.class);
        assertEquals(app.getString(R.string.description_fa), text(about.getWindow().getDecorView(), R.id.desc1));
        about.findViewById(R.id.btn_bahar_sound).performClick();
        assertEquals("https://www.studio.example", shadowOf(about).getNextStartedActivity().getDataString());

        main.findViewById(R.id.btn_contact).performClick();
        ContactUs contact = next(main, ContactUs.class);
        // Checking activities makes starting an intent no app resolves fail, which drives the
        // app-not-installed toast; it is turned off again so the later intents are recorded.
        shadowOf(app).checkActivities(true);
        contact.findViewById(R.id.btn_whatsapp).performClick(); // WhatsApp isn't installed
        assertEquals("WhatsApp نصب نشده است", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        contact.findViewById(R.id.btn_mail).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:info@studio.example", mail.getDataString());
        contact.findViewById(R.id.btn_call).performClick();
        assertEquals("tel:02100000000", shadowOf(contact).getNextStartedActivity().getDataString());
        contact.findViewById(R.id.btn_fax).performClick();
        assertEquals("tel:02100000001", shadowOf(contact).getNextStartedActivity().getDataString());

        main.findViewById(R.id.btn_settings).performClick();
        next(main, PersianCheck.class);
        // Opening settings stores "no" under besure_permanent before the language chooser starts.
        assertEquals("no", app.getSharedPreferences("AppPrefs", 0).getString("besure_permanent", ""));
        main.findViewById(R.id.btn_exit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedAndARefusalExplained() {
        // Only write permission is denied, so the archive asks for it at start with request code
        // 22.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        MainList main = openArchive().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(22, asked.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A denial delivered to the activity brings up a dialog explaining why writing is needed.
        main.onRequestPermissionsResult(22, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.need_write_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With permission granted no request is made.
        assertNull(shadowOf(openArchive().get()).getLastRequestedPermission());
    }

    @Test
    public void newerVersionOnTheUpdateServerIsToldEqualIsNot() throws Exception {
        // The update page holds the build's own version, so no alert is raised.
        openArchive(); // the server has this build's version
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The newer number sits inside HTML with a byte order mark in front, and is still read and
        // answered with the update alert.
        StubServerHelper.serve(UPDATE, "index.html", "<html><body><p>\uFEFF14040301</p></body></html>");
        openArchive();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.updateVersion), ((TextView) shadowOf(alert).getView()).getText().toString());
    }

    // ---- steps

    /** Selects the given courses (in monitoring.xml's order), then opens the archive from the home screen. */
    private ActivityController<MainList> openArchive(int... selected) {
        // Indices refer to this list's order; the selection is written before the home screen
        // opens, so the archive reads it on start.
        List<CourseInfo> courses = CourseDatabase.do_list_courses(app);
        for (int i : selected) {
            CourseDatabase.do_update_course_selection(app, courses.get(i), true);
        }
        MainActivitybaharSoundprogs home = Robolectric.buildActivity(MainActivitybaharSoundprogs.class).setup().get();
        // The lessons button is the first child of home_buttons, confirmed by its label.
        Button lessons = (Button) ((LinearLayout) home.findViewById(R.id.home_buttons)).getChildAt(0);
        assertEquals(app.getString(R.string.lessons_fa), lessons.getText().toString());
        lessons.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MainList.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainList> main = Robolectric.buildActivity(MainList.class, intent).setup();
        // Idling runs work the activity posted during setup, such as loading the list.
        idle();
        return main;
    }

    private DownloadList openCourse() throws Exception {
        // Serves the three-lesson course, selects the first course and opens it, expecting all
        // three lessons loaded.
        serveCourse();
        MainList main = openArchive(0).get();
        main.getListView().performItemClick(null, 0, 0);
        DownloadList lessons = next(main, DownloadList.class);
        assertEquals(3, lessons._courses.size());
        return lessons;
    }

    /** The course page with three lessons (the third has no voice), their texts and voices (names with two dots). */
    private static void serveCourse() throws Exception {
        String[] subjects = {"طهارت", "نماز", "روزه"};
        StringBuilder page = new StringBuilder("<html><body><table><tr><th>موضوع</th><th>متن</th><th>صوت</th></tr>");
        for (int i = 0; i < 3; i++) {
            // Lesson days run 14020701 to 14020703, used in both text and voice paths.
            String day = "1402070" + (i + 1);
            // The third lesson gets an empty voice cell.
            String voice = i < 2 ? "<a href=\"" + VOICE + day + ".feqh.mp3\">mp3</a>" : "";
            page.append("<tr><td class=\"course-subject\">").append(subjects[i])
                    .append("</td><td class=\"course-text\"><a class=\"date\" href=\"").append(COURSE).append(day)
                    .append("/\"><span dir=\"ltr\">1402/07/0").append(i + 1).append("</span></a></td>")
                    .append("<td class=\"course-voice-download\">").append(voice).append("</td></tr>");
            // Each lesson's text page has a content div with the lesson text and a back link.
            StubServerHelper.serve(SITE, COURSE + day + "/index.html", "<html><body><div id=\"content\"><p>متن جلسه‌ی "
                    + subjects[i] + "</p><span class=\"backtoleslist\"><a href=\"..\">back</a></span></div></body></html>");
            StubServerHelper.serve(SITE, VOICE + day + ".feqh.mp3", MP3);
            // Any delay entry for this voice is cleared, so voices download at full speed unless a
            // test sets one.
            StubServerHelper.serve(SITE, VOICE + day + ".feqh.mp3.delay", (String) null);
        }
        StubServerHelper.serve(SITE, COURSE + "index.html", page.append("</table></body></html>").toString());
    }

    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // The type name is set by reflection because newInstance takes no name argument.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Idling first lets the click's posted start take place before the started intent is read.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void pick(ListView list, String shown) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The year picker holds CourseInfo items compared by year; the other pickers hold
            // plain strings.
            if (shown.equals(item instanceof CourseInfo ? ((CourseInfo) item).getYear() : item)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no item shows the wanted text.
        fail("no " + shown);
    }

    private static void clickDialog(int button) {
        // Presses a button on the most recent alert dialog and lets its handlers run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int picture(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.main_list_item_image)).getDrawable()).getCreatedFromResId();
    }

    private static String toastText() {
        // The toast's text is read from its view's TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 times at 50 ms, about 15 seconds, idling the main looper each time so
        // results posted from background threads are delivered.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
