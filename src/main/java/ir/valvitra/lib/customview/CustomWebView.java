/*
 * Wraps the action-mode callback the WebView starts for text selection in a Callback2 that adds
 * two mark items and sends their clicks to page JavaScript. Every other call is delegated to the
 * wrapped callback. setWebAppInterface registers the object that the evaluated script calls, so it
 * has to run before a mark is chosen. It also replaces the context used for the item labels.
 */
package ir.valvitra.lib.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

/**
 * A WebView whose selection action mode offers a quick mark and a custom mark. Either item has the
 * page's JavaScript hand the selected text to the WebAppInterface through getTextWithType, with
 * the item's id as the type: 2 for a quick mark, 1 for a custom mark.
 */
public class CustomWebView extends WebView {
    /**
     * The name under which the interface object is visible to page scripts. The script built in
     * onActionItemClicked starts with it, so the two always match.
     */
    static final String JS_INTERFACE = "Android";
    static final int TYPE_CUSTOM_MARK = 1;
    static final int TYPE_QUICK_MARK = 2;
    private Context context;

    public CustomWebView(Context context) {
        super(context);
        this.context = context;
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void setWebAppInterface(WebAppInterface webAppInterface, Context context) {
        this.context = context;
        addJavascriptInterface(webAppInterface, JS_INTERFACE);
    }

    /**
     * startActionMode(callback) comes here too. The given callback (the WebView's own, or null)
     * keeps its items and gets every other call.
     */
    @Override
    public ActionMode startActionMode(final ActionMode.Callback callback, int type) {
        return super.startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The original callback fills the menu first, so its own items stay and the two
                // mark items are added after them. True is returned even with a null callback, so
                // the mode still opens.
                if (callback != null) callback.onCreateActionMode(mode, menu);
                // The Persian labels are used only when the app language is exactly "fa"; any
                // other value gets the _ar strings.
                boolean fa = PersianCheck.langApp.equals("fa");
                menu.add(Menu.NONE, TYPE_QUICK_MARK, 0, context.getString(fa ? R.string.quick_mark : R.string.quick_mark_ar));
                menu.add(Menu.NONE, TYPE_CUSTOM_MARK, 1, context.getString(fa ? R.string.custom_mark : R.string.custom_mark_ar));
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback != null && callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Example: a quick mark runs
                // Android.getTextWithType(window.getSelection().toString(), 2); and then finishes
                // the mode, closing the selection menu. The script's result is ignored.
                if (item.getItemId() == TYPE_QUICK_MARK || item.getItemId() == TYPE_CUSTOM_MARK) {
                    evaluateJavascript(JS_INTERFACE + ".getTextWithType(window.getSelection().toString(), "
                            + item.getItemId() + ");", null);
                    mode.finish();
                    return true;
                }
                return callback != null && callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                if (callback != null) callback.onDestroyActionMode(mode);
            }

            @Override
            public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
                if (callback instanceof ActionMode.Callback2) {
                    ((ActionMode.Callback2) callback).onGetContentRect(mode, view, outRect);
                } else {
                    super.onGetContentRect(mode, view, outRect);
                }
            }
        }, type);
    }
}
