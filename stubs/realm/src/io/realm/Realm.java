/*
 * Small replacement of Realm for running on the JVM (Realm's native libraries run only on
 * Android), written from what this project's code calls.
 *
 * Each database file has one store in memory, shared by every instance and thread. Queries return
 * the stored objects themselves, so a setter called inside a transaction changes stored data.
 * Every commit writes the whole store to the file the configuration names, and the first
 * getDefaultInstance() after init() reads it back.
 */
package io.realm;

import android.content.Context;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each database file as lists of plain Java objects in memory, one store per absolute path,
 * which getDefaultInstance creates and fills from disk on first use. Instances, queries and
 * RealmObject.deleteFromRealm all work on that shared store under its monitor. Unlike Realm,
 * stored objects here may be read and changed from any thread, and a setter called outside a write
 * transaction changes stored data without throwing. Commits write the whole store with Java
 * serialization, so the file is not in Realm's own format.
 */
public final class Realm {

    static Context context;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final Store store;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    /** Starts afresh: each file is read again by the first instance that asks for it. */
    public static synchronized void init(Context context) {
        Context application = context.getApplicationContext();
        Realm.context = application != null ? application : context;
        STORES.clear();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** One instance per thread and file; its transaction state belongs to that thread. */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        String path = defaultConfiguration.file.getAbsolutePath();
        Store store = STORES.get(path);
        if (store == null) {
            store = new Store(defaultConfiguration);
            STORES.put(path, store);
        }
        // Each call on a thread returns the same instance with no reference count, so close()
        // never ends it; Realm counts each getDefaultInstance and closes the instance on the
        // matching close.
        return store.instance.get();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, type);
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
        // Only counts the open transactions: a second thread's beginTransaction goes ahead at
        // once, whereas Realm blocks it until the running write transaction ends.
        synchronized (store) {
            store.openTransactions++;
        }
    }

    /** Writes the file, then tells the listeners of every result that changed. */
    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        List<Runnable> calls = new ArrayList<>();
        synchronized (store) {
            store.openTransactions--;
            store.version++;
            store.save();
            for (RealmResults<?> results : new ArrayList<>(store.observed)) {
                results.collectChanges(calls);
            }
        }
        for (Runnable call : calls) {
            call.run();
        }
    }

    /** Nothing to free: the data stays in memory for the other instances. */
    public void close() {
    }

    /** For a class without a primary key. */
    public <E extends RealmObject> E createObject(Class<E> type) {
        if (primaryKey(type) != null) {
            throw new IllegalArgumentException(type.getSimpleName() + " has a primary key: give its value");
        }
        return add(newInstance(type));
    }

    public <E extends RealmObject> E createObject(Class<E> type, Object primaryKeyValue) {
        Field key = primaryKey(type);
        if (key == null) {
            throw new IllegalArgumentException(type.getSimpleName() + " has no primary key");
        }
        E object = newInstance(type);
        set(key, object, primaryKeyValue);
        return add(object);
    }

    /** Stores a copy and returns it; the given object stays unmanaged. */
    public <E extends RealmObject> E copyToRealm(E object) {
        if (object.realmStore == store) {
            return object;
        }
        return add(copy(object, newInstance(classOf(object))));
    }

    /** Copies the values onto the stored object with the same primary key, or stores a copy. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException(object.getClass().getSimpleName() + " has no primary key");
        }
        checkInTransaction();
        synchronized (store) {
            E stored = classOf(object).cast(store.find(object.getClass(), key, get(key, object)));
            if (stored == null) {
                return copyToRealm(object);
            }
            store.version++;
            return copy(object, stored);
        }
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify stored objects outside of a write transaction");
        }
    }

    private <E extends RealmObject> E add(E object) {
        checkInTransaction();
        synchronized (store) {
            Field key = primaryKey(object.getClass());
            if (key != null && store.find(object.getClass(), key, get(key, object)) != null) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(key, object));
            }
            store.table(object.getClass()).add(object);
            object.realmStore = store;
            store.version++;
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> Class<E> classOf(E object) {
        return (Class<E>) object.getClass();
    }

    private static <E extends RealmObject> E copy(E from, E to) {
        for (Field field : fields(from.getClass())) {
            set(field, to, get(field, from));
        }
        return to;
    }

    private static <E> E newInstance(Class<E> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " needs a public constructor without arguments", e);
        }
    }

    /**
     * A thread without a looper gets the main looper here, while Realm rejects async queries on
     * such a thread with IllegalStateException.
     */
    static Looper looper() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    /** The stored fields: every non-static, non-transient field below RealmObject. */
    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Fields annotated @Ignore are stored here too; Realm skips them as well as
                    // static and transient fields.
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + type.getSimpleName());
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whole numbers match whatever their boxed type (an int key finds a long field). */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** The objects of one database file. Guarded by its own monitor. */
    static final class Store {
        final RealmConfiguration configuration;
        final ThreadLocal<Realm> instance = ThreadLocal.withInitial(() -> new Realm(this));
        final List<RealmResults<?>> observed = new ArrayList<>();
        private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
        /** Grows with every change, so live results know when to read again. */
        int version;
        int openTransactions;

        Store(RealmConfiguration configuration) {
            this.configuration = configuration;
            load();
        }

        List<RealmObject> table(Class<?> type) {
            return tables.computeIfAbsent(type, t -> new ArrayList<>());
        }

        RealmObject find(Class<?> type, Field key, Object value) {
            for (RealmObject object : table(type)) {
                if (same(get(key, object), value)) {
                    return object;
                }
            }
            return null;
        }

        /** File layout: the schema version, then class name -> rows of field name -> value. */
        void save() {
            Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (RealmObject object : table.getValue()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Field field : fields(table.getKey())) {
                        row.put(field.getName(), get(field, object));
                    }
                    rows.add(row);
                }
                data.put(table.getKey().getName(), rows);
            }
            File file = configuration.file;
            File temporary = new File(file.getPath() + ".tmp");
            try {
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
                    out.writeLong(configuration.schemaVersion);
                    out.writeObject(data);
                }
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + file, e);
            }
        }

        /**
         * A file from another schema version, or whose classes or fields no longer match, needs a
         * migration: it is deleted if the configuration allows, else opening fails.
         */
        @SuppressWarnings("unchecked")
        private void load() {
            File file = configuration.file;
            if (!file.exists()) {
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                long schemaVersion = in.readLong();
                if (schemaVersion != configuration.schemaVersion) {
                    throw new IllegalStateException("Schema version " + schemaVersion + " in the file, "
                            + configuration.schemaVersion + " configured");
                }
                Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) in.readObject();
                for (Map.Entry<String, List<Map<String, Object>>> table : data.entrySet()) {
                    Class<?> type = Class.forName(table.getKey(), true, Realm.class.getClassLoader());
                    Set<String> names = new HashSet<>();
                    for (Field field : fields(type)) {
                        names.add(field.getName());
                    }
                    for (Map<String, Object> row : table.getValue()) {
                        if (!row.keySet().equals(names)) {
                            throw new IllegalStateException("The fields of " + type.getName() + " changed");
                        }
                        RealmObject object = (RealmObject) newInstance(type);
                        for (Field field : fields(type)) {
                            set(field, object, row.get(field.getName()));
                        }
                        object.realmStore = this;
                        table(type).add(object);
                    }
                }
            } catch (Exception e) {
                tables.clear();
                if (!configuration.deleteRealmIfMigrationNeeded) {
                    throw new IllegalStateException("Migration is needed for " + file, e);
                }
                file.delete();
            }
        }
    }
}
