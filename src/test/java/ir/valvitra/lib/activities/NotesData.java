/*
 * Writes test folders and marks straight into a Realm, each in its own transaction, taking keys
 * from one counter that the constructor starts at firstKey and that is raised before every object
 * is created.
 */
package ir.valvitra.lib.activities;

import io.realm.Realm;

import ir.valvitra.lib.models.entities.Folder;
import ir.valvitra.lib.models.entities.Mark;

/** Folders and marks written straight into the app's Realm for the note-taking app's tests. */
final class NotesData {
    private final Realm realm;
    private long key;

    NotesData(Realm realm, long firstKey) {
        this.realm = realm;
        this.key = firstKey;
    }

    long seed(String title, long parent) {
        // The new folder's order is the count of folders already under this parent, so with two
        // siblings present it gets order 2 and lands last.
        int order = realm.where(Folder.class).equalTo("parentFolderKey", parent).findAll().size();
        realm.beginTransaction();
        Folder folder = realm.createObject(Folder.class, ++key);
        folder.initValue(title, order);
        folder.setParentFolderKey(parent);
        realm.commitTransaction();
        return key;
    }

    void mark(long folder, String text, int order) {
        realm.beginTransaction();
        // Every mark gets the same page URL and the same book, author and page fields; only key,
        // folder, text and order vary.
        realm.copyToRealm(new Mark(++key, text, 0, 1, 0, 0, "http://lib.eshia.ir/1/2/3", folder, order, "Book", "Author", "p. 3", false, false));
        realm.commitTransaction();
    }
}
