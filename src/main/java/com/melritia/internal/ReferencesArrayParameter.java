/*
 * Wraps an array of ReferenceParameter entries in a public field.
 */
package com.melritia.internal;

public class ReferencesArrayParameter {

  public ReferenceParameter[] Array;

  public ReferencesArrayParameter(ReferenceParameter[] array) {
    Array = array;
  }

}
