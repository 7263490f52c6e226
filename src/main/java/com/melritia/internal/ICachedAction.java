/*
 * A call resolved earlier and run again with new parameters against the JVM context. Reflection
 * failures propagate to the caller.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

import java.lang.reflect.InvocationTargetException;

/**
 * A call resolved once, replayed by its cache id.
 */
interface ICachedAction {

    IMessage Execute(Object[] parameters, JvmContext context) throws MelritiaException, IllegalAccessException, IllegalArgumentException, InvocationTargetException;
}
