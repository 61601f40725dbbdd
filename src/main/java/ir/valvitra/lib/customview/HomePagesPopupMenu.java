/*
 * Builds a dropdown PopupWindow with five fixed text entries, inflating popup_home_pages when
 * PersianCheck.langApp is "fa" and popup_home_pages_ar when it is "ar". Each entry gets the
 * Nassim.ttf typeface and this object as its click handler. onClick hands the tapped view itself
 * to the ItemClickListener, so callers must tell entries apart from that view. For any other
 * language value no window is built and mDropdown stays null.
 */
package ir.valvitra.lib.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

public class HomePagesPopupMenu implements View.OnClickListener {
    private final Context context;
    private final View anchorView;
    private PopupWindow mDropdown;
    /**
     * This listener is optional; clicks are ignored while it is null.
     */
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public HomePagesPopupMenu(View anchorView, Context context) {
        this.anchorView = anchorView;
        this.context = context;

        // The two branches differ only in the inflated layout. The ids looked up below must exist
        // in each layout, or findViewById returns null and the setTypeface calls throw.
        if (PersianCheck.langApp.equals("fa")) {
            //prepare popup view
            LayoutInflater inflater = LayoutInflater.from(context);
            View popupView = inflater.inflate(R.layout.popup_home_pages, null);

            //prepare elements on the popup view
            TextView textViewMainLib = popupView.findViewById(R.id.textViewSearchMainLib);
            TextView textViewFatwaLib = popupView.findViewById(R.id.textViewSearchFatwaLib);
            TextView textViewWikifegh = popupView.findViewById(R.id.textViewSearchWikifegh);
            TextView textViewFeghaahat = popupView.findViewById(R.id.textViewSearchFeghaahat);
            TextView textViewOthers = popupView.findViewById(R.id.textViewSearchOthers);

            // The typeface is loaded from assets on every construction; the font file must be
            // present in assets, or createFromAsset throws.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Nassim.ttf");
            textViewMainLib.setTypeface(typeface);
            textViewFatwaLib.setTypeface(typeface);
            textViewWikifegh.setTypeface(typeface);
            textViewFeghaahat.setTypeface(typeface);
            textViewOthers.setTypeface(typeface);

            textViewMainLib.setOnClickListener(this);
            textViewFatwaLib.setOnClickListener(this);
            textViewWikifegh.setOnClickListener(this);
            textViewFeghaahat.setOnClickListener(this);
            textViewOthers.setOnClickListener(this);

            // The view is measured before the window is created, so it already has a natural size
            // for the WRAP_CONTENT window.
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            mDropdown = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);

            //this drawable is needed on lollipop or above for elevation shadow
            mDropdown.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mDropdown.setElevation(8);
        } else if (PersianCheck.langApp.equals("ar")) {
            //prepare popup view
            LayoutInflater inflater = LayoutInflater.from(context);
            View popupView = inflater.inflate(R.layout.popup_home_pages_ar, null);

            //prepare elements on the popup view
            TextView textViewMainLib = popupView.findViewById(R.id.textViewSearchMainLib);
            TextView textViewFatwaLib = popupView.findViewById(R.id.textViewSearchFatwaLib);
            TextView textViewWikifegh = popupView.findViewById(R.id.textViewSearchWikifegh);
            TextView textViewFeghaahat = popupView.findViewById(R.id.textViewSearchFeghaahat);
            TextView textViewOthers = popupView.findViewById(R.id.textViewSearchOthers);

            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "Nassim.ttf");
            textViewMainLib.setTypeface(typeface);
            textViewFatwaLib.setTypeface(typeface);
            textViewWikifegh.setTypeface(typeface);
            textViewFeghaahat.setTypeface(typeface);
            textViewOthers.setTypeface(typeface);

            textViewMainLib.setOnClickListener(this);
            textViewFatwaLib.setOnClickListener(this);
            textViewWikifegh.setOnClickListener(this);
            textViewFeghaahat.setOnClickListener(this);
            textViewOthers.setOnClickListener(this);

            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            mDropdown = new PopupWindow(
                    popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);

            //this drawable is needed on lollipop or above for elevation shadow
            mDropdown.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mDropdown.setElevation(8);
        }
    }

    /**
     * This requires the "fa" or "ar" branch to have run, since mDropdown is only assigned there;
     * the window opens directly under anchorView.
     */
    public void showPopup() {
        mDropdown.showAsDropDown(anchorView, 0, 0);
    }

    public void dismiss() {
        // The null check lets dismiss be called even when no window was built.
        if (mDropdown != null)
            mDropdown.dismiss();
    }

    @Override
    public void onClick(View v) {
        // The tapped TextView itself is passed, not an index or key, so the listener must identify
        // the entry from the view, for example by its id.
        if (itemClickListener != null)
            itemClickListener.onItemClicked(v);
    }

    /**
     * Implemented by the caller to react to a tapped entry; the popup stays open after a tap
     * unless the caller calls dismiss.
     */
    public interface ItemClickListener {
        void onItemClicked(View v);
    }
}
