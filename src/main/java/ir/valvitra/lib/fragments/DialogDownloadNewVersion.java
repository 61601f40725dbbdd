/*
 * Builds an alert with a localized new-version message, a centred link view and a cancel button
 * that only closes it. The _ar strings are picked only when the app language is exactly "ar"; all
 * other values get the default strings.
 */
package ir.valvitra.lib.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.application.G;

/**
 * Tells of a newer version and shows its download link.
 */
public class DialogDownloadNewVersion extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean ar = PersianCheck.langApp.equals("ar");
        TextView link = new TextView(getActivity());
        // G.APP_DOWNLOAD_LINK is parsed as HTML, and LinkMovementMethod makes any anchor in it
        // tappable.
        link.setText(Html.fromHtml(G.APP_DOWNLOAD_LINK));
        link.setMovementMethod(LinkMovementMethod.getInstance());
        link.setGravity(Gravity.CENTER);
        link.setPadding(16, 16, 16, 16);
        return new AlertDialog.Builder(requireActivity())
                .setMessage(ar ? R.string.new_version_available_ar : R.string.new_version_available)
                .setView(link)
                .setNegativeButton(ar ? R.string.cancele_ar : R.string.cancele, null)
                .create();
    }
}
