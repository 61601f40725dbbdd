/*
 * Small replacement of Realm for running on the JVM (Realm's native libraries run only on
 * Android), written from what this project's code calls.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Live results of a query: read again after every commit (and on every access while a write
 * transaction is open), so they always hold the stored objects that match now.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm.Store store;
    private final RealmQuery<E> query;
    private List<E> rows;
    private int rowsVersion;
    private final List<Listening> listeners = new ArrayList<>();
    /** The objects and field values the listeners were last told about. */
    private List<Object> lastState;

    RealmResults(Realm.Store store, RealmQuery<E> query) {
        this.store = store;
        this.query = query;
    }

    private List<E> rows() {
        synchronized (store) {
            if (rows == null || rowsVersion != store.version || store.openTransactions > 0) {
                rows = Collections.unmodifiableList(query.evaluate());
                rowsVersion = store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Walks the results as they are when the walk starts. */
    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public E last() {
        List<E> now = rows();
        if (now.isEmpty()) {
            throw new IndexOutOfBoundsException("No results");
        }
        return now.get(now.size() - 1);
    }

    public boolean deleteAllFromRealm() {
        List<E> now = rows();
        for (E object : now) {
            object.deleteFromRealm();
        }
        return !now.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (store) {
            if (listeners.isEmpty()) {
                lastState = state();
                store.observed.add(this);
            }
            listeners.add(new Listening(listener, Realm.looper()));
        }
    }

    public void removeAllChangeListeners() {
        synchronized (store) {
            listeners.clear();
            store.observed.removeIf(results -> results == this); // this one: results of equal rows are equal lists
        }
    }

    private List<Object> state() {
        List<Object> state = new ArrayList<>();
        for (E object : query.evaluate()) {
            state.add(object);
            for (Field field : Realm.fields(query.type)) {
                state.add(Realm.get(field, object));
            }
        }
        return state;
    }

    /**
     * Called by a commit while it holds the store: if these results changed, adds one call per
     * listener, run by the committing thread itself when the listener's looper is its own, else
     * posted to that looper.
     */
    void collectChanges(List<Runnable> calls) {
        List<Object> now = state();
        if (now.equals(lastState)) {
            return;
        }
        lastState = now;
        for (Listening listening : listeners) {
            calls.add(listening.looper == Looper.myLooper() ? listening::tell
                    : () -> new Handler(listening.looper).post(listening::tell));
        }
    }

    /** Tells every listener of the results as they are now (the end of findAllAsync). */
    void deliver() {
        List<Listening> now;
        synchronized (store) {
            lastState = state();
            now = new ArrayList<>(listeners);
        }
        for (Listening listening : now) {
            listening.tell();
        }
    }

    private class Listening {
        final RealmChangeListener<RealmResults<E>> listener;
        final Looper looper;

        Listening(RealmChangeListener<RealmResults<E>> listener, Looper looper) {
            this.listener = listener;
            this.looper = looper;
        }

        /** Skipped if the listener was removed before a posted call ran. */
        void tell() {
            boolean registered;
            synchronized (store) {
                registered = listeners.contains(this);
            }
            if (registered) {
                listener.onChange(RealmResults.this);
            }
        }
    }
}
