/*
 * Backs a RecyclerView list of Mark entities that mixes ordinary marks with headings and
 * paragraphs, choosing one of two view holders per row from Mark.isHeading. Rows bind straight
 * from the shared marks list. Deletes, comment edits, colour changes and drag reorders write to
 * Realm inside transactions on the adapter's default Realm instance. A long press starts a support
 * ActionMode whose callback drives multi-selection; the callback and the view holders share
 * selectedItemsPositions and multiSelectMode, and onDestroyActionMode resets both. Opening items,
 * creating headings, and copying or moving marks are handed to the ClickListener supplied at
 * construction.
 */
package ir.valvitra.lib.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import ir.valvitra.lib.Constants;
import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.models.CustomMenuItem;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.customview.CustomPopupMenu;
import ir.valvitra.lib.customview.HPos;
import ir.valvitra.lib.customview.VPos;
import ir.valvitra.lib.fragments.ChangeColorDialog;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.sharing.SocialMediaShare;
import ir.valvitra.lib.util.DateUtil;
import ir.valvitra.lib.util.PersianCalendar;
import ir.valvitra.lib.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;

public class MarksAdapter extends RecyclerView.Adapter<MarksAdapter.ItemViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats TYPE_MARK as a mark
     * row and any other value as a heading row.
     */
    private static final int TYPE_MARK = 311;
    private static final int TYPE_HEADING = 312;
    private final LayoutInflater inflater;
    /**
     * Default Realm instance taken when the adapter is created; every change to a Mark in this
     * adapter happens between beginTransaction and commitTransaction on it.
     */
    private Realm realm = Realm.getDefaultInstance();
    /**
     * Backing list held by reference; remove, add and set calls here change the caller's list
     * object, and getItemCount and binding read it directly.
     */
    private ArrayList<Mark> marks;
    private ClickListener clickListener;
    private Context context;
    private Typeface itemTypeface;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Item text size in sp; the constructor replaces it with the key_item_font_size preference,
     * which defaults to the string "18".
     */
    private int textSize = 18;
    /**
     * When false, the action mode inflates the menu variant without delete, a long press starts no
     * drag, and the structural popup entries are passed !editable.
     */
    private boolean editable = true;
    /**
     * Set by the first long press and cleared only in onDestroyActionMode; while set, taps on a
     * card toggle selection instead of opening the item.
     */
    private boolean multiSelectMode = false;
    /**
     * These are adapter positions, not marks, so they index into the marks list as it stands.
     * Share, delete, copy, move and recolour all resolve them by index into marks.
     */
    private ArrayList<Integer> selectedItemsPositions = new ArrayList<>();
    /**
     * Assigned on long press; selectItem and select-all write the selection count into its title,
     * and finishActionMode ends it.
     */
    private ActionMode actionMode;
    /**
     * Callback for the selection mode started in onLongClick. Its menu actions read
     * selectedItemsPositions, and onDestroyActionMode resets the selection state however the mode
     * ends.
     */
    ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {

        // Select-all toggle: the first press selects every row and the next press clears the
        // selection; onDestroyActionMode sets it back to false.
        private boolean selectAllClicked = false;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Tells the host that selection has begun; the matching false call comes from
            // onDestroyActionMode.
            clickListener.onActionModeStateChanged(true);
            // The menu resource depends on PersianCheck.langApp ("fa" or "ar") and on editable;
            // for any other language value no menu is inflated.
            if(PersianCheck.langApp.equals("fa")) {
                mode.getMenuInflater().inflate(editable ? R.menu.multi_selection_menu : R.menu.multi_selection_menu_no_delete, menu);
            }
            else if(PersianCheck.langApp.equals("ar")){
                mode.getMenuInflater().inflate(editable ? R.menu.multi_selection_menu_ar : R.menu.multi_selection_menu_no_delete_ar, menu);
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed after it was created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

            switch (menuItem.getItemId()) {

                case R.id.actionCancel:
                    // Finishing the mode runs onDestroyActionMode, which clears
                    // selectedItemsPositions and resets multiSelectMode.
                    mode.finish();
                    if (selectedItemsPositions.size() != 0)
                        notifyDataSetChanged();
                    break;

                case R.id.actionSend:
                    // Marks are collected in selection order, which is the order they were tapped
                    // rather than list order, and are shared together in one SocialMediaShare
                    // call.
                    ArrayList<Mark> selectedMarksForSend = new ArrayList<>();
                    for (int pos : selectedItemsPositions)
                        selectedMarksForSend.add(marks.get(pos));
                    new SocialMediaShare(context).sendMarksViaIntent(selectedMarksForSend);
                    break;

                case R.id.actionDelete:
                    // All selected marks are deleted inside one transaction so they commit
                    // together, and leave the list from the highest position down. Finishing the
                    // mode then clears the selection and redraws through onDestroyActionMode.
                    Collections.sort(selectedItemsPositions, Collections.reverseOrder());
                    realm.beginTransaction();
                    // Going from the highest index down keeps lower indexes valid. For example,
                    // with 2 and 5 selected, removing 5 first leaves index 2 on the same mark.
                    for (int pos : selectedItemsPositions)
                        marks.remove(pos).deleteFromRealm();
                    realm.commitTransaction();
                    mode.finish();
                    break;

                case R.id.actionCopy:
                    // The host receives the live selection list, not a copy, and it is the same
                    // ArrayList that onDestroyActionMode later clears.
                    clickListener.onCopyMarks(selectedItemsPositions);
                    break;

                case R.id.actionMove:
                    clickListener.onMoveMarks(selectedItemsPositions);
                    break;

                case R.id.actionChangeColor:
                    final ChangeColorDialog chgColorDialog = new ChangeColorDialog();
                    // The dialog answers later, so the positions are copied now;
                    // onDestroyActionMode may clear the live list before a colour is chosen.
                    final ArrayList<Integer> tempSelectedPositions = new ArrayList<>(selectedItemsPositions);
                    chgColorDialog.setListener(new ChangeColorDialog.OnOptionClicked() {
                        @Override
                        public void onColorSelected(int selectedColorTag) {
                            // Every selected mark gets the same colour tag within one Realm
                            // transaction.
                            realm.beginTransaction();
                            for (int pos : tempSelectedPositions) {
                                marks.get(pos).setColorTag(selectedColorTag);
                            }
                            realm.commitTransaction();
                        }

                        @Override
                        public void onDialogDismissed() {

                        }
                    });
                    chgColorDialog.showDialog(context);
                    break;

                case R.id.actionSelectAll:
                    // The selection is rebuilt each time. With three rows, the first press selects
                    // 0, 1 and 2. The second press leaves it empty and sets the title to " 0", and
                    // the mode stays open, unlike selectItem, which finishes the mode at zero.
                    selectedItemsPositions.clear();
                    if (!selectAllClicked) {
                        for (int i = 0; i < marks.size(); i++) {
                            selectedItemsPositions.add(i);
                        }
                    }
                    selectAllClicked = !selectAllClicked;
                    actionMode.setTitle(" " + selectedItemsPositions.size());
                    notifyDataSetChanged();
                    break;

            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets all selection state so the next long press starts fresh; notifyDataSetChanged
            // then rebinds every row, and update() paints each one unselected.
            multiSelectMode = false;
            selectAllClicked = false;
            clickListener.onActionModeStateChanged(false);
            selectedItemsPositions.clear();
            notifyDataSetChanged();
        }
    };

    /**
     * Loads the row typeface from the Nassim.ttf asset and reads the font size preference. Because
     * that preference is stored as a string, a non-numeric value makes Integer.parseInt throw
     * NumberFormatException here.
     */
    public MarksAdapter(ArrayList<Mark> marks, Context context, ClickListener clickListener, ItemTouchHelper itemTouchHelper, boolean editable) {
        this.marks = marks;
        this.clickListener = clickListener;
        this.context = context;
        this.itemTypeface = Typeface.createFromAsset(context.getAssets(), "Nassim.ttf");
        this.itemTouchHelper = itemTouchHelper;
        this.editable = editable;
        this.inflater = LayoutInflater.from(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        textSize = Integer.parseInt(pref.getString("key_item_font_size", "18"));
    }

    /**
     * Replaces the backing list without notifying the RecyclerView, so the caller must trigger a
     * refresh for the change to show.
     */
    public void setMarks(ArrayList<Mark> marks) {
        this.marks = marks;
    }

    /**
     * Host callbacks; every position passed is an index into marks at the moment of the call.
     */
    public interface ClickListener {
        void onMarkClicked(int position);

        void onCopyMarks(ArrayList<Integer> selectedPositions);

        void onMoveMarks(ArrayList<Integer> selectedPositions);

        void onActionModeStateChanged(boolean state);

        void onEditHeadingOnPosition(int position, View view);

        /**
         * paragraph is true for the add-paragraph action and false for add-heading.
         */
        void onCreateHeadingOnPosition(int position, boolean paragraph);

        void onOpenSearchAndMarkWithPreferredOrder(int position);
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        ItemViewHolder viewHolder = null;
        if (type == TYPE_MARK) {
            View itemView = inflater.inflate(R.layout.item_mark, viewGroup, false);
            viewHolder = new MarkViewHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.item_heading, viewGroup, false);
            viewHolder = new HeadingViewHolder(itemView);
        }
        // Applied once per holder at creation; HeadingViewHolder sets the same value again on each
        // bind through setTextSize(float), which also uses sp.
        viewHolder.textViewMarkText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
        itemViewHolder.setupView(marks.get(position), position);
    }

    @Override
    public int getItemCount() {
        return marks.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only marks whose isHeading is true reach HeadingViewHolder, which then styles them as
        // paragraph or heading from isParagraph.
        if (marks.get(position).isHeading())
            return TYPE_HEADING;
        else
            return TYPE_MARK;
    }

    /**
     * Shared row behaviour for both layouts: it wires click and long-click listeners, binds the
     * text, comment icon and creation time, and keeps the background in step with the selection.
     * Subclasses supply the backgrounds and the popup menu.
     */
    abstract class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        protected View itemView;
        protected TextView textViewMarkText;
        protected TextView textViewCreationDate;
        protected TextView textViewCreationHour;
        protected ImageButton imageButtonOption;
        protected ImageButton imageButtonHasComment;
        protected LinearLayout cardViewMark;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.textViewMarkText = itemView.findViewById(R.id.textViewMarkText);
            this.textViewCreationDate = itemView.findViewById(R.id.textViewCreationDate);
            this.textViewCreationHour = itemView.findViewById(R.id.textViewCreationHour);
            this.imageButtonOption = itemView.findViewById(R.id.imageButtonOption);
            this.imageButtonHasComment = itemView.findViewById(R.id.imageButtonHasComment);
            this.cardViewMark = itemView.findViewById(R.id.cardViewMark);

            this.textViewMarkText.setTypeface(itemTypeface);

            imageButtonOption.setOnClickListener(this);
            imageButtonHasComment.setOnClickListener(this);
            // Tap and long press are attached to the card container, so the whole card opens the
            // item or starts selection.
            cardViewMark.setOnClickListener(this);
            cardViewMark.setOnLongClickListener(this);

            this.itemView = itemView;
        }

        /**
         * Toggles a position in the shared selection and repaints only this row; deselecting the
         * last one finishes the mode, which resets all selection state. Outside multi-select mode
         * it does nothing.
         */
        void selectItem(int position) {
            if (multiSelectMode) {
                if (selectedItemsPositions.contains(position)) {
                    // Integer.valueOf makes this remove(Object); remove(int) would drop the entry
                    // at that index instead of the matching value.
                    selectedItemsPositions.remove(Integer.valueOf(position));
                    removeSelectedBG();
                } else {
                    selectedItemsPositions.add(position);
                    setupSelectedBG();
                }
                // The title shows the count with a leading space, for example " 3" for three
                // selected rows.
                if (selectedItemsPositions.size() == 0)
                    actionMode.finish();
                else
                    actionMode.setTitle(" " + selectedItemsPositions.size());
            }
        }

        abstract void setupSelectedBG();

        abstract void removeSelectedBG();

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.imageButtonOption:
                    showPopupMenu();
                    break;

                case R.id.imageButtonHasComment:
                    // During selection a tap on the comment icon is ignored.
                    if (multiSelectMode)
                        return;
                    showMarkComment(getAdapterPosition(), imageButtonHasComment);
                    break;

                case R.id.cardViewMark:
                    if (!multiSelectMode) {
                        // The action is deferred by Constants.RIPPLE_DELAY through
                        // G.handler.postDelayed. getAdapterPosition is read when the runnable
                        // runs, so it reflects any list change made during the delay.
                        G.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!marks.get(getAdapterPosition()).isHeading())
                                    clickListener.onMarkClicked(getAdapterPosition());
                                else
                                    clickListener.onEditHeadingOnPosition(getAdapterPosition(), cardViewMark);// مارک نیست هدینگ هست
                            }
                        }, Constants.RIPPLE_DELAY);
                    } else
                        selectItem(getAdapterPosition());
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Only the first long press starts the mode; later long presses during selection are
            // consumed and do nothing.
            if (!multiSelectMode) {
                multiSelectMode = true;
                int position = getAdapterPosition();
                // The view's context must be an AppCompatActivity for this cast. actionMode is
                // assigned before selectItem runs because selectItem writes the title on it.
                actionMode = ((AppCompatActivity) (view.getContext())).startSupportActionMode(actionModeCallbacks);
                selectItem(position);
                // The same press both selects the row and, when editable, hands it to
                // itemTouchHelper for dragging.
                if (editable)
                    itemTouchHelper.startDrag(this);
            }
            return true;
        }

        public abstract void showPopupMenu();

        /**
         * Paints the background from the selection state; outside multi-select mode every row is
         * painted unselected, which is how the rebind after onDestroyActionMode clears highlights.
         */
        public void update(int position) {
            if (multiSelectMode) {
                if (!selectedItemsPositions.contains(position))
                    removeSelectedBG();
                else
                    setupSelectedBG();
            } else {
                removeSelectedBG();
            }
        }

        public void setupView(Mark mark, int position) {
            textViewMarkText.setText(mark.getText());

            // A null comment leaves the icon's visibility untouched; an empty string hides the
            // icon but keeps its space (INVISIBLE), and any other text shows it.
            if (mark.getComment() != null)
                imageButtonHasComment.setVisibility(mark.getComment().equals("") ? View.INVISIBLE : View.VISIBLE);

            // Date and time both come from getCreationDateAsKey read as milliseconds:
            // PersianCalendar formats the day and DateUtil formats the time as HH:mm.
            textViewCreationDate.setText(PersianCalendar.getPersianDateFromTimeInMillis(mark.getCreationDateAsKey()));
            textViewCreationHour.setText(DateUtil.getDate(mark.getCreationDateAsKey(), "HH:mm"));

            // Runs last so the selection background is applied after the content is bound.
            update(position);
        }
    }

    /**
     * Row for ordinary marks: it adds the book and page line and uses flat colour backgrounds.
     */
    class MarkViewHolder extends ItemViewHolder {

        protected TextView textViewBookTitle;

        public MarkViewHolder(View itemView) {
            super(itemView);
            textViewBookTitle = itemView.findViewById(R.id.textViewBookTitle);
        }

        @Override
        public void setupView(Mark mark, int position) {
            super.setupView(mark, position);
            textViewBookTitle.setText(mark.getPageBookInfo());
        }

        @Override
        void setupSelectedBG() {
            // Context.getColor exists from API 23 (M) on; older devices go through
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                cardViewMark.setBackgroundColor(context.getColor(R.color.colorSelectedMark));
            else
                cardViewMark.setBackgroundColor(context.getResources().getColor(R.color.colorSelectedMark));
        }

        @Override
        void removeSelectedBG() {
            // Sets plain white and does not read the mark's colour tag.
            cardViewMark.setBackgroundColor(Color.WHITE);
        }

        @Override
        public void showPopupMenu() {
            // Entries are added by an initializer block in an anonymous ArrayList subclass, chosen
            // by language, and the list stays empty for any langApp other than "fa" or "ar". Each
            // entry carries a tag string that the listener below switches on.
            CustomPopupMenu popupMenu = new CustomPopupMenu(imageButtonOption, context, new ArrayList<CustomMenuItem>() {{

                if(PersianCheck.langApp.equals("fa")) {
                    add(new CustomMenuItem(context.getString(R.string.separate), 0, "ADD_HEADING", !editable));
                    add(new CustomMenuItem(context.getString(R.string.add_mark), 0, "ADD_MARK", !editable));
                    add(new CustomMenuItem(context.getString(R.string.add_paragraph), 0, "ADD_PARAGRAPH", !editable));
                    add(new CustomMenuItem(context.getString(R.string.description), R.drawable.ic_has_comment_black, "COMMENT"));
                    add(new CustomMenuItem(context.getString(R.string.observe), 0, "OPEN"));
                    add(new CustomMenuItem(context.getString(R.string.delete), R.drawable.ic_delete_black, "DELETE", !editable));
                    add(new CustomMenuItem(context.getString(R.string.share), R.drawable.ic_share, "SHARE"));
                }
                else if(PersianCheck.langApp.equals("ar")){
                    add(new CustomMenuItem(context.getString(R.string.separate_ar), 0, "ADD_HEADING", !editable));
                    add(new CustomMenuItem(context.getString(R.string.add_mark_ar), 0, "ADD_MARK", !editable));
                    add(new CustomMenuItem(context.getString(R.string.add_paragraph_ar), 0, "ADD_PARAGRAPH", !editable));
                    add(new CustomMenuItem(context.getString(R.string.description_ar), R.drawable.ic_has_comment_black, "COMMENT"));
                    add(new CustomMenuItem(context.getString(R.string.observe_ar), 0, "OPEN"));
                    add(new CustomMenuItem(context.getString(R.string.delete_ar), R.drawable.ic_delete_black, "DELETE", !editable));
                    add(new CustomMenuItem(context.getString(R.string.share_ar), R.drawable.ic_share, "SHARE"));
                }

            }
            });
            popupMenu.setItemClickListener(new CustomPopupMenu.ItemClickListener() {
                @Override
                public void onItemClicked(String tag) {
                    switch (tag) {
                        case "COMMENT":
                            showMarkComment(getAdapterPosition(), imageButtonHasComment);
                            break;
                        case "OPEN":
                            if (clickListener != null)
                                clickListener.onMarkClicked(getAdapterPosition());
                            break;
                        case "DELETE":
                            // The position is read once so that the list removal, the Realm delete
                            // and notifyItemRemoved all refer to the same row.
                            int position = getAdapterPosition();
                            realm.beginTransaction();
                            marks.remove(position).deleteFromRealm();
                            realm.commitTransaction();
                            // Only the removed row is announced, so RecyclerView animates just
                            // that item out.
                            notifyItemRemoved(position);
                            break;
                        case "SHARE":
                            sendMarkViaIntent(marks.get(getAdapterPosition()));
                            break;
                        case "ADD_HEADING":
                            if (clickListener != null)
                                clickListener.onCreateHeadingOnPosition(getAdapterPosition(), false);
                            break;
                        case "ADD_PARAGRAPH":
                            if (clickListener != null)
                                clickListener.onCreateHeadingOnPosition(getAdapterPosition(), true);
                            break;
                        case "ADD_MARK":
                            clickListener.onOpenSearchAndMarkWithPreferredOrder(getAdapterPosition());
                            break;
                    }
                }
            });
            showCustomPopupAtLocation(imageButtonOption, popupMenu);
        }
    }

    /**
     * Row for marks whose isHeading is true. It styles a paragraph or a centred bold heading from
     * isParagraph, and its URL button calls onMarkClicked just as a mark tap does.
     */
    class HeadingViewHolder extends ItemViewHolder {

        ImageButton imageButtonUrl;
        TextView textViewPageInfo;
        LinearLayout pageInfoLayout;
        public HeadingViewHolder(View itemView) {
            super(itemView);
            imageButtonUrl = itemView.findViewById(R.id.imageButtonUrl);
            textViewPageInfo = itemView.findViewById(R.id.textViewPageInfo);
            pageInfoLayout = itemView.findViewById(R.id.pageInfoLayout);
            imageButtonUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onMarkClicked(getAdapterPosition());
                }
            });
        }

        @Override
        public void setupView(Mark mark, int position) {
            super.setupView(mark, position);
            // The name is unique per position, for example "transition3" for row 3, and is set on
            // cardViewMark, the same view handed to onEditHeadingOnPosition.
            ViewCompat.setTransitionName(cardViewMark, "transition" + position);
            // Both branches set gravity, size, typeface and visibilities explicitly, because a
            // recycled holder may last have shown the other style.
            if(mark.isParagraph()){
                textViewMarkText.setGravity(Gravity.RIGHT);
                textViewMarkText.setTextSize(textSize);
                textViewMarkText.setTypeface(itemTypeface, Typeface.NORMAL);
                textViewCreationDate.setVisibility(View.VISIBLE);
                textViewCreationHour.setVisibility(View.VISIBLE);
                // matches("") is true only for an empty URL, which hides the page info block;
                // getPageUrl must not return null here.
                pageInfoLayout.setVisibility(mark.getPageUrl().matches("") ? View.GONE : View.VISIBLE);
                String bookInfo=mark.getPageBookInfo();
                String domain=StringUtil.getDomainName(mark.getPageUrl());
                // Page info spans two lines: the book info, then the domain that
                // StringUtil.getDomainName extracts from the page URL.
                String info=bookInfo+'\n'+domain;
                textViewPageInfo.setText(info);
            }else {
                textViewMarkText.setGravity(Gravity.CENTER);
                textViewMarkText.setTextSize(textSize);
                textViewMarkText.setTypeface(itemTypeface, Typeface.BOLD);
                textViewCreationDate.setVisibility(View.GONE);
                textViewCreationHour.setVisibility(View.GONE);
                pageInfoLayout.setVisibility(View.GONE);
                textViewPageInfo.setText("");
            }

        }

        @Override
        void setupSelectedBG() {
            // Reads the mark at the current adapter position to choose between the paragraph and
            // heading backgrounds, each with a selected variant.
            if(marks.get(getAdapterPosition()).isParagraph())
                cardViewMark.setBackgroundResource(R.drawable.paragraph_background_selected);
            else
                cardViewMark.setBackgroundResource(R.drawable.heading_background_selected);
        }

        @Override
        void removeSelectedBG() {
            if(marks.get(getAdapterPosition()).isParagraph())
                cardViewMark.setBackgroundResource(R.drawable.paragraph_background);
            else
                cardViewMark.setBackgroundResource(R.drawable.heading_background);
        }

        @Override
        public void showPopupMenu() {
            // Same entries as the mark menu, except that EDIT takes the place of OPEN.
            CustomPopupMenu popupMenu = new CustomPopupMenu(imageButtonOption, context, new ArrayList<CustomMenuItem>() {{

                if(PersianCheck.langApp.equals("fa")) {
                    add(new CustomMenuItem(context.getString(R.string.separate), 0, "ADD_HEADING", !editable));
                    add(new CustomMenuItem(context.getString(R.string.add_mark), 0, "ADD_MARK", !editable));
                    add(new CustomMenuItem(context.getString(R.string.add_paragraph), 0, "ADD_PARAGRAPH", !editable));
                    add(new CustomMenuItem(context.getString(R.string.description), R.drawable.ic_has_comment_black, "COMMENT"));
                    add(new CustomMenuItem(context.getString(R.string.editt), R.drawable.ic_edit, "EDIT", !editable));
                    add(new CustomMenuItem(context.getString(R.string.delete), R.drawable.ic_delete_black, "DELETE", !editable));
                    add(new CustomMenuItem(context.getString(R.string.share), R.drawable.ic_share, "SHARE"));
                }
                else if(PersianCheck.langApp.equals("ar")){
                    add(new CustomMenuItem(context.getString(R.string.separate_ar), 0, "ADD_HEADING", !editable));
                    add(new CustomMenuItem(context.getString(R.string.add_mark_ar), 0, "ADD_MARK", !editable));
                    add(new CustomMenuItem(context.getString(R.string.add_paragraph_ar), 0, "ADD_PARAGRAPH", !editable));
                    add(new CustomMenuItem(context.getString(R.string.description_ar), R.drawable.ic_has_comment_black, "COMMENT"));
                    add(new CustomMenuItem(context.getString(R.string.editt_ar), R.drawable.ic_edit, "EDIT", !editable));
                    add(new CustomMenuItem(context.getString(R.string.delete_ar), R.drawable.ic_delete_black, "DELETE", !editable));
                    add(new CustomMenuItem(context.getString(R.string.share_ar), R.drawable.ic_share, "SHARE"));
                }
            }
            });
            popupMenu.setItemClickListener(new CustomPopupMenu.ItemClickListener() {
                @Override
                public void onItemClicked(String tag) {
                    switch (tag) {
                        case "COMMENT":
                            showMarkComment(getAdapterPosition(), imageButtonHasComment);
                            break;
                        case "DELETE":
                            int position = getAdapterPosition();
                            realm.beginTransaction();
                            marks.remove(position).deleteFromRealm();
                            realm.commitTransaction();
                            notifyItemRemoved(position);
                            break;
                        case "SHARE":
                            sendMarkViaIntent(marks.get(getAdapterPosition()));
                            break;
                        case "ADD_HEADING":
                            clickListener.onCreateHeadingOnPosition(getAdapterPosition(), false);
                            break;
                        case "ADD_PARAGRAPH":
                            clickListener.onCreateHeadingOnPosition(getAdapterPosition(), true);
                            break;
                        case "ADD_MARK":
                            clickListener.onOpenSearchAndMarkWithPreferredOrder(getAdapterPosition());
                            break;
                        case "EDIT":
                            // The card is passed along with the position; it carries the
                            // per-position transition name set in setupView.
                            clickListener.onEditHeadingOnPosition(getAdapterPosition(),cardViewMark);
                            break;
                    }
                }
            });
            showCustomPopupAtLocation(imageButtonOption, popupMenu);
        }
    }


    /**
     * Moves one mark in memory, then rewrites the order of every mark between the two indexes,
     * since each of them shifted by one. For example, moving 1 to 4 in [A,B,C,D,E] gives
     * [A,C,D,E,B], so indexes 1 to 4 get order C=1, D=2, E=3, B=4, and rows outside that range
     * keep theirs.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        marks.add(toPosition, marks.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);

        int min = Math.min(fromPosition, toPosition);
        int max = Math.max(fromPosition, toPosition);

        // order is set to the list index, so it matches list order only if the orders already
        // matched the indexes before the move.
        realm.beginTransaction();
        for (int i = min; i <= max; i++) {
            marks.get(i).setOrder(i);
        }
        realm.commitTransaction();
    }

    /**
     * Places a popup at the anchor's centre in window coordinates. It measures the popup with
     * UNSPECIFIED specs to get its natural height and shifts it up by that height if it would
     * reach the bottom of the root view. For example, with the anchor centre at y=1700, a popup
     * 400 high and a root 1920 high, 2100 ≥ 1920, so the popup is shown at y=1300.
     */
    private void showCustomPopupAtLocation(final View anchorView, final CustomPopupMenu popupMenu) {

        final Point touchPoint = getClickPosition(anchorView);

        touchPoint.x += anchorView.getWidth() / 2;
        touchPoint.y += anchorView.getHeight() / 2;
        popupMenu.getPopupView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (touchPoint.y + popupMenu.getPopupView().getMeasuredHeight() >= anchorView.getRootView().getHeight())
            touchPoint.y -= popupMenu.getPopupView().getMeasuredHeight();

        popupMenu.getDropdown().setAnimationStyle(R.style.Animation);
        // With START|TOP gravity, x and y are offsets from the window's top-start corner.
        popupMenu.getDropdown().showAtLocation(anchorView, Gravity.START | Gravity.TOP, touchPoint.x, touchPoint.y);
    }

    /**
     * Wraps a single mark in a one-element list so that it goes through the same SocialMediaShare
     * call as multi-select sharing.
     */
    private void sendMarkViaIntent(Mark mark) {
        SocialMediaShare socialMediaShare = new SocialMediaShare(context);
        ArrayList<Mark> marks = new ArrayList<>();
        marks.add(mark);
        socialMediaShare.sendMarksViaIntent(marks);
    }

    /**
     * Opens a popup with an EditText that holds the mark's comment; every text change is saved
     * straight to Realm in its own transaction, so each keystroke commits.
     */
    private void showMarkComment(int pos, View anchorView) {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_comment, null);
        View parentView = anchorView.getRootView();
        EditText editTextCommentText = popupView.findViewById(R.id.editTextCommentText);
        editTextCommentText.setTypeface(itemTypeface);

        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focusable so that the EditText inside the popup can take keyboard input.
        popupWindow.setFocusable(true);
        // The text is filled in before the TextWatcher is attached, so loading the existing
        // comment does not trigger a save.
        editTextCommentText.setText(marks.get(pos).getComment());

        final Point touchPoint = getClickPosition(anchorView);

        touchPoint.x += anchorView.getWidth() / 2;
        touchPoint.y += anchorView.getHeight() / 2;
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        HPos hPos;
        VPos vPos;

        Log.i("TAG6", "parent view height: " + parentView.getHeight() + "   touch y: " + touchPoint.y);

        // hPos records whether the popup opens below or above the anchor centre; when there isn't
        // room below, it is moved up by its measured height, while vPos is always RIGHT.
        if (touchPoint.y + popupView.getMeasuredHeight() < parentView.getHeight()) {
            hPos = HPos.BOTTOM;
        } else {
            hPos = HPos.TOP;
            touchPoint.y -= popupView.getMeasuredHeight();
        }

        vPos = VPos.RIGHT;

        popupWindow.setAnimationStyle(R.style.Animation);
        showPopupBasedOnPosition(anchorView, popupWindow, popupView, touchPoint, hPos, vPos);

        // The index is fixed when the popup opens, so later edits go to whichever mark sits at
        // that index.
        final int adapterPosition = pos;
        editTextCommentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change replaces the whole comment with the field's current text.
                realm.beginTransaction();
                marks.get(adapterPosition).setComment(s.toString());
                realm.commitTransaction();
            }
        });
    }

    private void showPopupBasedOnPosition(View anchorView, PopupWindow popupWindow, View popupView, Point touchPoint, HPos hPos, VPos vPos) {

        // The indicator arrow is chosen by the vertical placement only
        ImageView indicatorImageView;
        // BOTTOM shows the top-left image, MIDDLE the left one, and anything else (TOP here) the
        // bottom-left one.
        if (hPos == HPos.BOTTOM) {
            indicatorImageView = popupView.findViewById(R.id.imageViewTopLeft);
        } else if (hPos == HPos.MIDDLE) {
            indicatorImageView = popupView.findViewById(R.id.imageViewLeft);
        } else {
            indicatorImageView = popupView.findViewById(R.id.imageViewBottomLeft);
        }

        indicatorImageView.setVisibility(View.VISIBLE);
        popupWindow.showAtLocation(anchorView, Gravity.START | Gravity.TOP, touchPoint.x, touchPoint.y);
    }

    /**
     * Returns the view's top-left corner from getLocationInWindow; callers add half the view's
     * width and height to reach its centre.
     */
    private Point getClickPosition(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];
        return new Point(x, y);
    }

    /**
     * Has no body, so calling it changes nothing.
     */
    public void disableActionMode() {
    }

    /**
     * Does nothing before the first long press, while actionMode is still null; otherwise
     * finishing runs onDestroyActionMode and resets the selection.
     */
    public void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }
}
