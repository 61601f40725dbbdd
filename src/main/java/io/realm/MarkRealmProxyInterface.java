/*
 * Declares the Realm accessor pairs, realmGet$ and realmSet$, for every persisted field of a mark
 * record. The fields hold a creation key, a folder key, a colour tag and an order. They also hold
 * two scroll offsets, the book title, author and page info, and start and end positions. The rest
 * are paragraph and heading flags, a text, a comment and a page URL. Each getter is paired with a
 * setter of the same type, so an implementing class must supply both for each field.
 */
package io.realm;

public interface MarkRealmProxyInterface {
    public long realmGet$creationDateAsKey();
    public void realmSet$creationDateAsKey(long value);
    public long realmGet$folderKey();
    public void realmSet$folderKey(long value);
    public int realmGet$colorTag();
    public void realmSet$colorTag(int value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public int realmGet$ScrollViewY();
    public void realmSet$ScrollViewY(int value);
    public int realmGet$scrollViewX();
    public void realmSet$scrollViewX(int value);
    public String realmGet$bookTitle();
    public void realmSet$bookTitle(String value);
    public String realmGet$bookAuthor();
    public void realmSet$bookAuthor(String value);
    public String realmGet$pageBookInfo();
    public void realmSet$pageBookInfo(String value);
    public int realmGet$startPos();
    public void realmSet$startPos(int value);
    public int realmGet$endPos();
    public void realmSet$endPos(int value);
    public boolean realmGet$isParagraph();
    public void realmSet$isParagraph(boolean value);
    public boolean realmGet$isHeading();
    public void realmSet$isHeading(boolean value);
    public String realmGet$text();
    public void realmSet$text(String value);
    public String realmGet$comment();
    public void realmSet$comment(String value);
    public String realmGet$pageUrl();
    public void realmSet$pageUrl(String value);
}
