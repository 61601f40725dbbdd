/*
 * Hosts a browser screen for library sites: a WebView with a URL bar, a home-pages popup and a
 * back action. A navigation through loadUrl or handleQueryOrUrl loads the page in the WebView and
 * also fetches it again with JSoupGetContentDiv. That fetch returns to onComplete, which reports
 * either a recognized book page or a plain site to the attached OnPageListener. Load progress
 * arrives through WWClient callbacks. Text picked in the page arrives from JavaScript through
 * getText or getTextWithType and becomes a quick or custom mark request. The activity it attaches
 * to must implement both listener interfaces, and onDetach clears them.
 */
package ir.valvitra.lib.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.customview.CustomWebView;
import ir.valvitra.lib.customview.HomePagesPopupMenu;
import ir.valvitra.lib.customview.WebAppInterface;
import ir.valvitra.lib.htmlparsing.BookPageParser;
import ir.valvitra.lib.htmlparsing.JSoupGetContentDiv;
import ir.valvitra.lib.util.StringUtil;
import ir.valvitra.lib.webviewstuff.WWClient;

public class SearchFragment extends Fragment implements WWClient.ClientListener, JSoupGetContentDiv.DivLoaderListener, WebAppInterface,
        View.OnClickListener {
    private FragmentLifeCycleListener lifeCycleListener;
    CustomWebView webView;
    /**
     * Set from the host in onAttach and nulled in onDetach, so callbacks that can arrive late
     * check it first.
     */
    OnPageListener onPageListener;
    private LinearLayout layoutURL;
    private EditText editTextUrl;
    /**
     * Kept from the last long press so stopActionMode can close the selection toolbar from
     * outside.
     */
    private ActionMode webViewActionMode;
    /**
     * Search term highlighted by onPageFinishedLoading; once set by loadUrl it stays in force for
     * later page loads until the next loadUrl call replaces it.
     */
    private String findAfterLoad;
    /**
     * Built at field initialization with this fragment as its listener, so page start and finish
     * events reach onPageStartedLoading and onPageFinishedLoading.
     */
    private WWClient wwClient = new WWClient(this);
    /**
     * Last finished page URL, attached to marks made from selected text.
     */
    private String currentUrl;

    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an inflater no view is built, and the lifecycle listener is not notified.
        if (inflater == null) return null;
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        setHasOptionsMenu(true);

        // initUI must run first: it looks up webView, which setupWebView then configures.
        initUI(v);

        setupWebView();

        // Notified only after the WebView is configured, so the listener can navigate right away.
        if (lifeCycleListener != null) lifeCycleListener.onFragmentViewCreated(this);

        return v;
    }

    public void loadUrl(String url, String highLightSelectedText) {
        // Cuts the highlight text down to the first few words, a count read from preferences with
        // a default of 8. If StringUtil.ordinalIndexOf gives a positive index, the text is cut
        // there; otherwise (including an empty string) the whole text is searched.
        int wordsToHighlight = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("words_to_highlight", 8);
        int ordinalIndex = StringUtil.ordinalIndexOf(highLightSelectedText, " ", wordsToHighlight);
        if (ordinalIndex > 0) {
            findAfterLoad = highLightSelectedText.substring(0, ordinalIndex);
        } else {
            findAfterLoad = highLightSelectedText;
        }
        // matches("") is true only for an empty string, so an empty URL changes the highlight term
        // but loads nothing.
        if (!url.matches("")) {
            webView.loadUrl(url);
            // Starts the parallel content fetch that decides whether the page is a known book
            // page.
            onLinkClicked(webView, url);
        }
    }

    public void handleQueryOrUrl(String queryString) {
        if (!queryString.matches("")) {
            String url = queryString;
            if (!queryString.startsWith("http://") && !queryString.startsWith("https://"))
                url = "http://" + queryString;
            if (Patterns.WEB_URL.matcher(url).matches()) {
                loadUrl(url, "");
            } else {
                loadUrl("https://www.google.com/search?q=" + Uri.encode(queryString), "");
            }
        }
    }

    public void setLifeCycleListener(FragmentLifeCycleListener lifeCycleListener) {
        this.lifeCycleListener = lifeCycleListener;
    }

    private void setupWebView() {
        webView.setWebAppInterface(this, getActivity());
        // Starts loading the default library home page before the settings below are applied.
        webView.loadUrl("https://lib.eshia.ir");
        // A scale of 0 leaves the initial zoom to the WebView's defaults, which work with the
        // overview and wide-viewport settings.
        webView.setInitialScale(0);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setHorizontalScrollBarEnabled(false);
        int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Fixes the WebView width to the screen width, with weight 1 inside its table row.
        webView.setLayoutParams(new TableRow.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        webView.setWebViewClient(wwClient);
        // Replaces the identical long-click listener set in initUI. Returning false lets the
        // WebView's normal selection handling continue after the action mode starts.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                webViewActionMode = webView.startActionMode(null);
                return false;
            }
        });
    }

    public void stopActionMode() {
        if (webViewActionMode != null) webViewActionMode.finish();
    }

    private void initUI(View v) {
        webView = v.findViewById(R.id.webView);
        editTextUrl = v.findViewById(R.id.editTextUrl);
        layoutURL = v.findViewById(R.id.layoutURL);
        ImageButton imageButtonGo = v.findViewById(R.id.imageButtonGo);
        imageButtonGo.setOnClickListener(this);

        webView.setWebViewClient(wwClient);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                webViewActionMode = webView.startActionMode(null);
                return false;
            }
        });

        // Only the search key on the soft keyboard submits; returning false leaves other handling
        // to the system.
        editTextUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handleQueryOrUrl(editTextUrl.getText().toString());
                }
                return false;
            }
        });

        Bundle bundle = getActivity().getIntent().getExtras();
        // A caller can open this screen with the URL bar already visible by passing OPEN_URL as
        // true.
        if (bundle.getBoolean("OPEN_URL", false)) {
            changeURLLayoutVisibility(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource follows the app language; for other languages nothing is inflated, so
        // the home item is not found and is skipped.
        if (PersianCheck.langApp.equals("fa")) {
            inflater.inflate(R.menu.search_fragment_menu, menu);
        } else if (PersianCheck.langApp.equals("ar")) {
            inflater.inflate(R.menu.search_fragment_menu_ar, menu);
        }

        // The home item's action view is replaced by a home icon, and clicks on that icon are
        // routed to onClick.
        MenuItem item = menu.findItem(R.id.actionHomePage);
        if (item != null) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(R.drawable.ic_home);
            item.setActionView(imageView);
            item.getActionView().setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles both the URL bar's go button and the home action; other views are ignored.
        switch (v.getId()) {
            case R.id.imageButtonGo:
                handleQueryOrUrl(editTextUrl.getText().toString());
                break;
            case R.id.actionHomePage:
                showPopupMenu(v);
                break;
        }
    }

    private void showPopupMenu(View v) {
        final HomePagesPopupMenu popupMenu = new HomePagesPopupMenu(v, getActivity());
        popupMenu.setItemClickListener(new HomePagesPopupMenu.ItemClickListener() {
            @Override
            public void onItemClicked(final View view) {
                // The choice is applied after a 150 ms delay, and the popup is dismissed only
                // then, whichever branch ran.
                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PersianCheck.langApp.equals("fa")) {
                            switch (view.getId()) {
                                case R.id.textViewSearchFatwaLib:
                                    loadHomePage("https://lib.efatwa.ir/");
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.search_in_efatwa));
                                    changeURLLayoutVisibility(false);
                                    break;
                                case R.id.textViewSearchFeghaahat:
                                    loadHomePage("https://www.eshia.ir");
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.feghaahat));
                                    changeURLLayoutVisibility(false);
                                    break;
                                // In this menu the MainLib item opens the library home page; the
                                // Others item blanks the page and shows the URL bar.
                                case R.id.textViewSearchMainLib:
                                    loadHomePage("https://lib.eshia.ir");
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.fegh_lib));
                                    changeURLLayoutVisibility(false);
                                    break;
                                case R.id.textViewSearchOthers:
                                    webView.loadUrl("about:blank");
                                    changeURLLayoutVisibility(true);
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.others));
                                    break;
                                case R.id.textViewSearchWikifegh:
                                    loadHomePage("https://wikifeqh.ir/");
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.wikifegh));
                                    changeURLLayoutVisibility(false);
                                    break;
                            }
                        } else if (PersianCheck.langApp.equals("ar")) {
                            switch (view.getId()) {
                                case R.id.textViewSearchFatwaLib:
                                    loadHomePage("https://lib.efatwa.ir/");
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.search_in_efatwa_ar));
                                    changeURLLayoutVisibility(false);
                                    break;
                                case R.id.textViewSearchFeghaahat:
                                    loadHomePage("https://www.eshia.ir");
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.feghaahat_ar));
                                    changeURLLayoutVisibility(false);
                                    break;
                                case R.id.textViewSearchMainLib:
                                    loadHomePage("https://lib.eshia.ir");
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.fegh_lib_ar));
                                    changeURLLayoutVisibility(false);
                                    break;
                                case R.id.textViewSearchOthers:
                                    webView.loadUrl("about:blank");
                                    changeURLLayoutVisibility(true);
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.others_ar));
                                    break;
                                case R.id.textViewSearchWikifegh:
                                    loadHomePage("https://wikifeqh.ir/");
                                    onPageListener.onDifferentSiteLoaded(getResources().getString(R.string.wikifegh_ar));
                                    changeURLLayoutVisibility(false);
                                    break;
                            }
                        }
                        popupMenu.dismiss();
                    }
                }, 150);
            }
        });
        popupMenu.showPopup();
    }

    final void changeURLLayoutVisibility(boolean visible) {
        layoutURL.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Clears the typed text every time, whether the bar is being shown or hidden.
        editTextUrl.setText("");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionPrevPage:
                // Goes back after a 150 ms delay, and only when there is history; the item counts
                // as handled either way.
                G.handler.postDelayed(() -> {
                    if (webView.canGoBack()) webView.goBack();
                }, 150L);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    final void loadHomePage(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onPageStartedLoading(WebView webView, String url, Bitmap icon) {
        // The blank page used by the "others" choice leaves the URL field empty for typing.
        if (!url.matches("about:blank")) {
            editTextUrl.setText(url);
        }
        if (onPageListener != null) {
            onPageListener.onProgressBarVisibilityChanged(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinishedLoading(WebView view, String url) {
        // Recorded before the highlight search so that marks made afterwards refer to this page.
        currentUrl = url;

        if (onPageListener != null) onPageListener.onProgressBarVisibilityChanged(View.INVISIBLE);
        if (findAfterLoad != null) webView.findAllAsync(findAfterLoad);
    }

    @Override
    public void onLinkClicked(WebView view, String clickedUrl) {
        // Shows progress until onComplete hides it. The same URL is fetched separately, and
        // JSoupGetContentDiv reads the element matched by div#contents_cover, with its result
        // returned to onComplete or onError here.
        onPageListener.onProgressBarVisibilityChanged(View.VISIBLE);
        new JSoupGetContentDiv().setDivLoaderListener(this)
                .setDivKey("div#contents_cover").setUrl(clickedUrl).start();
    }

    /**
     * When BookPageParser finds page text, the page is reported as a book page with page number 0.
     * Otherwise the title is passed to onDifferentSiteLoaded.
     */
    @Override
    public void onComplete(String title, String url, String divHtml) {
        BookPageParser parser = new BookPageParser(divHtml);
        // A null page text means the fetched div did not look like a book page.
        String text = parser.getPageText();
        if (onPageListener != null) {
            onPageListener.onProgressBarVisibilityChanged(View.INVISIBLE);
            if (text != null) {
                onPageListener.onPageWithKnownTagLoaded(text, url, parser.getPageBookTitle(),
                        parser.getBookAuthor(), parser.getPageBookInfo(), 0);
            } else {
                onPageListener.onDifferentSiteLoaded(title);
            }
        }
    }

    @Override
    public void onError(String msg) {
        // Skips the toast when the fragment is no longer attached, since the fetch can finish
        // after the fragment leaves.
        if (isAdded()) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    @Override
    public void getTextWithType(String text, final int type) {
        // JavaScript interface methods are called off the UI thread, so the work is posted through
        // G.handler; currentUrl is read when the post runs, not when the text arrives.
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                // type 2 is a quick mark, anything else a custom mark; none once onDetach
                // cleared the listener
                if (onPageListener == null) return;
                if (type == 2)
                    onPageListener.onAddQuickMark(text, currentUrl);
                else
                    onPageListener.onAddCustomMark(text, currentUrl);
            }
        });
    }

    @JavascriptInterface
    @Override
    public void getText(String text) {
        // Type 1 always leads to a custom mark.
        getTextWithType(text, 1);
    }

    public void setOnPageListener(OnPageListener onPageListener) {
        this.onPageListener = onPageListener;
    }

    /**
     * Returns whether a back step was taken, so the caller can handle the back key itself when the
     * page has no history.
     */
    public boolean webViewGoBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public interface OnPageListener {
        void onAddQuickMark(String text, String url);

        void onAddCustomMark(String text, String url);

        void onDifferentSiteLoaded(final String message);

        /**
         * The page argument is 0 when onComplete passes it.
         */
        void onPageWithKnownTagLoaded(String pageContent, String url, String bookTitle, String bookAuthor,
                                      String pageBookInfo, int page);

        void onProgressBarVisibilityChanged(int visibility);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts throw ClassCastException unless the host context implements both interfaces.
        lifeCycleListener = (FragmentLifeCycleListener) context;
        onPageListener = (OnPageListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both fields makes later JavaScript, load and fetch callbacks skip the host.
        lifeCycleListener = null;
        onPageListener = null;
    }
}
