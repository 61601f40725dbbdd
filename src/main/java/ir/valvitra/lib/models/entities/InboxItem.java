/*
 * Immutable value holder for an item's url, title, sender, file id and save time, all kept as
 * strings and set once by the constructor.
 */
package ir.valvitra.lib.models.entities;

public class InboxItem {

    /**
     * The constructor takes title before from, so call sites must follow this parameter order.
     */
    public InboxItem(String url, String title, String from, String fileID, String saveTime) {
        this.url=url;
        this.from=from;
        this.fileID=fileID;
        this.title=title;
        this.saveTime=saveTime;
    }

    public  String getUrl() {
        return url;
    }

    public String getFrom() {
        return from;
    }

    public String getFileID() {
        return fileID;
    }

    public String getTitle() {
        return title;
    }

    public String getSaveTime() {
        return saveTime;
    }

    final String url;
    final String from;
    final String fileID;
    final String title;
    final String saveTime;
}
