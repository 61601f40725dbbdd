/*
 * Parses one book page's HTML with jsoup in the constructor, which also fills the info line, title
 * and author from the td.Book_Title cell; getPageText later flattens the td.book-page-show cell
 * into lines. A span.quraan anywhere in the page marks it as a Quran page, which replaces the info
 * line with a fixed prefix followed by that span's id. Label handling depends on
 * PersianCheck.langApp: "fa" and "ar" strip their own label strings. Any other value keeps the raw
 * cell text as the info line and leaves title and author empty.
 */
package ir.valvitra.lib.htmlparsing;

import android.util.Log;

import ir.valvitra.lib.PersianCheck;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BookPageParser {

    private Document doc;
    private String pageBookInfo = "";
    private String pageBookTitle = "";
    private String bookAuthor = "";
    private int pageNumber = 0;
    private boolean quraan = false;

    public BookPageParser(String html) {
        doc = Jsoup.parse(html);

        // When the page is a Quran page, this span's id is appended to the info line below.
        Element quranSpan = doc.select("span.quraan").first();
        if(quranSpan != null)
            quraan = true;

        Element bookTitleElement = doc.select("td.Book_Title").first();
        if(bookTitleElement != null){

            pageBookInfo = bookTitleElement.text();


            for(char ch : pageBookInfo.toCharArray())
                Log.i("TAG36",""+ch);

            if(PersianCheck.langApp.equals("fa")) {

                // Labels are stripped or turned into separators in sequence. The third replace
                // acts on text the second one inserts, so their order matters.
                if(!quraan) {
                    pageBookInfo = pageBookInfo.replace("\u0646\u0627\u0645 \u06a9\u062a\u0627\u0628 :", "");
                    pageBookInfo = pageBookInfo.replace("\u0646\u0648\u06cc\u0633\u0646\u062f\u0647 :", "\u060c");
                    pageBookInfo = pageBookInfo.replace(" \u060c", "\u060c");
                    pageBookInfo = pageBookInfo.replace(" \u062c\u0644\u062f : ", "\u060c \u062c");
                    pageBookInfo = pageBookInfo.replace(" \u0635\u0641\u062d\u0647 : ", "\u060c \u0635");
                }
                else
                    pageBookInfo = "\u0642\u0631\u0622\u0646 \u0645\u062c\u06cc\u062f\u060c " + (quranSpan != null ? quranSpan.attr("id") : "");

                // The title cell must contain a span, since first() gives null when nothing
                // matches.
                pageBookTitle = bookTitleElement.select("span").first().text();
                pageBookTitle = pageBookTitle.replace("\u0646\u0627\u0645 \u06a9\u062a\u0627\u0628 :", "");
                // The author label becomes "@", so split gives the title and then the author.
                // Without that label the array has one part and bookAuthor stays "". Nothing trims
                // the spaces around the parts.
                pageBookTitle = pageBookTitle.replace("\u0646\u0648\u06cc\u0633\u0646\u062f\u0647 :", "@");

                String[] titleAndAuthor = pageBookTitle.split("@");
                if(titleAndAuthor.length > 0)
                    pageBookTitle = titleAndAuthor[0];
                if(titleAndAuthor.length > 1)
                    bookAuthor = titleAndAuthor[1];

            } else if(PersianCheck.langApp.equals("ar")) {

                if(!quraan) {
                    pageBookInfo = pageBookInfo.replace("\u0627\u0633\u0645 \u0627\u0644\u0643\u062a\u0627\u0628 :", "");
                    pageBookInfo = pageBookInfo.replace("\u0627\u0644\u0645\u0624\u0644\u0641 :", "\u060c");
                    pageBookInfo = pageBookInfo.replace(" \u060c", "\u060c");
                    pageBookInfo = pageBookInfo.replace(" \u0627\u0644\u062c\u0644\u062f : ", "\u060c \u062c");
                    pageBookInfo = pageBookInfo.replace(" \u0635\u0641\u062d\u0629 : ", "\u060c \u0635");
                }
                else
                    pageBookInfo = "\u0642\u0631\u0622\u0646 \u0645\u062c\u06cc\u062f\u060c " + (quranSpan != null ? quranSpan.attr("id") : "");

                pageBookTitle = bookTitleElement.select("span").first().text();
                pageBookTitle = pageBookTitle.replace("\u0627\u0633\u0645 \u0627\u0644\u0643\u062a\u0627\u0628 :", "");
                pageBookTitle = pageBookTitle.replace("\u0627\u0644\u0645\u0624\u0644\u0641 :", "@");

                String[] titleAndAuthor = pageBookTitle.split("@");
                if(titleAndAuthor.length > 0)
                    pageBookTitle = titleAndAuthor[0];
                if(titleAndAuthor.length > 1)
                    bookAuthor = titleAndAuthor[1];

            }

        }
    }


    /**
     * Returns null when the page has no content cell.
     */
    public String getPageText(){

        Element contentElement = doc.select("td.book-page-show").first();

        if(contentElement != null ) {
            // Each span.rfdAlaem is swapped for the text AlaemSpanReplace maps its content to.
            // This changes the parsed document itself, so later calls find no such spans.
            Elements alaemSpans = contentElement.select("span.rfdAlaem");
            for(Element alaemSpan : alaemSpans){
                alaemSpan.replaceWith(AlaemSpanReplace.replace(alaemSpan.text()));
            }


            // Line-breaking tags become "#" markers and U+200C becomes a space; the markup is then
            // re-parsed so that text() drops the tags before the split. For example, "a<br>b"
            // yields "a" and "b". A "#" already in the page text splits as well, and split drops
            // trailing empty parts.
            String[] theParts = Jsoup.parse(
                    contentElement.toString()
                            .replace("<br>", "#")
                            .replace("</td>", "</td>#")
                            .replace("</p>", "#")
                            .replace("<tr>", "#")
                            .replace("\u200C", " ")
            ).text().split("#");

            String dividedText = "";
            // Every part, the last one included, gets a trailing newline, so "a" and "b" become
            // "a\nb\n".
            for (String part : theParts)
                dividedText += part + "\n";

            return dividedText;
        }
        else
            return null;
    }

    public String getPageBookTitle() {
        return pageBookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public String getPageBookInfo() {
        return pageBookInfo;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
