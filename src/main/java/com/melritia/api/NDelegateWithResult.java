/*
 * Like NDelegate, but delegateCalled returns a value. Instances register under a random UUID oid
 * in their own static map, and CallDelegate returns what the delegate produced. Either an NType or
 * a type name identifies the .NET delegate type.
 */
package com.melritia.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java implementation of a .NET delegate whose result goes back to .NET.
 */
public abstract class NDelegateWithResult {

    /**
     * This map is separate from NDelegate's, so an oid is found only among delegates with results.
     * ConcurrentHashMap lets registration and calls happen on different threads.
     */
    private static Map<String, NDelegateWithResult> delegates = new ConcurrentHashMap<String, NDelegateWithResult>();

    private String oid = UUID.randomUUID().toString();
    private NType delegateTypeObj;
    /**
     * Set only by the String constructor. With the NType constructor this stays null, and
     * delegateTypeObj holds the type instead.
     */
    private String delegateType;

    public NDelegateWithResult(NType delegateType) {
        this.delegateTypeObj = delegateType;
        delegates.put(oid, this);
    }

    public NDelegateWithResult(String delegateType) {
        this.delegateType = delegateType;
        delegates.put(oid, this);
    }

    public abstract Object delegateCalled(Object[] arguments);

    public NType getDelegateTypeObj() {
        return delegateTypeObj;
    }

    public String getDelegateType() {
        return delegateType;
    }

    public String getOid() {
        return oid;
    }

    /**
     * Returns null for an oid that no delegate holds.
     */
    public static Object CallDelegate(String oid, Object[] arguments) {
        NDelegateWithResult delegate = delegates.get(oid);
        if (delegate == null) {
            // A null result therefore cannot tell a missing delegate from one that returned null.
            return null;
        }
        return delegate.delegateCalled(arguments);
    }
}
