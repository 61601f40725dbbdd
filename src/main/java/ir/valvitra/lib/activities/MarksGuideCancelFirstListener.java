/*
 * Listener for a guide target gated by GO_TO_MARKS_GUIDE. A click clears that flag and finishes
 * the activity; a cancel clears it and GUID_ENABLED too but leaves the activity open, so callers
 * checking either flag skip this prompt afterwards.
 */
package ir.valvitra.lib.activities;

import com.getkeepsafe.taptargetview.TapTargetView;

import ir.valvitra.lib.util.SharedPrefs;

class MarksGuideCancelFirstListener extends TapTargetView.Listener {
    final SearchAndMarkActivity activity;
    final SharedPrefs sharedPrefs;

    MarksGuideCancelFirstListener(SearchAndMarkActivity activity, SharedPrefs sharedPrefs) {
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
