/*
 * Shows an already built PopupWindow at the anchor's left edge when run. The vertical position is
 * worked out from the anchor's on-screen location and the popup view's current height.
 */
package ir.valvitra.lib;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

// Positions the popup just above the anchor and shows it.
class PopupPositioner implements Runnable {
    final Text owner;
    final View anchorView;
    final PopupWindow popup;
    final View popupView;

    PopupPositioner(Text text, View anchorView, PopupWindow popup, View popupView) {
        this.owner = text;
        this.anchorView = anchorView;
        this.popup = popup;
        this.popupView = popupView;
    }

    @Override
    public void run() {
        int[] loc = new int[2];
        anchorView.getLocationOnScreen(loc);
        int x = loc[0];
        // Example: an anchor top at y=900 and a popup height of 150 give y=900-150-10=740, which
        // leaves a 10 px gap.
        int y = loc[1] - popupView.getHeight() - 10;
        popup.showAtLocation(anchorView, Gravity.TOP | Gravity.START, x, y);
    }
}
