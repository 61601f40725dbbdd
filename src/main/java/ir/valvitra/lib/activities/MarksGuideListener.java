/*
 * Tap-target listener for the marks guide: cancelling stores false for both GO_TO_MARKS_GUIDE and
 * GUID_ENABLED and stays on screen, while clicking clears only GO_TO_MARKS_GUIDE and finishes the
 * activity.
 */
package ir.valvitra.lib.activities;

import com.getkeepsafe.taptargetview.TapTargetView;

import ir.valvitra.lib.util.SharedPrefs;

class MarksGuideListener extends TapTargetView.Listener {
    final SearchAndMarkActivity activity;
    final SharedPrefs sharedPrefs;

    MarksGuideListener(SearchAndMarkActivity activity, SharedPrefs sharedPrefs) {
        this.activity = activity;
        this.sharedPrefs = sharedPrefs;
    }

    @Override
    public void onTargetCancel(TapTargetView view) {
        super.onTargetCancel(view);

        sharedPrefs.putBoolean("GO_TO_MARKS_GUIDE", false);
        sharedPrefs.putBoolean("GUID_ENABLED", false);
    }

    @Override
    public void onTargetClick(TapTargetView view) {
        super.onTargetClick(view);

        sharedPrefs.putBoolean("GO_TO_MARKS_GUIDE", false);
        activity.finish();
    }
}
