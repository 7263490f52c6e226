/*
 * Sits between the gateway and a connection. executeCommand turns a message into a result message.
 * The wired getters and double-array calls mirror IConnection's methods. processCommand and
 * processCommandWithResult handle calls arriving from the other side.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

/**
 * Encodes messages for a connection and decodes what comes back.
 */
interface IProtocol {

    void setConnection(IConnection connection);

    IResultMessage executeCommand(IMessage commandMessage) throws MelritiaException;

    IResultMessage getValueByIndexWired(String destObjectOid, Object index) throws MelritiaException;

    IResultMessage getFieldValueWired(String fieldName, String destObjectOid) throws MelritiaException;

    Object processCommand(Object command);

    Object processCommandWithResult(Object command);

    double[] executeDoubleArrayCommand(int commandId, String oid, Object[] params) throws MelritiaException;

    double[] executeDoubleArrayCommandNoArgs(int commandId, String oid) throws MelritiaException;
}
