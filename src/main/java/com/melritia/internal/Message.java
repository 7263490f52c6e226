/*
 * Holds one message: a byte type id, argument, generic-argument and by-reference value arrays, and
 * a cache id. Values come from the constructors or setters, and the getters return the stored
 * array references themselves, so a caller that changes a returned array changes the message.
 */
package com.melritia.internal;

class Message implements IResultMessage {
  private byte _messageTypeId;
  private Object[] parameters;
  private Object[] genericParameters;
  private Object[] byRefValues;
  /**
   * Stays -1 until setCacheId is called, since no constructor sets it.
   */
  private int _cacheId = -1;

  /**
   * Leaves the type id at 0 and every array null; genericParameters can then only stay null, as it
   * has no setter.
   */
  public Message() {
  }

  public Message(byte messageTypeId, Object[] parameters) {
    this._messageTypeId = messageTypeId;
    this.parameters = parameters;
  }

  public Message(byte messageTypeId, Object[] parameters, Object[] genericParameters) {
    this._messageTypeId = messageTypeId;
    this.parameters = parameters;
    this.genericParameters = genericParameters;
  }

  public byte getMessageType() {
    return _messageTypeId;
  }

  public Object[] getParameters() {
    return parameters;
  }

  public Object[] getByRefValues() {
    return byRefValues;
  }

  public Object[] getGenericParameters() {
    return genericParameters;
  }

  public void setMessageType(byte messageTypeId) {
    this._messageTypeId = messageTypeId;
  }

  public void setParameters(Object[] parameters) {
    this.parameters = parameters;
  }

  public int getCacheId() {
    return _cacheId;
  }

  public void setCacheId(int cacheId) {
    this._cacheId = cacheId;
  }

  public void setByRefValues(Object[] byRefValues) {
    this.byRefValues = byRefValues;
  }
}
