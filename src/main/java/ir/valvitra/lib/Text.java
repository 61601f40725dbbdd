/*
 * Screen that shows a local HTML text file in a WebView and, when a voice path is given, plays
 * that audio file with a MediaPlayer. onCreate reads the intent extras and takes either a
 * text-only path or an audio path; the audio path prepares the player asynchronously, resumes from
 * a saved position, and starts a 100 ms Handler loop that moves the time label and seek bar and
 * saves the position. In-page search injects JavaScript that wraps matches in highlight spans, and
 * the returned count drives next/previous cycling. The font size is changed by the zoom buttons or
 * a pinch, applied through JavaScript and stored in preferences. A phone-state listener pauses
 * playback during a call and resumes it afterwards.
 */
package ir.valvitra.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Text extends Activity {

    private TextView tvTotal;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set only when a ringing or off-hook state arrives during playback, so the idle state resumes
     * only playback that a call interrupted.
     */
    private boolean wasPlayingBeforeCall = false;

    private ImageButton searchin;
    private Typeface arabicFont;
    private Typeface persianFont;
    /**
     * Read from SettingManager in onCreate and passed unchanged to every PersianReshape.setPersian
     * call.
     */
    private int _persianState = 0;


    private LinearLayout audioControlFooter;
    /**
     * Replaced by each loadAndPlayVoice call, which releases the previous instance first, and
     * released in onDestroy.
     */
    MediaPlayer mediaPlayer;
    private String voiceDate;
    private String currentVoicePath;
    /**
     * The audio file name without its extension, used as the preferences key for the saved
     * position; for example ".../talk.part1.mp3" gives "talk.part1".
     */
    private String currentVoiceKey;
    /**
     * Playback-position store, assigned in onCreate before either mode branch, so it is set
     * whenever the intent is non-null.
     */
    private SharedPreferences prefs;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so the
     * posted update loops run on the UI thread beside the listeners.
     */
    private Handler handler = new Handler();
    private Runnable updateRunnable;
    private TextView currentTime, allTime, speedText, shortDateText;
    private SeekBar seekBar;
    private ImageView playPauseBtn;
    private float playbackSpeed = 1.0f;
    /**
     * Points at the player once it has been prepared and started.
     */
    private static MediaPlayer activePlayer;
    /**
     * Tracks whether this screen started playback; the update loops also check
     * mediaPlayer.isPlaying() before touching the views.
     */
    boolean isPlaying = false;
    /**
     * Flipped by the text toggle, which shows or hides the WebView together with the search and
     * zoom icons.
     */
    private boolean isTextVisible = true;
    private String currentTextPath;
    private FrameLayout showtext;
    private FrameLayout toolbar;
    private LinearLayout searchinBar;
    private ImageView zoomout;
    private ImageView zoomin;
    private ImageView backBtn;
    private WebView textWebView;
    /**
     * True only in audio mode when the text file exists and its trimmed content is non-empty; it
     * selects the branch taken in setupTextToggle.
     */
    private boolean hasText = false;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Filled from the count that the search script returns; zero means no highlight spans exist.
     */
    private int totalMatches = 0;
    /**
     * Zero-based position of the orange match among the highlight spans, or -1 when there are
     * none; updateCounters shows it one-based.
     */
    private int currentIndex = -1;
    private String searchQuery = "";
    /**
     * Font sizes are CSS pixels; each zoom step adds or removes 2, and zooming out never goes
     * below 20.
     */
    private static final float FONT_STEP = 2f;
    private static final float MIN_FONT_SIZE = 20f;
    private static final String FONT_SIZE_KEY = "font_size_key";
    /**
     * The starting value is replaced in onCreate by the stored size, or by 50 when none is stored,
     * whenever the WebView exists.
     */
    private float currentFontSize = 30f;
    /**
     * Request code that onRequestPermissionsResult matches to reload the text after a grant.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_lay);

        // From API 23 storage reading is a runtime permission; the request is asynchronous, so the
        // first text load may run before the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_STORAGE);
            }
        }

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);

                // Example: a call rings during playback, so the flag is set and audio pauses;
                // answering it (off-hook) finds isPlaying false and does nothing; hanging up
                // (idle) resumes the audio and clears the flag.
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (isPlaying && mediaPlayer != null) {
                            wasPlayingBeforeCall = true;
                            pauseAudioForCall();
                        }
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        if (wasPlayingBeforeCall && mediaPlayer != null) {
                            resumeAudioAfterCall();
                            wasPlayingBeforeCall = false;
                        }
                        break;
                }
            }
        };

        // Registered here and unregistered with LISTEN_NONE in onDestroy.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }


        // Only one typeface is loaded, chosen by whether the language is "fa"; the other field
        // stays null, and applyFontsToUI and the toggle labels depend on that choice.
        String lang = PersianCheck.getLangApp();
        SettingManager settingManager = new SettingManager(this);
        _persianState = settingManager.getPersianState();

        if (lang.equals("fa")) {
            persianFont = Typeface.createFromAsset(getAssets(), "font/eshiatrad.ttf");
        } else {
            arabicFont = Typeface.createFromAsset(getAssets(), "font/tradbdo.ttf");
        }

        toolbar = findViewById(R.id.toolbar);
        textWebView = findViewById(R.id.text_web_view);
        showtext = findViewById(R.id.showtext);
        zoomin = findViewById(R.id.zoom_in);
        zoomout = findViewById(R.id.zoom_out);
        backBtn = findViewById(R.id.back);

        audioControlFooter = findViewById(R.id.audio_control_footer);
        shortDateText = findViewById(R.id.item_text2);
        speedText = findViewById(R.id.speed);
        currentTime = findViewById(R.id.current_time);
        allTime = findViewById(R.id.all_time);
        seekBar = findViewById(R.id.seekBar);
        playPauseBtn = findViewById(R.id.play_pause_btn);


        searchin = findViewById(R.id.searchin);
        searchinBar = findViewById(R.id.searchin_bar);
        searchinBar.setVisibility(View.GONE);
        tvTotal = findViewById(R.id.all);


        if (textWebView != null) {
            // This local shadows the prefs field and opens the separate font-size file; 50 is used
            // when no size has been saved.
            SharedPreferences prefs = getSharedPreferences("eShiaFontPrefs", Context.MODE_PRIVATE);
                currentFontSize = prefs.getFloat(FONT_SIZE_KEY, 50f);

            WebSettings settings = textWebView.getSettings();

            // The float is truncated for the default size, e.g. 52.0 becomes 52; applyFontSize
            // later sets the exact pixel value through JavaScript.
            settings.setDefaultFontSize((int) currentFontSize);

            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            if (lang.equals("fa")) {
                settings.setFixedFontFamily("eshiatrad");
            } else {
                settings.setFixedFontFamily("tradbdo");
            }
            // WebView zoom is turned off, and a pinch is turned into font-size steps by the
            // ScaleGestureDetector below.
            settings.setSupportZoom(false);

            settings.setBuiltInZoomControls(false);
            settings.setDisplayZoomControls(false);

            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            // Scripts are required because font sizing and search both run through
            // evaluateJavascript.
            settings.setJavaScriptEnabled(true);

            settings.setDomStorageEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");
            textWebView.setVerticalScrollBarEnabled(true);

            textWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    applyFontSize();
                    if (searchinBar.getVisibility() == View.VISIBLE) {

                            closeSearchBar();
                    }
                }
            });

            scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
            // The listener only observes the gesture detector and returns false, so the WebView
            // still scrolls and handles the touch itself.
            textWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    scaleGestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }

        applyFontsToUI(lang);

        Intent intent = getIntent();
        // Without an intent there is no path to show, so the screen closes.
        if (intent == null) {
            finish();
            return;
        }

        // One store holds every voice's saved position under its own file-name key.
        prefs = getSharedPreferences("VoicePlaybackPrefs", Context.MODE_PRIVATE);

        voiceDate = intent.getStringExtra("voiceVisitedDate");
        String voicePath = intent.getStringExtra("voice");
        String textPath = intent.getStringExtra("text");
        currentTextPath = textPath;

        boolean isTextOnly = "text_only".equals(intent.getStringExtra("mode"));

        // Text-only mode is either requested explicitly or inferred from a text path with no
        // voice. The method returns before the player and the play, seek and speed listeners are
        // set up.
        if (isTextOnly || (voicePath == null && textPath != null)) {
            // The text toggle is hidden only inside the footer check, so it stays visible when the
            // footer view is absent.
            if (audioControlFooter != null) {
                audioControlFooter.setVisibility(View.GONE);
                showtext.setVisibility(View.GONE);
            }

            // A blank or missing text path leaves the WebView in its layout state; the search bar
            // is still wired below.
            if (textPath != null && !textPath.trim().isEmpty()) {
                if (textWebView != null) {
                    textWebView.setVisibility(View.VISIBLE);
                    loadText(textPath);
                }
            }
            // Zoom listeners are set only inside loadText, so text-only mode without a loadable
            // path has no zoom handlers.
            setupSearchBarUI();
            return;
        }

        // Audio mode needs a voice path; null or blank closes the screen.
        if (voicePath == null || voicePath.trim().isEmpty()) {
            finish();
            return;
        }

        if (audioControlFooter != null) audioControlFooter.setVisibility(View.VISIBLE);

        hasText = false;
        // The file is read only to check that its trimmed content is non-empty, decoded with the
        // platform default charset; loadText then reads it again as UTF-8. A whitespace-only file
        // leaves hasText false, and the toggle shows its no-text state.
        if (textPath != null && !textPath.isEmpty()) {
            File textFile = new File(textPath);
            if (textFile.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(textFile);
                    byte[] buffer = new byte[(int) textFile.length()];
                    fis.read(buffer);
                    fis.close();
                    String content = new String(buffer).trim();

                    if (!content.isEmpty()) {
                        hasText = true;
                        textWebView.setVisibility(View.VISIBLE);
                        loadText(textPath);
                        showtext.setVisibility(View.VISIBLE);
                        isTextVisible = true;
                    }
                } catch (IOException e) {
                    // After a read failure the WebView is hidden and hasText stays false.
                    textWebView.setVisibility(View.GONE);
                }
            }
        }

        // loadAndPlayVoice reads this field, so it must be set first; that method also calls
        // setupTextToggle with hasText.
        currentVoicePath = voicePath;
        loadAndPlayVoice();
        // Assumes that playPauseBtn, seekBar and speedText exist in the layout, since the
        // listeners are attached without null checks.
        setupClickListeners();
        setupSearchBarUI();
    }


    /**
     * The search listeners are reattached each time the bar opens. Focus and the forced keyboard
     * are posted so they run after the bar has become visible and been laid out.
     */
    private void showSearchBar() {
        toolbar.setVisibility(View.GONE);
        searchinBar.setVisibility(View.VISIBLE);
        setupSearchBarUI();
        searchinBar.post(() -> {
            SearchView searchView = searchinBar.findViewById(R.id.search);
            searchView.setIconified(false);
            searchView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(searchView, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * Removes the page highlights and resets the query and counters so that a later search starts
     * clean. It runs from the close button, from back, and after each page load.
     */
    private void closeSearchBar() {
        clearHighlights();
        searchinBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        searchQuery = "";
        totalMatches = 0;
        currentIndex = -1;
        SearchView searchView = findViewById(R.id.search);
        searchView.setQuery("", false);
        searchView.clearFocus();
        tvTotal.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        }
    }

    /**
     * Each call replaces the previous listeners on the same views, so repeated calls from onCreate
     * and showSearchBar do not stack handlers.
     */
    private void setupSearchBarUI() {
        SearchView searchView = findViewById(R.id.search);
        ImageView nextBtn = findViewById(R.id.next);
        ImageView prevBtn = findViewById(R.id.past);
        ImageView closeBtn = findViewById(R.id.close);

        searchin.setOnClickListener(v -> showSearchBar());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change reruns the whole search, and the script removes the old spans first;
                // an empty trimmed query only clears.
                searchQuery = newText.trim();
                if (searchQuery.isEmpty()) {
                    clearHighlights();
                    totalMatches = 0;
                    currentIndex = -1;
                    tvTotal.setVisibility(View.GONE);
                    return true;
                }
                searchInPageWithJS(searchQuery);
                return true;
            }
        });

        nextBtn.setOnClickListener(v -> {
            if (totalMatches > 0) {
                // Moves forward and wraps: with 3 matches, index 2 becomes (2+1)%3=0.
                currentIndex = (currentIndex + 1) % totalMatches;
                updateCurrentHighlight(currentIndex);
                updateCounters();
            }
        });

        prevBtn.setOnClickListener(v -> {
            if (totalMatches > 0) {
                // Adding totalMatches keeps Java's remainder non-negative: with 3 matches, index 0
                // becomes (0-1+3)%3=2.
                currentIndex = (currentIndex - 1 + totalMatches) % totalMatches;
                updateCurrentHighlight(currentIndex);
                updateCounters();
            }
        });

        closeBtn.setOnClickListener(v -> closeSearchBar());
    }

    /**
     * The script first removes earlier highlight spans. It collects every text node before
     * changing any, because replacing nodes during the walk would disturb the walker. Matching is
     * case-insensitive, but each span keeps the original casing; text under script, style,
     * textarea or noscript is skipped. A match must lie inside a single text node. Example: the
     * node "Abcab" with the query "ab" becomes span "Ab", text "c", span "ab", and the count is 2.
     */
    private void searchInPageWithJS(String query) {
        // Escape the query so it stays inside the JS string literal
        query = query.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");

        String js =
                "(function() {" +
                        "  function internalClear() {" +
                        "    var matches = document.querySelectorAll('span.highlight-search');" +
                        "    matches.forEach(function(match) {" +
                        "      var parent = match.parentNode;" +
                        "      parent.replaceChild(document.createTextNode(match.textContent), match);" +
                        "      parent.normalize();" +
                        "    });" +
                        "  }" +
                        "  internalClear();" +
                        "" +
                        "  var query = '" + query + "';" +
                        "  var count = 0;" +
                        "  var walk = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);" +
                        "  var nodes = [];" +
                        "  var node;" +
                        "  while(node = walk.nextNode()) nodes.push(node);" +
                        "" +
                        "  nodes.forEach(function(textNode) {" +
                        "    var text = textNode.nodeValue;" +
                        "    var lowerText = text.toLowerCase();" +
                        "    var lowerQuery = query.toLowerCase();" +
                        "    var index = lowerText.indexOf(lowerQuery);" +
                        "    if (index !== -1) {" +
                        "      var parent = textNode.parentNode;" +
                        "      if (['SCRIPT', 'STYLE', 'TEXTAREA', 'NOSCRIPT'].indexOf(parent.tagName) !== -1) return;" +
                        "" +
                        "      var fragment = document.createDocumentFragment();" +
                        "      var lastIdx = 0;" +
                        "" +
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

        // evaluateJavascript returns the result as JSON text, so a count comes back as "2". Null,
        // "null" or text that cannot be parsed gives 0, and the first match becomes current.
        textWebView.evaluateJavascript(js, result -> {
            try {
                totalMatches = (result != null && !result.equals("null")) ? Integer.parseInt(result) : 0;
            } catch (Exception e) {
                totalMatches = 0;
            }
            currentIndex = totalMatches > 0 ? 0 : -1;
            updateCounters();
            if (totalMatches > 0) updateCurrentHighlight(currentIndex);
        });
    }

    /**
     * The index goes into the script as a literal. Spans are queried in document order, the same
     * order in which the search created them, so index i is the i-th match counted. That span
     * turns orange and is scrolled to the centre; every other span goes back to yellow.
     */
    private void updateCurrentHighlight(int index) {
        String js =
                "(function() {" +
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
        textWebView.evaluateJavascript(js, null);
    }

    /**
     * normalize() merges the restored text with its neighbours, so the next search sees whole text
     * nodes; without it, a query crossing a former span edge would be split across nodes and
     * missed.
     */
    private void clearHighlights() {
        String js =
                "(function() {" +
                        "  var matches = document.querySelectorAll('span.highlight-search');" +
                        "  matches.forEach(function(match) {" +
                        "    var parent = match.parentNode;" +
                        "    parent.replaceChild(document.createTextNode(match.textContent), match);" +
                        "    parent.normalize();" +
                        "  });" +
                        "})();";
        textWebView.evaluateJavascript(js, null);
    }

    /**
     * Shows the one-based position, e.g. index 0 of 5 gives "1/5", and hides the label when there
     * are no matches.
     */
    private void updateCounters() {
        if (totalMatches <= 0) {
            tvTotal.setText("/" + 0);
            tvTotal.setVisibility(View.GONE);
        } else {
            tvTotal.setText((currentIndex + 1) + "/" + totalMatches);
            tvTotal.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked; after a grant the
        // text is loaded again, because the first attempt may have run without access.
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (currentTextPath != null) {
                    loadText(currentTextPath);
                }
            }
        }
    }


    /**
     * Stops the progress loop along with the player so the time label and the saved position stop
     * changing during the call.
     */
    private void pauseAudioForCall() {
        if (mediaPlayer != null && isPlaying) {
            mediaPlayer.pause();
            if (playPauseBtn != null) {
                playPauseBtn.setImageResource(R.drawable.play_icon);
            }
            isPlaying = false;
            handler.removeCallbacks(updateRunnable);
        }
    }

    /**
     * Starts playback without checking isPlaying; the caller decides through wasPlayingBeforeCall.
     */
    private void resumeAudioAfterCall() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            if (playPauseBtn != null) {
                playPauseBtn.setImageResource(R.drawable.pause_icon);
            }
            isPlaying = true;
            startUpdatingTime();
        }
    }

    /**
     * Each label is null-checked, and only the typeface loaded in onCreate is used. In the Persian
     * branch each label is also passed to PersianReshape with the stored state and the font name
     * resource.
     */
    private void applyFontsToUI(String lang) {
        if (lang.equals("fa") && persianFont != null) {
            if (speedText != null) speedText.setTypeface(persianFont);
            if (currentTime != null) currentTime.setTypeface(persianFont);
            if (allTime != null) allTime.setTypeface(persianFont);
            if (shortDateText != null) shortDateText.setTypeface(persianFont);


            PersianReshape.setPersian(this, speedText, _persianState, getString(R.string.PersianFont));
            PersianReshape.setPersian(this, currentTime, _persianState, getString(R.string.PersianFont));
            PersianReshape.setPersian(this, allTime, _persianState, getString(R.string.PersianFont));
            PersianReshape.setPersian(this, shortDateText, _persianState, getString(R.string.PersianFont));

        } else if (arabicFont != null) {
            if (speedText != null) speedText.setTypeface(arabicFont);
            if (currentTime != null) currentTime.setTypeface(arabicFont);
            if (allTime != null) allTime.setTypeface(arabicFont);
            if (shortDateText != null) shortDateText.setTypeface(arabicFont);
        }
    }

    /**
     * Example: a zoom-in click takes 50 to 52; zooming out from 21 gives max(19, 20)=20. Each
     * click applies the size and stores it.
     */
    private void setupZoomListeners() {
        if (zoomin != null) {
            zoomin.setOnClickListener(v -> {
                if (textWebView != null) {
                    currentFontSize += FONT_STEP;
                    applyFontSize();
                    saveFontSize();
                }
            });
        }

        if (zoomout != null) {
            zoomout.setOnClickListener(v -> {
                if (textWebView != null) {
                    currentFontSize = Math.max(currentFontSize - FONT_STEP, MIN_FONT_SIZE);
                    applyFontSize();
                    saveFontSize();
                }
            });
        }
    }

    /**
     * Used only in audio mode, from loadAndPlayVoice. Without text, the toggle is disabled, the
     * search and zoom icons are hidden and the WebView is removed. With text, a click handler
     * flips the text's visibility and the toggle's label, colour and image.
     */
    private void setupTextToggle(boolean hasText) {

        if (backBtn != null) {
            backBtn.setOnClickListener(v -> onBackPressed());
        }

        if (showtext == null) return;

        String lang = PersianCheck.getLangApp();
        TextView toggleText = showtext.findViewById(R.id.toggle_text);
        ImageView toggleImg = showtext.findViewById(R.id.toggle_image);

        if (!hasText) {
            showtext.setEnabled(false);
            if (toggleImg != null) toggleImg.setBackgroundResource(R.drawable.nonetext);

            if (toggleText != null) {
                if (lang.equals("fa")) {
                    // Assumes that searchin, zoomin and zoomout exist, since they are used without
                    // null checks.
                    searchin.setVisibility(View.GONE);
                    zoomin.setVisibility(View.GONE);
                    zoomout.setVisibility(View.GONE);
                    toggleText.setText("فاقد متن");
                } else {
                    searchin.setVisibility(View.GONE);
                    zoomin.setVisibility(View.GONE);
                    zoomout.setVisibility(View.GONE);
                    toggleText.setText("لا نص");
                }
                toggleText.setTextColor(getResources().getColor(android.R.color.darker_gray));
                if (lang.equals("fa")) {
                    PersianReshape.setPersian(this, toggleText, _persianState, getString(R.string.PersianFont));
                    toggleText.setTypeface(persianFont);
                } else {
                    toggleText.setTypeface(arabicFont);
                }
            }

            if (textWebView != null) textWebView.setVisibility(View.GONE);
            isTextVisible = false;

        } else {
            showtext.setEnabled(true);
            isTextVisible = true;

            if (toggleText != null) {

                if (lang.equals("fa")) {
                    toggleText.setText("عدم نمایش متن");
                } else {
                    toggleText.setText("عدم عرض النص");
                }
                toggleText.setTextColor(getResources().getColor(R.color.gray));
                if (lang.equals("fa")) {
                    PersianReshape.setPersian(this, toggleText, _persianState, getString(R.string.PersianFont));
                    toggleText.setTypeface(persianFont);
                } else {
                    toggleText.setTypeface(arabicFont);
                }
            }

            // lang, toggleText and toggleImg are read once and captured, so each click reuses them
            // rather than looking them up again.
            showtext.setOnClickListener(v -> {
                isTextVisible = !isTextVisible;
                if (textWebView != null)
                    textWebView.setVisibility(isTextVisible ? View.VISIBLE : View.GONE);
                if (toggleText != null) {
                    if (lang.equals("fa")) {
                        searchin.setVisibility(isTextVisible ? View.VISIBLE : View.GONE);
                        zoomin.setVisibility(isTextVisible ? View.VISIBLE : View.GONE);
                        zoomout.setVisibility(isTextVisible ? View.VISIBLE : View.GONE);
                        toggleText.setText(isTextVisible ? "عدم نمایش متن" : "نمایش متن");
                    } else {
                        searchin.setVisibility(isTextVisible ? View.VISIBLE : View.GONE);
                        zoomin.setVisibility(isTextVisible ? View.VISIBLE : View.GONE);
                        zoomout.setVisibility(isTextVisible ? View.VISIBLE : View.GONE);
                        toggleText.setText(isTextVisible ? "عدم عرض النص" : "عرض النص");
                    }
                    toggleText.setTextColor(isTextVisible ? getResources().getColor(R.color.gray) :
                            getResources().getColor(R.color.bluelite));
                    if (lang.equals("fa")) {
                        // The Persian reshaping is repeated after each label change because
                        // setText has just replaced the text.
                        PersianReshape.setPersian(this, toggleText, _persianState, getString(R.string.PersianFont));
                    }
                }
                if (toggleImg != null) {
                    toggleImg.setBackgroundResource(isTextVisible ? R.drawable.text : R.drawable.ytext);
                }
            });
        }
    }

    /**
     * The WebView is made visible before the path is checked, so a missing file leaves it shown
     * but empty.
     */
    private void loadText(String textPath) {
        if (textWebView != null) textWebView.setVisibility(View.VISIBLE);
        if (textPath == null || textPath.trim().isEmpty()) return;

        File textFile = new File(textPath);
        if (!textFile.exists()) return;

        try {
            FileInputStream fis = new FileInputStream(textFile);
            byte[] buffer = new byte[(int) textFile.length()];
            fis.read(buffer);
            fis.close();

            String html = new String(buffer, "UTF-8");
            // Only the literal "<body>" tag is replaced; a body tag with attributes, such as one
            // with a dir attribute, keeps its own line height.
            html = html.replace("<body>", "<body style=\"line-height: 200%;\">");

            // The file's folder is the base URL, so relative images and stylesheets in the HTML
            // resolve against it.
            String baseUrl = "file://" + textFile.getParentFile().getAbsolutePath() + "/";
            textWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The page is still loading here; onPageFinished applies the size again once the new
        // document exists. Zoom and back handlers are wired on every load.
        applyFontSize();
        setupZoomListeners();
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> onBackPressed());
        }
    }

    /**
     * Inline styles on the body and on every p, div and span override ordinary stylesheet sizes.
     * The float prints with a decimal, e.g. 52.0 becomes "52.0px", which is still valid CSS.
     */
    private void applyFontSize() {
        if (textWebView == null) return;

        String js = "document.body.style.fontSize = '" + currentFontSize + "px'; " +
                "document.querySelectorAll('p, div, span').forEach(el => { " +
                "el.style.fontSize = '" + currentFontSize + "px'; " +
                "});";
        textWebView.evaluateJavascript(js, null);
    }

    /**
     * apply() writes in the background; onCreate reads the same key on the next launch.
     */
    private void saveFontSize() {
        SharedPreferences prefs = getSharedPreferences("eShiaFontPrefs", Context.MODE_PRIVATE);
        prefs.edit().putFloat(FONT_SIZE_KEY, currentFontSize).apply();
    }


    /**
     * Every onScale callback moves one fixed step in the direction of the factor, whatever its
     * size. A pinch sends many callbacks, so one gesture can move several steps. A factor of
     * exactly 1 changes nothing but still reapplies and stores the size.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();

            if (scaleFactor > 1.0f) {
                currentFontSize += FONT_STEP;
            } else if (scaleFactor < 1.0f) {
                currentFontSize = Math.max(currentFontSize - FONT_STEP, MIN_FONT_SIZE);
            }
            applyFontSize();
            saveFontSize();
            return true;
        }
    }

    private void loadAndPlayVoice() {
        if (currentVoicePath == null || currentVoicePath.trim().isEmpty()) return;

        // Any earlier player is released first; the ignored exception covers one that is already
        // in a bad state.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
        }

        mediaPlayer = new MediaPlayer();
        // At the end of the track the icon changes and the progress loop stops; the last saved
        // position stays stored.
        mediaPlayer.setOnCompletionListener(mp -> {
            if (playPauseBtn != null)
                playPauseBtn.setImageResource(R.drawable.voice_end);
            isPlaying = false;
            handler.removeCallbacks(updateRunnable);
        });

        File voiceFile = new File(currentVoicePath);
        String fileName = voiceFile.getName();
        int dotIndex = fileName.lastIndexOf('.');
        // dotIndex > 0 keeps a name that starts with a dot whole, e.g. ".mp3" stays ".mp3".
        currentVoiceKey = dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;

        try {
            mediaPlayer.setDataSource(currentVoicePath);

            mediaPlayer.setOnPreparedListener(mp -> {
                if (seekBar != null)
                    seekBar.setMax(mediaPlayer.getDuration());
                if (allTime != null)
                    allTime.setText(formatTime(mediaPlayer.getDuration()));
                // An 8-digit run is tried before a 6-digit one, so "a12345678" gives "1234/56/78".
                // Without either, the label gets a single space.
                String shortDate = " ";
                Pattern pattern1 = Pattern.compile("(\\d{8})");
                Matcher matcher1 = pattern1.matcher(fileName);
                if (matcher1.find()) {
                    String date = matcher1.group(1); // e.g. 20240423
                    shortDate = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
                } else {
                    Pattern pattern2 = Pattern.compile("(\\d{6})");
                    Matcher matcher2 = pattern2.matcher(fileName);
                    if (matcher2.find()) {
                        String date = matcher2.group(1); // e.g. 240423
                        shortDate = date.substring(0, 2) + "/" + date.substring(2, 4) + "/" + date.substring(4, 6);
                    }
                }
                if (shortDateText != null) shortDateText.setText(shortDate);

                // Done inside the prepared callback because the duration is known only after
                // preparation.
                int savedPosition = prefs.getInt(currentVoiceKey, 0);

                // The position is restored only when it lies strictly between 0 and the duration;
                // a position saved at or past the end starts from 0.
                if (savedPosition > 0 && savedPosition < mediaPlayer.getDuration()) {
                    mediaPlayer.seekTo(savedPosition);
                }

                activePlayer = mediaPlayer;
                mediaPlayer.start();
                isPlaying = true;

                if (playPauseBtn != null) {
                    playPauseBtn.setImageResource(R.drawable.pause_icon);
                }

                startUpdatingTime();
            });

            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            finish();
        }

        // Runs right after the asynchronous preparation is requested, not when it finishes, so the
        // text toggle is ready before playback starts.
        setupTextToggle(hasText);
    }

    private void setupClickListeners() {
        playPauseBtn.setOnClickListener(v -> {
            if (isPlaying && mediaPlayer != null) {
                mediaPlayer.pause();
                playPauseBtn.setImageResource(R.drawable.play_icon);
                isPlaying = false;
                handler.removeCallbacks(updateRunnable);
            } else if (mediaPlayer != null) {
                mediaPlayer.start();
                playPauseBtn.setImageResource(R.drawable.pause_icon);
                isPlaying = true;
                startUpdatingTime();
            }
        });

        // Only drags by the user seek; the loop's own setProgress calls report fromUser false and
        // so do not seek the player back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        speedText.setOnClickListener(this::showSpeedPopup);
    }

    /**
     * The popup is focusable and closes on an outside touch. It sits a fixed 400 px above the
     * anchor's screen top rather than a distance based on its measured height. Each option sets
     * the speed and closes the popup.
     */
    private void showSpeedPopup(View anchor) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.menio_speed, null);
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.menu_frame));
        popupWindow.setOutsideTouchable(true);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1] - 400;

        popupWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);

        popupView.findViewById(R.id.speed_0_5x).setOnClickListener(view -> {
            setSpeed(0.5f);
            popupWindow.dismiss();
        });
        popupView.findViewById(R.id.speed_1_0x).setOnClickListener(view -> {
            setSpeed(1.0f);
            popupWindow.dismiss();
        });
        popupView.findViewById(R.id.speed_1_5x).setOnClickListener(view -> {
            setSpeed(1.5f);
            popupWindow.dismiss();
        });
        popupView.findViewById(R.id.speed_2_0x).setOnClickListener(view -> {
            setSpeed(2.0f);
            popupWindow.dismiss();
        });
        popupView.findViewById(R.id.speed_2_5x).setOnClickListener(view -> {
            setSpeed(2.5f);
            popupWindow.dismiss();
        });

    }

    private void setSpeed(float speed) {
        // The field and label change before the player call, so they change even when the platform
        // call below fails or is skipped; for example 1.5f shows "1.5x".
        playbackSpeed = speed;
        speedText.setText(speed + "x");
        // PlaybackParams exist only from API 23; on older devices only the label changes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (mediaPlayer != null) {
                try {
                    android.media.PlaybackParams params = mediaPlayer.getPlaybackParams();
                    params.setSpeed(speed);
                    mediaPlayer.setPlaybackParams(params);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A new runnable is made on every start and rescheduled every 100 ms until removeCallbacks
     * removes it. A tick does nothing while playback is stopped.
     */
    private void startUpdatingTime() {
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isPlaying && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int currentPos = mediaPlayer.getCurrentPosition();
                    if (currentTime != null)
                        currentTime.setText(formatTime(currentPos));
                    if (seekBar != null)
                        seekBar.setProgress(currentPos);
                    // The position is saved when it falls in the first 200 ms of a second: 12150
                    // gives 150 and is saved, while 12450 is not. With 100 ms ticks that usually
                    // means one or two writes per second.
                    if (currentPos % 1000 < 200) {
                        prefs.edit().putInt(currentVoiceKey, currentPos).apply();
                    }
                }
                handler.postDelayed(this, 100);
            }
        };
        handler.post(updateRunnable);
    }

    /**
     * Integer division drops milliseconds: 125000 gives 125 s, shown as "2:05". Minutes are not
     * wrapped into hours, so 3725000 shows "62:05".
     */
    private String formatTime(int millis) {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%d:%02d", minutes, seconds);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause, including when the app goes to the background. currentVoiceKey is
        // null in text-only mode, which skips the save.
        if (mediaPlayer != null && currentVoiceKey != null) {
            int currentPos = mediaPlayer.getCurrentPosition();
            prefs.edit().putInt(currentVoiceKey, currentPos).apply();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the call listener registered in onCreate and saves the position if audio was
        // playing. The player is then released, and the progress loop is stopped so that no tick
        // uses the released player.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mediaPlayer != null) {
            if (isPlaying) {
                int currentPos = mediaPlayer.getCurrentPosition();
                prefs.edit().putInt(currentVoiceKey, currentPos).apply();
            }
            mediaPlayer.release();
        }
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open search bar. The next one pauses playback and leaves;
        // the position is stored by onPause.
        if (searchinBar.getVisibility() == View.VISIBLE) {
            closeSearchBar();
        } else {
            if (isPlaying && mediaPlayer != null) {
                mediaPlayer.pause();
                isPlaying = false;
            }
            super.onBackPressed();
        }
    }

    // Simple periodic task that updates UI views and saves playback position.
    private class PlaybackProgressTask implements Runnable {

        @Override
        public void run() {
            // Unlike startUpdatingTime, each tick also refreshes the total-duration label.
            if (isPlaying && mediaPlayer != null && mediaPlayer.isPlaying()) {
                int currentPos = mediaPlayer.getCurrentPosition();
                int total = mediaPlayer.getDuration();

                if (currentTime != null)
                    currentTime.setText(formatTime(currentPos));

                if (allTime != null)
                    allTime.setText(formatTime(total));

                if (seekBar != null) seekBar.setProgress(currentPos);

                // Save position for resume functionality
                if (currentPos % 500 < 100) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(currentVoiceKey, currentPos);
                    editor.apply();
                    Log.d("PlaybackSave", "Saved position " + currentPos + " for " + currentVoiceKey);
                }
            }

            // Reschedules every 100 ms whether or not anything was updated, until removeCallbacks
            // is called with this instance.
            handler.postDelayed(this, 100);
        }
    }
}
