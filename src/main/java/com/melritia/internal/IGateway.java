/*
 * Every Java-side request to .NET passes through these methods. They load assemblies and types,
 * create instances, and get and set fields and indexes. They also invoke instance, static, generic
 * and explicit interface methods, subscribe to events, and dispose objects. Types are addressed by
 * an integer id and instances by a string oid. The api classes hold a gateway and forward to it:
 * NType passes its oid to the static calls, and NAssembly passes its library id to loadClass.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NObject;
import com.melritia.api.NType;

/**
 * Commands from Java to the destination platform. Implemented by GatewayManager.
 */
public interface IGateway {

    void Dispose();

    void setProtocol(IProtocol protocol);

    NAssembly loadAssembly(String path) throws MelritiaException;

    /**
     * The assembly bytes arrive as Byte objects, not as a primitive byte array.
     */
    NAssembly loadAssembly(String name, Byte[] dotNetAssemblyByteArray) throws MelritiaException;

    /**
     * Limits the lookup to one loaded library; NAssembly.getType takes this path.
     */
    NType loadClass(String className, int destLibraryId) throws MelritiaException;

    NType loadClass(String className) throws MelritiaException;

    /**
     * The generic arguments are plain Objects. ByRefAndGenericsTest reaches this kind of lookup
     * through Melritia.getType with a name ending in `1 and an Integer NType.
     */
    NType loadClass(String className, Object[] genericTypes) throws MelritiaException;

    /**
     * Takes a type oid such as NType.getOid returns. ByRefAndGenericsTest builds a constructed
     * generic list this way.
     */
    NObject createInstance(Integer destObjectOid) throws MelritiaException;

    /**
     * Receives every activation input at once, including proxy, licence directory, relay and
     * custom id settings, and reports a boolean.
     */
    boolean activate(String userName, String email, String licenceKey, String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain, String licDirPath, String relay, String relaySignature, String customId) throws MelritiaException;

    NObject createInstance(Object[] parameters, Integer destObjectOid) throws MelritiaException;

    /**
     * Same inputs as createInstance, but it returns a String instead of an NObject.
     */
    String createInstanceInternal(Object[] parameters, Integer destObjectOid) throws MelritiaException;

    /**
     * Instance calls take the object oid as a String plus a typeName. Static calls take only the
     * Integer type id.
     */
    Object invokeMethod(String methodName, String destObjectOid, String typeName) throws MelritiaException;

    /**
     * Takes a primitive int, while setStaticFieldValue takes an Integer. NType passes its Integer
     * oid, which unboxes on the way in.
     */
    Object getStaticFieldValue(String fieldName, int destObjectOid) throws MelritiaException;

    Object getFieldValue(String fieldName, String destObjectOid) throws MelritiaException;

    /**
     * The WiredCall variants sit beside the plain getters and match the wired paths of IProtocol
     * and IConnection.
     */
    Object getFieldValueWiredCall(String fieldName, String destObjectOid) throws MelritiaException;

    Object getValueByIndex(Object index, String destObjectOid) throws MelritiaException;

    Object getValueByIndexWiredCall(Object index, String destObjectOid) throws MelritiaException;

    Object setValueByIndex(Object index, Object fieldValue, String destObjectOid) throws MelritiaException;

    Object setFieldValue(String fieldName, Object fieldValue, String destObjectOid) throws MelritiaException;

    Object setStaticFieldValue(String fieldName, Object fieldValue, Integer destTypeOid) throws MelritiaException;

    Object invokeMethod(String methodName, Object[] parameters, String destObjectOid, String typeName) throws MelritiaException;

    /**
     * Static calls with and without parameters are separate overloads, and NType picks between
     * them by arity.
     */
    Object invokeStaticMethod(String methodName, Object[] parameters, Integer destTypeId) throws MelritiaException;

    Object invokeStaticMethod(String methodName, Integer destTypeId) throws MelritiaException;

    /**
     * The source NObject is passed alongside its oid.
     */
    Object subscribeInstanceEvent(String eventName, String destObjectOid, NObject source) throws MelritiaException;

    Object subscribeInstanceEventWithResult(String eventName, String destObjectOid, NObject source) throws MelritiaException;

    void disposeObject(String destObjectOid) throws MelritiaException;

    /**
     * Disposal has an immediate form and a delayed form; DelayGcContext describes delayed batches.
     */
    void delayDisposeObject(String destObjectOid) throws MelritiaException;

    /**
     * Event raising declares no checked exception, unlike most methods here. The result form
     * returns the raw reply message.
     */
    void raiseEvent(String eventName, String sourceOid, Object[] arguments);

    IMessage raiseEventWithResult(String eventName, String sourceOid, Object[] arguments);

    Object invokeGenericMethod(String methodName, NType[] genericTypes, String destObjectOid) throws MelritiaException;

    Object invokeGenericMethod(String methodName, NType[] genericTypes, Object[] parameters, String destObjectOid) throws MelritiaException;

    /**
     * Generic calls take an NType array, the same array that NType.generic keeps.
     */
    Object invokeGenericStaticMethod(String methodName, NType[] genericTypes, Object[] parameters, Integer destTypeId) throws MelritiaException;

    Object invokeGenericStaticMethod(String methodName, NType[] genericTypes, Integer destTypeId) throws MelritiaException;

    /**
     * The interface is named as a string, as in explicitInterface("Sample.IShape") in
     * ByRefAndGenericsTest.
     */
    Object invokeExplicitInterfaceMethod(String explicitInterface, String methodName, String destObjectOid) throws MelritiaException;

    Object invokeExplicitInterfaceGenericMethod(String explicitInterface, String methodName, NType[] genericTypes, String destObjectOid) throws MelritiaException;

    Object invokeExplicitInterfaceMethod(String explicitInterface, String methodName, Object[] parameters, String destObjectOid) throws MelritiaException;

    Object invokeExplicitInterfaceGenericMethod(String explicitInterface, String methodName, NType[] genericTypes, Object[] parameters, String destObjectOid) throws MelritiaException;
}
