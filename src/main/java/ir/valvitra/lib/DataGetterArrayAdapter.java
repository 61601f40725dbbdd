/*
 * Shows a list of strings, one per row. Each call inflates a new data_getter_list_item row, puts
 * the string at that position in its text view, and passes that view to PersianReshape.setPersian
 * with a font file name and the Persian state read from SettingManager when the adapter was built.
 */
package ir.valvitra.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DataGetterArrayAdapter extends ArrayAdapter<String> {
    Context context;
    int layout;
    List<String> list;
    int x;
    int persianState;

    public DataGetterArrayAdapter(Context context, int layout, List<String> list) {
        super(context, layout, list);
        this.context = context;
        this.layout = layout;
        this.list = list;
        SettingManager settingManager = new SettingManager(context);
        // Read only once here, so a later change to the setting reaches rows only through a newly
        // built adapter.
        persianState = settingManager.getPersianState();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String singleItem = list.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = (inflater.inflate(R.layout.data_getter_list_item, null));
        TextView listItemTxt = v.findViewById(R.id.data_getter_list_item_txt);
        listItemTxt.setText(singleItem);

        PersianReshape.setPersian(context, listItemTxt, persianState, "eshiatrad.ttf");
        return v;
    }
}
