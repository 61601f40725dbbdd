package ir.valvitra.lib.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message to the user in a plain dialog with one OK button.
 */
public class AlertDialogCreator {
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
