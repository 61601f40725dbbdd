/*
 * Tap-target listener whose only added behaviour is on cancel: it stores GUID_ENABLED as false, so
 * guides checking that flag stop appearing, while target clicks fall through to TapTargetView's
 * default listener.
 */
package ir.valvitra.lib.activities;

import com.getkeepsafe.taptargetview.TapTargetView;

import ir.valvitra.lib.util.SharedPrefs;

class GuideEnabledOnlyCancelListener extends TapTargetView.Listener {
    final SearchAndMarkActivity activity;
    final SharedPrefs sharedPrefs;

    GuideEnabledOnlyCancelListener(SearchAndMarkActivity activity, SharedPrefs sharedPrefs) {
        this.activity = activity;
        this.sharedPrefs = sharedPrefs;
    }

    @Override
    public void onTargetCancel(TapTargetView view) {
        super.onTargetCancel(view);
        sharedPrefs.putBoolean("GUID_ENABLED", false);
    }
}
