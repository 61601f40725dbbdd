/*
 * Pages a list of fragments supplied by the caller through a FragmentPagerAdapter and builds
 * custom tab views with a title and an icon in Persian or Arabic. instantiateItem writes the
 * instance the FragmentManager actually hands back into the caller's list. After a restore, that
 * list then refers to the live fragments rather than the ones first passed in. getTabView inflates
 * custom_tab at most once per position and caches the result in tabViews.
 */
package ir.valvitra.lib.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    ArrayList<Fragment> fragments;
    private Context context;
    /**
     * Holds one cached tab view per position. Only positions 0 and 1 fit, and a higher position
     * throws ArrayIndexOutOfBoundsException in getTabView.
     */
    private View[] tabViews = new View[2];
    private Typeface typeface;


    public ViewPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments, Context context) {
        super(fragmentManager);
        this.fragments = fragments;
        this.context = context;
        // Created once from an asset font and set on each tab title that getTabView builds.
        typeface = Typeface.createFromAsset(context.getAssets(), "Nassim.ttf");


    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment the FragmentManager already holds rather than the
        // one from getItem. Storing it keeps fragments pointing at the instance actually shown.
        Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
        // save the appropriate reference depending on position
        fragments.set(position, createdFragment);
        return createdFragment;
    }

    /**
     * Builds each tab view on the first call for its position in the current language; later calls
     * return the same View. Example: the first call with 0 under "fa" inflates the search tab, and
     * any later call with 0 returns that same view even if the language changes. A language other
     * than "fa" or "ar" returns whatever is cached, which is null if nothing was built.
     */
    public View getTabView(int position) {
        if (PersianCheck.langApp.equals("fa")) {
            if (tabViews[position] == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // With a null parent, the inflated view has no layout params from a parent;
                // whoever places the tab must set them.
                View v = inflater.inflate(R.layout.custom_tab, null);
                TextView textView = v.findViewById(R.id.textViewTabTitle);
                ImageView imageView = v.findViewById(R.id.imageViewTabIcon);
                textView.setTypeface(typeface);
                switch (position) {
                    case 0:
                        textView.setText(context.getResources().getString(R.string.search));
                        imageView.setImageResource(R.drawable.ic_search_white);
                        break;
                    case 1:
                        textView.setText(context.getResources().getString(R.string.mark_text));
                        imageView.setImageResource(R.drawable.ic_mark_text);
                        break;
                }
                tabViews[position] = v;
            }
        } else if (PersianCheck.langApp.equals("ar")) {
            if (tabViews[position] == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View v = inflater.inflate(R.layout.custom_tab, null);
                TextView textView = v.findViewById(R.id.textViewTabTitle);
                ImageView imageView = v.findViewById(R.id.imageViewTabIcon);
                textView.setTypeface(typeface);
                switch (position) {
                    case 0:
                        textView.setText(context.getResources().getString(R.string.search_ar));
                        imageView.setImageResource(R.drawable.ic_search_white);
                        break;
                    case 1:
                        textView.setText(context.getResources().getString(R.string.mark_text_ar));
                        imageView.setImageResource(R.drawable.ic_mark_text);
                        break;
                }
                tabViews[position] = v;
            }
        }
        return tabViews[position];
    }
}
