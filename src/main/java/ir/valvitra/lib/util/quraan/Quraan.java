package ir.valvitra.lib.util.quraan;

import android.text.Spannable;
import android.util.Log;

import ir.valvitra.lib.PersianCheck;

public class Quraan {

    public static int getQuraanPageNumber(String url) {
        String[] parts = url.split("/");
        if (parts.length > 5 && parts[3].trim().equals("17001") && parts[5].trim().matches("\\d+")) {
            return Integer.parseInt(parts[5].trim());
        } else {
            return -1;
        }
    }

    /**
     * Behaves differently for pages listed in QuraanPage.pagesWithMultipleSoore. For those, the
     * text is replaced with the name of the matching soore. For all other pages, everything from
     * the aye marker onward is cut off. If langApp is neither "fa" nor "ar", or no soore matches,
     * the text comes back unchanged.
     */
    public static String createPageBookInfoFromHashMap(int pageNumber, String whatNeedsToBeReturned, int selectionStartPosInPageText) {

        Log.i("TAG22", "selectionStartPosInPageText: " + selectionStartPosInPageText);

        QuraanPage.Soore[] soores = QuraanPage.pagesWithMultipleSoore.get(pageNumber);
        if (soores != null) {
            // this page is split into soore ranges
            // Let's find out which is the right one
            for (QuraanPage.Soore soore : soores) {
                // The first entry whose end index is at or after the selection wins, so table
                // entries must be in ascending order. On page 106, a selection at 500 skips 428
                // and matches 1161.
                if (selectionStartPosInPageText <= soore.indexOfEndCharInPageText) {
                    // This is the right one
                    if (PersianCheck.langApp.equals("fa"))
                        whatNeedsToBeReturned = "قرآن مجید، سوره " + soore.name;
                    else if (PersianCheck.langApp.equals("ar"))
                        whatNeedsToBeReturned = "القرآن المجيد، سورة " + soore.name;

                    break;
                }
            }
        } else {
            // This page contains 1 soore
            // so all we need to do is just removing the aye number

            if (PersianCheck.langApp.equals("fa")) {
                // This marker must match the prefix that appendAyeNumber writes for "fa". The "ar"
                // marker below differs from it in its final letter.
                int pos = whatNeedsToBeReturned.contains("، آیه") ? whatNeedsToBeReturned.indexOf("، آیه") : -1;
                if (pos != -1) {
                    whatNeedsToBeReturned = whatNeedsToBeReturned.substring(0, pos);
                }
            } else if (PersianCheck.langApp.equals("ar")) {

                int pos = whatNeedsToBeReturned.contains("، آية") ? whatNeedsToBeReturned.indexOf("، آية") : -1;
                if (pos != -1) {
                    whatNeedsToBeReturned = whatNeedsToBeReturned.substring(0, pos);
                }
            }
        }

        return whatNeedsToBeReturned;
    }

    /**
     * startAyePos must lie within 0..length. Takes up to four characters between the first U+FD3F
     * at or after startAyePos and U+FD3E. If no valid pair is found, it returns textEshareRef
     * unchanged.
     */
    public static String appendAyeNumber(Spannable text, int startAyePos, String textEshareRef) {

        String textFromStart = text.subSequence(startAyePos, text.length()).toString();
        String ayeNumber = "";


        boolean continueLoop = true;
        int i = 0;
        while (continueLoop && i < textFromStart.length()) {
            if (textFromStart.charAt(i) == '\uFD3F') {
                // the aye number sits between \uFD3F and \uFD3E
                int indexOfNumberEnd = textFromStart.indexOf('\uFD3E', i);

                if (PersianCheck.langApp.equals("fa")) {
                    // The bounds exclude an empty number and more than four characters. For
                    // example, i=0 and end=4 takes substring(1,4), which is three characters.
                    if (indexOfNumberEnd > (i + 1) && indexOfNumberEnd - i < 6) {
                        ayeNumber = "، آیه" + textFromStart.substring(i + 1, indexOfNumberEnd);
                    }
                } else if (PersianCheck.langApp.equals("ar")) {
                    if (indexOfNumberEnd > (i + 1) && indexOfNumberEnd - i < 6) {
                        ayeNumber = "، آية" + textFromStart.substring(i + 1, indexOfNumberEnd);
                    }
                }
                // Only the first U+FD3F is examined, even if it yields no number.
                continueLoop = false;
            }

            ++i;
        }

        return textEshareRef + ayeNumber;
    }
}
