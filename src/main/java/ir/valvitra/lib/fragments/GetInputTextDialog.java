package ir.valvitra.lib.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;

/**
 * One text field in a dialog. Arguments: OLD_TEXT (the text shown first), EDIT_TEXT_HINT,
 * TRANSITION_NAME (given to the field) and EDITABLE (absent means editable). Whatever the field
 * holds when the dialog goes away is handed to the listener.
 */
public class GetInputTextDialog extends DialogFragment {

    private DialogListener listener;
    private EditText editText;

    public interface DialogListener {
        void onDialogDismissed(String text);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        editText = new EditText(getActivity());
        editText.setText(args.getString("OLD_TEXT"));
        editText.setHint(args.getString("EDIT_TEXT_HINT"));
        ViewCompat.setTransitionName(editText, args.getString("TRANSITION_NAME"));
        if (!args.getBoolean("EDITABLE", true)) editText.setKeyListener(null);
        return new AlertDialog.Builder(getActivity())
                .setView(editText)
                .setPositiveButton(PersianCheck.langApp.equals("ar") ? R.string.confirm_ar : R.string.confirm, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed(editText.getText().toString());
        }
    }
}
