package com.googlecode.totallylazy;

/** Stand-in for totallylazy's Functions: the combiner the app reduces with. */
public class Functions {
    public static CombinerFunction<Boolean> or = new CombinerFunction<Boolean>() {
        @Override
        public Boolean call(Boolean a, Boolean b) {
            return a || b;
        }
    };

    static <A, B> B call(Callable1<A, B> callable, A a) {
        try {
            return callable.call(a);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
