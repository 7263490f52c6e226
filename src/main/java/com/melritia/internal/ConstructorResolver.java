/*
 * Finds a constructor for the given argument types. It first looks for an exact match among the
 * declared constructors. Failing that, it takes the first public constructor of the same arity in
 * which each parameter type equals the argument type or one of that type's superclasses or
 * interfaces.
 */
package com.melritia.internal;

import java.lang.reflect.Constructor;
import java.util.List;

public class ConstructorResolver {

    public static Constructor<?> findConstructor(Class<?> type, List<Class<?>> parametersTypes, List<Object> args) throws NoSuchMethodException {
        try {
            return type.getDeclaredConstructor(parametersTypes.toArray(new Class[0]));
        } catch (NoSuchMethodException ex) {
            Constructor<?>[] constructors = type.getConstructors();

            // Only public constructors are searched here, and getConstructors returns them in no
            // fixed order, so when several match, which one wins is not fixed.
            return recursivelyFindConstructorByParametersSuperClasses(constructors, parametersTypes.toArray(new Class[0]), args);
        }
    }

    private static Constructor<?> recursivelyFindConstructorByParametersSuperClasses(Constructor<?>[] constructors, Class<?>[] parametersTypes, List<Object> args) throws NoSuchMethodException {
        for (Constructor<?> constructor : constructors) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length != parametersTypes.length) {
                continue;
            }

            boolean matchAll = true;
            for (int i = 0; i < params.length; i++) {
                // A null argument carries no usable type, so its position accepts any parameter
                // type; args must hold at least as many entries as the constructor has parameters.
                if (args.get(i) != null) {
                    if (!matchAnySuperClass(params[i], parametersTypes[i])) {
                        matchAll = false;
                        break;
                    }
                }
            }
            if (matchAll) {
                return constructor;
            }
        }

        throw new NoSuchMethodException("No constructor with matching parameters including superclasses was found.");
    }

    /**
     * Example: expected Number, provided Integer; the classes differ and none of Integer's
     * interfaces match, then its superclass Number equals expected, so the result is true.
     */
    private static boolean matchAnySuperClass(Class<?> expected, Class<?> provided) {
        if (expected == provided) {
            return true;
        }
        if (matchAnyInterfaceSuperClass(expected, provided)) {
            return true;
        }
        Class<?> superCl = provided.getSuperclass();

        while (superCl != null) {

            if (expected == superCl) {
                return true;
            }

            if (matchAnyInterfaceSuperClass(expected, superCl)) {
                return true;
            }

            superCl = superCl.getSuperclass();
        }

        return false;
    }

    private static boolean matchAnyInterfaceSuperClass(Class<?> expected, Class<?> provided) {
        for (Class<?> iface : provided.getInterfaces()) {
            if(matchAnySuperClass(expected, iface)){
                return true;
            }
        }
        return false;
    }

}
