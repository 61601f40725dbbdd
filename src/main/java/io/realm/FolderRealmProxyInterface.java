/*
 * Declares the realmGet$ and realmSet$ pairs through which Realm reads and writes each persisted
 * field of a folder record: creation key, parent folder key, title, lock flag, colour tag and
 * order.
 */
package io.realm;

public interface FolderRealmProxyInterface {
    public long realmGet$creationDateAsKey();
    public void realmSet$creationDateAsKey(long value);
    public long realmGet$parentFolderKey();
    public void realmSet$parentFolderKey(long value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public boolean realmGet$locked();
    public void realmSet$locked(boolean value);
    public int realmGet$colorTag();
    public void realmSet$colorTag(int value);
    public int realmGet$order();
    public void realmSet$order(int value);
}
