package ir.valvitra.lib.util;

import android.net.Uri;

public class StringUtil {

    /**
     * The first numberOfWords words of text, joined by single spaces.
     */
    public static String firstWords(String text, int numberOfWords) {
        String[] words = text.trim().split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < words.length && i < numberOfWords; i++) {
            if (i > 0) builder.append(" ");
            builder.append(words[i]);
        }
        return builder.toString();
    }

    public static int numberOfSubStrings(String text, String subString) {
        int count = 0;
        for (int i = text.indexOf(subString); i >= 0; i = text.indexOf(subString, i + subString.length())) {
            count++;
        }
        return count;
    }

    /**
     * Replaces the last occurrence of target (plain text, not a pattern).
     */
    public static String replaceLast(String text, String target, String replacement) {
        int index = text.lastIndexOf(target);
        if (index < 0) return text;
        return text.substring(0, index) + replacement + text.substring(index + target.length());
    }

    /**
     * Index of the n-th occurrence (n from 1) of subString, or -1 when there are fewer.
     */
    public static int ordinalIndexOf(String text, String subString, int n) {
        int index = -1;
        for (int i = 0; i < n; i++) {
            index = text.indexOf(subString, index + 1);
            if (index < 0) return -1;
        }
        return index;
    }

    /**
     * A number with its country code: digits only, 10 to 14 of them.
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("\\d{10,14}");
    }

    /**
     * The host of a URL without a leading "www.", e.g. "lib.eshia.ir"; "" when it has none.
     */
    public static String getDomainName(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) return "";
        return host.startsWith("www.") ? host.substring(4) : host;
    }
}
