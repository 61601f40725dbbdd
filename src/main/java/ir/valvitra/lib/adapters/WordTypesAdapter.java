/*
 * Shows a fixed menu of three word types, each a localized title paired with a converter URL, and
 * passes the URL of a tapped row to ClickListener. The list is built once in the constructor
 * according to PersianCheck.langApp. Any other language leaves it empty, and the list then shows
 * no rows. Binding sets only the title; the holder's click handler reads the URL at the time of
 * the tap.
 */
package ir.valvitra.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

import java.util.ArrayList;

public class WordTypesAdapter extends RecyclerView.Adapter<WordTypesAdapter.WordTypeViewHolder> {

    private Context context;
    private ArrayList<WordType> wordTypes;
    private ClickListener clickListener;

    public WordTypesAdapter(Context context, ClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        wordTypes = new ArrayList<>();
        if (PersianCheck.langApp.equals("fa")) {
            // The rows are added as word_type_1, then word_type_3, then word_type_2. Row positions
            // therefore do not follow the resource numbers, and each URL stays paired with its own
            // title.
            wordTypes.add(new WordType(context.getString(R.string.word_type_1), "https://files.example/converter/convert.php"));
            wordTypes.add(new WordType(context.getString(R.string.word_type_3), "https://files.example/converter/convert3.php"));
            wordTypes.add(new WordType(context.getString(R.string.word_type_2), "https://files.example/converter/convert2.php"));

        } else if (PersianCheck.langApp.equals("ar")) {
            wordTypes.add(new WordType(context.getString(R.string.word_type_1_ar), "https://files.example/converter/convert.php"));
            wordTypes.add(new WordType(context.getString(R.string.word_type_3_ar), "https://files.example/converter/convert3.php"));
            wordTypes.add(new WordType(context.getString(R.string.word_type_2_ar), "https://files.example/converter/convert2.php"));
        }
    }


    @Override
    public WordTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View itemView = inflater.inflate(R.layout.item_word_type, parent, false);
        return new WordTypeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WordTypeViewHolder holder, int position) {
        holder.textViewWordType.setText(wordTypes.get(position).title);
    }

    @Override
    public int getItemCount() {
        return wordTypes.size();
    }

    /**
     * An unchangeable pair of a display title and the URL handed to the listener.
     */
    class WordType {
        final String title;
        final String url;

        WordType(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    class WordTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textViewWordType;

        public WordTypeViewHolder(View itemView) {
            super(itemView);
            // Uses the textViewTitle id inside the item_word_type layout.
            textViewWordType = itemView.findViewById(R.id.textViewTitle);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The URL is looked up by the holder's current adapter position when the tap happens.
            clickListener.onWordItemClicked(wordTypes.get(getAdapterPosition()).url);
        }
    }

    public interface ClickListener {
        public void onWordItemClicked(String url);
    }
}
