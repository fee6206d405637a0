package com.googlecode.totallylazy;

/** Stand-in for totallylazy's Callable1: a function of one argument that may throw. */
public interface Callable1<A, B> {
    B call(A a) throws Exception;
}
