/*
 * Handles the end of a marks guide step in two ways: a click clears GO_TO_MARKS_GUIDE and closes
 * the activity, while a cancel clears GO_TO_MARKS_GUIDE and GUID_ENABLED, turning guides off
 * without leaving the screen.
 */
package ir.valvitra.lib.activities;

import com.getkeepsafe.taptargetview.TapTargetView;

import ir.valvitra.lib.util.SharedPrefs;

class MarksGuideDismissListener extends TapTargetView.Listener {
    final SearchAndMarkActivity activity;
    final SharedPrefs sharedPrefs;

    MarksGuideDismissListener(SearchAndMarkActivity activity, SharedPrefs sharedPrefs) {
        this.activity = activity;
        this.sharedPrefs = sharedPrefs;
    }

    @Override
    public void onTargetClick(TapTargetView view) {
        super.onTargetClick(view);

        sharedPrefs.putBoolean("GO_TO_MARKS_GUIDE", false);
        activity.finish();
    }

    @Override
    public void onTargetCancel(TapTargetView view) {
        super.onTargetCancel(view);

        sharedPrefs.putBoolean("GO_TO_MARKS_GUIDE", false);
        sharedPrefs.putBoolean("GUID_ENABLED", false);
    }
}
