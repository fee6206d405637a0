package com.googlecode.totallylazy;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Stand-in for totallylazy's Option: zero or one value. */
public class Option<A> implements Iterable<A> {
    private static final Option<Object> NONE = new Option<Object>(null);
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? Option.<A>none() : some(value);
    }

    public static <A> Option<A> some(A value) {
        if (value == null) throw new IllegalArgumentException("some(null)");
        return new Option<A>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public A get() {
        if (value == null) throw new NoSuchElementException("none()");
        return value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isDefined() {
        return value != null;
    }

    public A getOrElse(A other) {
        return value == null ? other : value;
    }

    public Option<A> orElse(Option<A> other) {
        return value == null ? other : this;
    }

    public <B> Option<B> map(Callable1<? super A, ? extends B> callable) {
        return value == null ? Option.<B>none() : Option.<B>option(Functions.call(callable, value));
    }

    @SuppressWarnings("unchecked")
    public <B> Option<B> flatMap(Callable1<? super A, ? extends Option<? extends B>> callable) {
        return value == null ? Option.<B>none() : (Option<B>) Functions.call(callable, value);
    }

    @Override
    public Iterator<A> iterator() {
        return value == null ? Collections.<A>emptyIterator() : Collections.singleton(value).iterator();
    }
}
