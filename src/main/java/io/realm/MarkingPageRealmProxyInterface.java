/*
 * Declares the Realm getter and setter pairs for a page record's four string fields: text, title,
 * page book info and url.
 */
package io.realm;

public interface MarkingPageRealmProxyInterface {
    public String realmGet$text();
    public void realmSet$text(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$pageBookInfo();
    public void realmSet$pageBookInfo(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
}
