package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Stand-in for totallylazy's Sequence: a lazy, re-iterable sequence. */
public class Sequence<T> implements Iterable<T> {
    private final Iterable<T> source;

    Sequence(Iterable<T> source) {
        this.source = source;
    }

    private Stream<T> stream() {
        return StreamSupport.stream(source.spliterator(), false);
    }

    @Override
    public Iterator<T> iterator() {
        return source.iterator();
    }

    public <S> Sequence<S> map(Callable1<? super T, ? extends S> callable) {
        return new Sequence<S>(() -> stream().<S>map(t -> Functions.call(callable, t)).iterator());
    }

    public Sequence<T> filter(Predicate<? super T> predicate) {
        return new Sequence<T>(() -> stream().filter(predicate::matches).iterator());
    }

    public Option<T> find(Predicate<? super T> predicate) {
        for (T t : source) {
            if (predicate.matches(t)) return Option.some(t);
        }
        return Option.none();
    }

    public Sequence<T> append(T item) {
        return new Sequence<T>(() -> Stream.concat(stream(), Stream.of(item)).iterator());
    }

    /** Left fold seeded with the first element; an empty sequence has nothing to reduce. */
    @SuppressWarnings("unchecked")
    public <S> S reduce(Callable2<? super S, ? super T, ? extends S> callable) {
        Iterator<T> it = source.iterator();
        if (!it.hasNext()) throw new NoSuchElementException("reduce of an empty sequence");
        S result = (S) it.next();
        while (it.hasNext()) {
            T next = it.next();
            S seed = result;
            result = Functions.call(t -> callable.call(seed, t), next);
        }
        return result;
    }

    public List<T> toList() {
        List<T> list = new ArrayList<T>();
        for (T t : source) list.add(t);
        return list;
    }

    public int size() {
        return toList().size();
    }
}
