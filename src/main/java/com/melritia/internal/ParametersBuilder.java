/*
 * Unpacks request arguments from a given offset onward into plain Java values. JPrimitive wrappers
 * are unboxed to int, long, short or boolean, nulls are kept, and any other object is passed
 * through as it is. BuildParameters also records one Class per argument for reflective lookup, in
 * the same order as the values, while the other method only fills the values.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

import java.util.List;

public class ParametersBuilder {

  /**
   * Appends to objParameters without clearing it. An offset at or past the array length adds
   * nothing.
   */
  public static void BuildParametersWithoutCacheAndTypes(List<Object> objParameters, Object[] parameters, int offset) throws MelritiaException {
    if (parameters.length > offset) {
      for (int i = offset; i < parameters.length; i++) {
        Object obj = parameters[i];
        if (obj == null) {
          objParameters.add(null);
        } else if (obj instanceof JPrimitive) {
          Object value = ((JPrimitive) obj).getValue();
          if (value instanceof Integer) {
            objParameters.add(((Integer) value).intValue());
          } else if (value instanceof Integer) {
            objParameters.add(((Integer) value).intValue());
          } else if (value instanceof Long) {
            objParameters.add(((Long) value).longValue());
          } else if (value instanceof Short) {
            objParameters.add(((Short) value).shortValue());
          } else if (value instanceof Boolean) {
            objParameters.add(((Boolean) value).booleanValue());
          } else {
            // Any other wrapped value, such as a Double or Byte, throws; entries added for earlier
            // arguments stay in the list.
            throw new MelritiaException("Type not supported: " + obj.getClass().getName());
          }
        } else {
          objParameters.add(obj);
        }
      }
    }
  }

  /**
   * Keeps objParameters and parametersTypes in step, with one value and one type per argument, so
   * index i of each describes the same argument.
   */
  public static void BuildParameters(List<Object> objParameters, List<Class<?>> parametersTypes, Object[] parameters, int offset, String cacheKey) throws MelritiaException {
    if (parameters.length > offset) {
      for (int i = offset; i < parameters.length; i++) {
        Object obj = parameters[i];
        if (obj == null) {
          objParameters.add(null);
          // A null has no runtime class, so Object is recorded as its type.
          parametersTypes.add(Object.class);
          cacheKey += "Object^";
        } else if (obj instanceof JPrimitive) {
          Object value = ((JPrimitive) obj).getValue();
          if (value instanceof Integer) {
            objParameters.add(((Integer) value).intValue());
            // The primitive class is recorded, so an exact lookup finds signatures declared with
            // int, as in foo(int).
            parametersTypes.add(int.class);
            cacheKey += "int^";
          } else if (value instanceof Integer) {
            objParameters.add(((Integer) value).intValue());
            parametersTypes.add(int.class);
            cacheKey += "int^";
          } else if (value instanceof Long) {
            objParameters.add(((Long) value).longValue());
            parametersTypes.add(long.class);
            cacheKey += "long^";
          } else if (value instanceof Short) {
            objParameters.add(((Short) value).shortValue());
            parametersTypes.add(short.class);
            cacheKey += "short^";
          } else if (value instanceof Boolean) {
            objParameters.add(((Boolean) value).booleanValue());
            parametersTypes.add(boolean.class);
            cacheKey += "boolean^";
          } else {
            throw new MelritiaException("Type not supported: " + obj.getClass().getName());
          }
        } else {
          objParameters.add(obj);
          // The runtime class is recorded. For example, an ArrayList argument gives
          // ArrayList.class, so a method declared with List is found only through a superclass and
          // interface scan.
          parametersTypes.add(obj.getClass());
          cacheKey += obj.getClass().getName() + "^";
        }
      }
    }
  }
}
