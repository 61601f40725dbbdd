package ir.valvitra.lib.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * Plain helper, not a fragment: a dialog with one row of colour swatches. A tap reports the
 * colour and closes the dialog; every close is reported too.
 */
public class ChangeColorDialog {

    private static final int[] COLORS = {Color.WHITE, 0xFFFFF59D, 0xFFA5D6A7, 0xFF90CAF9, 0xFFF48FB1, 0xFFB2DFDB};
    private OnOptionClicked listener;

    public interface OnOptionClicked {
        void onColorSelected(int color);

        void onDialogDismissed();
    }

    public void setListener(OnOptionClicked listener) {
        this.listener = listener;
    }

    public void showDialog(Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // grey behind the swatches, so the white one shows
        dialog.setView(swatchRow(context, COLORS, 48, Color.LTGRAY, new SwatchListener() {
            @Override
            public void onSwatch(int color) {
                listener.onColorSelected(color);
                dialog.dismiss();
            }
        }));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onDialogDismissed();
            }
        });
        dialog.show();
    }

    interface SwatchListener {
        void onSwatch(int color);
    }

    /** One row of square swatches of sizeDp on the background colour; a tap hands on the swatch's colour. */
    static LinearLayout swatchRow(Context context, int[] colors, int sizeDp, int background, final SwatchListener swatchListener) {
        LinearLayout row = new LinearLayout(context);
        int size = (int) (sizeDp * context.getResources().getDisplayMetrics().density);
        row.setPadding(size / 4, size / 4, size / 4, size / 4);
        row.setBackgroundColor(background);
        for (final int color : colors) {
            View swatch = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(4, 4, 4, 4);
            swatch.setLayoutParams(params);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swatchListener.onSwatch(color);
                }
            });
            row.addView(swatch);
        }
        return row;
    }
}
