/*
 * Small replacement of Realm for running on the JVM (Realm's native libraries run only on
 * Android), written from what this project's code calls.
 */
package io.realm;

/**
 * Base of the stored classes. Every non-static, non-transient field of a subclass is stored.
 */
public abstract class RealmObject {

    /** The store holding this object; null while it is unmanaged or once it is deleted. */
    Realm.Store realmStore;

    public final void deleteFromRealm() {
        Realm.Store store = realmStore;
        if (store == null) {
            throw new IllegalStateException("This object is not stored in a Realm, so it cannot be deleted");
        }
        store.instance.get().checkInTransaction();
        synchronized (store) {
            store.table(getClass()).remove(this);
            store.version++;
        }
        realmStore = null;
    }
}
