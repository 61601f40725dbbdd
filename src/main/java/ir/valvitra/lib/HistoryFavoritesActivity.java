/*
 * Shows the stored browsing history or favorites as a list grouped under date headers, and lets
 * the user open, share or delete entries; the boolean extra "isFavorites" picks which. onCreate
 * reads the language from shared preferences and calls loadItems. loadItems parses the JSON array
 * under the matching key, sorts it newest first and groups it via groupHistoryByDate into header
 * and entry TimelineItems, which TimelineAdapter then displays. On a delete, the adapter rewrites
 * the stored JSON through its get/save helpers, calls back into loadItems and refills itself from
 * the activity's items. Days other than today and yesterday are shown as Jalali dates from
 * gregorianToJalali, and labels come from the two string tables in getLocalizedText.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the preferences handle, the mode flag and the current item list that both onCreate and
 * TimelineAdapter read; the nested adapter reaches these private members directly.
 */
public class HistoryFavoritesActivity extends AppCompatActivity {

    /**
     * All keys live in one preferences file; history and favorites are each stored as a JSON array
     * string of objects with url, title and timestamp fields.
     */
    private static final String PREFS_NAME = "AppPrefs";
    private static final String KEY_HISTORY = "history";
    private static final String KEY_FAVORITES = "favorites_list";
    private static final String KEY_LANG = "selectedLang";

    private TextView titleView;
    private ListView listView;
    private ImageButton clearButton;
    /**
     * Rebuilt by each loadItems call as header items interleaved with entry items, in display
     * order; the adapter refills itself from this field after a delete.
     */
    private List<TimelineItem> items;
    private SharedPreferences prefs;
    /**
     * Fixed for the activity's lifetime by the launch intent; it picks the preferences key, the
     * titles, the dialog texts and which save helper the adapter uses.
     */
    private boolean isFavorites;
    /**
     * Only compared with "araby" in getLocalizedText; the adapter chooses fonts and digits from
     * PersianCheck.getLangApp() instead, so the two can differ.
     */
    private String currentLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the screen is laid out fullscreen from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_history_favorites);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing preference defaults to "persian", which, like any value other than "araby",
        // selects the second string table.
        currentLang = prefs.getString(KEY_LANG, "persian");

        listView = findViewById(R.id.list_view);
        titleView = findViewById(R.id.title);
        clearButton = findViewById(R.id.clear_button);

        // An absent extra means history mode.
        isFavorites = getIntent().getBooleanExtra("isFavorites", false);
        titleView.setText(getLocalizedText(isFavorites ? "favorites_title" : "history_title"));

        // Must run before the adapter is built, because it assigns items, the list handed to the
        // adapter.
        loadItems();
        TimelineAdapter adapter = new TimelineAdapter(this, items, isFavorites);
        listView.setAdapter(adapter);

        // Clear-all asks for confirmation, then overwrites the whole stored array of the current
        // mode with an empty JSON array.
        clearButton.setOnClickListener(v -> {
            String message = getLocalizedText(isFavorites ? "confirm_delete_all_favorites" : "confirm_delete_all_history");
            AlertDialog dialog = new AlertDialog.Builder(HistoryFavoritesActivity.this)
                    .setTitle(getLocalizedText("confirm_delete_title"))
                    .setMessage(message)
                    .setPositiveButton(getLocalizedText("yes"), (dialogInterface, which) -> {
                        prefs.edit().putString(isFavorites ? KEY_FAVORITES : KEY_HISTORY, "[]").apply();
                        Toast.makeText(HistoryFavoritesActivity.this, getLocalizedText(isFavorites ? "all_favorites_deleted" : "all_history_deleted"), Toast.LENGTH_SHORT).show();
                        // Finishing and restarting with the same intent reopens the screen in the
                        // same mode, so the new instance loads the now empty list and shows the
                        // empty-list toast.
                        finish();
                        startActivity(getIntent());
                    })
                    .setNegativeButton(getLocalizedText("no"), null)
                    .create();

            dialog.show();
            // The dialog's buttons exist only after show(), so their colors are set afterwards;
            // getButton before show would return null.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        });
    }

    /**
     * Looks up a label by key in one of two hard-coded tables: the first when currentLang is
     * "araby", the second for every other value including the default "persian". An unknown key
     * reaches default and is returned unchanged, so a missing translation shows the raw key.
     */
    private String getLocalizedText(String key) {
        if ("araby".equals(currentLang)) {
            switch (key) {
                case "history_title": return "التاريخ";
                case "favorites_title": return "المفضلات";
                case "empty_history": return "التاريخ فارغ";
                case "empty_favorites": return "قائمة المفضلات فارغة";
                case "today": return "اليوم";
                case "yesterday": return "امس";
                case "share_link": return "مشاركة الرابط";
                case "confirm_delete_title": return "تأكيد الحذف";
                case "yes": return "نعم";
                case "no": return "لا";
                case "confirm_delete_from_favorites": return "هل أنت متأكد من حذف هذا من المفضلات؟";
                case "confirm_delete_from_history": return "هل أنت متأكد من حذف هذا من التاريخ؟";
                case "confirm_delete_all_favorites": return "هل أنت متأكد من حذف كل المفضلات؟";
                case "confirm_delete_all_history": return "هل أنت متأكد من حذف كل التاريخ؟";
                case "all_favorites_deleted": return "تم حذف كل المفضلات";
                case "all_history_deleted": return "تم حذف كل التاريخ";
                case "deleted_from_favorites": return "تم الحذف من المفضلات";
                case "deleted_from_history": return "تم الحذف من التاريخ";
                default: return key;
            }
        } else {
            switch (key) {
                case "history_title": return "تاریخچه";
                case "favorites_title": return "علاقه‌مندی‌ها";
                case "empty_history": return "هیستوری خالی است";
                case "empty_favorites": return "لیست فیوریت‌ها خالی است";
                case "today": return "امروز";
                case "yesterday": return "دیروز";
                case "share_link": return "اشتراک‌گذاری لینک";
                case "confirm_delete_title": return "تأیید حذف";
                case "yes": return "بله";
                case "no": return "خیر";
                case "confirm_delete_from_favorites": return "مطمئنی میخوای این رو از علاقه‌مندی‌ها پاک کنی؟";
                case "confirm_delete_from_history": return "مطمئنی میخوای این رو از هیستوری پاک کنی؟";
                case "confirm_delete_all_favorites": return "مطمئنی میخوای همه علاقه‌مندی‌ها رو پاک کنی؟";
                case "confirm_delete_all_history": return "مطمئنی میخوای همه هیستوری رو پاک کنی؟";
                case "all_favorites_deleted": return "فیوریت‌ها پاک شدند";
                case "all_history_deleted": return "هیستوری پاک شد";
                case "deleted_from_favorites": return "از فیوریت‌ها حذف شد";
                case "deleted_from_history": return "از هیستوری حذف شد";
                default: return key;
            }
        }
    }

    /**
     * Formats a millisecond timestamp as a Jalali "year/month/day" string. The Gregorian fields
     * come from the device's default time zone, so one timestamp can map to different days in
     * different zones. The year is zero-padded to four digits while month and day are not, e.g.
     * 1403/1/1.
     */
    private String toJalaliDate(long timestampMillis) {
        Calendar gregorianCalendar = Calendar.getInstance();
        gregorianCalendar.setTimeInMillis(timestampMillis);

        int gyear = gregorianCalendar.get(Calendar.YEAR);
        int gmonth = gregorianCalendar.get(Calendar.MONTH) + 1;
        int gday = gregorianCalendar.get(Calendar.DAY_OF_MONTH);

        int[] persianDate = gregorianToJalali(gyear, gmonth, gday);
        return String.format(Locale.US, "%04d/%d/%d", persianDate[0], persianDate[1], persianDate[2]);
    }

    /**
     * Converts a Gregorian date with a 1-based month to a Jalali {year, month, day} array by
     * counting days. It counts days from an epoch at Gregorian 1600, shifts the count onto the
     * Jalali calendar, then splits off 33-year cycles, 4-year blocks, single years and months. The
     * comments below trace 2024-03-20, which ends at {1403, 1, 1}.
     */
    private int[] gregorianToJalali(int gy, int gm, int gd) {
        // Gregorian month lengths for a common year; February's leap day is added separately
        // below.
        int[] gdm = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Jalali month lengths: six 31-day months, five 30-day months and a 29-day last month,
        // which gains a 30th day in leap years.
        int[] jdm = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

        // Zero-based offsets of year, month and day from the epoch; for 2024-03-20 these are gy2 =
        // 424, gm2 = 2 and gd2 = 19.
        int gy2 = gy - 1600;
        int gm2 = gm - 1;
        int gd2 = gd - 1;

        // Days in the whole years before gy, with leap years counted by the 4/100/400 rule; for
        // gy2 = 424 this is 154760 + 106 - 5 + 2 = 154863.
        int gDayNo = 365 * gy2 + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400);

        // Adds the full months before gm; for March that is 31 + 28, giving 154922.
        for (int i = 0; i < gm2; ++i) {
            gDayNo += gdm[i];
        }

        // The leap day counts only once the date is past February of a leap year; 2024 qualifies
        // (424 is divisible by 4 but not by 100), giving 154923.
        if (gm2 > 1 && ((gy2 % 4 == 0 && gy2 % 100 != 0) || (gy2 % 400 == 0))) {
            gDayNo++;
        }

        // Adds the day of month and subtracts 79, which moves the count onto the Jalali epoch:
        // 154923 + 19 - 79 = 154863.
        gDayNo += gd2 - 79;

        // 12053 days form a 33-year Jalali cycle, 1461 days a 4-year block
        int jy = 979 + 33 * (gDayNo / 12053);
        // In the example, 154863 / 12053 = 12 full cycles, so jy = 979 + 396 = 1375 and jDayNo =
        // 10227.
        int jDayNo = gDayNo % 12053;
        // In the example, 10227 / 1461 = 7 blocks, so jy becomes 1403 and jDayNo becomes 0.
        jy += 4 * (jDayNo / 1461);
        jDayNo %= 1461;

        // The first year of a 4-year block has 366 days; past it, the extra day is dropped and the
        // rest is divided into 365-day years. Day 0 skips this step.
        if (jDayNo >= 366) {
            jDayNo--;
            jy += jDayNo / 365;
            jDayNo %= 365;
        }

        int jm = 0;
        int jd;
        // Subtracts whole month lengths until jDayNo falls inside month jm. The jm < 11 guard
        // leaves the last day of a leap year (Esfand 30) in Esfand.
        while (jDayNo > 0 && jm < 11 && jDayNo >= jdm[jm]) {
            jDayNo -= jdm[jm];
            jm++;
        }

        // jDayNo is zero-based within the month, so jDayNo 0 is day 1; in the example the loop
        // never runs and the result is month 1, day 1.
        jd = jDayNo + 1;

        // jm is zero-based, so adding 1 gives a month from 1 to 12.
        return new int[]{jy, jm + 1, jd};
    }

    /**
     * Reads the JSON array of the current mode, keeps each element that has a string url, a string
     * title and a long timestamp, then rebuilds items. A missing key reads as "[]" and gives an
     * empty list. If the whole string is not a JSON array, nothing is kept and the empty toast
     * appears. Called from onCreate and again by the adapter after each single delete.
     */
    private void loadItems() {
        String key = isFavorites ? KEY_FAVORITES : KEY_HISTORY;
        String itemsJson = prefs.getString(key, "[]");
        List<HistoryEntry> historyEntries = new ArrayList<>();
        // A malformed element is skipped; the entries before and after it are still shown.
        try {
            JSONArray arr = new JSONArray(itemsJson);
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject item = arr.getJSONObject(i);
                    // getString and getLong throw when a field is missing or cannot be converted,
                    // sending that element to the inner catch.
                    String url = item.getString("url");
                    String title = item.getString("title");
                    long timestamp = item.getLong("timestamp");
                    historyEntries.add(new HistoryEntry(url, title, timestamp));
                } catch (JSONException e) {
                    Log.e("HistoryFavorites", "JSON error: " + e.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.e("HistoryFavorites", "JSON error: " + e.getMessage());
        }

        // Sorts newest first. groupHistoryByDate compares each header only with the previous one,
        // so this sort is what puts all entries of a day under one header.
        Collections.sort(historyEntries, (a, b) -> Long.compare(b.timestamp, a.timestamp));
        items = groupHistoryByDate(historyEntries);

        // Also fires after the last entry is deleted, since the adapter calls this method again.
        if (items.isEmpty()) {
            Toast.makeText(this, getLocalizedText(isFavorites ? "empty_favorites" : "empty_history"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns sorted entries into a flat list in which a header item precedes each run of entries
     * with the same header text. Entries at today 10:00, today 09:00 and three days ago give
     * [today header, entry, entry, date header, entry].
     */
    private List<TimelineItem> groupHistoryByDate(List<HistoryEntry> entries) {
        List<TimelineItem> groupedItems = new ArrayList<>();
        // yyyyMMdd keys compare calendar days regardless of time of day, so 00:01 and 23:59 on one
        // date match.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar todayCal = Calendar.getInstance();
        // Today and yesterday are taken once per call, in the default time zone, and each entry's
        // day key is compared against them.
        Calendar yesterdayCal = Calendar.getInstance();
        yesterdayCal.add(Calendar.DAY_OF_YEAR, -1);

        // The empty start makes sure the first entry gets a header, because every header text
        // produced below is non-empty.
        String lastHeader = "";
        for (HistoryEntry entry : entries) {
            Calendar entryCal = Calendar.getInstance();
            entryCal.setTimeInMillis(entry.timestamp);

            String entryDayKey = sdf.format(entryCal.getTime());
            String header;

            if (sdf.format(todayCal.getTime()).equals(entryDayKey)) {
                header = getLocalizedText("today");
            } else if (sdf.format(yesterdayCal.getTime()).equals(entryDayKey)) {
                header = getLocalizedText("yesterday");
            } else {
                // Older days are labeled with the Jalali date, so entries on the same older day
                // share one header text.
                header = toJalaliDate(entry.timestamp);
            }

            // Equal consecutive headers are merged; with an unsorted list, a header would repeat
            // at every change of day.
            if (!header.equals(lastHeader)) {
                groupedItems.add(new TimelineItem(header));
                lastHeader = header;
            }
            groupedItems.add(new TimelineItem(entry));
        }
        return groupedItems;
    }

    /**
     * One list row, either a header carrying headerText or an entry. The constructor used sets
     * isHeader, and the other field stays null.
     */
    private static class TimelineItem {
        boolean isHeader;
        HistoryEntry entry;
        String headerText;

        TimelineItem(String headerText) {
            this.isHeader = true;
            this.headerText = headerText;
        }

        TimelineItem(HistoryEntry entry) {
            this.isHeader = false;
            this.entry = entry;
        }
    }

    /**
     * Binds TimelineItems to two row layouts, a date header and a swipeable entry row, and owns
     * the delete flow. A delete reads the stored JSON through getHistory or getBookmarks, removes
     * the matches and writes back with saveHistory or saveBookmarks. It then has the activity
     * reload and refills the adapter.
     */
    private static class TimelineAdapter extends ArrayAdapter<TimelineItem> {
        private final Context context;
        /**
         * Formats entry times as 24-hour hours and minutes, e.g. 14:05, in the default time zone.
         */
        private final SimpleDateFormat timeSdf = new SimpleDateFormat("HH:mm", Locale.US);
        private final boolean isFavorites;
        private final HistoryFavoritesActivity activity;
        /**
         * Read once at construction and passed to PersianReshape.setPersian for every text in fa
         * mode.
         */
        private final int persianState;
        /**
         * Only compared with "fa": fa switches on Persian digits and the PersianReshape font path,
         * and any other value uses the trado font with an Arabic locale.
         */
        private final String lang;
        /**
         * The swipe limit in pixels: 60dp converted by display density, e.g. 180 px at density 3.
         */
        private final float maxTranslate;

        public TimelineAdapter(HistoryFavoritesActivity activity, List<TimelineItem> items, boolean isFavorites) {
            // Passes resource id 0 because getView inflates its own layouts.
            super(activity, 0, items);
            this.activity = activity;
            this.context = activity;
            this.isFavorites = isFavorites;
            this.persianState = new SettingManager(activity).getPersianState();
            this.lang = PersianCheck.getLangApp();
            this.maxTranslate = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, activity.getResources().getDisplayMetrics());
        }

        private String cleanTitle(String title) {
            if (title == null || title.isEmpty())
                return "";

            String cleaned = title.replace("|", " - ");

            cleaned = cleaned.replace("\uFDFA", " | ");
            cleaned = cleaned.replace("\u0610", " | ");

            String[] salawat = {
                    "صلی الله علیه و آله",
                    "صلى الله عليه وآله",
                    "صلی الله علیه وآله"
            };

            for (String phrase : salawat) {
                cleaned = cleaned.replace(phrase, " | ");
            }

            // A run such as " |  | " left by adjacent replacements becomes a single " | ".
            cleaned = cleaned.replaceAll("(\\s*\\|\\s*)+", " | ");

            // trim removes whitespace only, so a separator at either end remains as a bare "|",
            // e.g. "X | " becomes "X |".
            cleaned = cleaned.trim();

            return cleaned;
        }

        /**
         * Binds one row. Header and entry rows share recycled views, so each branch checks that
         * convertView holds its own layout before reusing it. Entry rows get new listeners on
         * every bind, and each listener captures the item for this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TimelineItem item = getItem(position);

            if (item.isHeader) {
                // Reuses only a view that already has header_text; a recycled entry row lacks it
                // and forces a new header inflate.
                if (convertView == null || convertView.findViewById(R.id.header_text) == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.history_header_item, parent, false);
                }
                TextView headerTextView = convertView.findViewById(R.id.header_text);
                String textToDisplay = lang.equals("fa") ? activity.convertToPersianNumbers(item.headerText) : item.headerText;
                headerTextView.setText(textToDisplay);
                applyFontToTextView(headerTextView, textToDisplay);
                convertView.setEnabled(false);
            } else {
                ViewHolder holder;
                // Only entry rows carry a ViewHolder tag, so the cast below is reached only for
                // views that passed the history_title check and were tagged here.
                if (convertView == null || convertView.findViewById(R.id.history_title) == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.history_item, parent, false);
                    holder = new ViewHolder();
                    holder.titleView = convertView.findViewById(R.id.history_title);
                    holder.timeView = convertView.findViewById(R.id.history_time);
                    holder.dateView = convertView.findViewById(R.id.history_date);
                    holder.downloadButton = convertView.findViewById(R.id.download);
                    holder.divider = convertView.findViewById(R.id.divider);
                    holder.contentLayout = convertView.findViewById(R.id.content_layout);
                    holder.trashBtn = convertView.findViewById(R.id.trash_btn);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Kept on the holder because the trash listener reads the holder's position when
                // clicked, not at bind; a recycled holder gets the new position on each bind.
                holder.position = position;

                String cleanTitle = cleanTitle(item.entry.title);
                holder.titleView.setText(cleanTitle);
                applyFontToTextView(holder.titleView, cleanTitle);

                // In fa mode the digits are replaced, so 14:05 is shown with Persian digits.
                String timeText = lang.equals("fa") ?
                        activity.convertToPersianNumbers(timeSdf.format(item.entry.timestamp)) :
                        timeSdf.format(item.entry.timestamp);
                holder.timeView.setText(timeText);
                applyFontToTextView(holder.timeView, timeText);

                // The date line always shows the Jalali date, even for entries whose header reads
                // today or yesterday.
                String dateText = lang.equals("fa") ?
                        activity.convertToPersianNumbers(activity.toJalaliDate(item.entry.timestamp)) :
                        activity.toJalaliDate(item.entry.timestamp);
                holder.dateView.setText(dateText);
                applyFontToTextView(holder.dateView, dateText);

                // The divider is hidden on every entry row.
                holder.divider.setVisibility(View.GONE);

                // Removes from the store every entry whose url equals this row's url, whatever its
                // timestamp; the popup's delete option also requires the timestamp to match. The
                // bounds check skips the click when the holder's position no longer fits the
                // adapter.
                holder.trashBtn.setOnClickListener(v -> {
                    if (holder.position >= 0 && holder.position < getCount()) {
                        TimelineItem currentItem = getItem(holder.position);
                        if (!currentItem.isHeader) {
                            String message = activity.getLocalizedText(isFavorites ? "confirm_delete_from_favorites" : "confirm_delete_from_history");
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setTitle(activity.getLocalizedText("confirm_delete_title"))
                                    .setMessage(message)
                                    .setPositiveButton(activity.getLocalizedText("yes"), (dialogInterface, which) -> {
                                        // Reads the stored array again rather than the displayed
                                        // list; elements skipped as malformed are also left out of
                                        // the list that gets saved back.
                                        List<HistoryEntry> list = isFavorites ? getBookmarks() : getHistory();
                                        list.removeIf(entry -> entry.url.equals(currentItem.entry.url));
                                        if (isFavorites) {
                                            saveBookmarks(list);
                                        } else {
                                            saveHistory(list);
                                        }
                                        // Order matters: loadItems first replaces activity.items
                                        // with a list rebuilt from the saved JSON, and only then
                                        // is the adapter cleared, refilled from it and redrawn.
                                        activity.loadItems();
                                        clear();
                                        addAll(activity.items);
                                        notifyDataSetChanged();
                                        Toast.makeText(context, activity.getLocalizedText(isFavorites ? "deleted_from_favorites" : "deleted_from_history"), Toast.LENGTH_SHORT).show();
                                    })
                                    .setNegativeButton(activity.getLocalizedText("no"), null)
                                    .create();

                            dialog.show();
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                        }
                    }
                });

                // Swipe the row sideways to reveal the trash button; a short tap opens the link
                holder.contentLayout.setOnTouchListener(new View.OnTouchListener() {
                    // Per-row gesture state: the raw screen coordinates of the press and the row's
                    // translation at that moment, so a drag continues from an already open row.
                    private float startX, startY, currentTranslate = 0f;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // 10dp in pixels, the largest movement on each axis that still counts as a
                        // tap.
                        float clickThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                        // In fa mode dragging right increases the translation; otherwise dragging
                        // left does.
                        boolean isPersian = lang.equals("fa");

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = event.getRawX();
                                startY = event.getRawY();
                                currentTranslate = v.getTranslationX();
                                // Keeps the ListView from taking the gesture as a scroll while the
                                // row is dragged.
                                if (v.getParent() != null) {
                                    ((ViewGroup) v.getParent()).requestDisallowInterceptTouchEvent(true);
                                }
                                return true;

                            case MotionEvent.ACTION_MOVE:
                                float moveX = event.getRawX() - startX;
                                float translateX = isPersian ? moveX : -moveX;
                                float moveY = event.getRawY() - startY;

                                // A mostly vertical move hands the gesture back to the list so it
                                // can scroll, and the row stays where it is.
                                if (Math.abs(moveY) > Math.abs(moveX)) {
                                    if (v.getParent() != null) {
                                        ((ViewGroup) v.getParent()).requestDisallowInterceptTouchEvent(false);
                                    }
                                    return false;
                                }

                                float newTranslate = currentTranslate + translateX;
                                // Clamped to 0..maxTranslate. With a 180 px limit, an open row at
                                // 180 dragged back 50 px sits at 130; dragging a further 200 px
                                // gives -70, clamped to 0.
                                v.setTranslationX(Math.max(0, Math.min(maxTranslate, newTranslate)));
                                return true;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                float upMoveX = event.getRawX() - startX;
                                float upMoveY = event.getRawY() - startY;
                                float finalTranslate = v.getTranslationX();

                                // A release past half the limit snaps fully open, otherwise
                                // closed: with 180 px, a row at 100 px snaps to 180 and a row at
                                // 80 px snaps to 0.
                                float snapThreshold = maxTranslate / 2f;

                                // A release with movement under 10dp on both axes counts as a tap.
                                // A tap opens the link and closes the row.
                                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(upMoveX) < clickThreshold && Math.abs(upMoveY) < clickThreshold) {
                                    Intent intent = new Intent(context, web_Browser.class);
                                    intent.putExtra("url", item.entry.url);
                                    // SINGLE_TOP with REORDER_TO_FRONT brings an existing instance
                                    // of that activity in the task forward instead of stacking a
                                    // new one.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    context.startActivity(intent);
                                    v.animate().translationX(0).setDuration(200).start();
                                } else {
                                    // Reached for every drag release and for every ACTION_CANCEL,
                                    // so a cancelled gesture never opens the link.
                                    float targetTranslate = finalTranslate > snapThreshold ? maxTranslate : 0;
                                    v.animate()
                                            .translationX(targetTranslate)
                                            .setDuration(300)
                                            .setInterpolator(new DecelerateInterpolator())
                                            .start();
                                }

                                // Gives interception back to the list for the next gesture.
                                if (v.getParent() != null) {
                                    ((ViewGroup) v.getParent()).requestDisallowInterceptTouchEvent(false);
                                }
                                return true;
                        }
                        return false;
                    }
                });
                // A recycled row may still be slid open from its previous item, so each bind
                // resets the translation.
                holder.contentLayout.setTranslationX(0);
                // The title has its own click listener, which opens the link with the same flags
                // as a tap on the row.
                holder.titleView.setOnClickListener(v -> {
                    Intent intent = new Intent(context, web_Browser.class);
                    intent.putExtra("url", item.entry.url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                });

                // Shows a popup with open, share and delete options above the button; its delete
                // removes only entries matching both url and timestamp.
                holder.downloadButton.setOnClickListener(v -> {
                    View popupView = LayoutInflater.from(context).inflate(R.layout.dialog_options, null);
                    PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setBackgroundDrawable(null);
                    popupWindow.setElevation(8);

                    TextView openOption = popupView.findViewById(R.id.option_open);
                    TextView shareOption = popupView.findViewById(R.id.option_share);
                    TextView deleteOption = popupView.findViewById(R.id.option_delete);

                    openOption.setOnClickListener(view -> {
                        Intent intent = new Intent(context, web_Browser.class);
                        intent.putExtra("url", item.entry.url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                        popupWindow.dismiss();
                    });

                    // Sends the url as plain text through the system chooser, titled with the
                    // localized share label.
                    shareOption.setOnClickListener(view -> {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, item.entry.url);
                        context.startActivity(Intent.createChooser(shareIntent, activity.getLocalizedText("share_link")));
                        popupWindow.dismiss();
                    });

                    deleteOption.setOnClickListener(view -> {
                        String message = activity.getLocalizedText(isFavorites ? "confirm_delete_from_favorites" : "confirm_delete_from_history");
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(activity.getLocalizedText("confirm_delete_title"))
                                .setMessage(message)
                                .setPositiveButton(activity.getLocalizedText("yes"), (dialogInterface, which) -> {
                                    List<HistoryEntry> list = isFavorites ? getBookmarks() : getHistory();
                                    // Both url and timestamp must match, so only this stored
                                    // entry, plus any duplicate with the same url and time, is
                                    // removed.
                                    list.removeIf(entry -> entry.url.equals(item.entry.url) && entry.timestamp == item.entry.timestamp);
                                    if (isFavorites) {
                                        saveBookmarks(list);
                                    } else {
                                        saveHistory(list);
                                    }
                                    activity.loadItems();
                                    clear();
                                    addAll(activity.items);
                                    notifyDataSetChanged();
                                    Toast.makeText(context, activity.getLocalizedText(isFavorites ? "deleted_from_favorites" : "deleted_from_history"), Toast.LENGTH_SHORT).show();
                                    // The popup closes only on confirming; choosing no leaves it
                                    // open.
                                    popupWindow.dismiss();
                                })
                                .setNegativeButton(activity.getLocalizedText("no"), null)
                                .create();

                        dialog.show();
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    });

                    int[] location = new int[2];
                    holder.downloadButton.getLocationOnScreen(location);
                    int popupX = 0;
                    // Measured with unspecified specs because the popup view has no parent yet;
                    // this gives its natural height before it is shown.
                    popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    // showAsDropDown places the popup below the anchor, so shifting it up by the
                    // button height plus the popup height puts it above the button; a 48 px button
                    // and a 150 px popup give -198.
                    int popupY = -holder.downloadButton.getHeight() - popupView.getMeasuredHeight();
                    popupWindow.showAsDropDown(holder.downloadButton, popupX, popupY);
                });
            }
            return convertView;
        }

        /**
         * Styles one text view by language. In fa mode the font and shaping are delegated to
         * PersianReshape.setPersian with persianState; otherwise the trado font is loaded from
         * assets and the Arabic (Iraq) locale is set.
         */
        private void applyFontToTextView(TextView textView, String text) {
            if (lang.equals("fa")) {
                PersianReshape.setPersian(context, textView, persianState, "eshiatrad.ttf");
            } else {
                textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/trado.ttf"));
                textView.setTextLocale(new Locale("ar", "IQ"));
            }
        }

        /**
         * Caches a row's child views and its current position; stored as the row view's tag.
         */
        static class ViewHolder {
            TextView titleView, timeView, dateView;
            ImageButton downloadButton;
            View divider;
            /**
             * Updated on every bind and read when the trash button is clicked.
             */
            int position;
            LinearLayout contentLayout;
            ImageView trashBtn;
        }

        /**
         * Same JSON format as loadItems. A bad element is skipped and the others are returned.
         */
        private List<HistoryEntry> getHistory() {
            String historyJson = activity.prefs.getString(KEY_HISTORY, "[]");
            List<HistoryEntry> historyList = new ArrayList<>();
            try {
                JSONArray arr = new JSONArray(historyJson);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject item = arr.getJSONObject(i);
                        String url = item.getString("url");
                        String title = item.getString("title");
                        long timestamp = item.getLong("timestamp");
                        historyList.add(new HistoryEntry(url, title, timestamp));
                    } catch (JSONException e) {
                        Log.e("HistoryFavorites", "JSON error: " + e.getMessage());
                    }
                }
            } catch (JSONException e) {
                Log.e("HistoryFavorites", "JSON error in getHistory: " + e.getMessage());
            }
            return historyList;
        }

        /**
         * Writes the list back under the history key as a JSON array of url, title and timestamp
         * objects, replacing the old value. apply() saves to disk asynchronously but updates the
         * in-memory preferences at once, so the loadItems call that follows reads the new array.
         */
        private void saveHistory(List<HistoryEntry> historyList) {
            JSONArray arr = new JSONArray();
            try {
                for (HistoryEntry entry : historyList) {
                    JSONObject item = new JSONObject();
                    item.put("url", entry.url);
                    item.put("title", entry.title);
                    item.put("timestamp", entry.timestamp);
                    arr.put(item);
                }
            } catch (JSONException e) {
                Log.e("HistoryFavorites", "JSON error in saveHistory: " + e.getMessage());
            }
            activity.prefs.edit().putString(KEY_HISTORY, arr.toString()).apply();
        }

        /**
         * Parses like getHistory, but reads the favorites key.
         */
        private List<HistoryEntry> getBookmarks() {
            String bookmarksJson = activity.prefs.getString(KEY_FAVORITES, "[]");
            List<HistoryEntry> bookmarks = new ArrayList<>();
            try {
                JSONArray arr = new JSONArray(bookmarksJson);
                for (int i = 0; i < arr.length(); i++) {
                    try {
                        JSONObject item = arr.getJSONObject(i);
                        String url = item.getString("url");
                        String title = item.getString("title");
                        long timestamp = item.getLong("timestamp");
                        bookmarks.add(new HistoryEntry(url, title, timestamp));
                    } catch (JSONException e) {
                        Log.e("HistoryFavorites", "JSON error: " + e.getMessage());
                    }
                }
            } catch (JSONException e) {
                Log.e("HistoryFavorites", "JSON error in getBookmarks: " + e.getMessage());
            }
            return bookmarks;
        }

        /**
         * Writes like saveHistory, but under the favorites key.
         */
        private void saveBookmarks(List<HistoryEntry> bookmarks) {
            JSONArray arr = new JSONArray();
            try {
                for (HistoryEntry entry : bookmarks) {
                    JSONObject item = new JSONObject();
                    item.put("url", entry.url);
                    item.put("title", entry.title);
                    item.put("timestamp", entry.timestamp);
                    arr.put(item);
                }
            } catch (JSONException e) {
                Log.e("HistoryFavorites", "JSON error in saveBookmarks: " + e.getMessage());
            }
            activity.prefs.edit().putString(KEY_FAVORITES, arr.toString()).apply();
        }
    }

    /**
     * Replaces each ASCII digit with the matching Persian digit and leaves every other character
     * alone, so "1403/1/1" keeps its slashes and changes only its digits. Null input returns null.
     */
    private String convertToPersianNumbers(String input) {
        if (input == null) return null;
        return input.replace("0", "۰").replace("1", "۱").replace("2", "۲")
                .replace("3", "۳").replace("4", "۴").replace("5", "۵")
                .replace("6", "۶").replace("7", "۷").replace("8", "۸")
                .replace("9", "۹");
    }

    /**
     * One stored record; history and favorites use the same shape.
     */
    private static class HistoryEntry {
        String url;
        String title;
        long timestamp;

        HistoryEntry(String url, String title, long timestamp) {
            this.url = url;
            this.title = title;
            this.timestamp = timestamp;
        }
    }
}
