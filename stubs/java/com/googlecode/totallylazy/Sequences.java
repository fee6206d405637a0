package com.googlecode.totallylazy;

import java.util.Arrays;

/** Stand-in for totallylazy's Sequences: sequences over iterables and arrays. */
public class Sequences {
    @SuppressWarnings("unchecked")
    public static <T> Sequence<T> sequence(Iterable<? extends T> items) {
        return new Sequence<T>((Iterable<T>) items);
    }

    @SafeVarargs
    public static <T> Sequence<T> sequence(T... items) {
        return new Sequence<T>(Arrays.asList(items));
    }
}
