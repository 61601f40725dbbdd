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
        LinearLayout row = new LinearLayout(context);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        row.setPadding(size / 4, size / 4, size / 4, size / 4);
        // grey behind the swatches, so the white one shows
        row.setBackgroundColor(Color.LTGRAY);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(row).create();
        for (final int color : COLORS) {
            View swatch = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(4, 4, 4, 4);
            swatch.setLayoutParams(params);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorSelected(color);
                    dialog.dismiss();
                }
            });
            row.addView(swatch);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                listener.onDialogDismissed();
            }
        });
        dialog.show();
    }
}
