/*
 * Dialog that lets the user browse a Realm folder tree one level at a time in a three-column grid,
 * and report the open folder as a destination. A stack holds the path: a placeholder root built in
 * code sits at the bottom, onItemClicked pushes each tapped folder, and the back button pops.
 * changeDirectory queries the children of a folder by parentFolderKey, sorted by order, and copies
 * them into the list the adapter shows. It also moves the change listener to the new results so
 * that later database changes refresh the grid. The move button sends the top folder's key to the
 * listener without dismissing, and setErrorMessage lets the caller show a failure.
 */
package ir.valvitra.lib.fragments;

import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.valvitra.lib.R;
import ir.valvitra.lib.adapters.ChooseDestinationAdapter;
import ir.valvitra.lib.models.entities.Folder;

import java.util.ArrayList;
import java.util.Stack;

public class ChooseDestinationDialog extends DialogFragment implements ChooseDestinationAdapter.FoldersClickListener, View.OnClickListener {

    private RealmResults<Folder> folders;
    /**
     * Path from the root to the open folder: index 0 is the root, the top is the folder shown. A
     * size of 1 means the root is open.
     */
    private Stack<Folder> parentFoldersStack;
    private ChooseDestinationAdapter adapter;
    /**
     * Obtained when the dialog object is constructed, and closed in onDestroy.
     */
    private Realm realm = Realm.getDefaultInstance();
    private TextView textViewDirectory;
    private TextView textViewMessage;
    private DialogListener listener;
    private Button buttonMove;
    private ImageButton imageButtonBack;
    private String oldText = "";
    /**
     * Plain copy of the current results that is handed to the adapter. refreshAdapter refills this
     * same list object.
     */
    private ArrayList<Folder> foldersForAdapter;

    public ChooseDestinationDialog() {
        parentFoldersStack = new Stack<>();
    }

    public ChooseDestinationDialog setListener(DialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            oldText = args.getString("OLD_TEXT");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.GetInputDialogStyle);
        setCancelable(true);
    }


    /**
     * Needs folders, foldersForAdapter and adapter, which onCreateView assigns.
     */
    private void refreshAdapter() {
        foldersForAdapter.clear();
        for (Folder folder : folders) {
            foldersForAdapter.add(folder);
        }
        adapter.setFolders(foldersForAdapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Attached by changeDirectory to whichever results are current at the time, and removed again
     * when the directory changes or the dialog is destroyed.
     */
    private RealmChangeListener realmChangeListener = new RealmChangeListener() {
        @Override
        public void onChange(Object o) {
            refreshAdapter();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.dialog_choose_destination, container, false);

        RecyclerView recyclerView = myFragmentView.findViewById(R.id.recyclerView);
        textViewDirectory = myFragmentView.findViewById(R.id.textViewDirectory);
        textViewMessage = myFragmentView.findViewById(R.id.textViewMessage);
        ImageButton imageButtonClose = myFragmentView.findViewById(R.id.imageButtonClose);
        buttonMove = myFragmentView.findViewById(R.id.buttonMove);
        imageButtonBack = myFragmentView.findViewById(R.id.imageButtonBack);

        AssetManager assetManager = getActivity().getAssets();
        Typeface typeface = Typeface.createFromAsset(assetManager, "Nassim.ttf");
        textViewMessage.setTypeface(typeface);

        buttonMove.setTypeface(typeface);

        buttonMove.setOnClickListener(this);
        imageButtonClose.setOnClickListener(this);
        imageButtonBack.setOnClickListener(this);

        // The root is a Folder built here rather than read from Realm. Its key selects the
        // top-level folders in the next query.
        parentFoldersStack.push(new Folder(0L, "ROOT_FOLDER", 0));

        folders = realm.where(Folder.class).equalTo("parentFolderKey", parentFoldersStack.peek().getCreationDateAsKey()).sort("order", Sort.ASCENDING).findAll();

        foldersForAdapter = new ArrayList<>();
        for (Folder folder : folders) {
            foldersForAdapter.add(folder);
        }

        adapter = new ChooseDestinationAdapter(foldersForAdapter, getActivity(), this);

        // Lays the folders out three per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        recyclerView.setAdapter(adapter);

        return myFragmentView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonMove:

                // The destination is the folder on top of the stack; while the root is open, that
                // is the placeholder's key. There is no null check, so setListener must be called
                // before this button can be tapped.
                listener.onDestFolderSelected(parentFoldersStack.peek().getCreationDateAsKey());

                break;
            case R.id.imageButtonClose:

                dismiss();
                break;
            case R.id.imageButtonBack:

                // Stops the root from being popped. At size 1 the tap does nothing, and the button
                // is hidden then anyway.
                if (parentFoldersStack.size() > 1) {
                    parentFoldersStack.pop();
                    changeDirectory(parentFoldersStack.peek());
                }

                break;
        }
    }


    private void updateTextViewDirectory() {
        StringBuilder builder = new StringBuilder();

        // Starts at 1 so the root's title is left out. For the stack [root, A, B] the text is " I
        // A I B".
        for (int i = 1; i < parentFoldersStack.size(); i++) {
            builder.append(" I ");
            builder.append(parentFoldersStack.get(i).getTitle());
        }

        textViewDirectory.setText(builder.toString());
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        imageButtonBack.setVisibility(parentFoldersStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    private void changeDirectory(Folder folder) {
        // The results of the folder left behind are no longer shown: their listener goes.
        folders.removeAllChangeListeners();
        RealmResults<Folder> childFolders = realm.where(Folder.class).equalTo("parentFolderKey", folder.getCreationDateAsKey()).sort("order", Sort.ASCENDING).findAll();

        // The new results replace the old ones whether or not the folder has children, so a folder
        // without children shows an empty grid.
        if (childFolders.size() > 0) {
            folders = childFolders;
            refreshAdapter();
            folders.addChangeListener(realmChangeListener);
        } else {
            folders = childFolders;
            refreshAdapter();
            folders.addChangeListener(realmChangeListener);
        }
        updateTextViewDirectory();
    }

    @Override
    public void onItemClicked(Folder folder, int position) {
        // Pushed before changeDirectory so the breadcrumb built at its end includes this folder.
        parentFoldersStack.push(folder);
        changeDirectory(folder);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // folders is null if no view was ever created.
        if (folders != null) folders.removeAllChangeListeners();
        realm.close();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();
            // Sizes the window to 80% of the screen, e.g. 864 px wide on a 1080 px display. This
            // runs in onStart because the dialog's window exists by then.
            int width = (int) ((double) getResources().getDisplayMetrics().widthPixels * 0.80);
            int height = (int) ((double) getResources().getDisplayMetrics().heightPixels * 0.80);

            window.setLayout(width, height);

            WindowManager.LayoutParams attributes = window.getAttributes();
            // Darkens whatever lies behind the dialog to 70%.
            attributes.dimAmount = 0.7f;
            attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(attributes);
        }
    }

    /**
     * Uses views that are assigned in onCreateView, so it can only be called once the view exists.
     * The message appears both as an error on the move button and in red in the message line.
     */
    public void setErrorMessage(String errorStr) {
        buttonMove.setError(errorStr);
        textViewMessage.setTextColor(Color.RED);
        textViewMessage.setText(errorStr);
    }

    public interface DialogListener {
        void onDestFolderSelected(long dest);
    }
}
