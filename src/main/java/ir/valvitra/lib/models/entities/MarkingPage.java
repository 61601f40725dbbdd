/*
 * Realm record of a marked page, storing its title, book info and text.
 */
package ir.valvitra.lib.models.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import lombok.Getter;

public class MarkingPage extends RealmObject {

    /**
     * Primary key, so Realm holds one record per page URL.
     */
    @Getter
    @PrimaryKey
    private String url;
    @Getter
    private String title;
    @Getter
    private String pageBookInfo;
    @Getter
    private String text ;


    public MarkingPage() {
    }

    public MarkingPage(String pageUrl, String pageTitle, String pageBookInfo, String pageText) {
        this.url = pageUrl;
        this.title = pageTitle;
        this.pageBookInfo = pageBookInfo;
        this.text = pageText;
    }
}
