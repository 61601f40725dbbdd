/*
 * Shows a list of Folder entries in a RecyclerView so one can be picked. Each row shows the
 * folder's title, its creation date in Persian calendar form, the hour as HH:mm and its colour tag
 * as the card background. onCreateViewHolder inflates item_folder rows and onBindViewHolder fills
 * them by position from the adapter's folder list. A tap on a row posts a call on G.handler that
 * passes the tapped folder and its position to the FoldersClickListener after
 * Constants.RIPPLE_DELAY. Each row's option card is hidden, so a plain tap is the only input the
 * rows handle.
 */
package ir.valvitra.lib.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ir.valvitra.lib.Constants;
import ir.valvitra.lib.R;
import ir.valvitra.lib.application.G;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.util.DateUtil;
import ir.valvitra.lib.util.PersianCalendar;

import java.util.ArrayList;

public class ChooseDestinationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Folder> folders;
    private FoldersClickListener clickListener;
    /**
     * Created once in the constructor and set on every holder's title, so the asset font is not
     * loaded again for each row.
     */
    private Typeface typeface;

    public ChooseDestinationAdapter(ArrayList<Folder> folders, Context context, FoldersClickListener foldersClickListener) {
        this.folders = folders;
        this.clickListener = foldersClickListener;
        this.context = context;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "Nassim.ttf");
    }

    /**
     * Only swaps the list reference and sends no notify call. The caller must notify the adapter
     * afterwards, or RecyclerView keeps the old item count and the old rows.
     */
    public void setFolders(ArrayList<Folder> folders) {
        this.folders = folders;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_folder, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever returns FolderViewHolder, so this check always passes here.
        // It is needed only because the adapter is typed on the base ViewHolder.
        if (holder instanceof FolderViewHolder) {
            Folder folder = folders.get(position);
            FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
            folderViewHolder.textViewTitle.setText(folder.getTitle());
            // The same creation-time millisecond value feeds both the date text and the HH:mm hour
            // text below it.
            folderViewHolder.textViewCreationDate.setText(PersianCalendar.getPersianDateFromTimeInMillis(folder.getCreationDateAsKey()));
            folderViewHolder.textViewCreationHour.setText(DateUtil.getDate(folder.getCreationDateAsKey(), "HH:mm"));
            folderViewHolder.cardView.setBackgroundColor(folder.getColorTag());
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView textViewTitle, textViewCreationDate, textViewCreationHour;
        private CardView cardView, cardViewOption;


        public FolderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            textViewCreationDate = itemView.findViewById(R.id.textViewCreationDate);
            cardViewOption = itemView.findViewById(R.id.cardViewOption);
            // The shared item_folder layout carries an option card, and it is hidden here for
            // every row.
            cardViewOption.setVisibility(View.GONE);
            textViewCreationHour = itemView.findViewById(R.id.textViewCreationHour);
            cardView = itemView.findViewById(R.id.cardView);


            textViewTitle.setTypeface(typeface);
        }

        @Override
        public void onClick(View view) {
            // The folder and its position are read at the tap; the callback runs 150 ms later.
            final int position = getAdapterPosition();
            final Folder folder = folders.get(position);
            // The listener gets the final local copies, so it receives the values from the tap
            // even if the list changes before the posted call runs.
            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickListener.onItemClicked(folder, position);
                }
            },Constants.RIPPLE_DELAY);
        }
    }


    /**
     * Implemented by the host. It receives the Folder object and the adapter position it had when
     * it was tapped.
     */
    public interface FoldersClickListener {
        public void onItemClicked(Folder folder,int position);
    }
}
