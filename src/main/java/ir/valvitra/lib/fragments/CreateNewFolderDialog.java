/*
 * Builds and shows a plain AlertDialog, not a fragment, that asks for a folder name; each
 * showDialog call creates a new dialog. After every edit, a TextWatcher looks in Realm for any
 * folder with the same title. If one exists, it disables the positive button and shows an error
 * line. The positive button's click handler is replaced in onShow, so a tap does not close the
 * dialog automatically: an empty name puts an error on the field, and any other name goes to the
 * listener before the dialog is dismissed. Button labels and messages follow the app language,
 * "fa" or "ar".
 */
package ir.valvitra.lib.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.realm.Realm;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.models.entities.Folder;

public class CreateNewFolderDialog {

    /**
     * Opened in the constructor and used by the title check on every edit.
     */
    private Realm realm;
    private DialogListener dialogListener ;
    private String title;

    public CreateNewFolderDialog(String title, DialogListener dialogListener) {
        this.title = title;
        this.dialogListener = dialogListener;
        realm = Realm.getDefaultInstance();
    }

    public void showDialog(final Context context, String oldText, String hintText){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title passed to the constructor is shown as the dialog's message.
        builder.setMessage(title);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.END);

        final EditText inputEditText = new EditText(context);
        inputEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The old text is set before the watcher is attached, so it is checked against existing
        // folders only once the user edits it.
        inputEditText.setText(oldText);
        inputEditText.setHint(hintText);

        final TextView textViewError = new TextView(context);
        textViewError.setVisibility(View.GONE);
        textViewError.setTextColor(Color.RED);
        textViewError.setGravity(Gravity.CENTER);
        textViewError.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewError.setPadding(8,8,8,8);

        linearLayout.addView(inputEditText);
        linearLayout.addView(textViewError);

        builder.setView(linearLayout);
        // Both buttons are given null listeners here; the real positive handler is attached in
        // onShow.
        if (PersianCheck.langApp.equals("fa")) {
            builder.setPositiveButton(context.getResources().getString(R.string.confirm), null);
            builder.setNegativeButton(context.getResources().getString(R.string.cancele), null);
        } else if (PersianCheck.langApp.equals("ar")) {
            builder.setPositiveButton(context.getResources().getString(R.string.confirm_ar), null);
            builder.setNegativeButton(context.getResources().getString(R.string.cancele_ar), null);
        }
        // The dialog is created before the watcher and the show listener, because both of them
        // reach its buttons through this variable.
        final AlertDialog dialog = builder.create();

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Compares the entered text against the titles of all folders, whatever their
                // parent, as an exact match.
                Folder sameTitleFolder = realm.where(Folder.class).equalTo( "title" , inputEditText.getText().toString() ).findFirst();
                Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (sameTitleFolder != null) {
                    buttonPositive.setEnabled(false);
                    textViewError.setVisibility(View.VISIBLE);
                    if (PersianCheck.langApp.equals("fa"))
                        textViewError.setText(context.getString(R.string.folder_already_exists));
                    else if (PersianCheck.langApp.equals("ar"))
                        textViewError.setText(context.getString(R.string.folder_already_exists_ar));
                } else  {
                    // Editing away from a duplicate enables the button again and hides the error
                    // line.
                    buttonPositive.setEnabled(true);
                    textViewError.setVisibility(View.GONE);
                }
            }
        });

        // The click handler is attached in onShow because AlertDialog's buttons exist only after
        // the dialog is shown. Replacing the handler removes the default dismiss-on-click, so the
        // dialog stays open when the name is empty.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Only the empty string is rejected, so a name of spaces is accepted.
                        if (!inputEditText.getText().toString().equals("")) {
                            String folderName = inputEditText.getText().toString();
                            // There is no null check, so the constructor must receive a non-null
                            // listener. It is called before the dialog is dismissed.
                            dialogListener.onSubmit(folderName);
                            dialog.dismiss();
                        } else {
                            if (PersianCheck.langApp.equals("fa")){
                                inputEditText.setError(context.getResources().getString(R.string.field_empty));
                            } else if (PersianCheck.langApp.equals("ar")){
                                inputEditText.setError(context.getResources().getString(R.string.field_empty_ar));
                            }
                        }
                    }
                });
            }
        });
        // Nothing is stored in Realm here; the listener decides what to do with the name.
        dialog.show();
    }

    public interface DialogListener{
        void onSubmit(String folderName);
    }
}
