package com.googlecode.totallylazy.predicates;

import com.googlecode.totallylazy.Predicate;

/** Stand-in for totallylazy's predicates.Not: the negation of a predicate. */
public class Not<T> implements Predicate<T> {
    private final Predicate<? super T> predicate;

    private Not(Predicate<? super T> predicate) {
        this.predicate = predicate;
    }

    public static <T> Not<T> not(Predicate<? super T> predicate) {
        return new Not<T>(predicate);
    }

    @Override
    public boolean matches(T other) {
        return !predicate.matches(other);
    }
}
