package ir.valvitra.lib.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * A row of folder colours shown at the bottom of the folders screen. A tap reports the colour and
 * closes the row; every close is reported through onDismissed.
 */
public class ChooseColorFragment extends Fragment {

    /** The first is a folder's default colour (Folder.initValue). */
    private static final int[] COLORS = {0xFFB2DFDB, 0xFFFFF59D, 0xFFA5D6A7, 0xFF90CAF9, 0xFFF48FB1, 0xFFFFCC80, Color.WHITE};
    private ChooseColorListener listener;

    public interface ChooseColorListener {
        void onColorChosen(int color);

        void onDismissed();
    }

    public void setChooseColorListener(ChooseColorListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout row = ChangeColorDialog.swatchRow(getActivity(), COLORS, 40, Color.DKGRAY, new ChangeColorDialog.SwatchListener() {
            @Override
            public void onSwatch(int color) {
                listener.onColorChosen(color);
                getParentFragmentManager().popBackStack();
            }
        });
        row.setClickable(true);
        return row;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listener != null) listener.onDismissed();
    }
}
