/*
 * Moves commands between the platforms. ExecuteCommandBinary and the wired getters send outward,
 * while ProcessCommand and ExecuteCallBackWithResult take calls arriving from the other side. The
 * wired getters pass names, oids and indexes as raw bytes. The double-array calls return numeric
 * results directly.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

/**
 * Transport between the two platforms.
 */
interface IConnection {

    void setProtocol(IProtocol protocol);

    Object ExecuteCommandBinary(Object command) throws MelritiaException;

    Object GetValueByIndexWired(byte[] destObjOid, byte[] index) throws MelritiaException;

    Object GetFieldValueWired(byte[] fieldName, byte[] destObjectOid) throws MelritiaException;

    double[] ExecuteDoubleArrayCommandNoArgs(int commandId, String objectId) throws MelritiaException;

    double[] ExecuteDoubleArrayCommand(int commandId, String objectId, byte[] binary) throws MelritiaException;

    Object ProcessCommand(Object command);

    Object ExecuteCallBackWithResult(Object command);
}
