/*
 * Small replacement of Realm for running on the JVM (Realm's native libraries run only on
 * Android), written from what this project's code calls.
 */
package io.realm;

/**
 * Told when live results change, on the looper of the thread that registered it.
 */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
