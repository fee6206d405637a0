package com.googlecode.totallylazy;

/** Stand-in for totallylazy's Predicate. */
public interface Predicate<T> {
    boolean matches(T other);
}
