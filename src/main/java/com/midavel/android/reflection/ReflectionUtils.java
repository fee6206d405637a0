package com.midavel.android.reflection;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the type arguments a class gives to its generic supertypes.
 */
public class ReflectionUtils {

    /**
     * Returns the class given for the type parameter at position of genericClass (a class or an
     * interface) somewhere above actualClass, following type variables passed down on the way;
     * null if it is not found or not fixed to a class.
     */
    public static Class getGenericParameterClass(Class actualClass, Class genericClass, int position) {
        // Example: class A extends B<String>, class B<T> implements G<T>;
        // getGenericParameterClass(A.class, G.class, 0) gives String.class.
        Type type = findTypeArgument(actualClass, genericClass, position, new ArrayList<Type>());
        return type != null ? toClass(type) : null;
    }

    /**
     * Walks the supertypes of type; path holds the parameterized supertypes passed on the way,
     * from the nearest to actualClass down, to resolve type variables.
     */
    private static Type findTypeArgument(Type type, Class genericClass, int position, List<Type> path) {
        Class raw = toClass(type);
        if (raw == null)
            return null;
        if (raw == genericClass) {
            // A raw use, as in implements G, carries no argument.
            if (!(type instanceof ParameterizedType))
                return null;
            // A position beyond the argument count throws ArrayIndexOutOfBoundsException.
            return resolve(((ParameterizedType) type).getActualTypeArguments()[position], path);
        }
        List<Type> supertypes = new ArrayList<Type>(Arrays.asList(raw.getGenericInterfaces()));
        if (raw.getGenericSuperclass() != null)
            supertypes.add(0, raw.getGenericSuperclass());
        for (Type supertype : supertypes) {
            List<Type> nextPath = new ArrayList<Type>(path);
            // The path is copied for each branch so that sibling searches do not see each other's
            // steps.
            nextPath.add(0, type);
            Type found = findTypeArgument(supertype, genericClass, position, nextPath);
            if (found != null)
                return found;
        }
        return null;
    }

    private static Type resolve(Type type, List<Type> path) {
        for (Type step : path) {
            // A type that is no longer a variable ends the walk.
            if (!(type instanceof TypeVariable))
                break;
            // A raw step cannot pass a variable down.
            if (!(step instanceof ParameterizedType))
                return null;
            TypeVariable[] variables = toClass(step).getTypeParameters();
            int index = Arrays.asList(variables).indexOf(type);
            // The variable is not a parameter of this step's class.
            if (index < 0)
                return null;
            type = ((ParameterizedType) step).getActualTypeArguments()[index];
        }
        return type;
    }

    private static Class toClass(Type type) {
        if (type instanceof Class)
            return (Class) type;
        if (type instanceof ParameterizedType)
            return (Class) ((ParameterizedType) type).getRawType();
        if (type instanceof GenericArrayType) {
            Class component = toClass(((GenericArrayType) type).getGenericComponentType());
            // List<String>[] gives List[].class; an array of a type variable gives null.
            return component != null ? java.lang.reflect.Array.newInstance(component, 0).getClass() : null;
        }
        // Type variables and wildcards have no class here.
        return null;
    }
}
