package ir.valvitra.lib.util;

import ir.valvitra.lib.application.G;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class reads the browsed HTML page in string format.
 */

public class CheckVersion extends Thread {

    public static final String UTF8_BOM_LE = "\uFFFE";
    public static final String UTF8_BOM_BE = "\uFEFF";

    public interface OnResponseListener {
        void onResponse(final double version);
    }

    private OnResponseListener onResponseListener;

    public CheckVersion setOnResponseListener(OnResponseListener onResponseListener) {
        this.onResponseListener = onResponseListener;
        return this;
    }

    @Override
    public void run() {
        super.run();

        HttpURLConnection urlConnection = null;
        String result;

        try {
            final URL url = new URL("http://update.example/lib/android/fa/");
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            result = convertInputStreamToString(in);
            // Example: "<p>2.5</p>" becomes " 2.5 " once the tags are replaced by spaces, and
            // removing whitespace leaves "2.5" for parseDouble.
            result = removeHtml(result).replaceAll("\\s+", "");
            result = removeUTF8BOM(result);

            final double version = Double.parseDouble(result);

            G.handler.post(new Runnable() {
                @Override
                public void run() {
                    onResponseListener.onResponse(version);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    private static String removeUTF8BOM(String s) {
        if (s.contains(UTF8_BOM_BE))
            s = s.replace(UTF8_BOM_BE, "");

        return s;
    }

    /**
     * Lines are appended without separators, so text split across lines is glued together. On a
     * read error this returns null, which makes the caller's removeHtml throw and ends the run in
     * the catch.
     */
    private static String convertInputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder result = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null)
                result.append(line);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return result.toString();
    }

    private String removeHtml(String text) {
        return text.replaceAll("<(.*?)\\>", " ").replaceAll("<(.*?)\\\n", " ").replaceFirst("(.*?)\\>", " ").replaceAll("&nbsp;", " ").replaceAll("&amp;", " ");//remove HTML tag
    }
}
