/*
 * Feeds a ListView with CourseData rows that show a lesson's audio state. Each getView call
 * inflates a fresh list_item2 row and sets its icons by whether the item has audio, whether that
 * audio is downloaded and whether it is marked visited. It then fills in the title, the lesson
 * date and the visited date and hour. Items without audio form the second view type and are
 * disabled. The Persian display state is read once from SettingManager at construction, while the
 * language code is read from PersianCheck on every getView call.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.Log;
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

public class PlayerArrayAdapter implements ListAdapter {
    private static String TAG="PlayerArrayAdapter";


    Context _context;
    List<CourseData> _items;
    int _layout;
    /**
     * Value from SettingManager.getPersianState, which is 0 when nothing was saved. It is passed
     * unchanged to every PersianReshape.setPersian call and stays fixed for the life of this
     * adapter.
     */
    int _persianState;
    /**
     * Observers added by the list view. registerDataSetObserver keeps each one at most once, and
     * notifyDataSetChanged calls them in the order they were registered.
     */
    ArrayList<DataSetObserver> _observers = new ArrayList<>();

    public PlayerArrayAdapter(Context context, int layout,List<CourseData> items) {
        _context=context;
        _layout=layout;
        _items=items;

        // The setting is read here rather than in getView, so a later setPersianState call only
        // affects adapters created after it.
        final SettingManager settingManager = new SettingManager(_context);
        _persianState = settingManager.getPersianState();
        
        // Only logs each item's stored visited flag, date and hour; no item is changed.
        for (CourseData item : _items) {
            boolean visited = item.getVoiceVisited();
            Log.d(TAG, "Constructor: Loaded visited for " + item.getTitle() + ": " + visited + ", Date: " + item.VoiceVisitedDate + ", Hour: " + item.VoiceVisitedHour);
        }
    }

    /**
     * Not part of ListAdapter: the owner must call this after changing the list. _items is the
     * caller's own list object, so the caller's edits show once each observer's onChanged makes
     * the list re-query getCount and getView.
     */
    public void notifyDataSetChanged()
    {
        for (DataSetObserver observer:_observers
             ) {
            observer.onChanged();
        }

    }

    /**
     * Null titles and titles of at most 50 characters come back unchanged. Longer ones are cut to
     * their first 50 characters, trimmed, and given a " ..." suffix, so a 70-character title
     * becomes at most 54 characters.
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
        // Removing first turns a repeated registration of the same observer into a no-op, rather
        // than a second entry that would get onChanged twice.
        unregisterDataSetObserver(dataSetObserver);
        _observers.add(dataSetObserver);
    }

    @Override
    public synchronized void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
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
        // The position serves as the id; since hasStableIds returns false, the list does not treat
        // ids as lasting across data changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused: each call inflates a new list_item2 row without a parent, so
        // every row starts from the layout's own visibilities.
        LayoutInflater inflater=(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v=inflater.inflate(R.layout.list_item2,null);
        CourseData item=_items.get(position);
        File voiceFile=new File(item.getVoiceFile());
        boolean visited = item.getVoiceVisited();
        Log.d(TAG, "getView position " + position + ": " + item.getTitle() + " visited: " + visited + ", Date: " + item.VoiceVisitedDate + ", Hour: " + item.VoiceVisitedHour);

        ImageView btnVoicePlay=v.findViewById(R.id.voice_play_btn);
        ImageView voiceVisited=v.findViewById(R.id.visited_voice);
        ImageView voiceNotExist=v.findViewById(R.id.not_exist_voice);
        ImageView voicePause=v.findViewById(R.id.pause_btn);
        ImageView btnVoiceDownload=v.findViewById(R.id.voice_download_btn);
        ImageView visitedText=v.findViewById(R.id.visited_text);
        ImageView notExistsBtn=v.findViewById(R.id.not_exists_btn);
        ImageView downloadBtn  =v.findViewById(R.id.download_btn);
        ImageView play_btn   =v.findViewById(R.id.play_btn);

        // The text-side icons and the pause button are hidden first, because this list shows only
        // the audio state; the branches below set the audio icons.
        visitedText.setVisibility(View.INVISIBLE);
        notExistsBtn.setVisibility(View.INVISIBLE);
        play_btn.setVisibility(View.INVISIBLE);
        downloadBtn.setVisibility(View.INVISIBLE);
        voicePause.setVisibility(View.INVISIBLE);

        // Three cases. Downloaded and visited shows only the visited icon. Downloaded and not
        // visited hides the download, missing and visited icons and leaves the play icon as the
        // layout has it. Not downloaded changes nothing here, so the layout's defaults stay.
        if (item.has_voice())
        {
            if (item.is_voice_downloaded())
            {
                if (visited)
                {
                    btnVoiceDownload.setVisibility(View.INVISIBLE);
                    voiceNotExist.setVisibility(View.INVISIBLE);
                    btnVoicePlay.setVisibility(View.INVISIBLE);
                    voicePause.setVisibility(View.INVISIBLE);
                    voiceVisited.setVisibility(View.VISIBLE);
                }
                else
                {
                    btnVoiceDownload.setVisibility(View.INVISIBLE);
                    voicePause.setVisibility(View.INVISIBLE);
                    voiceNotExist.setVisibility(View.INVISIBLE);
                    // GONE rather than INVISIBLE, so the visited icon gives up its space in the
                    // row.
                    voiceVisited.setVisibility(View.GONE);
                }

            }
        }
        else
        {
            // No audio: every audio control except the missing icon is hidden; that icon keeps the
            // layout's visibility.
            btnVoiceDownload.setVisibility(View.INVISIBLE);
            voicePause.setVisibility(View.INVISIBLE);
            btnVoicePlay.setVisibility(View.INVISIBLE);
            voiceVisited.setVisibility(View.INVISIBLE);
        }


        // A value of "fa" selects PersianReshape with the eshiatrad font; any other value selects
        // the tradbdo and trado asset fonts.
        String langApp= PersianCheck.getLangApp();

        TextView txt_title= v.findViewById(R.id.item_text2);
        TextView lessonDateView= v.findViewById(R.id.data);
        TextView visitedDateView = v.findViewById(R.id.item_visited_date);
        if (txt_title!=null) txt_title.setText(smartTruncateTitle(item.getTitle()));
        if (!langApp.equals("fa"))txt_title.setTypeface(Typeface.createFromAsset(_context.getAssets(), "font/tradbdo.ttf"));
        else  PersianReshape.setPersian(_context, txt_title, _persianState, "eshiatrad.ttf");

        // The lesson date gets the Persian treatment only when langApp is fa; otherwise it keeps
        // the layout's typeface.
        String lessonDate=item.getLessonDate();
        if (lessonDateView!=null){
            lessonDateView.setText(lessonDate);
            if (langApp.equals("fa")) PersianReshape.setPersian(_context, lessonDateView, _persianState, "eshiatrad.ttf");


        }

        // The visited date shows only when it is non-empty and the item has audio. In every other
        // case the view is set GONE, so the row leaves no blank line.
        if (item.VoiceVisitedDate != null && !item.VoiceVisitedDate.isEmpty() && item.has_voice()){
            if (visitedDateView != null) {
                visitedDateView.setVisibility(View.VISIBLE);
                if (!langApp.equals("fa")) {
                    visitedDateView.setText(item.VoiceVisitedDate);
                    visitedDateView.setTypeface(Typeface.createFromAsset(_context.getAssets(), "font/trado.ttf"));
                    // The ar-IQ text locale is applied only on the non-fa path.
                    visitedDateView.setTextLocale(new Locale("ar", "IQ"));
                }
                else {
                    visitedDateView.setText(item.VoiceVisitedDate);
                    PersianReshape.setPersian(_context, visitedDateView, _persianState, "eshiatrad.ttf");
                }
            }
        } else {
            if (visitedDateView != null) {
                visitedDateView.setVisibility(View.GONE);
            }
        }

        // Same rule as the date: the visited hour appears only for audio items with a non-empty
        // hour string.
        TextView visitedHourView = v.findViewById(R.id.item_visited_hour);
        if (item.VoiceVisitedHour != null && !item.VoiceVisitedHour.isEmpty() && item.has_voice()){
            if (visitedHourView != null) {
                visitedHourView.setVisibility(View.VISIBLE);
                if (!langApp.equals("fa")) {
                    visitedHourView.setText(item.VoiceVisitedHour);
                    visitedHourView.setTypeface(Typeface.createFromAsset(_context.getAssets(), "font/trado.ttf"));
                    visitedHourView.setTextLocale(new Locale("ar", "IQ"));
                }
                else {
                    visitedHourView.setText(item.VoiceVisitedHour);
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

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for items with audio and 1 otherwise; both values must stay below the 2
        // returned by getViewTypeCount.
        if (_items.get(position).has_voice())return 0;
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
        // Rows without audio cannot be selected or clicked. Because areAllItemsEnabled returns
        // false, the list asks this for each position.
        return _items.get(position).has_voice();
    }
}
