/*
 * Supplies a list widget with one row per course, showing only the course's year, and styles each
 * row's text for the app language. The widget asks getCount, getItem and getItemId by position,
 * then getView builds each row from the given layout id and text view id. The list passed in is
 * held rather than copied, so changes made to it show up the next time the widget asks for counts
 * or rows.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that shows the year of each course in a list of courses.
 */
public class CourseListAdapter implements ListAdapter {
    /**
     * The caller's list, kept by reference.
     */
    List<CourseInfo> _items;
    List<DataSetObserver> _observers = new ArrayList<DataSetObserver>();
    Context _context;
    int _persianState;
    int _layoutId;
    int _tvId;
    public CourseListAdapter(Context context, int layoutId, int tvId, List<CourseInfo> items) {
        _context = context;
        _items = items;
        _layoutId = layoutId;
        _tvId = tvId;
        // Read once at construction, so a later settings change is not seen by this adapter.
        _persianState = new SettingManager(_context).getPersianState();

        }

        @Override
        public synchronized void registerDataSetObserver(DataSetObserver observer) {
            _observers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            _observers.remove(observer);
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public Object getItem(int i) {
            return _items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id comes from the course itself, which is what lets hasStableIds report true.
            // Two courses sharing an id would break that promise.
            return _items.get(i).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CourseInfo info = _items.get(i);
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and the recycled view passed in is ignored.
            // Inflating with a null parent means the row root's layout parameters are not applied.
            view = inflater.inflate(_layoutId, null);
            TextView tv = view.findViewById(_tvId);
            tv.setText(info.getYear());

        // Persian uses the stored state and the Persian font. Every other language uses fixed
        // state 2 with the Arabic font.
        if (PersianCheck.getLangApp().equals("fa")) {
            PersianReshape.setPersian(_context, tv, _persianState, _context.getString(R.string.PersianFont));
        } else {
            PersianReshape.setPersian(_context, tv, 2, _context.getString(R.string.ArabicFont));
        }

        return view;
    }

        @Override
        public int getViewTypeCount() {
            // One view type, matching getItemViewType, which returns 0 for every position.
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return _items.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }
    }
