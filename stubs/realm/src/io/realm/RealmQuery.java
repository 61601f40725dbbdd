/*
 * Small replacement of Realm for running on the JVM (Realm's native libraries run only on
 * Android), written from what this project's code calls.
 */
package io.realm;

import android.os.Handler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Conditions on the fields of one stored class, checked by reflection. An unknown field name
 * throws IllegalArgumentException.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm.Store store;
    final Class<E> type;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Realm.Store store, Class<E> type) {
        this.store = store;
        this.type = type;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        Field field = Realm.field(type, fieldName);
        conditions.add(object -> Realm.same(Realm.get(field, object), value));
        return this;
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        Field field = Realm.field(type, fieldName);
        conditions.add(object -> !Realm.same(Realm.get(field, object), value));
        return this;
    }

    /** Case-sensitive substring match on a text field. */
    public RealmQuery<E> contains(String fieldName, String value) {
        Field field = Realm.field(type, fieldName);
        conditions.add(object -> {
            Object text = Realm.get(field, object);
            return text != null && text.toString().contains(value);
        });
        return this;
    }

    /** Stable sort on one field, nulls first. */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(type, fieldName);
        order = (a, b) -> {
            Comparable<Object> x = (Comparable<Object>) Realm.get(field, a);
            Object y = Realm.get(field, b);
            return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
        };
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, this);
    }

    /** Loads at once, and tells the listeners added meanwhile on this thread's next looper turn. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = findAll();
        new Handler(Realm.looper()).post(results::deliver);
        return results;
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        synchronized (store) {
            for (RealmObject object : store.table(type)) {
                boolean match = true;
                for (Predicate<Object> condition : conditions) {
                    match &= condition.test(object);
                }
                if (match) {
                    rows.add(type.cast(object));
                }
            }
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }
}
