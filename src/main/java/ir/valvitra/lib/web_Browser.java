/*
 * A full-screen in-app browser built on a WebView, with find-in-page highlighting, share, bookmark
 * toggling and a visit log, all stored as JSON strings in one SharedPreferences file. onCreate
 * binds the views, configures the WebView and loads the "url" extra; onNewIntent does the same for
 * later intents. Each finished page updates the toolbar, the address bar and the history list, and
 * closes any open search. The find feature injects JavaScript that wraps matches in spans; the
 * Java side keeps the match count and the selected index. The favorites list and the bookmark icon
 * both depend on the same url-keyed JSON array.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be started with a "url" extra and, optionally, a "button_id" extra naming the section
 * that opened it.
 */
public class web_Browser extends AppCompatActivity {
/**
 * The toolbar and the search bar are shown one at a time: opening search hides the toolbar, and
 * closing search restores it.
 */
private LinearLayout toolbar , searchinBar;
    private WebView webView;
    private EditText urlBar;
    private ImageButton btnBack, btnForward, btnReload, btnBookmark, btnHistory, btnHome, btnFavorites;
    private ProgressBar loading;
    private SharedPreferences prefs;
    /**
     * Every key below lives in this one preferences file, which other screens can read by the same
     * name.
     */
    private static final String PREFS_NAME = "AppPrefs";
    private static final String KEY_LANG = "selectedLang";
    /**
     * Holds a JSON array of {url, title, timestamp} objects, newest first.
     */
    private static final String KEY_HISTORY = "history";
    /**
     * Holds a JSON array of {url, title, timestamp} objects in insertion order; an entry is
     * identified by exact url equality.
     */
    private static final String KEY_FAVORITES = "favorites_list";
    private String currentLang;
    /**
     * Number of highlight spans the last search created; 0 means no usable matches, and the
     * next/previous buttons do nothing.
     */
    private int totalMatches = 0;
    /**
     * Zero-based position of the orange (current) match among the highlight spans, or -1 when
     * there is none.
     */
    private int currentIndex = -1;
    private String searchQuery = "";
    /**
     * Section id read from the "button_id" extra; toggleBookmark uses it to choose which
     * per-section key also receives a newly bookmarked url.
     */
    private String currentButtonId;

    /**
     * Each of these keys stores a single url string for one section, written only when a page is
     * bookmarked while that section's id is current.
     */
    private static final String KEY_LESSON_HISTORY = "lesson_history";
    private static final String KEY_arLESSON_HISTORY = "arlesson_history";
    private static final String KEY_BLIBRARY_HISTORY = "blibrary_history";
    private static final String KEY_VIKY_HISTORY = "viky_history";
    private static final String KEY_VALVITRA_HISTORY = "baharsoundsite_history";
    private static final String KEY_FEQHAHAT_SCHOOL_HISTORY = "feghahatSchool_history";
    private static final String KEY_SCIENTIFIC_FILE_HISTORY = "ScientificFile_history";
    private static final String KEY_BOOKS_HISTORY = "books_history";
    private static final String KEY_ORIGINAL_HISTORY = "original_history";
    private static final String KEY_PHOTO_HISTORY = "photo_history";
    private static final String KEY_AHL_TASANON_HISTORY = "ahlTasanon_history";
    private static final String KEY_PAHL_TASANON_HISTORY = "PahlTasanon_history";
    private static final String KEY_SHOHADA_HISTORY = "shohada_history";
    private static final String KEY_QURAN_HISTORY = "quran_history";
    private static final String KEY_NAHJ_HISTORY = "nahj_history";
    private static final String KEY_AI_HISTORY = "ai_history";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the layout is inflated into a window
        // that already has no status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.web_browser);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no saved choice the language is "persian"; only the value "araby" switches the UI
        // strings and page labels to Arabic.
        currentLang = prefs.getString(KEY_LANG, "persian");

        toolbar = findViewById(R.id.toolbar);
        searchinBar = findViewById(R.id.searchin_bar);
        // The search bar starts hidden; the other handlers check its visibility to decide whether
        // a search is in progress.
        searchinBar.setVisibility(View.GONE);
        loading = findViewById(R.id.loading);
        webView = findViewById(R.id.webview);
        // Settings must be applied before any loadUrl call, so that JavaScript is enabled for the
        // find-in-page scripts and DOM storage is on for the first page.
        setupWebViewSettings();
        urlBar = findViewById(R.id.url_bar);

        btnBack = findViewById(R.id.btn_back);
        btnForward = findViewById(R.id.btn_forward);
        btnReload = findViewById(R.id.btn_reload);
        btnBookmark = findViewById(R.id.btn_bookmark);
        btnHistory = findViewById(R.id.btn_history);
        btnHome = findViewById(R.id.btn_home);
        btnFavorites = findViewById(R.id.btn_favorit);
        ImageButton share = findViewById(R.id.btn_shaire);
        ImageButton searchin = findViewById(R.id.searchin);
        searchin.setOnClickListener(v -> showSearchBar());
        // Shares the WebView's current url as plain text through the system chooser; with no page
        // loaded, a localized toast is shown instead.
        share.setOnClickListener(v -> {
            String url = webView.getUrl();
            if (url != null && !url.isEmpty()) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(shareIntent, getLocalizedText("share_link_title")));
            } else {
                Toast.makeText(this, getLocalizedText("no_link_to_share"), Toast.LENGTH_SHORT).show();
            }
        });
        // The same HistoryFavoritesActivity shows either list; the boolean "isFavorites" extra
        // selects favorites (true) or history (false).
        btnFavorites.setOnClickListener(v -> {
            Intent intent = new Intent(this, HistoryFavoritesActivity.class);
            intent.putExtra("isFavorites", true);
            startActivity(intent);
        });
        btnHistory.setOnClickListener(v -> {
            Intent intent = new Intent(this, HistoryFavoritesActivity.class);
            intent.putExtra("isFavorites", false);
            startActivity(intent);
        });
        btnBookmark.setOnClickListener(v -> {
            toggleBookmark(webView.getUrl());
        });
        // Read before any page loads, so a bookmark made on the first page is already filed under
        // the right section key.
        currentButtonId = getIntent().getStringExtra("button_id");
        setupWebView();
        setupListeners();
        // A page is loaded only when the intent carries a "url" extra; an extra that is present
        // but null or empty falls back to the default search page, and no extra at all leaves the
        // WebView blank.
        if (getIntent() != null && getIntent().hasExtra("url")) {
            String startUrl = getIntent().getStringExtra("url");
            if (startUrl == null || startUrl.isEmpty()) {
                startUrl = "https://www.google.com";
            }
            loadUrl(startUrl);
        }
        migrateOldFavorites();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent != null && intent.hasExtra("url")) {
            String newUrl = intent.getStringExtra("url");
            if (newUrl != null && !newUrl.isEmpty()) {
                loadUrl(newUrl);
                // اگر کاربر در حال جستجو در متن قبلی بود، نوار جستجو را ببند
                if (searchinBar.getVisibility() == View.VISIBLE) {
                    closeSearchBar();
                }
            }
        }
    }

    /**
     * Wide viewport with overview mode fits wide pages to the screen width; pinch zoom stays
     * enabled, but the on-screen zoom buttons are hidden.
     */
    private void setupWebViewSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // A scale of 0 leaves the initial zoom to the WebView default, which works with the
        // overview mode set above.
        webView.setInitialScale(0);
    }

    /**
     * Returns the Arabic string when currentLang is "araby" and the Persian string otherwise; an
     * unknown key is returned unchanged, so a typo shows the raw key rather than failing.
     */
    private String getLocalizedText(String key) {
        boolean isArabic = "araby".equals(currentLang);
        switch (key) {
            case "added_to_favorites":
                return isArabic ? "تمت الإضافة إلى المفضلات" : "به فیوریت‌ها اضافه شد";
            case "removed_from_favorites":
                return isArabic ? "تمت الإزالة من المفضلات" : "از فیوریت‌ها حذف شد";
            case "share_link_title":
                return isArabic ? "مشاركة الرابط" : "اشتراک‌گذاری لینک";
            case "no_link_to_share":
                return isArabic ? "لا يوجد رابط للمشاركة" : "لینکی برای اشتراک‌گذاری وجود ندارد";
            default:
                return key;
        }
    }
    // --- متدهای مدیریت نوار جستجو ---

    private void showSearchBar() {
        // Listeners are rebuilt on every opening by setupSearchBarUI; each setter replaces the
        // previous listener, so they do not pile up.
        toolbar.setVisibility(View.GONE);
        searchinBar.setVisibility(View.VISIBLE);
        setupSearchBarUI();

        // Posted so that focus and the keyboard are requested after the now-visible bar has been
        // laid out; setIconified(false) expands the SearchView into an editable field first.
        searchinBar.post(() -> {
            SearchView sv = searchinBar.findViewById(R.id.search);
            sv.setIconified(false);
            sv.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(sv, android.view.inputmethod.InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * Fully resets search: removes the page highlights, restores the toolbar, resets searchQuery,
     * totalMatches and currentIndex, empties the query without submitting, hides the keyboard and
     * the counter. Callers use it on new intents, page loads, back presses and destroy.
     */
    private void closeSearchBar() {
        // ۱. حذف فوری تمام هایلایت‌های موجود در صفحه وب
        clearHighlights();

        // ۲. مخفی کردن فوری نوار جستجو و نمایش منوی اصلی
        searchinBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);

        // ۳. ریست کردن تمام متغیرهای وضعیت جستجو
        searchQuery = "";
        totalMatches = 0;
        currentIndex = -1;

        // ۴. پاکسازی نوار ورودی جستجو
        SearchView sv = searchinBar.findViewById(R.id.search);
        // Passing false avoids triggering submit; the text-change listener still fires with "" and
        // takes its empty-query branch.
        sv.setQuery("", false);
        sv.clearFocus();

        // ۵. بستن سریع کیبورد گوشی
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(sv.getWindowToken(), 0);
        }

        // ۶. مخفی کردن متن تعداد موارد پیدا شده
        TextView tvTotal = searchinBar.findViewById(R.id.all);
        tvTotal.setVisibility(View.GONE);
    }

    /**
     * Looks up the search bar's child views and wires them to the shared match state. The counter
     * TextView is captured by the listeners and passed on to each update.
     */
    private void setupSearchBarUI() {
        SearchView sv = searchinBar.findViewById(R.id.search);
        ImageView next = searchinBar.findViewById(R.id.next);
        ImageView past = searchinBar.findViewById(R.id.past);
        ImageView close = searchinBar.findViewById(R.id.close);
        TextView tvTotal = searchinBar.findViewById(R.id.all);

        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves Enter to the SearchView's default handling; searching
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is trimmed, so a query made only of spaces counts as empty and clears
                // the highlights instead of searching.
                searchQuery = newText.trim();
                if (searchQuery.isEmpty()) {
                    clearHighlights();
                    totalMatches = 0;
                    currentIndex = -1;
                    tvTotal.setVisibility(View.GONE);
                } else {
                    // Each keystroke runs a fresh search; the script first removes the spans from
                    // the previous query, so only the latest query stays highlighted.
                    searchInPageWithJS(searchQuery, tvTotal);
                }
                return true;
            }
        });

        next.setOnClickListener(v -> {
            if (totalMatches > 0) {
                // Moves forward with wrap-around: with 3 matches and currentIndex 2, (2 + 1) % 3 =
                // 0 goes back to the first match.
                currentIndex = (currentIndex + 1) % totalMatches;
                updateCurrentHighlight(currentIndex);
                updateCounters(tvTotal);
            }
        });

        past.setOnClickListener(v -> {
            if (totalMatches > 0) {
                // Adding totalMatches keeps the value non-negative before the modulo: at index 0
                // of 3, (0 - 1 + 3) % 3 = 2, the last match.
                currentIndex = (currentIndex - 1 + totalMatches) % totalMatches;
                updateCurrentHighlight(currentIndex);
                updateCounters(tvTotal);
            }
        });

        close.setOnClickListener(v -> {
            closeSearchBar();
        });
    }

    // --- متدهای موتور جستجو و هایلایت JavaScript ---

    private void searchInPageWithJS(String query, TextView tvTotal) {
        // Escapes for a single-quoted JavaScript string literal. Backslashes are doubled first so
        // that the escapes added afterwards are not doubled too; a query of it's becomes it\'s.
        String escapedQuery = query.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
        // The script unwraps old spans, gathers every text node under body into an array before
        // changing anything (so replacing nodes does not disturb the tree walker), and skips nodes
        // inside script, style, textarea and noscript. Matching is case-insensitive on lowercased
        // copies, but each span keeps the page's original text. Each text node is rebuilt as a
        // fragment of plain text and highlight spans, and the script returns the number of spans
        // created.
        String jsCode = "(function() {" +
                "  function internalClear() {" +
                "    var matches = document.querySelectorAll('span.highlight-search');" +
                "    matches.forEach(function(match) {" +
                "      var parent = match.parentNode;" +
                "      parent.replaceChild(document.createTextNode(match.textContent), match);" +
                "      parent.normalize();" +
                "    });" +
                "  }" +
                "  internalClear();" +
                "  var query = '" + escapedQuery + "';" +
                "  var count = 0;" +
                "  var walk = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);" +
                "  var nodes = [];" +
                "  var node;" +
                "  while(node = walk.nextNode()) nodes.push(node);" +
                "  nodes.forEach(function(textNode) {" +
                "    var text = textNode.nodeValue;" +
                "    var lowerText = text.toLowerCase();" +
                "    var lowerQuery = query.toLowerCase();" +
                "    var index = lowerText.indexOf(lowerQuery);" +
                "    if (index !== -1) {" +
                "      var parent = textNode.parentNode;" +
                "      if (['SCRIPT', 'STYLE', 'TEXTAREA', 'NOSCRIPT'].indexOf(parent.tagName) !== -1) return;" +
                "      var fragment = document.createDocumentFragment();" +
                "      var lastIdx = 0;" +
                "      while (index !== -1) {" +
                "        fragment.appendChild(document.createTextNode(text.substring(lastIdx, index)));" +
                "        var span = document.createElement('span');" +
                "        span.className = 'highlight-search';" +
                "        span.style.backgroundColor = 'yellow';" +
                "        span.style.color = 'black';" +
                "        span.textContent = text.substring(index, index + query.length);" +
                "        fragment.appendChild(span);" +
                "        count++;" +
                "        lastIdx = index + query.length;" +
                "        index = lowerText.indexOf(lowerQuery, lastIdx);" +
                "      }" +
                "      fragment.appendChild(document.createTextNode(text.substring(lastIdx)));" +
                "      parent.replaceChild(fragment, textNode);" +
                "    }" +
                "  });" +
                "  return count;" +
                "})();";

        // evaluateJavascript delivers the script's return value as a JSON string, such as "4", on
        // the UI thread; "null" or a value that cannot be parsed gives 0 matches.
        webView.evaluateJavascript(jsCode, result -> {
            try {
                totalMatches = (result != null && !result.equals("null")) ? Integer.parseInt(result) : 0;
            } catch (Exception e) {
                totalMatches = 0;
            }
            // A successful search selects the first match, so the counter reads 1/N and the page
            // scrolls to it.
            currentIndex = (totalMatches > 0) ? 0 : -1;
            updateCounters(tvTotal);
            if (totalMatches > 0) {
                updateCurrentHighlight(currentIndex);
            }
        });
    }

    /**
     * Picks the span by its position in querySelectorAll, which uses document order, the same
     * order in which the search counted matches. The chosen span turns orange and scrolls to the
     * centre of the view; all others go back to yellow.
     */
    private void updateCurrentHighlight(int index) {
        String jsCode = "(function() {" +
                "  var all = document.querySelectorAll('span.highlight-search');" +
                "  all.forEach(function(el, i) {" +
                "    if (i === " + index + ") {" +
                "      el.style.backgroundColor = 'orange';" +
                "      el.scrollIntoView({behavior: 'smooth', block: 'center'});" +
                "    } else {" +
                "      el.style.backgroundColor = 'yellow';" +
                "    }" +
                "  });" +
                "})();";
        // No callback is needed; the script only restyles and scrolls.
        webView.evaluateJavascript(jsCode, null);
    }

    /**
     * Replaces each highlight span with a plain text node holding its text; normalize then merges
     * neighbouring text nodes, so a later search sees whole strings instead of fragments.
     */
    private void clearHighlights() {
        webView.evaluateJavascript(
                "(function() {" +
                        "  var matches = document.querySelectorAll('span.highlight-search');" +
                        "  matches.forEach(function(match) {" +
                        "    var parent = match.parentNode;" +
                        "    parent.replaceChild(document.createTextNode(match.textContent), match);" +
                        "    parent.normalize();" +
                        "  });" +
                        "})();", null);
    }

    /**
     * Shows the one-based position over the total, so currentIndex 2 of 5 matches reads 3/5; with
     * no matches the counter is hidden.
     */
    private void updateCounters(TextView tvTotal) {
        if (totalMatches <= 0) {
            tvTotal.setText("/0");
            tvTotal.setVisibility(View.GONE);
        } else {
            tvTotal.setText((currentIndex + 1) + "/" + totalMatches);
            tvTotal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Back first closes an open search, then walks WebView history, and only when there is no
     * history returns to the main screen with the language and a "from_home" flag.
     * CLEAR_TOP|SINGLE_TOP reuses an existing main activity instead of stacking a new one, and
     * finish removes this browser.
     */
    @Override
    public void onBackPressed() {
        if (searchinBar.getVisibility() == View.VISIBLE) {
            closeSearchBar(); // بستن نوار جستجو و نمایش نوار اصلی
        } else if (webView.canGoBack()) {
            webView.goBack(); // برگشت به صفحه وب قبلی
        } else {
            // خروج به صفحه اصلی
            Intent intent = new Intent(this, MainActivitybaharSoundprogs.class);
            intent.putExtra("lang", currentLang);
            intent.putExtra("from_home", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Builds a new array with the visit first and then copies the old entries after it, so the
     * list is newest-first. Every finished load is recorded, including reloads of the same url. A
     * malformed stored value only logs an error and leaves history as it was.
     */
    private void addToHistory(String url) {
        try {
            String title = webView.getTitle();
            if (title == null || title.isEmpty()) title = url;
            title = parseAndAppendBookInfo(url, title);
            JSONObject historyItem = new JSONObject();
            historyItem.put("url", url);
            historyItem.put("title", title);
            historyItem.put("timestamp", System.currentTimeMillis());
            String historyJson = prefs.getString(KEY_HISTORY, "[]");
            JSONArray oldHistory = new JSONArray(historyJson);
            JSONArray newHistory = new JSONArray();
            newHistory.put(historyItem);

            for (int i = 0; i < oldHistory.length(); i++) {
                newHistory.put(oldHistory.getJSONObject(i));
            }
            // --- MEMORY LIMIT (500,000 ITEMS) ---
            int maxHistoryLimit = 500000;
            // Beyond the limit, only the first 500000 entries (the newest) are kept, and the
            // oldest are dropped.
            if (newHistory.length() > maxHistoryLimit) {
                JSONArray trimmedHistory = new JSONArray();
                for (int i = 0; i < maxHistoryLimit; i++) {
                    trimmedHistory.put(newHistory.get(i));
                }
                prefs.edit().putString(KEY_HISTORY, trimmedHistory.toString()).apply();
            } else {
                prefs.edit().putString(KEY_HISTORY, newHistory.toString()).apply();
            }
        } catch (JSONException e) {
            Log.e("WebBrowser", "JSON error in addToHistory: " + e.getMessage());
        }
    }

    /**
     * For urls on the four library hosts listed below, two trailing numeric path segments are read
     * as volume and page. For example, a path ending /12/345 appends localized labels followed by
     * 12 and then 345 to the trimmed title. Any other url, or fewer than three path segments,
     * keeps the title as it was.
     */
    private String parseAndAppendBookInfo(String url, String title) {
        if (url == null || url.isEmpty()) return title;
        if (url.contains("lib.eshia.ir") || url.contains("lib.efatwa.ir") || url.contains("pdf.lib.efatwa.ir") || url.contains("pdf.lib.eshia.ir")) {
            try {
                Uri uri = Uri.parse(url);
                List<String> segments = uri.getPathSegments();
                if (segments.size() >= 3) {
                    String lastSegment = segments.get(segments.size() - 1);
                    String secondLastSegment = segments.get(segments.size() - 2);
                    if (isNumeric(lastSegment) && isNumeric(secondLastSegment)) {
                        String suffix = "";
                        if ("araby".equals(currentLang)) {
                            suffix = " الجزء: " + secondLastSegment + " الصفحة: " + lastSegment;
                        } else {
                            suffix = " جلد: " + secondLastSegment + " صفحه: " + lastSegment;
                        }
                        return title.trim() + suffix;
                    }
                }
            } catch (Exception e) {
                Log.e("WebBrowser", "Error parsing URL: " + e.getMessage());
            }
        }
        return title;
    }

    /**
     * Digits only; null, empty and signed or decimal strings are rejected, because the regex needs
     * at least one digit.
     */
    private boolean isNumeric(String text) {
        return text != null && text.matches("\\d+");
    }

    /**
     * Adds or removes the url in the favorites array, matching by exact string. Removal uses the
     * index of the first match. An addition is appended with the current title (plus any book
     * info) and a timestamp. A null url does nothing.
     */
    private void toggleBookmark(String url) {
        if (url == null) return;
        try {
            String title = webView.getTitle();
            if (title == null || title.isEmpty()) title = url;
            title = parseAndAppendBookInfo(url, title);
            String favJson = prefs.getString(KEY_FAVORITES, "[]");
            JSONArray favoritesArray = new JSONArray(favJson);

            boolean exists = false;
            int foundIndex = -1;
            for (int i = 0; i < favoritesArray.length(); i++) {
                JSONObject item = favoritesArray.getJSONObject(i);
                if (item.getString("url").equals(url)) {
                    exists = true;
                    foundIndex = i;
                    break;
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (exists) {
                favoritesArray.remove(foundIndex);
                Toast.makeText(this, getLocalizedText("removed_from_favorites"), Toast.LENGTH_SHORT).show();
            } else {
                JSONObject newItem = new JSONObject();
                newItem.put("url", url);
                newItem.put("title", title);
                newItem.put("timestamp", System.currentTimeMillis());
                favoritesArray.put(newItem);
                Toast.makeText(this, getLocalizedText("added_to_favorites"), Toast.LENGTH_SHORT).show();
                // Only additions write a section key: the url is filed under the key for the
                // current button_id. An unknown id or a null id writes nothing extra.
                if (currentButtonId != null) {
                    switch (currentButtonId) {
                        case "lesson":
                            editor.putString(KEY_LESSON_HISTORY, url);
                            break;
                        case "arlesson":
                            editor.putString(KEY_arLESSON_HISTORY, url);
                            break;
                        case "blibrary":
                            editor.putString(KEY_BLIBRARY_HISTORY, url);
                            break;
                        case "viky":
                            editor.putString(KEY_VIKY_HISTORY, url);
                            break;
                        case "baharsoundsite":
                            editor.putString(KEY_VALVITRA_HISTORY, url);
                            break;
                        case "feghahatSchool":
                            editor.putString(KEY_FEQHAHAT_SCHOOL_HISTORY, url);
                            break;
                        case "ScientificFile":
                            editor.putString(KEY_SCIENTIFIC_FILE_HISTORY, url);
                            break;
                        case "books":
                            editor.putString(KEY_BOOKS_HISTORY, url);
                            break;
                        case "original":
                            editor.putString(KEY_ORIGINAL_HISTORY, url);
                            break;
                        case "photo":
                            editor.putString(KEY_PHOTO_HISTORY, url);
                            break;
                        case "ahlTasanon":
                            editor.putString(KEY_AHL_TASANON_HISTORY, url);
                            break;
                        case "PahlTasanon":
                            editor.putString(KEY_PAHL_TASANON_HISTORY, url);
                            break;
                        case "shohada":
                            editor.putString(KEY_SHOHADA_HISTORY, url);
                            break;
                        case "quran":
                            editor.putString(KEY_QURAN_HISTORY, url);
                            break;
                        case "nahj":
                            editor.putString(KEY_NAHJ_HISTORY, url);
                            break;
                        case "ai":
                            editor.putString(KEY_AI_HISTORY, url);
                            break;
                    }
                }
            }
            // The section key and the favorites array are written in one editor apply, and the
            // bookmark icon is then refreshed from the stored array.
            editor.putString(KEY_FAVORITES, favoritesArray.toString()).apply();
            updateButtonStates();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts an array whose first element is a plain string into {url, title, timestamp}
     * objects, using the url as the title and the current time. Arrays that are already objects,
     * or empty, are left alone. Stored text that cannot be parsed is replaced by an empty array.
     */
    private void migrateOldFavorites() {
        String favJson = prefs.getString(KEY_FAVORITES, "[]");
        try {
            JSONArray array = new JSONArray(favJson);
            if (array.length() > 0 && array.get(0) instanceof String) {
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    String oldUrl = array.getString(i);
                    JSONObject newItem = new JSONObject();
                    newItem.put("url", oldUrl);
                    newItem.put("title", oldUrl);
                    newItem.put("timestamp", System.currentTimeMillis());
                    newArray.put(newItem);
                }
                prefs.edit().putString(KEY_FAVORITES, newArray.toString()).apply();
            }
        } catch (JSONException e) {
            prefs.edit().putString(KEY_FAVORITES, "[]").apply();
        }
    }

    /**
     * Connects page-load events to the toolbar state, the address bar, history recording and
     * search reset, and connects load progress to the progress bar.
     */
    private void setupWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleExternalUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleExternalUrl(request.getUrl().toString());
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                updateButtonStates();
                urlBar.setText(url);
                addToHistory(url);

                // اگر نوار جستجو باز است و صفحه جدیدی لود شد، آن را ببند
                if (searchinBar.getVisibility() == View.VISIBLE) {
                    closeSearchBar();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows the percentage while loading and hides when progress reaches 100.
                if (newProgress < 100) {
                    loading.setVisibility(View.VISIBLE);
                    loading.setProgress(newProgress);
                } else {
                    loading.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Returning true stops the WebView from loading the url itself; false lets it load normally.
     * Only the three messenger share-link patterns are taken over; a null url or any other url is
     * left to the WebView.
     */
    private boolean handleExternalUrl(String url) {
        if (url == null) return false;

        if (url.contains("eitaa.com/share/url") ||
                url.contains("telegram.me/share/url") ||
                url.contains("api.whatsapp.com/send")) {

            try {
                // توقف دادن هرگونه اسکرول یا لمس در وب‌ویو قبل از سوئیچ
                webView.clearFocus();

                // Opens the share link with ACTION_VIEW. NO_HISTORY keeps the opened screen out of
                // the back stack after the user leaves it, and NEW_DOCUMENT gives it its own task
                // entry.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                );

                // Targets the matching messenger app by package so the link opens there directly
                // instead of in a chooser or a browser.
                if (url.contains("eitaa.com")) intent.setPackage("ir.eitaa.messenger");
                else if (url.contains("telegram.me")) intent.setPackage("org.telegram.messenger");
                else if (url.contains("whatsapp.com")) intent.setPackage("com.whatsapp");

                startActivity(intent);
                return true;
            } catch (Exception e) {
                // If the targeted start fails, for example because that app is not installed, the
                // same url is retried without a package so any handler can take it. Failures are
                // ignored, and true is still returned, so the share page never loads inside the
                // WebView.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {}
                return true;
            }
        }
        return false;
    }
    /**
     * Resumes the WebView and its timers, forces a redraw by toggling visibility and layer type,
     * then refreshes the buttons, since favorites may have changed in HistoryFavoritesActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            // 1. بازگرداندن فعالیت‌های وب‌ویو
            webView.onResume();
            webView.resumeTimers();

            // 2. ریست کردن Visibility برای رسم دوباره وب‌ویو
            webView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);

            // 3. تعویض نوع لایه از نرم‌افزاری به سخت‌افزاری
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            updateButtonStates();
            webView.requestFocus();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            // متوقف کردن موقت اجزای سنگین تا وقتی که کاربر در بک‌گراند است
            webView.onPause();
            webView.pauseTimers();
        }
    }
    /**
     * Single place through which startup and new-intent urls are loaded.
     */
    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Back and forward call the WebView directly without checking canGoBack or canGoForward; their
     * icons show availability instead. Home opens the main screen without a "from_home" flag and
     * without finishing this activity.
     */
    private void setupListeners() {
        btnBack.setOnClickListener(v -> webView.goBack());
        btnForward.setOnClickListener(v -> webView.goForward());
        btnReload.setOnClickListener(v -> webView.reload());
        btnHome.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivitybaharSoundprogs.class);
            intent.putExtra("lang", currentLang);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
    }

    /**
     * The back and forward icons follow the WebView history. The bookmark icon is filled only when
     * the current url matches an entry's "url" exactly; a stored value that cannot be read counts
     * as not bookmarked.
     */
    private void updateButtonStates() {
        btnBack.setImageResource(webView.canGoBack() ? R.drawable.backa : R.drawable.backn);
        btnForward.setImageResource(webView.canGoForward() ? R.drawable.forwarda : R.drawable.forwardn);

        String url = webView.getUrl();
        boolean isBookmarked = false;
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_FAVORITES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.getString("url").equals(url)) {
                    isBookmarked = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        btnBookmark.setImageResource(isBookmarked ? R.drawable.faverity : R.drawable.faveritn);
    }

    @Override
    protected void onDestroy() {
        if (searchinBar.getVisibility() == View.VISIBLE) {
            closeSearchBar();
        } else {
            clearHighlights();
        }
        super.onDestroy();
    }

    /**
     * Holds one visited page's url, title and epoch-millisecond timestamp, the same three fields
     * as the stored JSON objects.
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
