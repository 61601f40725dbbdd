/*
 * Lists InboxItem entries in a RecyclerView. A single tap downloads the item and reports it, a
 * popup on each row offers download or delete, and a long press starts multi-select through an
 * AppCompat ActionMode. Rows use a Persian or Arabic layout chosen by PersianCheck.langApp, and
 * the title size comes from the "key_item_font_size" default preference. Selection state
 * (multiSelectMode and selectedItemsPositions) lives in the adapter and is shared by every
 * ItemViewHolder and by actionModeCallbacks. A long press opens the action mode and selects its
 * row, later taps toggle rows, and ending the mode clears the selection and rebinds all rows.
 * Downloads go to FolderPath.APP_MAIN_DIR through MultipleDownloader, and deletes go through
 * DeleteRequest.
 */
package ir.valvitra.lib.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.valvitra.lib.Constants;
import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.models.CustomMenuItem;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.customview.CustomPopupMenu;
import ir.valvitra.lib.models.entities.DownloadURL;
import ir.valvitra.lib.models.entities.InboxItem;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.sharing.SocialMediaShare;
import ir.valvitra.lib.models.xml.FolderPath;
import ir.valvitra.lib.servercommunications.DeleteRequest;
import ir.valvitra.lib.servercommunications.MultipleDownloader;

import java.util.ArrayList;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ItemViewHolder> {

    private ArrayList<InboxItem> inboxItems;
    private Context context;
    private ClickListener clickListener;
    private LayoutInflater inflater;
    /**
     * Holds 18 sp only until the constructor replaces it with the preference value. It is fixed
     * for the adapter's life after that.
     */
    private int textSize = 18;
    private Typeface itemTypeface;
    /**
     * Set only in onLongClick, at the same moment multiSelectMode becomes true. selectItem uses it
     * only while that flag is set.
     */
    private ActionMode actionMode;
    private boolean multiSelectMode = false;
    /**
     * Stores adapter positions, not items, so they index inboxItems directly. A position appears
     * at most once, because selectItem removes a position that is already present and select-all
     * clears the list before refilling it.
     */
    private ArrayList<Integer> selectedItemsPositions = new ArrayList<>();

    public InboxAdapter(ArrayList<InboxItem> inboxItems, Context context, ClickListener clickListener) {
        this.inboxItems = inboxItems;
        this.clickListener = clickListener;
        this.context = context;
        itemTypeface = Typeface.createFromAsset(context.getAssets(), "Nassim.ttf");
        inflater = LayoutInflater.from(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, so "20" gives 20 sp. A value that is not an
        // integer makes parseInt throw NumberFormatException here.
        textSize = Integer.parseInt(sp.getString("key_item_font_size", "18"));
    }

    /**
     * Only swaps the list reference and sends no notify call. The caller must notify the adapter
     * after it.
     */
    public void setItems(ArrayList<InboxItem> inboxItems) {
        this.inboxItems = inboxItems;
    }

    @Override
    public InboxAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        InboxAdapter.ItemViewHolder viewHolder;
        // Any language other than "fa" or "ar" throws IllegalArgumentException.
        // PersianCheck.langApp must therefore be set before the first row is created.
        if (PersianCheck.langApp.equals("fa")) {
            View view = inflater.inflate(R.layout.item_inbox, parent, false);
            viewHolder = new ItemViewHolder(view);
        } else if (PersianCheck.langApp.equals("ar")) {
            View view = inflater.inflate(R.layout.item_inbox_ar, parent, false);
            viewHolder = new ItemViewHolder(view);
        } else {
            throw new IllegalArgumentException("Unsupported language: " + PersianCheck.langApp);
        }

        // Adjust the text size as needed
        if (viewHolder.textViewInboxItemTitle != null) {
            viewHolder.textViewInboxItemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final InboxAdapter.ItemViewHolder holder, int position) {
        // setupView also resets the download status and the background for every bind. A recycled
        // holder would otherwise keep the previous row's progress bar and selection colour.
        holder.setupView(inboxItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return inboxItems.size();
    }


    private void sendMarkViaIntent(Mark mark) {
        SocialMediaShare socialMediaShare = new SocialMediaShare(context);
        ArrayList<Mark> marks = new ArrayList<>();
        marks.add(mark);
        socialMediaShare.sendMarksViaIntent(marks);
    }

    /** One delete request for this item; the row goes once the server has removed it. */
    private void deleteInboxItem(final InboxItem inboxItem) {
        // The server identifies the item by file ID and save time. On success the object itself is
        // removed from the list rather than a position. On failure a toast appears only for "fa"
        // or "ar"; other languages get no message.
        new DeleteRequest().deleteInboxItem(inboxItem.getFileID(), inboxItem.getSaveTime(), new DeleteRequest.Callback() {
            @Override
            public void onSuccess(String msg) {
                inboxItems.remove(inboxItem);
                notifyDataSetChanged();
            }

            @Override
            public void onFailure(String msg) {
                if (PersianCheck.langApp.equals("fa")){
                    Toast.makeText(context, context.getString(R.string.error_deleteing), Toast.LENGTH_SHORT).show();

                }
                else if (PersianCheck.langApp.equals("ar")){
                    Toast.makeText(context, context.getString(R.string.error_deleteing_ar), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Lets the host end multi-select. Finishing the mode runs onDestroyActionMode, which clears
     * the selection. If no action mode was ever started, this does nothing.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void disableActionMode() {
    }

    /**
     * The three download display states, which changeItemStatus maps onto the status icon and the
     * progress bar.
     */
    public enum ItemStatus {
        NONE, LOADING, DOWNLOADED
    }

    /**
     * One callback object shared by every action mode this adapter starts in onLongClick.
     */
    ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {
        // Makes Select All a toggle: the first press selects every row and the second clears them.
        // onDestroyActionMode resets it.
        private boolean selectAllClicked = false;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The host hears that the action mode is active before the menu for the current
            // language is inflated.
            clickListener.onActionModeStateChanged(true);

            if (PersianCheck.langApp.equals("fa")) {
                mode.getMenuInflater().inflate(R.menu.inbox_action_mode, menu);
            } else if (PersianCheck.langApp.equals("ar")) {
                mode.getMenuInflater().inflate(R.menu.inbox_action_mode_ar, menu);
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.actionSelectAll:
                    // Example: with 5 items, the first press gives [0,1,2,3,4] and the title " 5".
                    // The second press leaves the list empty and the title " 0", and the mode
                    // stays open because nothing here finishes it.
                    selectedItemsPositions.clear();

                    if (!selectAllClicked) {
                        for (int i = 0; i < inboxItems.size(); i++) {
                            selectedItemsPositions.add(i);
                        }
                    }

                    selectAllClicked = !selectAllClicked;

                    actionMode.setTitle(" " + selectedItemsPositions.size());

                    notifyDataSetChanged();


                    break;

                case R.id.actionCancel:
                    mode.finish();
                    if (selectedItemsPositions.size() != 0)
                        notifyDataSetChanged();
                    break;

                case R.id.actionDelete:

                    // Each selected position sends its own delete request with the item object
                    // looked up now. Each success callback then removes its own object, and rows
                    // disappear one by one as replies come back.
                    for (int position : selectedItemsPositions) {
                        deleteInboxItem(inboxItems.get(position));
                    }
                    // Ending the mode clears the selection through onDestroyActionMode.
                    mode.finish();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets all shared selection state so the next long press starts fresh. The
            // notifyDataSetChanged below rebinds every row, and update then paints each one white
            // because multiSelectMode is now false.
            multiSelectMode = false;
            selectAllClicked = false;

            clickListener.onActionModeStateChanged(false);

            selectedItemsPositions.clear();
            notifyDataSetChanged();
        }
    };


    /**
     * Host callbacks: a normal tap on a row, and the action mode starting or ending.
     */
    public interface ClickListener {
        public void onInboxItemClicked(int position);

        public void onActionModeStateChanged(boolean isActive);
    }


    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        protected TextView textViewInboxItemTitle, textViewSentDate, textViewSentHour,textViewSender;
        protected ImageView imageViewStatus;
        protected ProgressBar progressBar;
        protected ImageButton imageButtonOption;
        protected CardView cardViewInboxItem;
        protected View itemView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            textViewInboxItemTitle = itemView.findViewById(R.id.textViewInboxItemTitle);
            textViewSentDate = itemView.findViewById(R.id.textViewSentDate);
            imageViewStatus = itemView.findViewById(R.id.imageViewStatus);
            progressBar = itemView.findViewById(R.id.progressBar);
            textViewSentHour = itemView.findViewById(R.id.textViewSentHour);
            textViewSender = itemView.findViewById(R.id.textViewSender);
            imageButtonOption = itemView.findViewById(R.id.imageButtonOption);
            cardViewInboxItem = itemView.findViewById(R.id.cardViewInboxItem);

            textViewInboxItemTitle.setTypeface(itemTypeface);

            imageButtonOption.setOnClickListener(this);
            cardViewInboxItem.setOnClickListener(this);
            // Only the card takes long presses, so multi-select can only start from the card body.
            // The option button reacts to taps alone.
            cardViewInboxItem.setOnLongClickListener(this);

            this.itemView = itemView;
        }

        /**
         * Toggles one position and keeps the action mode title at the selection count. Example:
         * with [2] selected, tapping row 2 again leaves [], and the action mode finishes instead
         * of showing " 0". Outside multi-select it does nothing.
         */
        void selectItem(int position) {

            if (multiSelectMode) {
                if (selectedItemsPositions.contains(position)) {
                    removeFromSelecteds(position);
                } else {
                    addToSelecteds(position);
                }

                if (selectedItemsPositions.size() == 0) {
                    actionMode.finish();
                } else {
                    actionMode.setTitle(" " + selectedItemsPositions.size());
                }
            }
        }

        void addToSelecteds(final int position) {
            selectedItemsPositions.add(position);

            cardViewInboxItem.setCardBackgroundColor(Color.LTGRAY);
        }

        void removeFromSelecteds(int position) {
            // The Integer cast makes this call remove(Object), which removes the value rather than
            // the element at that index. With [1,4], it removes the value 1 and leaves [4],
            // whereas remove(1) would drop index 1 and leave [1].
            selectedItemsPositions.remove((Integer) position);

            cardViewInboxItem.setCardBackgroundColor(Color.WHITE);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cardViewInboxItem:
                    // In multi-select a tap only toggles selection. Otherwise the download and the
                    // host callback are posted on G.handler to run after Constants.RIPPLE_DELAY.
                    if (multiSelectMode) {
                        selectItem(getAdapterPosition());
                    } else {
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                downloadInboxItem();
                                // The position is read when the posted call runs, not at the tap.
                                clickListener.onInboxItemClicked(getAdapterPosition());
                            }
                        }, Constants.RIPPLE_DELAY);
                    }
                    break;

                case R.id.imageButtonHasComment:
                    if (multiSelectMode)
                        return;


                    break;
                case R.id.imageButtonOption:
                    showPopupMenu();
                    break;
            }
        }

        private void downloadInboxItem() {
            ArrayList<DownloadURL> urls = new ArrayList<>();
            InboxItem inboxItem = inboxItems.get(getAdapterPosition());
            // The file name is the title with slashes replaced, plus ".xml". For example, the
            // title "a/b" gives "a_b.xml".
            urls.add(new DownloadURL(inboxItem.getUrl(), toFileName(inboxItem.getTitle()) + ".xml"));
            new MultipleDownloader(FolderPath.APP_MAIN_DIR, urls, new MultipleDownloader.DownloadCallback() {
                @Override
                public void onFinished() {
                    changeItemStatus(ItemStatus.DOWNLOADED);
                }

                @Override
                public void onProgress(int percentage) {
                    Log.i("TAG12", "progresssss: " + percentage);
                }

                @Override
                public void onError(String msg) {
                    changeItemStatus(ItemStatus.NONE);
                }
            }).start();

            // After the download starts, the row shows the progress bar. onFinished switches it to
            // the status icon, and onError hides both.
            changeItemStatus(ItemStatus.LOADING);
        }

        private String toFileName(String title) {
            // String.valueOf turns a null title into the text "null". Both forward slashes and
            // backslashes become underscores, so "x\\y" gives "x_y".
            return String.valueOf(title).replace('/', '_').replace('\\', '_');
        }

        /**
         * LOADING shows only the progress bar, DOWNLOADED only the icon, and NONE neither.
         * INVISIBLE keeps each view's layout space, so the row does not shift.
         */
        private void changeItemStatus(ItemStatus itemStatus) {
            switch (itemStatus) {
                case LOADING:
                    imageViewStatus.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case DOWNLOADED:
                    imageViewStatus.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case NONE:
                    imageViewStatus.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        private void showMarkComment(final int position, ImageButton imageButton) {

        }

        @Override
        public boolean onLongClick(View view) {
            // Only the first long press starts the action mode; later ones are just consumed.
            // Returning true keeps the long press from also firing a click.
            if (!multiSelectMode) {
                multiSelectMode = true;
                int position = getAdapterPosition();

                // The view's context must be an AppCompatActivity, or this cast throws
                // ClassCastException.
                actionMode = ((AppCompatActivity) view.getContext()).startSupportActionMode(actionModeCallbacks);

                selectItem(position);
            }

            return true;
        }

        /**
         * Repaints the card from the shared selection state: light grey for a selected position,
         * white otherwise or outside multi-select.
         */
        public void update(int position) {
            if (multiSelectMode) {
                if (!selectedItemsPositions.contains(position)) {
                    cardViewInboxItem.setCardBackgroundColor(Color.WHITE);
                } else {
                    cardViewInboxItem.setCardBackgroundColor(Color.LTGRAY);
                }
            } else {
                cardViewInboxItem.setCardBackgroundColor(Color.WHITE);
            }
        }

        public void setupView(InboxItem inboxItem, int position) {

            textViewInboxItemTitle.setText(inboxItem.getTitle());
            textViewSender.setText(inboxItem.getFrom());
            // The save-time string is shown as the date. The same value is sent to the server when
            // the item is deleted.
            textViewSentDate.setText(inboxItem.getSaveTime());
            changeItemStatus(ItemStatus.NONE);

            update(position);
        }

        /**
         * Menu entries are added only for "fa" and "ar". The ids "DOWNLOAD" and "DELETE" stay the
         * same across languages, so the click switch below works for both.
         */
        public void showPopupMenu() {
            ArrayList<CustomMenuItem> items = new ArrayList<>();
            if (PersianCheck.langApp.equals("fa")) {
                items.add(new CustomMenuItem(context.getString(R.string.download), R.drawable.download_icon, "DOWNLOAD"));
                items.add(new CustomMenuItem(context.getString(R.string.delete), R.drawable.ic_delete_black, "DELETE"));
            } else if (PersianCheck.langApp.equals("ar")) {
                items.add(new CustomMenuItem(context.getString(R.string.download_ar), R.drawable.download_icon, "DOWNLOAD"));
                items.add(new CustomMenuItem(context.getString(R.string.delete_ar), R.drawable.ic_delete_black, "DELETE"));
            }
            CustomPopupMenu popupMenu = new CustomPopupMenu(imageButtonOption, context, items);
            popupMenu.setItemClickListener(new CustomPopupMenu.ItemClickListener() {
                @Override
                public void onItemClicked(String id) {
                    switch (id) {
                        case "DOWNLOAD":
                            downloadInboxItem();
                            break;
                        case "DELETE":
                            // The position is read when the menu item is clicked, so the item
                            // deleted is the one at that row then.
                            deleteInboxItem(inboxItems.get(getAdapterPosition()));
                            break;
                    }
                }
            });
            popupMenu.showPopup();
        }
    }
}
