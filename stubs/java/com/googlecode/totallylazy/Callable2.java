package com.googlecode.totallylazy;

/** Stand-in for totallylazy's Callable2: a function of two arguments that may throw. */
public interface Callable2<A, B, C> {
    C call(A a, B b) throws Exception;
}
