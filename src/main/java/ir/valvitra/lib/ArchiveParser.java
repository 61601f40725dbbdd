/*
 * Downloads an HTML page with jsoup and turns each table row after the first into a CourseData
 * holding a title, link, mp3 link and date. Rows without a title are dropped. Any failure during
 * the fetch or the parsing is logged and not thrown. The caller then gets the lessons collected up
 * to that point, which is an empty list if the fetch itself failed.
 */
package ir.valvitra.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArchiveParser {

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36";

    public static List<CourseData> parseArchiveLessons(String url) {
        List<CourseData> lessons = new ArrayList<>();
        
        try {
            // This is a blocking fetch with a 10 second timeout. It must run off the main thread,
            // because Android rejects network calls made there.
            Document doc = Jsoup.connect(url)
                    .userAgent(USER_AGENT)
                    .timeout(10000)
                    .get();

            // Skip the header row
            Elements rows = doc.select("table tr");
            // Index 0 is the first matched row across all tables on the page. Rows are read in
            // document order.
            for (int i = 1; i < rows.size(); i++) {
                Element row = rows.get(i);
                
                // Extract date
                Elements dateEls = row.select("td.course-text div.date.noContent span[dir=ltr]");
                // A missing date becomes an empty string rather than null.
                String date = dateEls.isEmpty() ? "" : dateEls.first().text().trim();
                
                // Extract title and link
                Elements titleEls = row.select("td.title-cell a, td.course-title a");
                String title = "";
                String link = "";
                if (!titleEls.isEmpty()) {
                    Element titleEl = titleEls.first();
                    title = titleEl.text().trim();
                    // The "abs:" prefix resolves a relative href against the fetched page's
                    // address. An href that cannot be resolved yields an empty string.
                    link = titleEl.attr("abs:href");
                }
                
                // Extract voice link
                String voiceLink = "";
                // Matches any anchor in the row whose href ends in mp3. The first match in
                // document order wins.
                Elements voiceEls = row.select("a[href$=mp3], td.voice a[href$=mp3]");
                if (!voiceEls.isEmpty()) {
                    voiceLink = voiceEls.first().attr("abs:href");
                }
                
                if (!title.isEmpty()) {
                    // The first CourseData argument is always empty here.
                    lessons.add(new CourseData("", title, link, voiceLink, date));
                }
            }
            
            Log.d("ArchiveParser", "Parsed " + lessons.size() + " lessons from " + url);
        } catch (Exception e) {
            Log.e("ArchiveParser", "Error parsing " + url + ": " + e.getMessage());
        }
        
        return lessons;
    }
}
