package ir.valvitra.lib.webviewstuff;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WWClient extends WebViewClient {

    public interface ClientListener {
        void onLinkClicked(WebView view, String url);
        void onPageStartedLoading(WebView view, String url, Bitmap favicon);
        void onPageFinishedLoading(WebView view, String url);
    }

    private ClientListener listener;

    /**
     * The listener must not be null, because every callback calls it without a check.
     */
    public WWClient(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        Log.i("TAG00",request.getUrl().toString());
        // The listener is only notified, so the link still loads here.
        listener.onLinkClicked(view, request.getUrl().toString());

        // return true to not load the link, return false to let webview load the link
        // true is required if link already handled by app, e.g. to load in a popup/separate window
        return false;
    }

    /**
     * Older platform versions call this String overload instead of the request one, so it does the
     * same: notify the listener, then let the WebView load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.i("TAG00",url);
        listener.onLinkClicked(view, url);

        // return true to not load the link, return false to let webview load the link
        // true is required if link already handled by app, e.g. to load in a popup/separate window
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        listener.onPageStartedLoading(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onPageFinishedLoading(view, url);
    }

}
