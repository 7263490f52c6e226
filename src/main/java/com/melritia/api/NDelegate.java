/*
 * Each instance is registered in a static map under a random UUID oid as it is built. CallDelegate
 * finds the oid and runs the subclass's delegateCalled. Either an NType or a type name identifies
 * the .NET delegate type.
 */
package com.melritia.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java implementation of a .NET delegate without a result. Every instance is kept by its oid, so
 * the .NET side can call it for as long as it holds the delegate.
 */
public abstract class NDelegate {

    /**
     * Entries are added by the constructors and never removed in this class, so every delegate
     * stays reachable through the map.
     */
    private static Map<String, NDelegate> delegates = new ConcurrentHashMap<String, NDelegate>();

    private String oid = UUID.randomUUID().toString();
    private NType delegateTypeObj;
    /**
     * Only one of delegateTypeObj and delegateType is set, depending on the constructor; the other
     * stays null.
     */
    private String delegateType;

    public NDelegate(NType delegateType) {
        this.delegateTypeObj = delegateType;
        delegates.put(oid, this);
    }

    public NDelegate(String delegateType) {
        this.delegateType = delegateType;
        delegates.put(oid, this);
    }

    public abstract void delegateCalled(Object[] arguments);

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
     * An unknown oid is ignored silently, since there is no result to report it through.
     */
    public static void CallDelegate(String oid, Object[] arguments) {
        NDelegate delegate = delegates.get(oid);
        if (delegate != null) {
            delegate.delegateCalled(arguments);
        }
    }
}
