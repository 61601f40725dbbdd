/*
 * When the user cancels a guide target, this tap-target listener stores GUID_ENABLED as false,
 * which turns off guides gated on that flag, such as the mark-tab prompt in SearchAndMarkActivity;
 * clicks keep default handling.
 */
package ir.valvitra.lib.activities;

import com.getkeepsafe.taptargetview.TapTargetView;

import ir.valvitra.lib.util.SharedPrefs;

class GuideEnabledCancelListener extends TapTargetView.Listener {
    final SearchAndMarkActivity activity;
    final SharedPrefs sharedPrefs;

    GuideEnabledCancelListener(SearchAndMarkActivity activity, SharedPrefs sharedPrefs) {
        this.activity = activity;
        this.sharedPrefs = sharedPrefs;
    }

    @Override
    public void onTargetCancel(TapTargetView view) {
        super.onTargetCancel(view);
        sharedPrefs.putBoolean("GUID_ENABLED", false);
    }
}
