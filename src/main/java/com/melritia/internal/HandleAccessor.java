/*
 * Reads a private field, whose name comes from the configuration, from a target object and returns
 * it if its class is exactly NObject, otherwise null.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.api.NObject;

import java.lang.reflect.Field;

class HandleAccessor {
    public static NObject GetHandle(Object target) {
        if (Melritia.getUsePrivateHandleField() == false)
            return null;
        try {
            Field field = target.getClass().getDeclaredField(MelritiaConfiguration.getInstance().getPrivateHandleName());
            field.setAccessible(true);
            Object value = field.get(target);
            // A subclass of NObject is rejected because the check compares classes exactly;
            // reflection failures also yield null rather than an exception.
            if (value == null || value.getClass() != NObject.class)
                return null;
            return (NObject) value;
        } catch (NoSuchFieldException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
