/*
 * A command made of a type byte, parameters, generic parameters and a cache id. Only the type and
 * the parameters are settable.
 */
package com.melritia.internal;

interface IMessage {

    byte getMessageType();

    Object[] getParameters();

    Object[] getGenericParameters();

    void setMessageType(byte messageTypeId);

    void setParameters(Object[] parameters);

    int getCacheId();
}
