/*
 * Shows a list of Folder entities in a RecyclerView, with one extra add-folder button row after
 * the last folder. Each folder row shows its title, a Jalali creation date and time, a lock icon
 * and its color tag. Tapping a row opens the folder through FoldersClickListener with
 * shared-element pairs, and its options card opens a popup menu of per-folder actions. A long
 * press starts multi-select: an action mode opens, a drag begins through the supplied
 * ItemTouchHelper, and selected positions collect in a list that the action-mode menu hands to the
 * listener. Reordering, lock toggling and Word export all use one Realm instance opened in the
 * constructor, and texts and menus switch between Persian and Arabic resources by
 * PersianCheck.langApp.
 */
package ir.valvitra.lib.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;

import io.realm.Realm;

import ir.valvitra.lib.Constants;
import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.models.CustomMenuItem;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.customview.CustomPopupMenu;
import ir.valvitra.lib.fragments.ChooseWordTypeFragment;
import ir.valvitra.lib.models.database.RealmDataBaseHelper;
import ir.valvitra.lib.models.entities.DownloadURL;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.sharing.SocialMediaShare;
import ir.valvitra.lib.models.xml.FolderPath;
import ir.valvitra.lib.models.xml.XmlExporterV1;
import ir.valvitra.lib.servercommunications.ConvertXML2DOCRequest;
import ir.valvitra.lib.servercommunications.MultipleDownloader;
import ir.valvitra.lib.util.DateUtil;
import ir.valvitra.lib.util.JalaliCalendar;
import ir.valvitra.lib.util.PersianCalendar;
import ir.valvitra.lib.util.SharedPrefs;
import ir.valvitra.lib.util.TapTargetHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class FoldersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Typeface typeface;


    /**
     * View-type tags returned by getItemViewType; the values only need to differ from each other.
     */
    private static final int TYPE_NORMAL_ITEM = 222;
    private static final int TYPE_ADD_BUTTON = 111;
    /**
     * The adapter's own Realm instance, opened in the constructor and released by closeRealm; move
     * orders, lock toggles and XML export all go through it.
     */
    private Realm realm;
    private LayoutInflater inflater;
    ArrayList<Folder> folders;
    FoldersClickListener clickListener;
    /**
     * Set by the first long press and finished once the selection drops to zero, when Cancel is
     * pressed or through finishActionMode; its destroy callback resets the selection state.
     */
    private ActionMode actionMode;
    private boolean multiSelectMode;
    /**
     * Adapter positions of the selected rows, in the order they were tapped; the action-mode
     * callbacks pass this same list object to the listener, and onDestroyActionMode clears it.
     */
    ArrayList<Integer> selectedItemsPositions;
    private SharedPrefs sharedPrefs;

    private ItemTouchHelper itemTouchHelper;


    public FoldersAdapter(ArrayList<Folder> folders, Context context, FoldersClickListener clickListener, ItemTouchHelper itemTouchHelper) {
        // The Realm and the typeface are created once here and shared by every view holder, so
        // binding never reloads them.
        realm = Realm.getDefaultInstance();
        multiSelectMode = false;
        selectedItemsPositions = new ArrayList<>();
        this.folders = folders;
        this.clickListener = clickListener;
        this.itemTouchHelper = itemTouchHelper;
        this.context = context;
        inflater = LayoutInflater.from(context);

        // Applied to folder titles and to the add button text in the holder constructors.
        typeface = Typeface.createFromAsset(context.getAssets(), "Nassim.ttf");

        sharedPrefs = new SharedPrefs(context);
    }

    /**
     * Closes this adapter's own Realm instance, once its screen is destroyed.
     */
    public void closeRealm() {
        realm.close();
    }

    /**
     * Only swaps the backing list; the caller must still call a notify method before the
     * RecyclerView redraws with the new data.
     */
    public void setFolders(ArrayList<Folder> folders) {
        this.folders = folders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Both languages' add-button layouts feed the same ButtonViewHolder, which only looks up
        // R.id.buttonNewFolder, so each layout needs a view with that id.
        if (viewType == TYPE_NORMAL_ITEM) {
            View view = inflater.inflate(R.layout.item_folder, parent, false);
            return new FolderViewHolder(view);

        } else {

            View view = null;
            if (PersianCheck.langApp.equals("fa"))
                view = inflater.inflate(R.layout.item_add_button, parent, false);
            else if (PersianCheck.langApp.equals("ar"))
                view = inflater.inflate(R.layout.item_add_button_ar, parent, false);
            return new ButtonViewHolder(view);
        }


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof FolderViewHolder) {
            // Only folder rows reach this branch, so position is always below folders.size() here;
            // the add-button row has no data to bind.
            final Folder folder = folders.get(position);
            final FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
            folderViewHolder.textViewTitle.setText(folder.getTitle());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(folder.getCreationDateAsKey());

            // Calendar months are zero-based, so one is added: a March date gives Calendar.MONTH 2
            // and is passed as month 3; the year part of the text comes from PersianCalendar,
            // while month and day come from the converted array.
            int[] jalali = JalaliCalendar.gregorianToJalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1
                    , calendar.get(Calendar.DAY_OF_MONTH));

            String date = PersianCalendar.getPersianYear(calendar.getTime()) + "-" + jalali[1] + "-" + jalali[2];
            folderViewHolder.textViewCreationDate.setText(date);
            folderViewHolder.textViewCreationHour.setText(DateUtil.getDate(folder.getCreationDateAsKey(), "HH:mm"));

            // transition names for the shared element animation
            ViewCompat.setTransitionName(folderViewHolder.cardView, "folder_transition" + position);
            ViewCompat.setTransitionName(folderViewHolder.textViewCreationHour, "folder_hour_transition" + position);
            ViewCompat.setTransitionName(folderViewHolder.textViewCreationDate, "folder_date_transition" + position);


            // Resource 0 clears the image, so a recycled holder never keeps the lock icon of a
            // folder it showed before.
            if (folder.isLocked())
                folderViewHolder.imageViewLockStatus.setImageResource(R.drawable.ic_lock);
            else
                folderViewHolder.imageViewLockStatus.setImageResource(0);

            folderViewHolder.cardView.setBackgroundColor(folder.getColorTag());

            // Holders are recycled, so the selection border is re-applied from
            // selectedItemsPositions on every bind rather than kept in the view.
            folderViewHolder.updateSelectionMode(position);

            // The open-folder guide targets only the last folder row, and only while guides are on
            // and this guide has not been shown; ADD_FOLDER_GUIDE must already be false, so this
            // guide can only follow the add-folder one.
            if (position == folders.size() - 1 && sharedPrefs.getBoolean("GUID_ENABLED", true)
                    && sharedPrefs.getBoolean("OPEN_FOLDER_GUIDE", true)
                    && !sharedPrefs.getBoolean("ADD_FOLDER_GUIDE", true)) {
                if (PersianCheck.langApp.equals("fa"))
                    TapTargetHelper.showCircularTapTarget((Activity) context,
                            holder.itemView, "", context.getResources().getString(R.string.open_folder_guide),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    // Tapping the target marks the guide as done and then opens
                                    // this folder just as a normal tap would.
                                    sharedPrefs.putBoolean("OPEN_FOLDER_GUIDE", false);
                                    setupTransitionElements(folderViewHolder);
                                }

                                @Override
                                public void onTargetCancel(TapTargetView view) {
                                    super.onTargetCancel(view);
                                    // Dismissing the guide turns off this guide and also the
                                    // global GUID_ENABLED flag.
                                    sharedPrefs.putBoolean("OPEN_FOLDER_GUIDE", false);
                                    sharedPrefs.putBoolean("GUID_ENABLED", false);
                                }

                            });
                else if (PersianCheck.langApp.equals("ar"))
                    TapTargetHelper.showCircularTapTarget((Activity) context,
                            holder.itemView, "", context.getResources().getString(R.string.open_folder_guide_ar),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                    sharedPrefs.putBoolean("OPEN_FOLDER_GUIDE", false);
                                    setupTransitionElements(folderViewHolder);
                                }

                                @Override
                                public void onTargetCancel(TapTargetView view) {
                                    super.onTargetCancel(view);
                                    sharedPrefs.putBoolean("OPEN_FOLDER_GUIDE", false);
                                    sharedPrefs.putBoolean("GUID_ENABLED", false);
                                }

                            });


            }

        }

    }


    @Override
    public int getItemViewType(int position) {
        // The button always sits at index folders.size(): with 4 folders, positions 0 to 3 are
        // folders and position 4 is the button; with no folders the button is the only row.
        if (position == folders.size())
            return TYPE_ADD_BUTTON;
        return TYPE_NORMAL_ITEM;


    }

    @Override
    public int getItemCount() {
        // The extra row is the add button.
        return folders.size() + 1;
    }


    //MOVE FOLDERS
    public void onItemMove(int fromPosition, int toPosition) {
        // Removing and re-inserting shifts every folder between the two positions: moving 1 to 4
        // in [A,B,C,D,E] gives [A,C,D,E,B], so indices 1 to 4 all change.
        Folder folder = folders.remove(fromPosition);
        folders.add(toPosition, folder);
        notifyItemMoved(fromPosition, toPosition);


        // Only the range between the two positions needs new orders; folders outside it keep both
        // their index and their stored order.
        int firstItemChanged = Math.min(fromPosition, toPosition);
        int lastItemChanged = Math.max(fromPosition, toPosition);


        // Each folder in the range gets its list index as its order, inside one write transaction,
        // so the stored order always matches the on-screen position.
        realm.beginTransaction();
        for (int i = firstItemChanged; i <= lastItemChanged; i++) {
            folders.get(i).setOrder(i);
        }
        realm.commitTransaction();


    }


    private void setupTransitionElements(final FolderViewHolder holder) {
        // Runs after Constants.RIPPLE_DELAY, and the position is read when the runnable runs
        // rather than when the click happened, so it reflects any shift in between.
        G.handler.postDelayed(new Runnable() {
            @SuppressLint("RestrictedApi")
            @Override
            public void run() {
                // Each pair joins a view with the transition name set in onBindViewHolder, so the
                // opened screen can match its own views by those names.
                Pair cardPair = Pair.create(holder.cardView, ViewCompat.getTransitionName(holder.cardView));
                Pair hourPair = Pair.create(holder.textViewCreationHour, ViewCompat.getTransitionName(holder.textViewCreationHour));
                Pair datePair = Pair.create(holder.textViewCreationDate, ViewCompat.getTransitionName(holder.textViewCreationDate));
                clickListener.onItemClicked(folders.get(holder.getAdapterPosition())
                        , holder.getAdapterPosition(), cardPair, hourPair, datePair);
            }
        }, Constants.RIPPLE_DELAY);
    }

    /**
     * Finishing the mode fires onDestroyActionMode, which leaves multi-select, clears the
     * selection and rebinds every row.
     */
    public void finishActionMode() {
        if (actionMode != null)
            actionMode.finish();
    }


    /**
     * Methods that take selectedPositions get either the adapter's live selection list from the
     * action mode, which is cleared when the mode ends, or a new one-element list from the popup
     * menu; an implementation that needs the positions later should copy them.
     */
    public interface FoldersClickListener {
        void onItemClicked(Folder folder, int pos, Pair<View, String>... pairs);

        void onRenameFolder(Folder folder, int position);

        void onChangeFolderColor(ArrayList<Integer> selectedPositions);

        void onDeleteFolder(ArrayList<Integer> selectedPositions);

        void onSendToPhoneNumber(ArrayList<Integer> selectedPositions);

        void onAddButtonClicked();

        void onMoveFolders(ArrayList<Integer> selectedPositions);

        void onGroupingFolders(ArrayList<Integer> selectedPositions);
    }

    /**
     * Holds one folder row; it also handles the row's tap, long press and options card, and the
     * Word export that runs from the popup menu.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView textViewTitle, textViewCreationDate;
        CardView cardViewOption;
        private LinearLayout linearLayout;
        private TextView textViewCreationHour;
        private CardView cardView;
        private ImageView imageViewLockStatus;


        private ProgressBar progressBar;

        public FolderViewHolder(@NonNull View itemView) {
            super(itemView);
            // The whole row and the options card share one onClick, which tells them apart by view
            // id.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            progressBar = itemView.findViewById(R.id.progressBar);
            textViewCreationDate = itemView.findViewById(R.id.textViewCreationDate);
            cardViewOption = itemView.findViewById(R.id.cardViewOption);
            linearLayout = itemView.findViewById(R.id.linearLayout);
            cardViewOption.setOnClickListener(this);
            textViewCreationHour = itemView.findViewById(R.id.textViewCreationHour);
            cardView = itemView.findViewById(R.id.cardView);
            imageViewLockStatus = itemView.findViewById(R.id.imageViewLockStatus);

            textViewTitle.setTypeface(typeface);

        }


        @Override
        public void onClick(View v) {
            // In multi-select a tap on the row toggles its selection instead of opening it, and
            // the options card does nothing.
            if (v.getId() != R.id.cardViewOption) {
                if (multiSelectMode) {
                    selectItem(getAdapterPosition());
                } else {
                    setupTransitionElements(this);
                }
            } else {
                //pop up menu
                if (!multiSelectMode) {
                    showPopupMenu();
                }
            }

        }

        /**
         * Multi-select off means no border on any row; when it is on, only rows whose position is
         * in the selection list get the border drawable.
         */
        public void updateSelectionMode(int pos) {
            if (multiSelectMode) {
                if (!selectedItemsPositions.contains(pos)) {
                    linearLayout.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    linearLayout.setBackgroundResource(R.drawable.background_border);
                }
            } else {
                linearLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }


        private void showPopupMenu() {
            // The folder is looked up by its current adapter position each time the menu opens, so
            // the menu always matches what the row shows now.
            final Folder folder = folders.get(getAdapterPosition());

            ArrayList<CustomMenuItem> items = new ArrayList<>();
            if (PersianCheck.langApp.equals("fa")) {
                // Rename, color and delete pass the lock state as a fourth argument; share, Word
                // export and the lock toggle have no such argument.
                items.add(new CustomMenuItem(context.getString(R.string.rename), R.drawable.ic_edit, "RENAME", folder.isLocked()));
                items.add(new CustomMenuItem(context.getString(R.string.change_color), R.drawable.ic_color, "COLOR", folder.isLocked()));
                items.add(new CustomMenuItem(context.getString(R.string.delete), R.drawable.ic_delete_black, "DELETE", folder.isLocked()));
                // Share, Word export and the lock toggle are offered only when
                // RealmDataBaseHelper.isAParentFolder returns false for this folder; the toggle's
                // label and icon follow the current lock state.
                if (!RealmDataBaseHelper.isAParentFolder(folder, realm)) {
                    items.add(new CustomMenuItem(context.getString(R.string.share), R.drawable.ic_share, "SHARE"));
                    items.add(new CustomMenuItem(context.getString(R.string.convertToDoc), R.drawable.ic_ms_word, "WORD"));
                    if (folder.isLocked())
                        items.add(new CustomMenuItem(context.getString(R.string.unlock), R.drawable.ic_unlock, "SWITCH_LOCK"));
                    else
                        items.add(new CustomMenuItem(context.getString(R.string.lock), R.drawable.ic_lock, "SWITCH_LOCK"));
                }
            } else if (PersianCheck.langApp.equals("ar")) {
                items.add(new CustomMenuItem(context.getString(R.string.rename_ar), R.drawable.ic_edit, "RENAME", folder.isLocked()));
                items.add(new CustomMenuItem(context.getString(R.string.change_color_ar), R.drawable.ic_color, "COLOR", folder.isLocked()));
                items.add(new CustomMenuItem(context.getString(R.string.delete_ar), R.drawable.ic_delete_black, "DELETE", folder.isLocked()));
                if (!RealmDataBaseHelper.isAParentFolder(folder, realm)) {
                    items.add(new CustomMenuItem(context.getString(R.string.share_ar), R.drawable.ic_share, "SHARE"));
                    items.add(new CustomMenuItem(context.getString(R.string.convertToDoc_ar), R.drawable.ic_ms_word, "WORD"));
                    if (folder.isLocked())
                        items.add(new CustomMenuItem(context.getString(R.string.unlock_ar), R.drawable.ic_unlock, "SWITCH_LOCK"));
                    else
                        items.add(new CustomMenuItem(context.getString(R.string.lock_ar), R.drawable.ic_lock, "SWITCH_LOCK"));
                }
            }
            // If langApp is neither fa nor ar, no branch above runs and the menu is built with an
            // empty list.
            CustomPopupMenu popupMenu = new CustomPopupMenu(cardViewOption, context, items);
            popupMenu.setItemClickListener(new CustomPopupMenu.ItemClickListener() {
                @Override
                public void onItemClicked(String id) {
                    switch (id) {
                        case "DELETE":
                            // A single position is wrapped in a new list so the popup menu calls
                            // the same listener methods as the multi-select action mode.
                            clickListener.onDeleteFolder(new ArrayList<Integer>() {{
                                add(getAdapterPosition());
                            }});
                            break;
                        case "COLOR":
                            clickListener.onChangeFolderColor(new ArrayList<Integer>() {{
                                add(getAdapterPosition());
                            }});
                            break;
                        case "RENAME":
                            clickListener.onRenameFolder(folders.get(getAdapterPosition()), getAdapterPosition());
                            break;

                        case "SWITCH_LOCK":
                            // switchLock changes the folder inside a write transaction on the
                            // adapter's Realm.
                            realm.beginTransaction();
                            folders.get(getAdapterPosition()).switchLock();
                            realm.commitTransaction();
                            break;
                        case "SHARE":
                            SocialMediaShare socialMediaShare = new SocialMediaShare(context);
                            socialMediaShare.sendFolderMarksViaIntent(folders.get(getAdapterPosition()));
                            break;
                        case "WORD":
                            openChooseWordTypeDialog(folders.get(getAdapterPosition()));
                            break;
                    }
                }
            });
            popupMenu.showPopup();

        }

        @Override
        public boolean onLongClick(View v) {
            // Only the first long press does anything: it turns on multi-select, opens the action
            // mode, selects the pressed row and starts dragging it; later long presses are
            // consumed but change nothing.
            if (!multiSelectMode) {
                multiSelectMode = true;

                int idx = getAdapterPosition();
                // The view's context must be an AppCompatActivity for the support action mode;
                // actionMode is stored before selectItem so the title and menu can be set on it at
                // once.
                actionMode = ((AppCompatActivity) v.getContext()).startSupportActionMode(actionModeCallback);
                selectItem(idx);

                itemTouchHelper.startDrag(this);


            }

            // Returning true consumes the long press, so the row's normal click does not also
            // fire.
            return true;
        }

        private void selectItem(int pos) {

            if (multiSelectMode) {


                if (selectedItemsPositions.contains(pos)) {
                    // The cast chooses remove(Object) rather than remove(int): with the list [5],
                    // remove(5) would treat 5 as an index and fail, while remove((Integer) 5)
                    // removes the value 5.
                    selectedItemsPositions.remove((Integer) pos);
                    linearLayout.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    selectedItemsPositions.add(pos);
                    linearLayout.setBackgroundResource(R.drawable.background_border);
                }


                if (actionMode != null) {
                    // An empty selection ends the mode, and its destroy callback resets the state.
                    if (selectedItemsPositions.size() == 0)
                        actionMode.finish();
                    // The menu is cleared before each inflate so items are not added twice; one
                    // selection uses folder_action_mode, and two or more use folder_action_mode_2
                    // or its Arabic version.
                    if (selectedItemsPositions.size() == 1) {
                        actionMode.setTitle(" " + selectedItemsPositions.size());
                        actionMode.getMenu().clear();
                        actionMode.getMenuInflater().inflate(R.menu.folder_action_mode, actionMode.getMenu());
                    } else if (selectedItemsPositions.size() > 1) {
                        actionMode.setTitle(" " + selectedItemsPositions.size());
                        actionMode.getMenu().clear();
                        if (PersianCheck.langApp.equals("fa"))
                            actionMode.getMenuInflater().inflate(R.menu.folder_action_mode_2, actionMode.getMenu());
                        else if (PersianCheck.langApp.equals("ar"))
                            actionMode.getMenuInflater().inflate(R.menu.folder_action_mode_2_ar, actionMode.getMenu());
                    }
                }

            }
        }


        /**
         * The type picker replaces the contents of R.id.bottomContentLayout in the hosting
         * AppCompatActivity and goes on the back stack under "WORD_TYPE", so Back removes it; the
         * chosen type and folder come back through the listener to convertToDoc.
         */
        private void openChooseWordTypeDialog(Folder folder) {
            ChooseWordTypeFragment dialog = new ChooseWordTypeFragment();
            dialog.setListener(new ChooseWordTypeFragment.FragmentListener() {
                @Override
                public void onTypeSelected(String type, Folder folder) {

                    convertToDoc(type, folder);

                }
            });
            dialog.setFolder(folder);

            ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction()
                    .addToBackStack("WORD_TYPE")
                    .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up)
                    .replace(R.id.bottomContentLayout, dialog, "WORD_TYPE")
                    .commit();
        }

        private void convertToDoc(String type, final Folder folder) {
            // The folder is first written to an XML string through the adapter's Realm, and that
            // string is what the conversion request sends.
            XmlExporterV1 xmlExporter = new XmlExporterV1("", context, null);
            final String xml = xmlExporter.writeOneFolderToXML(realm, folder, false);
            ConvertXML2DOCRequest convertXML2DOCRequest = new ConvertXML2DOCRequest(type);
            // The row's progress bar stays visible from here until one of the success or failure
            // callbacks below hides it.
            progressBar.setVisibility(View.VISIBLE);

            convertXML2DOCRequest.convert2Doc(xml, "2", String.valueOf(folder.getCreationDateAsKey()), new ConvertXML2DOCRequest.Callback() {
                @Override
                public void onCompleted(String downloadAddress) {
                    ArrayList<DownloadURL> downloadURLs = new ArrayList<>();
                    // The converted file is saved under FolderPath.APP_DOCS_DIR, named after the
                    // folder's title with a .docx extension.
                    downloadURLs.add(new DownloadURL(downloadAddress, folder.getTitle() + ".docx"));

                    MultipleDownloader multipleDownloader = new MultipleDownloader(FolderPath.APP_DOCS_DIR, downloadURLs
                            , new MultipleDownloader.DownloadCallback() {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onFinished() {


                            // The toast text is set only for fa and ar; any other language skips
                            // the toast but still hides the progress bar.
                            if (PersianCheck.langApp.equals("fa"))
                                Toast.makeText(context, context.getString(R.string.doc_downloaded), Toast.LENGTH_SHORT).show();
                            else if (PersianCheck.langApp.equals("ar"))
                                Toast.makeText(context, context.getString(R.string.doc_downloaded_ar), Toast.LENGTH_SHORT).show();


                            progressBar.setVisibility(View.INVISIBLE);

                            // Opening the documents directory is only tried when some activity
                            // resolves the intent; otherwise nothing opens after the toast.
                            Uri selectedUri = Uri.parse(FolderPath.APP_DOCS_DIR);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(selectedUri, "resource/folder");

                            if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
                                context.startActivity(intent);
                            }


                        }

                        @Override
                        public void onError(String errorMessage) {


                            // Errors from the download and from the conversion get the same toast
                            // and both hide the progress bar.
                            if (PersianCheck.langApp.equals("fa"))
                                Toast.makeText(context, context.getString(R.string.convert_error), Toast.LENGTH_SHORT).show();
                            else if (PersianCheck.langApp.equals("ar"))
                                Toast.makeText(context, context.getString(R.string.convert_error_ar), Toast.LENGTH_SHORT).show();


                            progressBar.setVisibility(View.INVISIBLE);

                        }
                    });
                    multipleDownloader.start();
                }

                @Override
                public void onFailure(String errorMessage) {


                    if (PersianCheck.langApp.equals("fa"))
                        Toast.makeText(context, context.getString(R.string.convert_error), Toast.LENGTH_SHORT).show();
                    else if (PersianCheck.langApp.equals("ar"))
                        Toast.makeText(context, context.getString(R.string.convert_error_ar), Toast.LENGTH_SHORT).show();

                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }

    }


    /**
     * Holds the trailing add-button row and reports taps on it.
     */
    class ButtonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Button buttonNewFolder;

        public ButtonViewHolder(@NonNull View itemView) {
            super(itemView);
            buttonNewFolder = itemView.findViewById(R.id.buttonNewFolder);
            buttonNewFolder.setTypeface(typeface);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The multi-select check runs when the delayed runnable fires, so a tap while
            // multi-select is on never reaches onAddButtonClicked.
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!multiSelectMode)
                        clickListener.onAddButtonClicked();
                }
            }, Constants.RIPPLE_DELAY);
        }
    }


    /**
     * Drives the multi-select action mode; its menu is inflated by selectItem, not when the mode
     * is created.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode start even though its menu is still empty at this
            // point.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // False reports that this method made no change to the menu.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the selection and rebinds every row so updateSelectionMode removes each
            // border.
            multiSelectMode = false;
            selectedItemsPositions.clear();
            notifyDataSetChanged();

        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete, color and rename run after Constants.RIPPLE_DELAY; send, move and grouping
            // call the listener at once, all with the live selection list.
            switch (item.getItemId()) {

                case R.id.actionCancel:
                    mode.finish();
                    break;

                case R.id.actionDelete:
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickListener.onDeleteFolder(selectedItemsPositions);
                        }
                    }, Constants.RIPPLE_DELAY);

                    break;

                case R.id.actionSendXml:
                    clickListener.onSendToPhoneNumber(selectedItemsPositions);
                    break;

                case R.id.actionChangeColor:
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clickListener.onChangeFolderColor(selectedItemsPositions);
                        }
                    }, Constants.RIPPLE_DELAY);

                    break;
                case R.id.actionRename:
                    G.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Renaming is done only when exactly one folder is selected; the
                            // action is ignored for other counts.
                            if (selectedItemsPositions.size() == 1)
                                clickListener.onRenameFolder(folders.get(selectedItemsPositions.get(0)), selectedItemsPositions.get(0));
                        }
                    }, Constants.RIPPLE_DELAY);

                    break;
                case R.id.actionMove:
                    clickListener.onMoveFolders(selectedItemsPositions);
                    break;
                case R.id.actionGrouping:
                    clickListener.onGroupingFolders(selectedItemsPositions);
                    break;
            }


            // Returning true marks every item click as handled, including ids not listed in the
            // switch.
            return true;
        }
    };
}
