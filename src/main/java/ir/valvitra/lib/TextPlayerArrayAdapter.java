/*
 * Feeds a ListView with CourseData rows that show a lesson's text state, using the same list_item2
 * row as the audio list. Each getView call inflates a fresh row and hides the audio controls. It
 * then sets the text icons by whether the item has text, whether it is downloaded and whether it
 * is visited, and fills in the title, lesson date and visited date and hour. Items without text
 * form the second view type and are disabled. saveVisited and loadVisited keep int values in the
 * default SharedPreferences, apart from SettingManager's file.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextPlayerArrayAdapter implements ListAdapter {
    /**
     * Holds the last value returned by loadVisited.
     */
    int timeVisited;
    static String TAG="TextPlayerArrayAdapter";
    Context _context;
    List<CourseData> _items;
    int _layout;
    int _persianState;
    ArrayList<DataSetObserver> _observers = new ArrayList<>();
    /**
     * Reassigned to the default preferences by each saveVisited or loadVisited call.
     */
    SharedPreferences sharedPreferences;
    public TextPlayerArrayAdapter(Context context, int layout,List<CourseData> items) {
        _context=context;
        _layout=layout;
        _items=items;

         final SettingManager settingManager = new SettingManager(_context);
            // Read once, so a later setPersianState only affects adapters built after it.
            _persianState = settingManager.getPersianState();
    }

    /**
     * The owner must call this after changing _items, which is the caller's own list object, so
     * each observer's onChanged makes the list redraw.
     */
    public void notifyDataSetChanged()
    {
        for (DataSetObserver observer:_observers
        ) {
            observer.onChanged();
        }

    }

    /**
     * Null titles and titles of up to 50 characters pass unchanged. Longer ones become their first
     * 50 characters, trimmed, plus " ...", so an 80-character title gives at most 54 characters.
     */
    private String smartTruncateTitle(String title) {
        if (title != null && title.length() > 50) {
            int maxLength = Math.min(50, title.length());
            String truncated = title.substring(0, maxLength);
            int lastSpace = truncated.lastIndexOf(" ");
            if (lastSpace > 50) {
                truncated = truncated.substring(0, lastSpace);
            }
            title = truncated.trim() + " ...";
        }
        return title;
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver dataSetObserver) {
        // Removing first keeps each observer registered at most once, so it never gets onChanged
        // twice.
        unregisterDataSetObserver(dataSetObserver);
        _observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        _observers.remove(dataSetObserver);

    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; it is not stable across data changes, as hasStableIds
        // states.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; each call inflates a new row without a parent, starting from
        // the layout's own visibilities.
        LayoutInflater inflater=(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v=inflater.inflate(R.layout.list_item2,null);
        CourseData item=_items.get(position);

        File textFile=new File(item.getTextFile());

        ImageView btnTextPlay=v.findViewById(R.id.play_btn);
        ImageView visitedText=v.findViewById(R.id.visited_text);
        ImageView notExistsBtn=v.findViewById(R.id.not_exists_btn);
        ImageView btnTextPause=v.findViewById(R.id.pause_btn);
        ImageView downloadBtn  =v.findViewById(R.id.download_btn);
        ImageView notExistVoice =v.findViewById(R.id.not_exist_voice);
        ImageView voiceVisited =v.findViewById(R.id.visited_voice);
        ImageView btnVoiceDownload=v.findViewById(R.id.voice_download_btn);
        ImageView btnVoicePlay=v.findViewById(R.id.voice_play_btn);

        // The audio controls are hidden for every row, since this list shows only the text state.
        btnVoiceDownload.setVisibility(View.INVISIBLE);
        btnVoicePlay.setVisibility(View.INVISIBLE);
        voiceVisited.setVisibility(View.INVISIBLE);
        notExistVoice.setVisibility(View.INVISIBLE);
        btnTextPause.setVisibility(View.INVISIBLE);

        // Three cases. Downloaded and visited hides the download, pause, missing and play icons
        // and leaves the visited icon as the layout has it. Downloaded and not visited hides the
        // visited icon, and play keeps its layout visibility. Not downloaded changes nothing here.
        if (item.has_text())
        {
            if (item.is_text_downloaded())
            {
                if (item.getTextVisited()){
                    downloadBtn.setVisibility(View.INVISIBLE);
                    btnTextPause.setVisibility(View.INVISIBLE);
                    notExistsBtn.setVisibility(View.INVISIBLE);
                    btnTextPlay.setVisibility(View.INVISIBLE);
                }
                else{
                    downloadBtn.setVisibility(View.INVISIBLE);
                    btnTextPause.setVisibility(View.INVISIBLE);
                    notExistsBtn.setVisibility(View.INVISIBLE);
                    visitedText.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        {
            // No text: all text controls except the missing icon are hidden; that icon keeps the
            // layout's visibility.
            downloadBtn.setVisibility(View.INVISIBLE);
            btnTextPause.setVisibility(View.INVISIBLE);
            btnTextPlay.setVisibility(View.INVISIBLE);
            visitedText.setVisibility(View.INVISIBLE);
        }


        // Read on each call, so a language switch shows in rows drawn afterwards. A value of fa
        // selects PersianReshape with eshiatrad; anything else selects the tradbdo and trado asset
        // fonts.
        String langApp=PersianCheck.getLangApp();

        TextView txt_item= v.findViewById(R.id.item_text2);
        TextView lessonDateView=v.findViewById(R.id.data);
        TextView visitedDateView = v.findViewById(R.id.item_visited_date);
        if (txt_item!=null)txt_item.setText(smartTruncateTitle(item.getTitle()));

        if (!langApp.equals("fa"))txt_item.setTypeface(Typeface.createFromAsset(_context.getAssets(), "font/tradbdo.ttf"));
        else  PersianReshape.setPersian(_context, txt_item, _persianState, "eshiatrad.ttf");
        String lessonDate=item.getLessonDate();

        if (lessonDateView!=null){
            lessonDateView.setText(lessonDate);
            // The lesson date gets the Persian treatment only when langApp is fa; otherwise it
            // keeps the layout's typeface.
            if (langApp.equals("fa")) PersianReshape.setPersian(_context, lessonDateView, _persianState, "eshiatrad.ttf");

        }



        // Shown only for items that have text and a non-empty visited date; otherwise the view is
        // set GONE, so the row leaves no blank line.
        if (item.TextVisitedDate != null && !item.TextVisitedDate.isEmpty() && item.has_text()){
            if (visitedDateView != null) {
                visitedDateView.setVisibility(View.VISIBLE);
                if (!langApp.equals("fa")) {
                    visitedDateView.setText(item.TextVisitedDate);
                    visitedDateView.setTypeface(Typeface.createFromAsset(_context.getAssets(), "font/trado.ttf"));
                    // The ar-IQ text locale is applied only on the non-fa path.
                    visitedDateView.setTextLocale(new Locale("ar", "IQ"));
                }
                else {
                    visitedDateView.setText(item.TextVisitedDate);
                    PersianReshape.setPersian(_context, visitedDateView, _persianState, "eshiatrad.ttf");
                }
            }
        } else {
            if (visitedDateView != null) {
                visitedDateView.setVisibility(View.GONE);
            }
        }

        TextView visitedHourView = v.findViewById(R.id.item_visited_hour);
        // Same rule for the visited hour: it is shown only for items with text and a non-empty
        // hour string.
        if (item.TextVisitedHour != null && !item.TextVisitedHour.isEmpty() && item.has_text()){
            if (visitedHourView != null) {
                visitedHourView.setVisibility(View.VISIBLE);
                if (!langApp.equals("fa")) {
                    visitedHourView.setText(item.TextVisitedHour);
                    visitedHourView.setTypeface(Typeface.createFromAsset(_context.getAssets(), "font/trado.ttf"));
                    visitedHourView.setTextLocale(new Locale("ar", "IQ"));
                } else {
                    visitedHourView.setText(item.TextVisitedHour);
                    PersianReshape.setPersian(_context, visitedHourView, _persianState, "eshiatrad.ttf");
                }
            }
        } else {
            if (visitedHourView != null) {
                visitedHourView.setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Writes an int under key in the app's default preferences and commits synchronously,
     * replacing any earlier value.
     */
    public void saveVisited(String key, int value) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 1, not 0, for a key that was never saved; the value is also kept in timeVisited.
     */
    public int loadVisited(String key) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        timeVisited = sharedPreferences.getInt(key, 1);
        return timeVisited;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for items with text and 1 otherwise; both must stay below the 2 returned by
        // getViewTypeCount.
        if (_items.get(position).has_text())return 0;
        else return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return _items.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Items without text cannot be selected or clicked. Because areAllItemsEnabled returns
        // false, the list checks each position.
        return _items.get(position).has_text();
    }

}
