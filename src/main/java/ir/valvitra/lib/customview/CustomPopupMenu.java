/*
 * Shows a list of CustomMenuItem entries in a dropdown PopupWindow anchored under a view. The
 * constructor inflates the popup layout, wires a RecyclerView with a divider and a
 * MenuItemsAdapter that reports taps back to this class, and builds the window; showPopup then
 * displays it. On a tap, the item's key goes to the ItemClickListener and the window closes, both
 * after a delay on the main thread.
 */
package ir.valvitra.lib.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.valvitra.lib.Constants;
import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.SimpleDividerItemDecoration;
import ir.valvitra.lib.adapters.models.CustomMenuItem;
import ir.valvitra.lib.adapters.popups.MenuItemsAdapter;
import ir.valvitra.lib.application.G;

import java.util.ArrayList;

public class CustomPopupMenu implements MenuItemsAdapter.ClickListener {
    private final Context context;
    private final View anchorView;
    private View popupView;
    private PopupWindow mDropdown;
    /**
     * This listener receives only the key of the tapped item. It must be set before any item is
     * tapped, because the delayed runnable calls it without a check.
     */
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public CustomPopupMenu(View anchorView, Context context, ArrayList<CustomMenuItem> items) {
        this.anchorView = anchorView;
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        popupView = inflater.inflate(R.layout.popup_folder_item, null);
        RecyclerView recyclerView = popupView.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(context));
        MenuItemsAdapter adapter = new MenuItemsAdapter(context, items, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        // Passing UNSPECIFIED as the whole spec lets the view take its natural size before the
        // window is built around it.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // The final true makes the window focusable.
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


    public PopupWindow getDropdown() {
        return mDropdown;
    }

    public View getPopupView() {
        return popupView;
    }

    public void showPopup() {
        mDropdown.showAsDropDown(anchorView, 0, 0);
    }

    public void dismiss() {
        if (mDropdown != null)
            mDropdown.dismiss();
    }

    @Override
    public void onItemClicked(final CustomMenuItem customMenuItem) {
        //report the click and dismiss the popup after a short delay
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs on the main looper through G.handler, so both the listener call and
                // dismiss happen on the UI thread once the delay has passed.
                itemClickListener.onItemClicked(customMenuItem.getKey());
                dismiss();
            }
        }, Constants.RIPPLE_DELAY);

    }

    public interface ItemClickListener {
        void onItemClicked(String key);
    }
}
