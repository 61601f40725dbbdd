/*
 * Tap-target listener that always clears GO_TO_MARKS_GUIDE. On click it then finishes the hosting
 * activity; on cancel it instead also writes GUID_ENABLED as false and keeps the activity running,
 * disabling flag-gated guides.
 */
package ir.valvitra.lib.activities;

import com.getkeepsafe.taptargetview.TapTargetView;

import ir.valvitra.lib.util.SharedPrefs;

class MarksGuideFinishListener extends TapTargetView.Listener {
    final SearchAndMarkActivity activity;
    final SharedPrefs sharedPrefs;

    MarksGuideFinishListener(SearchAndMarkActivity activity, SharedPrefs sharedPrefs) {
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
