package com.midavel.android.reflection;

public abstract class GenericParameterTriplet<T, U, V> {
    /**
     * Retrieves the generic parameter of the first indexed type
     *
     * @return The first generic parameter class
     */
    protected Class getFirst() {
        return get(0);
    }

    /**
     * Retrieves the generic parameter of the second indexed type
     *
     * @return The second generic parameter class
     */
    protected Class getSecond() {
        return get(1);
    }

    /**
     * Retrieves the generic parameter of the third indexed type
     *
     * @return The third generic parameter class
     */
    protected Class getThird() {
        return get(2);
    }

    /**
     * Retrieves the generic parameter of the n indexed type
     *
     * @param position The ordinal position
     * @return The generic parameter class
     */
    protected Class get(int position) {
        return ReflectionUtils.getGenericParameterClass(getClass(), GenericParameterTriplet.class, position);
    }
}
