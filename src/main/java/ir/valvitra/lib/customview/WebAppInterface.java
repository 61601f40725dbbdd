/*
 * Callbacks that JavaScript running in a WebView can call to pass text back.
 */
package ir.valvitra.lib.customview;

import android.webkit.JavascriptInterface;

public interface WebAppInterface {
    @JavascriptInterface
    void getText(String text);

    @JavascriptInterface
    void getTextWithType(String text, int type);
}
