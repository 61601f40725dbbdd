/*
 * Robolectric tests of the History and Favorites screen, opened from a web library browser built
 * with WebBrowserTest's helpers. One test seeds stored history and visits two pages. It then
 * checks day grouping with Persian headers, opening an entry and deleting one by swiping its row.
 * The other test bookmarks two pages and drives each popup option and the clear-all dialog. Both
 * read results back through prefs and stored under the keys "history" and "favorites_list".
 */
package ir.valvitra.lib;

import static ir.valvitra.lib.WebBrowserTest.BOOK;
import static ir.valvitra.lib.WebBrowserTest.LIB;
import static ir.valvitra.lib.WebBrowserTest.click;
import static ir.valvitra.lib.WebBrowserTest.prefs;
import static ir.valvitra.lib.WebBrowserTest.section;
import static ir.valvitra.lib.WebBrowserTest.stored;
import static ir.valvitra.lib.WebBrowserTest.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistoryFavoritesTest {
    @Before
    public void setUp() {
        // Fixes the app language to Persian before each test, so the asserted titles, headers and
        // toasts are the Persian strings.
        PersianCheck.langApp = "fa";
    }

    /** Opens History (or Favorites) from the browser's own button. */
    static HistoryFavoritesActivity screen(web_Browser b, int button) {
        click(b, button);
        // The screen is built from the intent the browser started, so it gets exactly the extras
        // the button set.
        return Robolectric.buildActivity(HistoryFavoritesActivity.class, shadowOf(b).getNextStartedActivity()).setup().get();
    }

    static View row(HistoryFavoritesActivity s, int position) {
        ListView list = s.findViewById(R.id.list_view);
        // Asks the adapter for a fresh view instead of a laid-out child, so rows off screen can be
        // read too. Positions include the header rows.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the dialog button runs before the test
        // checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long day(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // 10:00 local time keeps the moment well inside that calendar day in the default zone.
        c.set(y, m - 1, d, 10, 0);
        return c.getTimeInMillis();
    }

    static void touch(View v, int action, float x) {
        touch(v, action, x, 3); // on the padding above the title link
    }

    static void touch(View v, int action, float x, float y) {
        // Builds a single-pointer event with down time 0 and meta state 0 and sends it through the
        // view's normal dispatch.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void historyGroupedByDayOpenAndSwipeDelete() throws Exception {
        // Exactly 24 hours back, so the entry falls on the previous calendar day.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        JSONArray old = new JSONArray().put(new JSONObject().put("url", "https://wikifeqh.ir/x").put("timestamp", yesterday)); // no title
        for (Object[] e : new Object[][]{{"https://wikifeqh.ir/a", yesterday}, {"https://wikifeqh.ir/b", day(2025, 3, 20)},
                {"https://wikifeqh.ir/c", day(2024, 3, 20)}}) {
            old.put(new JSONObject().put("url", e[0]).put("title", e[0] + " صلی الله علیه و آله").put("timestamp", e[1]));
        }
        prefs().edit().putString("history", old.toString()).apply();
        web_Browser b = section(R.string.web_library_fa);
        visit(b, LIB);
        visit(b, BOOK);
        HistoryFavoritesActivity s = screen(b, R.id.btn_history);
        assertEquals("تاریخچه", text(s.getWindow().getDecorView(), R.id.title));
        // Fixes the expected layout of positions 0 to 8, newest first: headers for today,
        // yesterday and two Jalali dates. day(2025, 3, 20) is expected under ۱۴۰۳/۱۲/۳۰ and
        // day(2024, 3, 20) under ۱۴۰۳/۱/۱, in Persian digits.
        String[] headers = {"امروز", null, null, "دیروز", null, "۱۴۰۳/۱۲/۳۰", null, "۱۴۰۳/۱/۱", null};
        for (int i = 0; i < headers.length; i++) {
            if (headers[i] != null) assertEquals(headers[i], text(row(s, i), R.id.header_text));
        }
        // Row 1 is the latest visit, BOOK; its expected title adds volume 1 and page 5 labels to
        // the URL.
        assertEquals(BOOK + " جلد: 1 صفحه: 5", text(row(s, 1), R.id.history_title));
        // Expects the seeded title to be shown ending in " |" in place of the phrase stored after
        // the URL.
        assertEquals("https://wikifeqh.ir/a |", text(row(s, 4), R.id.history_title));
        assertEquals("۱۴۰۳/۱۲/۳۰", text(row(s, 6), R.id.history_date));

        // Tapping the title of the earlier visit must start web_Browser with LIB as the url extra.
        row(s, 2).findViewById(R.id.history_title).performClick(); // open
        Intent open = shadowOf(s).getNextStartedActivity();
        assertEquals(web_Browser.class.getName(), open.getComponent().getClassName());
        assertEquals(LIB, open.getStringExtra("url"));

        // Takes the child the ListView laid out rather than a fresh adapter view, so the swipe
        // acts on the row actually shown.
        View r = ((ListView) s.findViewById(R.id.list_view)).getChildAt(4); // as laid out on the screen
        View content = r.findViewById(R.id.content_layout);
        // A down followed by a cancel after 2 px, as when the list claims the gesture, must not
        // open the entry.
        touch(r, MotionEvent.ACTION_DOWN, 10);
        touch(r, MotionEvent.ACTION_CANCEL, 12); // the list took over a short scroll
        assertNull(shadowOf(s).getNextStartedActivity());
        touch(r, MotionEvent.ACTION_DOWN, 10);
        // Down at x 10, then moves to 40 and 70, so the finger travels 60 px in all.
        touch(r, MotionEvent.ACTION_MOVE, 40);
        touch(r, MotionEvent.ACTION_MOVE, 70);
        assertEquals(60f, content.getTranslationX(), 0.5f); // follows the finger: the trash button is uncovered
        touch(r, MotionEvent.ACTION_UP, 70);
        r.findViewById(R.id.trash_btn).performClick();
        confirm();
        assertEquals("از هیستوری حذف شد", ShadowToast.getTextOfLatestToast());
        assertEquals(4, stored("history").length());
        // The stored JSON escapes slashes, hence the pattern wikifeqh.ir\/a.
        assertFalse(stored("history").toString().contains("wikifeqh.ir\\/a"));
        // The yesterday group has lost its only row, and its header goes with it, so the
        // ۱۴۰۳/۱۲/۳۰ header moves up from position 5 to 3.
        assertEquals("۱۴۰۳/۱۲/۳۰", text(row(s, 3), R.id.header_text));
    }

    @Test
    public void favoritesPopupAndClearAll() throws Exception {
        web_Browser b = section(R.string.web_library_fa);
        for (String url : new String[]{LIB, BOOK}) {
            visit(b, url);
            click(b, R.id.btn_bookmark);
            // Keeps the favourites in a fixed newest-first order, so BOOK is the one at row 1.
            Thread.sleep(5); // distinct timestamps
        }
        HistoryFavoritesActivity s = screen(b, R.id.btn_favorit);
        assertEquals("علاقه‌مندی‌ها", text(s.getWindow().getDecorView(), R.id.title));
        int[] options = {R.id.option_open, R.id.option_share, R.id.option_delete};
        // The popup is reopened from the row's download button before each option. Open and share
        // each start an activity, and delete asks for confirmation.
        for (int option : options) {
            row(s, 1).findViewById(R.id.download).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(option).performClick();
        }
        // Share wraps its send intent in a chooser, which is read back through EXTRA_INTENT and
        // must carry BOOK as its text.
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT); // latest first
        assertEquals(BOOK, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(BOOK, shadowOf(s).getNextStartedActivity().getStringExtra("url"));
        // Confirms the delete asked about by the third option, so LIB is left as the only
        // favourite.
        confirm();
        assertEquals("از فیوریت‌ها حذف شد", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored("favorites_list").length());
        assertEquals(LIB, stored("favorites_list").getJSONObject(0).getString("url"));

        // Clear-all is tried twice. The negative button must keep the list. The positive one must
        // store an empty array, finish the screen and restart it with isFavorites true, which then
        // shows the empty-list toast.
        click(s, R.id.clear_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, stored("favorites_list").length()); // "no" keeps them
        click(s, R.id.clear_button);
        confirm();
        assertEquals("[]", prefs().getString("favorites_list", null));
        assertTrue(s.isFinishing());
        Intent again = shadowOf(s).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("isFavorites", false));
        Robolectric.buildActivity(HistoryFavoritesActivity.class, again).setup();
        assertEquals("لیست فیوریت‌ها خالی است", ShadowToast.getTextOfLatestToast());
    }
}
