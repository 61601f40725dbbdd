/*
 * Renders a list of strings, each in a fresh row inflated from the given layout, with the text
 * placed in the given TextView. An item containing the fixed arabicPart suffix shows that part in
 * red at 75% size. An empty item shows one of two fixed labels, chosen by PersianCheck's language.
 * Every row then goes through PersianReshape using the PersianFont string resource. All rows share
 * one view type and are all enabled.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StringListAdapter implements ListAdapter {

    Context _context;
    List<String> _items;
    int _layoutId;
    int _tvId;
    /**
     * Read once from SettingManager in the constructor.
     */
    int _persianState;
    List<DataSetObserver> _observers = new ArrayList<>();

    public StringListAdapter(Context context, int layoutId,int tvId,List<String> items) {
        _items=items;
        _context = context;
        _layoutId = layoutId;
        _tvId = tvId;
        final SettingManager settingManager = new SettingManager(_context);
        _persianState = settingManager.getPersianState();
    }

    @Override
    public synchronized void registerDataSetObserver(DataSetObserver dataSetObserver) {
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
    public Object getItem(int i) {
        return _items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        String item=_items.get(i);
        LayoutInflater inflater=(LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused; each call inflates a new row without a parent.
        View v=inflater.inflate(_layoutId,null);
        TextView txt_title= v.findViewById(_tvId);

        // The leading space is part of the match, so it is removed along with the suffix and
        // restored when the styled suffix is appended.
        String arabicPart = " \u0628\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u06cc\u0629";

        if (item.contains(arabicPart)) {
            // Only the first occurrence is removed, and the styled part is always appended at the
            // end. For example, "A" + arabicPart + "B" displays as "AB" followed by the red part.
            String mainPart = item.replaceFirst(arabicPart, "");

            SpannableString mainText = new SpannableString(mainPart);

            SpannableString arabicText = new SpannableString(arabicPart);
            arabicText.setSpan(new ForegroundColorSpan(Color.RED), 0, arabicText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Both spans cover the whole suffix; SPAN_EXCLUSIVE_EXCLUSIVE keeps them from
            // spreading over text inserted at either edge.
            arabicText.setSpan(new RelativeSizeSpan(0.75f), 0, arabicText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder finalText = new SpannableStringBuilder();
            finalText.append(mainText);
            finalText.append(arabicText);

            txt_title.setText(finalText);
        } else if (item.equals("")) {
            String lang = PersianCheck.getLangApp();
            if (lang.equals("fa")) txt_title.setText("\u062f\u0631\u0633 \u0627\u0635\u0644\u06cc");
            else txt_title.setText("\u0627\u0644\u062f\u0631\u0633 \u0627\u0644\u0631\u0626\u064a\u0633\u064a");
        } else {
            txt_title.setText(item);
        }

        // Runs for all three branches, including the spanned one.
        PersianReshape.setPersian(_context, txt_title, _persianState, _context.getString(R.string.PersianFont));
        return v;
    }

    @Override
    public int getItemViewType(int i) {
        // A single view type, matching the 1 returned by getViewTypeCount.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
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
}
