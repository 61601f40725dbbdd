/*
 * Turns marks into plain text and offers it through Android's share chooser.
 * sendFolderMarksViaIntent loads a folder's marks from Realm and hands them to sendMarksViaIntent.
 * That method writes each mark into the shared stringToSend builder and then builds an ACTION_SEND
 * intent. The chooser title comes from a string resource picked by PersianCheck.langApp.
 */
package ir.valvitra.lib.models.sharing;

import android.content.Context;
import android.content.Intent;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import ir.valvitra.lib.PersianCheck;
import ir.valvitra.lib.R;
import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;
import ir.valvitra.lib.util.Misc;

import java.util.ArrayList;

public class SocialMediaShare {
    /**
     * Every method that writes text uses this builder, and it is appended to rather than reset
     * between calls.
     */
    private StringBuilder stringToSend;
    private Context context;

    public SocialMediaShare(Context context) {
        this.context = context;
        stringToSend = new StringBuilder();
    }

    public void sendMarksViaIntent(ArrayList<Mark> marks) {
        Misc.sortMarksArrayListByOrder(marks);
        try {
            for (Mark m : marks) {
                // Marks are appended in the order left by the sort, each in the layout its flags
                // choose.
                m.writeToStringBuilder(stringToSend);
            }
        }catch (Exception ignored){}
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
        sendIntent.putExtra(Intent.EXTRA_TEXT, stringToSend.toString());
        // The chooser title resource depends on whether the app language is fa or ar.
        if (PersianCheck.langApp.equals("fa")) {
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.send)));
        } else if (PersianCheck.langApp.equals("ar")) {
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.send_ar)));
        }
    }

    public void sendFolderMarksViaIntent(Folder folder) {
        Realm newMarkRealm = Realm.getDefaultInstance();
        // A mark belongs to a folder when its folderKey equals that folder's creation-date key.
        RealmResults<Mark> marks = newMarkRealm.where(Mark.class).equalTo("folderKey", folder.getCreationDateAsKey()).sort("order", Sort.ASCENDING).findAll();
        ArrayList<Mark> markArrayList = new ArrayList<>();
        // Copied into an ArrayList because sendMarksViaIntent takes a list and sorts it again.
        markArrayList.addAll(marks);
        sendMarksViaIntent(markArrayList);
        // Closed after sending, which balances the getDefaultInstance call above.
        newMarkRealm.close();
    }

    /**
     * Only each mark's text is sent, as a string list under EXTRA_TEXT.
     */
    public void sendMarksViaIntentMultiple(ArrayList<Mark> marks) {
        ArrayList<String> dataArray = new ArrayList<>();
        for (Mark m : marks) {
            dataArray.add(m.getText());
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("text/plain");
        shareIntent.putStringArrayListExtra(Intent.EXTRA_TEXT, dataArray);
        if (PersianCheck.langApp.equals("fa")) {
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.send)));
        } else if (PersianCheck.langApp.equals("ar")) {
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.send_ar)));
        }
    }

    public void sendFoldersViaIntent(ArrayList<Folder> folders) {
        for (Folder folder : folders) {
            folder.writeToStringBuilder(stringToSend);
        }

    }
}
