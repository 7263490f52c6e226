/*
 * Forwards static member access to the gateway, always passing this type's integer oid. Results
 * come back cast, unchecked, to the type the caller expects. set returns this for chaining.
 * generic yields an inner helper that adds generic type arguments to static calls on the same type
 * and gateway.
 */
package com.melritia.api;

import com.melritia.MelritiaException;
import com.melritia.internal.IGateway;

/**
 * Proxy for a loaded .NET type, identified by its type id. Gives access to the static members.
 */
public class NType {

    private IGateway gatewayManager;
    private Integer oid;
    private String typeName;

    public NType(IGateway gatewayManager, int oid, String typeName) {
        this.gatewayManager = gatewayManager;
        // The int is boxed into the Integer field, so oid is never null in instances built here.
        this.oid = oid;
        this.typeName = typeName;
    }

    public Integer getOid() {
        return oid;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Invokes the static method with a given methodName.
     */
    @SuppressWarnings("unchecked")
    public <T> T invoke(String methodName) throws MelritiaException {
        // The cast is unchecked. A wrong target type fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) gatewayManager.invokeStaticMethod(methodName, oid);
    }

    @SuppressWarnings("unchecked")
    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        return (T) gatewayManager.invokeStaticMethod(methodName, parameters, oid);
    }

    /**
     * Gets the value of the static field or property with a given fieldName.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String fieldName) throws MelritiaException {
        return (T) gatewayManager.getStaticFieldValue(fieldName, oid);
    }

    public NObject getRef(String fieldName) throws MelritiaException {
        // Same gateway call as get. A non-NObject result throws ClassCastException here rather
        // than at the caller, and null passes through.
        return (NObject) gatewayManager.getStaticFieldValue(fieldName, oid);
    }

    public NType set(String fieldName, Object fieldValue) throws MelritiaException {
        gatewayManager.setStaticFieldValue(fieldName, fieldValue, oid);
        // Returning this allows chains such as type.set("A", 1).set("B", 2).
        return this;
    }

    public GenericStaticMethod generic(NType... genericTypes) {
        // Each call makes a new helper bound to this type, and the varargs array is kept as
        // passed.
        return new GenericStaticMethod(genericTypes);
    }

    /**
     * Invokes generic static methods of this type.
     */
    public class GenericStaticMethod {

        /**
         * Being a non-static inner class, it reads the outer gatewayManager and oid, so generic
         * calls reach the same type.
         */
        private NType[] generics;

        GenericStaticMethod(NType[] genericTypes) {
            this.generics = genericTypes;
        }

        @SuppressWarnings("unchecked")
        public <T> T invoke(String methodName) throws MelritiaException {
            return (T) gatewayManager.invokeGenericStaticMethod(methodName, generics, oid);
        }

        @SuppressWarnings("unchecked")
        public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
            return (T) gatewayManager.invokeGenericStaticMethod(methodName, generics, parameters, oid);
        }
    }
}
