/*
 * Small replacement of Realm for running on the JVM (Realm's native libraries run only on
 * Android), written from what this project's code calls.
 */
package io.realm;

/**
 * Sort direction of a query; ascending is the only one the callers ask for.
 */
public enum Sort {
    ASCENDING
}
