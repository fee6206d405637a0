package com.midavel.android.reflection;

public abstract class GenericParameter<T> {
    /**
     * Retrieves the generic parameter type of a class that inherits from this class
     *
     * @return The generic parameter type class
     */
    protected Class get() {
        return ReflectionUtils.getGenericParameterClass(getClass(), GenericParameter.class, 0);
    }
}
