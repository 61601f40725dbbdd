/*
 * Shows TapTargetView spotlight overlays on an activity, all with the same colors, text sizes,
 * shadow and Nassim.ttf typeface loaded from the app's assets. Two methods wait for the target
 * view's next pre-draw pass, when its size and position are known, before showing the overlay. The
 * third shows the overlay at once and relies on the view already being laid out. The listener
 * passed in receives the overlay's events.
 */
package ir.valvitra.lib.util;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewTreeObserver;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import ir.valvitra.lib.R;

public class TapTargetHelper {

    public static void showCircularTapTarget(final Activity activity, final View targetView, final String title, final String description, TapTargetView.Listener tapTargetListener) {
        targetView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the overlay appear only once; otherwise every
                // later frame would open another overlay.
                targetView.getViewTreeObserver().removeOnPreDrawListener(this);

                // The target radius is half of the view's smaller side, so a 120 by 80 view gets
                // 40.
                TapTargetView.showFor(activity, TapTarget
                        .forView(targetView, title, description)
                        .outerCircleColor(R.color.colorAccent)
                        .outerCircleAlpha(0.8F)
                        .targetCircleColor(R.color.colorPrimaryLight)
                        .titleTextSize(22)
                        .descriptionTextSize(19)
                        .textColor(android.R.color.black)
                        .textTypeface(Typeface.createFromAsset(activity.getAssets(), "Nassim.ttf"))
                        .dimColor(R.color.colorPrimaryLight)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(false)
                        .transparentTarget(false)
                        .targetRadius(Math.min(targetView.getWidth(), targetView.getHeight())/2)
                        , tapTargetListener);

                // Returning true lets the pending frame draw as usual.
                return true;
            }
        });
    }

    /**
     * targetView only supplies the moment of the next pre-draw. The highlight itself is placed
     * near the screen's centre with the radius given by the caller.
     */
    public static void showCircularTapInMiddle(final Activity activity, final View targetView, final int radius, final String title, final String description, TapTargetView.Listener tapTargetListener) {
        targetView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                targetView.getViewTreeObserver().removeOnPreDrawListener(this);

                int centerX = activity.getResources().getDisplayMetrics().widthPixels / 2;
                int centerY = activity.getResources().getDisplayMetrics().heightPixels / 2;
                // A 20 by 20 box starting at the centre point, such as (540, 960, 560, 980) on a
                // 1080 by 1920 display, so the target's middle lies 10 pixels right of and below
                // the exact centre.
                Rect rect = new Rect(centerX, centerY, centerX+20, centerY+20);
                TapTargetView.showFor(activity, TapTarget
                        .forBounds(rect, title, description)
                        .outerCircleColor(R.color.colorAccent)
                        .outerCircleAlpha(0.8F)
                        .targetCircleColor(R.color.colorPrimaryLight)
                        .titleTextSize(22)
                        .descriptionTextSize(19)
                        .textColor(android.R.color.black)
                        .textTypeface(Typeface.createFromAsset(activity.getAssets(), "Nassim.ttf"))
                        .dimColor(R.color.colorPrimaryLight)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(false)
                        .transparentTarget(false)
                        .targetRadius(radius)
                        , tapTargetListener);

                return true;
            }
        });
    }
    /**
     * There is no wait for layout here. If the view has not been measured yet, its width and
     * height are 0 and the target radius becomes 0, so call this only once the view is laid out.
     */
    public static void showCircularTapTargetRightAway(final Activity activity, final View targetView, final String title, final String description, TapTargetView.Listener tapTargetListener) {


                TapTargetView.showFor(activity, TapTarget
                        .forView(targetView, title, description)
                        .outerCircleColor(R.color.colorAccent)
                        .outerCircleAlpha(0.8F)
                        .targetCircleColor(R.color.colorPrimaryLight)
                        .titleTextSize(22)
                        .descriptionTextSize(19)
                        .textColor(android.R.color.black)
                        .textTypeface(Typeface.createFromAsset(activity.getAssets(), "Nassim.ttf"))
                        .dimColor(R.color.colorPrimaryLight)
                        .drawShadow(true)
                        .cancelable(true)
                        .tintTarget(false)
                        .transparentTarget(false)
                        .targetRadius(Math.min(targetView.getWidth(), targetView.getHeight())/2)
                        , tapTargetListener);

    }
}
