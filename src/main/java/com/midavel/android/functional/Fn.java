package com.midavel.android.functional;

import com.midavel.android.reflection.ReflectionUtils;

import java.lang.reflect.Array;

/**
 * Function types used for callbacks across the app, and map/filter/fold over arrays.
 */
public final class Fn {

    private Fn() {
    }

    public interface VoidProcedure {
        void call();
    }

    public interface Procedure<R> {
        R call();
    }

    public interface VoidUnary<A> {
        void apply(A arg);
    }

    /**
     * The result type comes first.
     */
    public interface Unary<R, A> {
        R apply(A arg);
    }

    public interface Folder<R, A> {
        R apply(R accumulator, A item);
    }

    /**
     * A holder for a value handed between threads or out of a callback.
     */
    public static class Box<T> {
        private volatile T value;

        public Box() {
        }

        public Box(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void put(T value) {
            this.value = value;
        }
    }

    /**
     * A box whose reads, writes and execute share the box's lock, so a check and a reset done
     * inside execute happen as one step.
     */
    public static class LockBox<T> extends Box<T> {
        public LockBox(T value) {
            super(value);
        }

        @Override
        public synchronized T get() {
            return super.get();
        }

        @Override
        public synchronized void put(T value) {
            super.put(value);
        }

        /**
         * The action runs holding the lock. Its own get and put calls re-enter it, since Java
         * monitors are reentrant.
         */
        public synchronized void execute(VoidUnary<LockBox<T>> action) {
            action.apply(this);
        }
    }

    /**
     * Hands a value to an optional callback on its way back to the caller.
     */
    public static class ProcessingProxy<T> {
        private final VoidUnary<T> callback;

        public ProcessingProxy(VoidUnary<T> callback) {
            this.callback = callback;
        }

        /**
         * The value is returned unchanged, so the call can wrap a return: return proxy.apply(x).
         */
        public T apply(T value) {
            if (callback != null)
                callback.apply(value);
            return value;
        }
    }

    public static final Unary<String, Object> ToString = new Unary<String, Object>() {
        @Override
        public String apply(Object arg) {
            // A null argument becomes "null".
            return String.valueOf(arg);
        }
    };

    public static final Unary<String, Class> ClassSimpleName = new Unary<String, Class>() {
        @Override
        public String apply(Class arg) {
            // An anonymous class gives "".
            return arg.getSimpleName();
        }
    };

    /**
     * The result array has the function's declared result type, read from the type arguments of
     * the function's class (an anonymous class or one of the constants above).
     */
    @SuppressWarnings("unchecked")
    public static <R, A> R[] map(A[] source, Unary<R, ? super A> function) {
        // For example, map(new Integer[]{1, 2}, ToString) gives String[]{"1", "2"}. If no class is
        // found, an Object[] is made, and assigning it to a narrower array type throws
        // ClassCastException.
        Class resultClass = ReflectionUtils.getGenericParameterClass(function.getClass(), Unary.class, 0);
        R[] result = (R[]) Array.newInstance(resultClass != null ? resultClass : Object.class, source.length);
        for (int i = 0; i < source.length; ++i)
            result[i] = function.apply(source[i]);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <A> A[] filter(A[] source, Unary<Boolean, ? super A> predicate) {
        int count = 0;
        // The full-length scratch array is trimmed to the kept count. For example, 5 items with 2
        // kept copy into a 2-slot array of the source's component type.
        A[] kept = (A[]) Array.newInstance(source.getClass().getComponentType(), source.length);
        for (A item : source) {
            // A null from the predicate throws NullPointerException on unboxing.
            if (predicate.apply(item))
                kept[count++] = item;
        }
        A[] result = (A[]) Array.newInstance(source.getClass().getComponentType(), count);
        System.arraycopy(kept, 0, result, 0, count);
        return result;
    }

    public static <R, A> R fold(A[] source, R initial, Folder<R, ? super A> folder) {
        // An empty source returns initial unchanged.
        R accumulator = initial;
        for (A item : source)
            accumulator = folder.apply(accumulator, item);
        return accumulator;
    }
}
