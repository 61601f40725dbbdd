/*
 * Shows the marks stored in one folder as a reorderable list and lets the user open, add, edit,
 * move and copy them, with every change written through Realm. onCreateView reads the folder key
 * from the host activity's intent, looks up the folder, starts an asynchronous sorted query and
 * hands a MarksAdapter a plain ArrayList copied from the results. onStart attaches a change
 * listener that refills that list whenever the query changes, and the drag callback pauses this
 * listener during a move. The adapter calls back through MarksAdapter.ClickListener with list
 * positions, and those calls open SearchAndMarkActivity, dialogs or editing fragments. The
 * folder's lock state decides whether the adapter is editable and whether the options menu is
 * shown.
 */
package ir.valvitra.lib.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.activities.SearchAndMarkActivity;
import ir.valvitra.lib.adapters.MarksAdapter;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.htmlparsing.BookPageParser;
import ir.valvitra.lib.htmlparsing.JSoupGetContentDiv;
import ir.valvitra.lib.models.database.RealmDataBaseHelper;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.models.entities.MarkingPage;
import ir.valvitra.lib.util.Misc;
import ir.valvitra.lib.util.MiscUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's ClickListener, so every position it receives comes from the adapter and is
 * used as an index into either marks or marksForAdapter.
 */
public class MarksListFragment extends Fragment implements MarksAdapter.ClickListener {


    /**
     * Obtained when the fragment object is constructed and shared by the folder lookup, the marks
     * query and every transaction in the callbacks below.
     */
    private Realm realm = Realm.getDefaultInstance();
    /**
     * Live results of the folder's marks sorted by ascending "order". Click, edit and create
     * callbacks index this list, not marksForAdapter, so a position is only correct while both
     * lists hold the same order.
     */
    private RealmResults<Mark> marks;
    private String folderTitle;
    /**
     * Matched against Folder.creationDateAsKey and Mark.folderKey. A missing FOLDER_KEY extra
     * reads as 0 from getLong.
     */
    private long folderKey;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    /**
     * Null when no folder has folderKey. Everywhere in this class a null folder is handled like an
     * unlocked one.
     */
    private Folder folder;

    /**
     * Turned off while an item is being moved so that the change listener does not refresh
     * the list too frequently during the move, and turned back on when the move is finished.
     */
    private boolean refreshRecyclerView = true;

    /**
     * This listener refreshes the adapter's list of marks whenever the marks query changes
     */
    private RealmChangeListener changeListener = new RealmChangeListener() {
        @Override
        public void onChange(Object element) {
            // While a drag is in progress, changes are ignored. Setting the flag back to true in
            // clearView does not refresh the list by itself; the next Realm change does.
            if (refreshRecyclerView) {
                // The adapter gets a plain ArrayList rebuilt from the live results instead of the
                // results themselves. The list is cleared and refilled in place, so the reference
                // the adapter holds stays valid.
                marksForAdapter.clear();
                for (Mark mark : marks) {
                    marksForAdapter.add(mark);
                }
                adapter.setMarks(marksForAdapter);
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Holds the same Mark objects as marks, in the same order, after each refresh. onMoveMarks and
     * onCopyMarks read selected positions from this list.
     */
    private ArrayList<Mark> marksForAdapter;
    private MarksAdapter adapter;
    /**
     * Set by the adapter through onActionModeStateChanged and read by disableActionMode.
     */
    private boolean actionModeIsActive = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null inflater returns no view, and every field stays unset.
        if (inflater == null) {
            return null;
        }
        setHasOptionsMenu(true);

        View view = null;
        // A view is built only for the language codes "fa" and "ar". The two branches differ in
        // the layout resource and in when changeTypeFace runs.
        if (PersianCheck.langApp.equals("fa")) {


            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_marks, container, false);
            setHasOptionsMenu(true);
            // Must run before recyclerView is used below, because it assigns recyclerView and
            // progressDialog.
            findViewByIds(view);

            /*Gets folder key and folder title from previous activity*/
            folderKey = getActivity().getIntent().getExtras().getLong("FOLDER_KEY");
            folderTitle = getActivity().getIntent().getExtras().getString("FOLDER_TITLE");
            folder = realm.where(Folder.class)
                    .equalTo("creationDateAsKey", folderKey)
                    .findFirst();
            changeTypeFace();
            /**
             * Queries asynchronously all marks in the folder
             */
            marks = realm.where(Mark.class)
                    .equalTo("folderKey", folderKey)
                    .sort("order", Sort.ASCENDING)
                    .findAllAsync();

            // Copies whatever the asynchronous query has loaded at this moment, which may be
            // nothing yet.
            marksForAdapter = new ArrayList<>();
            for (Mark mark : marks) {
                marksForAdapter.add(mark);
            }


            // The same helper is also passed to the adapter. Because isLongPressDragEnabled
            // returns false, a drag starts only when something calls startDrag on this helper.
            ItemTouchHelper helper = new ItemTouchHelper(createHelperCallback());

            // The last argument is true when the folder is missing or unlocked. The same test
            // controls EDITABLE in onEditHeadingOnPosition and the options menu.
            adapter = new MarksAdapter(marksForAdapter,
                    getActivity(),
                    this, helper, (folder == null || !(folder.isLocked())));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            helper.attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
        } else if (PersianCheck.langApp.equals("ar")) {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_marks_ar, container, false);
            setHasOptionsMenu(true);
            findViewByIds(view);

            /*Gets folder key and folder title from previous activity*/
            folderKey = getActivity().getIntent().getExtras().getLong("FOLDER_KEY");
            folderTitle = getActivity().getIntent().getExtras().getString("FOLDER_TITLE");
            folder = realm.where(Folder.class)
                    .equalTo("creationDateAsKey", folderKey)
                    .findFirst();
            /**
             * Queries asynchronously all marks in the folder
             */
            marks = realm.where(Mark.class)
                    .equalTo("folderKey", folderKey)
                    .sort("order", Sort.ASCENDING)
                    .findAllAsync();

            marksForAdapter = new ArrayList<>();
            for (Mark mark : marks) {
                marksForAdapter.add(mark);
            }


            ItemTouchHelper helper = new ItemTouchHelper(createHelperCallback());

            adapter = new MarksAdapter(marksForAdapter,
                    getActivity(),
                    this, helper, (folder == null || !(folder.isLocked())));
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            helper.attachToRecyclerView(recyclerView);
            recyclerView.setAdapter(adapter);
            changeTypeFace();
        } else {
            // Handle other cases or log a warning
            Log.w("YourFragment", "Unsupported language: " + PersianCheck.langApp + ". Returning null.");
            return null;
        }

        return view;
    }

    /**
     * Builds a new callback for each call. Its fields track one drag and are reset in clearView,
     * so a single callback instance serves every drag on this list.
     */
    private ItemTouchHelper.Callback createHelperCallback() {
        return new ItemTouchHelper.Callback() {

            // Recorded from the latest onMove only; nothing else in this class reads these
            // positions.
            private int fromPosition;
            private int toPosition;
            private boolean isDragging = false;
            // Limits the height warning toast to the first drop target examined in each drag.
            private boolean messageShown = false;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag is allowed in all four directions, and the swipe flags are 0, so no swipe
                // is ever reported.
                return (makeMovementFlags((ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT), 0));
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder targetViewHolder) {
                // Every onMove pauses listener refreshes so that Realm updates cannot rebuild the
                // list while the adapter is reordering it. Returning true tells ItemTouchHelper
                // the move was applied, so it keeps the dragged view under the finger.
                refreshRecyclerView = false;
                //true if moved, false otherwise
                isDragging = true;
                fromPosition = viewHolder.getAdapterPosition();
                toPosition = targetViewHolder.getAdapterPosition();
                adapter.onItemMove(fromPosition, toPosition);

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //unused
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                // Runs when the dragged item is released. It gives the adapter back
                // marksForAdapter, resumes refreshes, re-arms the toast, and ends action mode only
                // if at least one onMove happened.
                super.clearView(recyclerView, viewHolder);
                adapter.setMarks(marksForAdapter);
                refreshRecyclerView = true;
                messageShown = false;
                if (isDragging) {
                    adapter.finishActionMode();
                    isDragging = false;
                }
            }

            @Override
            public float getMoveThreshold(RecyclerView.ViewHolder viewHolder) {
                // A move is considered once the item has been dragged over 10% of a target's width
                // or height.
                return 0.1f;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {

                // The right and bottom edges of the dragged item at its current drag position
                // (curX, curY).
                int right = curX + selected.itemView.getWidth();
                int bottom = curY + selected.itemView.getHeight();

                RecyclerView.ViewHolder winner = null;

                // Starts at -1 so that any candidate, even with score 0, wins. Across all targets
                // and all four direction checks, the candidate with the largest score is kept, and
                // ties keep the earlier one.
                int winnerScore = -1;

                // Displacement from the item's laid-out position. Its signs choose which of the
                // four checks below apply, and a diagonal drag runs two of them.
                final int dx = curX - selected.itemView.getLeft();
                final int dy = curY - selected.itemView.getTop();
                // Vertical moves use a 60-pixel margin, so a target qualifies before the dragged
                // edge actually reaches its edge.
                final int targetScrollY = 60;

                // Logs curY and the item's top on every call, that is, on every drag step.
                Log.i("TAG10", "curY: " + curY + " selected.itemView.getTop(): " + selected.itemView.getTop());

                final int dropTargetsSize = dropTargets.size();
                /**
                 * In each loop iteration corresponding to each dropTarget viewholder, these
                 * if blocks check whether draggable movement is performable or not and if
                 * performable checks whether it is the nearest performable movement or not.
                 */
                for (int i = 0; i < dropTargetsSize; i++) {
                    RecyclerView.ViewHolder dropTarget = dropTargets.get(i);
                    // Rightward: the target must lie right of the item's original place, and the
                    // dragged right edge must have passed the target's right edge. The score is
                    // that overshoot.
                    if (dx > 0) {
                        int diff = (dropTarget.itemView.getRight() - right);
                        if ((diff < 0) && (dropTarget.itemView.getRight() > selected.itemView.getRight())) {
                            final int score = Math.abs(diff);
                            if (score > winnerScore) {
                                winnerScore = score;
                                winner = dropTarget;
                            }
                        }
                    }
                    // Leftward: the target must lie left of the original place, and the dragged
                    // left edge (curX) must be left of the target's left edge. The score is the
                    // overshoot.
                    if (dx < 0) {
                        int diff = dropTarget.itemView.getLeft() - curX;
                        if ((diff > 0) && (dropTarget.itemView.getLeft() < selected.itemView.getLeft())) {
                            final int score = Math.abs(diff);
                            if (score > winnerScore) {
                                winnerScore = score;
                                winner = dropTarget;
                            }
                        }
                    }
                    if (dy < 0) { //toAbove
                        // Example: curY 300, target top 250 gives diff 60-50=10, a candidate with
                        // score 10 if the target sits above. With curY 320, diff is -10 and the
                        // target is skipped. The score grows as the item rises further.
                        int diff = (targetScrollY) - (curY - dropTarget.itemView.getTop()); //Positive means going to above
                        if ((diff > 0) && (dropTarget.itemView.getTop() < selected.itemView.getTop())) {
                            final int score = Math.abs(diff);
                            if (score > winnerScore) {
                                winnerScore = score;
                                winner = dropTarget;
                            }
                        }
                    }
                    if (dy > 0) { //toBelow
                        // Example: target bottom 800, dragged bottom 760 gives diff 40-60=-20, so
                        // the target is a candidate with score 20 if it sits below. The dragged
                        // bottom must be within 60 px of the target's bottom or beyond it.
                        int diff = (dropTarget.itemView.getBottom() - bottom) - (targetScrollY); //Negative means going to below
                        if ((diff < 0) && (dropTarget.itemView.getBottom() > selected.itemView.getBottom())) {
                            final int score = Math.abs(diff);
                            if (score > winnerScore) {
                                winnerScore = score;
                                winner = dropTarget;
                            }
                        }
                    }

                    /**
                     * Checking whether the drop target's height is larger than screen height/2;
                     * if so, show the warning to hold the item to move it to the target
                     * (Though the screen is scrolled during the draggin process)
                     */
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // Screen metrics are read again for every target on every drag step. They are
                    // needed only for the one-time check below.
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int screenHeight = displayMetrics.heightPixels;
                    // The flag is set before the height test. The toast therefore depends only on
                    // the first target examined since the last clearView, whether or not that
                    // target is taller than half the screen.
                    if (!messageShown) {
                        messageShown = true;
                        if (dropTarget.itemView.getHeight() > (screenHeight / 2)) {
                            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.hold_item_to_mopve), Toast.LENGTH_SHORT);
                            int offsetY = 20;
                            int toastYOffset;
                            // Upward drags place the toast below the item. Example: curY 300 with
                            // item height 100 gives offset 420. Otherwise it sits 20 px below
                            // curY, so 320.
                            if (dy < 0) { // To above
                                toastYOffset = selected.itemView.getHeight() + curY + offsetY; // offset is added to boost the toast below the selected item
                            } else {
                                toastYOffset = curY + offsetY;
                            }
                            toast.setGravity(Gravity.TOP, 0, toastYOffset);
                            toast.show();
                        }
                    }
                }

                // Null means no target qualified, so ItemTouchHelper makes no move on this step.
                return winner;
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaching the listener here is what fills the adapter once the asynchronous query
        // delivers its results.
        // marks is unset when onCreateView made no view (a language other than fa or ar).
        if (marks != null) marks.addChangeListener(changeListener);
    }


    /**
     * Chooses one of three paths by the clicked mark. A mark that is both heading and paragraph
     * opens with OPEN_URL true. A page already stored as a MarkingPage opens with OPEN_URL false.
     * Otherwise the page is downloaded and stored first, then opened with OPEN_URL false.
     */
    @Override
    public void onMarkClicked(final int position) {
        Mark mark = marks.get(position);
        if ((mark != null) && (mark.isHeading()) && (mark.isParagraph())) {
            goToSearchAndMarkActivity(mark, position, true);
        } else {
            /** Check whether this marked page is saved offline. If so, display the offline version
             * of this marked page
             */
            MarkingPage markingPage = realm.where(MarkingPage.class)
                    .equalTo("url", mark.getPageUrl())
                    .findFirst();
            if (markingPage != null) {
                goToSearchAndMarkActivity(mark, position, false);
            } else {
                JSoupGetContentDiv jSoupGetContentDiv = new JSoupGetContentDiv();
                // The progress dialog stays up until onComplete or onError dismisses it.
                progressDialog.show();
                // Fetches only the element matching the CSS selector div#contents_cover from the
                // mark's page URL and reports through the listener below.
                jSoupGetContentDiv.setDivKey("div#contents_cover")
                        .setUrl(mark.getPageUrl())
                        .setDivLoaderListener(new JSoupGetContentDiv.DivLoaderListener() {
                            @Override
                            public void onComplete(String title, String pageUrl, String pageSource) {
                                //Save into db
                                BookPageParser bookPageParser = new BookPageParser(pageSource);
                                // The parsed title, book info and text are stored under pageUrl,
                                // so the next click on this mark takes the stored-page path.
                                MarkingPage markingPage = new MarkingPage(pageUrl, bookPageParser.getPageBookTitle(), bookPageParser.getPageBookInfo(), bookPageParser.getPageText());
                                realm.beginTransaction();
                                realm.copyToRealmOrUpdate(markingPage);
                                realm.commitTransaction();
                                progressDialog.dismiss();
                                // Reads the mark again by position after the write, instead of
                                // using the mark captured above.
                                goToSearchAndMarkActivity(marks.get(position), position, false);
                            }

                            @Override
                            public void onError(String error) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.error_accessing_internet), Toast.LENGTH_SHORT).show();
                                progressDialog.dismiss();
                            }
                        }).start();
            }


        }
    }


    @Override
    public void onActionModeStateChanged(boolean actionModeIsActive) {
        this.actionModeIsActive = actionModeIsActive;
    }

    private void goToSearchAndMarkActivity(Mark mark, int position, boolean openUrl) {
        // The network check comes first on every path, so a mark whose page is already stored
        // still shows the error toast when offline.
        if (!MiscUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_accessing_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(getActivity(), SearchAndMarkActivity.class);
        intent.putExtra("MARK_KEY", mark.getCreationDateAsKey());
        intent.putExtra("PAGE_URL", mark.getPageUrl());
        intent.putExtra("PAGE_URL_HIGHLIGHT", mark.getPageUrlWithHighlight(25));
        intent.putExtra("PAGE_BOOK_TITLE", mark.getBookTitle());
        intent.putExtra("BOOK_AUTHOR", mark.getBookAuthor());
        intent.putExtra("PAGE_BOOK_INFO", mark.getPageBookInfo());
        intent.putExtra("FOLDER_TITLE", folderTitle);
        intent.putExtra("FOLDER_KEY", folderKey);
        intent.putExtra("OPEN_URL", openUrl);
        intent.putExtra("SCROLL_Y", mark.getScrollViewY());
        intent.putExtra("IS_MARK_OPENED", true);
        // The clicked list position goes along as PREFERRED_ORDER, alongside the mark's key, URLs,
        // book fields, scroll offset and folder.
        intent.putExtra("PREFERRED_ORDER", position);


        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Paragraphs are entered in an AddHeadingFragment placed in R.id.content on the back stack,
     * and headings in a GetInputTextDialog. Both handlers ignore empty text, add the mark to this
     * folder, then ask the adapter to move the last index to headingPosition.
     */
    @Override
    public void onCreateHeadingOnPosition(final int headingPosition, final boolean isAParagraph) {
        Bundle bundle = new Bundle();
        bundle.putString("OLD_TEXT", "");
        bundle.putString("EDIT_TEXT_HINT", (isAParagraph ? getResources().getString(R.string.description) : getResources().getString(R.string.heading)));
        if (isAParagraph) {
            AddHeadingFragment addHeadingFragment = new AddHeadingFragment();
            addHeadingFragment.setArguments(bundle);
            addHeadingFragment.setHeadingListener(new AddHeadingFragment.AddHeadingListener() {
                @Override
                public void onAddNewHeading(String headingText) {
                    if (!headingText.equals("")) {
                        RealmDataBaseHelper.addNewMark(realm, headingText, "",
                                MarksListFragment.this.folderKey, "", "", "", 0, 1, 0, 0, true, isAParagraph, -1);
                        // Example: from the menu with 4 marks, headingPosition is 4. If
                        // marks.size() reads 5 after the insert, the last index equals 4 and no
                        // move is made.
                        if (headingPosition != marks.size() - 1) {
                            adapter.onItemMove(marks.size() - 1, headingPosition);
                        }
                    }
                }
            });

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, addHeadingFragment)
                    .addToBackStack("transaction")
                    .commit();
        } else {
            GetInputTextDialog getInputTextDialog = new GetInputTextDialog();
            getInputTextDialog.setArguments(bundle);
            getInputTextDialog.setListener(new GetInputTextDialog.DialogListener() {
                @Override
                public void onDialogDismissed(String headingText) {
                    if (!headingText.equals("")) {
                        RealmDataBaseHelper.addNewMark(realm, headingText, "",
                                MarksListFragment.this.folderKey, "", "", "", 0, 1, 0, 0, true, isAParagraph, -1);
                        if (headingPosition != marks.size() - 1) {
                        adapter.onItemMove(marks.size() - 1, headingPosition);
                        }

                    }
                }
            });

            getInputTextDialog.show(getActivity().getSupportFragmentManager()
                    , "GET_INPUT_DIALOG");
        }

    }

    @Override
    public void onEditHeadingOnPosition(final int headingPosition, final View transitionSharedElement) {
        // The bundle carries the current text, a hint chosen by mark type, the shared element's
        // transition name, and EDITABLE, which is true for a missing or unlocked folder.
        final Bundle bundle = new Bundle();
        bundle.putString("OLD_TEXT", marks.get(headingPosition).getText());
        bundle.putString("EDIT_TEXT_HINT",(marks.get(headingPosition).isParagraph() ? getResources().getString(R.string.description) :
                getResources().getString(R.string.heading)));
            bundle.putString("TRANSITION_NAME", ViewCompat.getTransitionName(transitionSharedElement));
        bundle.putBoolean("EDITABLE", ((folder == null) || !(folder.isLocked())));
        if ((marks.get(headingPosition).isParagraph())) {
            // Paragraphs are edited in an EditHeadingFragment added 150 ms later through
            // G.handler, with the tapped view as a shared element. headingPosition is read again
            // inside each callback, not when this method runs.
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditHeadingFragment editHeadingFragment = new EditHeadingFragment();
                    editHeadingFragment.setArguments(bundle);
                    editHeadingFragment.setTextChangeListener(new EditHeadingFragment.HeadingTextChangeListener() {
                        @Override
                        public void onHeadingTextChanged(String newText) {
                            // An empty result leaves the stored text as it was. Leaving the editor
                            // with empty text instead deletes the mark through onBackOnEmptyText.
                            if (!newText.equals("")) {
                                realm.beginTransaction();
                                marks.get(headingPosition).setText(newText);
                                realm.commitTransaction();
                            }

                        }

                        @Override
                        public void onBackOnEmptyText() {
                            realm.beginTransaction();
                            marks.get(headingPosition).deleteFromRealm();
                            realm.commitTransaction();
                        }
                    });

                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .addSharedElement(transitionSharedElement,ViewCompat.getTransitionName(transitionSharedElement))
                            .addToBackStack("transaction")
                            .replace(R.id.content, editHeadingFragment)
                            .commit();
                }
            }, 150);
        } else {
            // Headings are edited in a dialog, and an empty result leaves the mark unchanged.
            GetInputTextDialog getInputTextDialog = new GetInputTextDialog();
            getInputTextDialog.setArguments(bundle);
            getInputTextDialog.setListener(new GetInputTextDialog.DialogListener() {
                @Override
                public void onDialogDismissed(String headingText) {
                    if (!headingText.equals("")) {
                        realm.beginTransaction();
                        marks.get(headingPosition).setText(headingText);
                        realm.commitTransaction();

                    }
                }
            });

            getInputTextDialog.show(getActivity().getSupportFragmentManager()
                    , "GET_INPUT_DIALOG");
        }

    }


    /**
     * Opens SearchAndMarkActivity for the folder without a particular mark; IS_MARK_OPENED is
     * false and the given order is passed along.
     */
    @Override
    public void onOpenSearchAndMarkWithPreferredOrder(int preferredOrder) {
        Intent intent = new Intent(getActivity(), SearchAndMarkActivity.class);
        intent.putExtra("FOLDER_TITLE", folderTitle);
        intent.putExtra("FOLDER_KEY", folderKey);
        intent.putExtra("IS_MARK_OPENED", false);
        intent.putExtra("PREFERRED_ORDER", preferredOrder);
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onMoveMarks(final ArrayList<Integer> markPositions) {
        // The selected marks are collected from marksForAdapter before the dialog opens, so later
        // list refreshes do not change which marks are moved.
        final ArrayList<Mark> marksToMove = new ArrayList<>();
        for (Integer markPos : markPositions) {
            marksToMove.add(marksForAdapter.get(markPos));
        }
        final ChooseDestinationDialog chooseDestinationDialog = new ChooseDestinationDialog();
        chooseDestinationDialog.setListener(new ChooseDestinationDialog.DialogListener() {
            @Override
            public void onDestFolderSelected(long folderKeyToMoveMarksIn) {

                // A destination counts as having children if any Folder names it as
                // parentFolderKey. Such a destination is refused and the dialog stays open.
                Folder childFolder = realm.where(Folder.class)
                        .equalTo("parentFolderKey", folderKeyToMoveMarksIn)
                        .findFirst();

                if (childFolder != null) {
                    chooseDestinationDialog.setErrorMessage(getResources().getString(R.string.folder_has_child_folders));
                    return;
                } else if (folderKey != folderKeyToMoveMarksIn) {
                    // Sorting by order before the move keeps the marks' relative order in the
                    // destination folder.
                    Misc.sortMarksArrayListByOrder(marksToMove);
                    RealmDataBaseHelper.moveMarksToFolder(realm,
                            marksToMove,
                            folderKeyToMoveMarksIn);
                    chooseDestinationDialog.dismiss();
                } else {
                    chooseDestinationDialog.setErrorMessage(getResources().getString(R.string.same_source_dest_folders));
                }
                // Ends action mode after a move or a same-folder error, but not after the
                // child-folder refusal, which returns early.
                adapter.finishActionMode();
            }
        });
        chooseDestinationDialog.show(getActivity().getSupportFragmentManager(), "CHOOSE_DESTINATION");
    }

    @Override
    public void onCopyMarks(ArrayList<Integer> markPositions) {
        // Mirrors onMoveMarks, except that the selected marks are copied with
        // RealmDataBaseHelper.copyMarksToFolder and stay in this folder.
        final ArrayList<Mark> marksToCopy = new ArrayList<>();
        for (Integer markPos : markPositions) {
            marksToCopy.add(marksForAdapter.get(markPos));
        }
        final ChooseDestinationDialog chooseDestinationDialog = new ChooseDestinationDialog();
        chooseDestinationDialog.setListener(new ChooseDestinationDialog.DialogListener() {
            @Override
            public void onDestFolderSelected(long folderKeyToCopyMarksIn) {

                Folder childFolder = realm.where(Folder.class)
                        .equalTo("parentFolderKey", folderKeyToCopyMarksIn)
                        .findFirst();

                if (childFolder != null) {
                    chooseDestinationDialog.setErrorMessage(getResources().getString(R.string.folder_has_child_folders));
                    return;
                } else if (folderKey != folderKeyToCopyMarksIn) {
                    /**keeps the order of marks before copy*/
                    Misc.sortMarksArrayListByOrder(marksToCopy);
                    RealmDataBaseHelper.copyMarksToFolder(realm,
                            marksToCopy,
                            folderKeyToCopyMarksIn);
                    chooseDestinationDialog.dismiss();
                } else {
                    chooseDestinationDialog.setErrorMessage(getResources().getString(R.string.same_source_dest_folders));
                }
                // As with moving, action mode ends on every outcome except the child-folder
                // refusal.
                adapter.finishActionMode();
            }
        });
        chooseDestinationDialog.show(getActivity().getSupportFragmentManager(), "CHOOSE_DESTINATION");
    }


    /**
     * Creates the progress dialog used by onMarkClicked and finds the list view in the inflated
     * layout.
     */
    private void findViewByIds(View view) {
        progressDialog = new ProgressDialog(getActivity());

        recyclerView = view.findViewById(R.id.recyclerViewMarks);
    }
    /**
     * Always returns true. Action mode is ended only when the adapter last reported it as active.
     */
    public boolean disableActionMode() {
        if (actionModeIsActive) {
            adapter.finishActionMode();
        }
        return true;
    }

    private void changeTypeFace() {
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Menu items appear only for a missing or unlocked folder and only when the language is fa
        // or ar.
        if (folder == null || !folder.isLocked()) {
            if (PersianCheck.langApp.equals("fa")) {
                menuInflater.inflate(R.menu.marks_activity_menu, menu);
            } else if (PersianCheck.langApp.equals("ar")) {
                menuInflater.inflate(R.menu.marks_activity_menu_ar, menu);
            }
        }
    }

    /**
     * Both add items create the new mark at index marks.size(), the end of the list. The result of
     * the superclass call is returned unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.menu_add_paragraph) {
            onCreateHeadingOnPosition(marks.size(), true);
        } else if (itemId == R.id.menu_add_heading) {
            onCreateHeadingOnPosition(marks.size(), false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
