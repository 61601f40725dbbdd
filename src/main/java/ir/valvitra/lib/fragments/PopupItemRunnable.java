/*
 * Applies a choice from the home-pages popup. Depending on the clicked view's id and the app
 * language, it loads one of the fixed home pages into the search fragment's web view, reports a
 * localized site title through the fragment's onPageListener, and shows or hides the URL bar. It
 * reaches both the fragment and the popup through the PopupItemListener it is given. It dismisses
 * that popup at the end of every run.
 */
package ir.valvitra.lib.fragments;

import android.view.View;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

class PopupItemRunnable implements Runnable {

    /**
     * Supplies both the fragment to drive and the popup to close.
     */
    final PopupItemListener listener;
    /**
     * The clicked popup item; only its id is read.
     */
    final View view;

    PopupItemRunnable(PopupItemListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        // Only "fa" and "ar" are handled; for any other language nothing is loaded and the popup
        // is just dismissed.
        if (PersianCheck.langApp.equals("fa")) {
            switch (view.getId()) {
                case R.id.textViewSearch:
                    listener.fragment.loadHomePage("https://lib.efatwa.ir/");
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.search_in_efatwa));
                    // Fixed sites hide the URL bar, which also clears its text.
                    listener.fragment.changeURLLayoutVisibility(false);
                    break;
                case R.id.textViewSearchFatwaLib:
                    listener.fragment.loadHomePage("https://www.eshia.ir");
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.feghaahat));
                    listener.fragment.changeURLLayoutVisibility(false);
                    break;
                case R.id.textViewSearchFeghaahat:
                    listener.fragment.loadHomePage("https://lib.eshia.ir");
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.fegh_lib));
                    listener.fragment.changeURLLayoutVisibility(false);
                    break;
                // Instead of loading a fixed site, this item blanks the page and shows the URL bar
                // so the user can type an address.
                case R.id.textViewSearchMainLib:
                    listener.fragment.webView.loadUrl("about:blank");
                    listener.fragment.changeURLLayoutVisibility(true);
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.others));
                    break;
                case R.id.textViewSearchOthers:
                    listener.fragment.loadHomePage("https://wikifeqh.ir/");
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.wikifegh));
                    listener.fragment.changeURLLayoutVisibility(false);
                    break;
            }
        } else if (PersianCheck.langApp.equals("ar")) {
            switch (view.getId()) {
                case R.id.textViewSearch:
                    listener.fragment.loadHomePage("https://lib.efatwa.ir/");
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.search_in_efatwa_ar));
                    listener.fragment.changeURLLayoutVisibility(false);
                    break;
                case R.id.textViewSearchFatwaLib:
                    listener.fragment.loadHomePage("https://www.eshia.ir");
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.feghaahat_ar));
                    listener.fragment.changeURLLayoutVisibility(false);
                    break;
                case R.id.textViewSearchFeghaahat:
                    listener.fragment.loadHomePage("https://lib.eshia.ir");
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.fegh_lib_ar));
                    listener.fragment.changeURLLayoutVisibility(false);
                    break;
                case R.id.textViewSearchMainLib:
                    listener.fragment.webView.loadUrl("about:blank");
                    listener.fragment.changeURLLayoutVisibility(true);
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.others_ar));
                    break;
                case R.id.textViewSearchOthers:
                    listener.fragment.loadHomePage("https://wikifeqh.ir/");
                    listener.fragment.onPageListener.onDifferentSiteLoaded(listener.fragment.getResources().getString(R.string.without_title));
                    listener.fragment.changeURLLayoutVisibility(false);
                    break;
            }
        }

        // Runs after either branch or neither, so the popup closes even when no id matched.
        listener.popupMenu.dismiss();
    }
}
