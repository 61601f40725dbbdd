/*
 * Realm-stored highlight taken from a book page, with its text, character range, scroll position,
 * book details, folder key, order and color tag. The heading and paragraph flags choose both how
 * getPageUrlWithHighlight builds a link and which of three layouts writeToStringBuilder appends
 * for sharing. The full constructor and the no-argument one Realm needs both reach the same setup
 * through initValues.
 */
package ir.valvitra.lib.models.entities;

import io.realm.RealmObject;

import ir.valvitra.lib.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Mark extends RealmObject {
    private String pageUrl;
    private long creationDateAsKey;
    private String text;
    private String bookTitle;
    private String bookAuthor;
    private String pageBookInfo;
    /**
     * Holds the owning folder's creation-date key, which folder queries compare with equalTo.
     */
    private long folderKey;
    private int order;

    boolean isHeading = false;
    /**
     * Lombok's setter is turned off, so isParagraph changes only through initValues.
     */
    @Setter(AccessLevel.NONE)
    boolean isParagraph = false;
    private int startPos;
    private int endPos;

    private int scrollViewX;
    private int ScrollViewY;

    private String comment;
    private int colorTag;


    public boolean isHeading() {
        return isHeading;
    }

    public boolean isParagraph() {
        return isParagraph;
    }

    public Mark(long creationDateAsKey, String text, int startPos, int endPos, int scrollViewX, int ScrollViewY, String url, long folderKey, int order, String bookTitle, String bookAuthor, String pageBookInfo, boolean isHeading, boolean isParagraph) {
        initValues(creationDateAsKey, text, url, bookTitle, bookAuthor, pageBookInfo, isHeading, isParagraph, folderKey, order, startPos, endPos, scrollViewX, ScrollViewY);
    }

    public Mark() {
    }

    /**
     * Also resets comment to empty and colorTag to white, so calling it on an existing mark drops
     * those values.
     */
    public void initValues(long creationDateAsKey, String text, String url, String bookTitle, String bookAuthor, String pageBookInfo, boolean isHeading, boolean isParagraph, long folderKey, int order, int startPos, int endPos, int scrollViewX, int scrollViewY) {
        this.creationDateAsKey = creationDateAsKey;
        this.text = text;
        this.pageUrl = url;
        this.comment = "";
        this.bookTitle = bookTitle;
        this.bookAuthor = bookAuthor;
        this.pageBookInfo = pageBookInfo;
        this.isHeading = isHeading;
        this.isParagraph = isParagraph;
        this.folderKey = folderKey;
        this.order = order;
        this.startPos = startPos;
        this.endPos = endPos;
        this.scrollViewX = scrollViewX;
        this.ScrollViewY = scrollViewY;
        // white, without alpha channel
        this.colorTag = 0xFFFFFF;


    }

    public String getPageUrlWithHighlight(int numberOfWords) {
        // Heading paragraphs keep their stored URL unless it contains the site string checked
        // here; every other mark gets the highlight segment.
        if (isHeading() && isParagraph() && !(this.getPageUrl().contains("lib.eshia.ir"))) {
            return pageUrl;
        }
        String highLightText = null;
        String theUrl = null;
        // A count of zero or less uses the whole text instead of the result of
        // StringUtil.firstWords.
        if (numberOfWords > 0) {
            highLightText = StringUtil.firstWords(text, numberOfWords);
        } else {
            highLightText = text;
        }
        // Example: "Hello, world.\nagain" becomes "Hello world\nagain" here and then
        // "Hello_world_again" on the next line, ready to use as a path segment.
        highLightText = highLightText.replaceAll("[،,.;:()]", "");
        highLightText = highLightText.replaceAll("[\n ]", "_");
        theUrl = pageUrl;

        int slashCount = StringUtil.numberOfSubStrings(theUrl, "/");
        if (slashCount == 5) {
            theUrl += "/" + highLightText.trim();
        } else if (slashCount > 5) {
            theUrl = StringUtil.replaceLast(theUrl, theUrl.substring(theUrl.lastIndexOf("/")), "/" + highLightText.trim());
        }
        return theUrl;
    }

    public void writeToStringBuilder(StringBuilder sb) throws UnsupportedEncodingException {
        if (!isHeading()) {

            sb.append(" ");
            // Code points above the basic plane need Character.toChars to produce their surrogate
            // pair.
            sb.append(Character.toChars(0x1f537));
            sb.append(" ");
            sb.append(text);
            sb.append("\n");

            sb.append(Character.toChars(0x1f448));
            sb.append(" ");
            sb.append(pageBookInfo);
            sb.append("\n");
            sb.append(Character.toChars(0x1f4d6));
            sb.append(" ");
            // URLDecoder turns percent escapes and plus signs back into readable characters for
            // the shared text.
            sb.append(URLDecoder.decode(this.getPageUrl(), "UTF-8"));


        } else {
            if (!isParagraph()) {
                sb.append("     ");
                sb.append("«");
                sb.append(text);
                sb.append("»");


            } else {
                sb.append(" ");
                sb.append(Character.toChars(0x1f58a));
                sb.append(" ");
                sb.append(text);
                // Matching an empty pattern is true only for an empty URL, so the link line is
                // skipped in that case.
                if (!this.getPageUrl().matches("")) {
                    sb.append("\n");
                    sb.append(Character.toChars(0x1f4d6));
                    sb.append(" ");
                    sb.append(URLDecoder.decode(this.getPageUrl(), "UTF-8"));
                }
            }


        }
        // Every layout ends with a blank line, which separates entries in the shared text.
        sb.append("\n");
        sb.append("\n");
    }

    public boolean hasComment() {
        return (!comment.equals(""));
    }

}
