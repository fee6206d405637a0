package com.googlecode.totallylazy;

/** Stand-in for totallylazy's CombinerFunction: a function joining two values of one type. */
public abstract class CombinerFunction<T> implements Callable2<T, T, T> {
}
