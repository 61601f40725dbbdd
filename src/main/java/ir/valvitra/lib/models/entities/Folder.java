/*
 * Realm-stored folder record keyed by creationDateAsKey, holding a title, a sibling order, a color
 * tag, a lock flag and a parentFolderKey that places it in the folder tree.
 */
package ir.valvitra.lib.models.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Folder extends RealmObject {

    /**
     * Unique per folder; other folders refer to it through parentFolderKey, and marks through
     * folderKey.
     */
    @PrimaryKey
    private long creationDateAsKey;

    private String title;
    private int order;
    private int colorTag;
    /**
     * The database helper treats 0 as a top-level folder.
     */
    private long parentFolderKey;
    private boolean locked;


    /**
     * Realm requires a public no-argument constructor to build managed instances.
     */
    public Folder() {
    }

    public Folder(long creationDateAsKey, String title, int order) {
        this.creationDateAsKey = creationDateAsKey;
        initValue(title, order);
    }

    /**
     * Sets the default color tag and unlocks the folder, leaving the key and the parent key
     * unchanged.
     */
    public void initValue(String title, int order) {
        this.colorTag = -5054501;
        this.order = order;
        this.title = title;
        this.locked = false;
    }

    public void setParentFolderKey(long parentFolderKey) {
        this.parentFolderKey = parentFolderKey;
    }

    public long getParentFolderKey() {
        return parentFolderKey;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getColorTag() {
        return colorTag;
    }

    public void setColorTag(int colorTag) {
        this.colorTag = colorTag;
    }

    public long getCreationDateAsKey() {
        return creationDateAsKey;
    }


    public void writeToStringBuilder(StringBuilder stringBuilder) {
        stringBuilder.append("@@");
        stringBuilder.append(title);
        stringBuilder.append("@@");
        stringBuilder.append("\n");
    }


    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Toggles the lock; on a managed object this, like every setter, must run inside a Realm
     * transaction.
     */
    public void switchLock() {
        this.locked = !locked;
    }
}
