/*
 * Binds a list of CustomMenuItem objects to rows inflated from item_popup, showing each item's
 * title and icon, and forwards row taps to a ClickListener. The adapter keeps the caller's list
 * rather than a copy, and the inner view holder reads that same list at tap time to find the
 * tapped item. Disabled items are drawn greyed, and their taps are dropped before they reach the
 * listener.
 */
package ir.valvitra.lib.adapters.popups;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.models.CustomMenuItem;

import java.util.ArrayList;

public class MenuItemsAdapter extends RecyclerView.Adapter<MenuItemsAdapter.MenuItemViewHolder> {

    private Context context;
    private ClickListener clickListener;
    private ArrayList<CustomMenuItem> items;
    private LayoutInflater inflater;

    public MenuItemsAdapter(Context context, ArrayList<CustomMenuItem> items, ClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(context);
        // The list is stored by reference, so any later change to it must be followed by the usual
        // RecyclerView notify calls before it shows up.
        this.items = items;
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_popup, parent, false);
        return new MenuItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder holder, int position) {
        CustomMenuItem item = items.get(position);
        holder.textViewTitle.setText(item.getTitle());
        holder.imageViewIcon.setBackgroundResource(item.getIconResource());
        // Disabled rows get light grey text and enabled rows black; every bind sets the colour, so
        // a recycled holder never keeps a stale one.
        holder.textViewTitle.setTextColor(item.isDisabled() ? Color.LTGRAY : Color.BLACK);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ClickListener {
        void onItemClicked(CustomMenuItem customMenuItem);
    }

    class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView imageViewIcon;
        TextView textViewTitle;

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            imageViewIcon = itemView.findViewById(R.id.imageViewIcon);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            CustomMenuItem item = items.get(getAdapterPosition());
            // Taps on disabled items never reach the listener.
            if (!item.isDisabled())
                clickListener.onItemClicked(item);
        }
    }
}
