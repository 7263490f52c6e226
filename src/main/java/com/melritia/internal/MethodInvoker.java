/*
 * Runs methods by reflection from a request array: entry 0 names the target (an object id or a
 * type id), entry 1 the method name, and the remaining entries are the arguments.
 * ParametersBuilder unpacks the arguments into values and types, and JvmContext resolves the
 * target object or class. The method is then found by exact signature, or else by matching each
 * argument's superclasses and interfaces. ResultToMessageConverter turns the return value into the
 * reply. Instance-method lookups are kept in a map for reuse, but static lookups are resolved
 * again on every call.
 */
package com.melritia.internal;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MethodInvoker {
  private JvmContext context;
  /**
   * Maps object id + method name + each argument type name with a trailing '^' to the resolved
   * Method; entries are never removed.
   */
  private HashMap<String, Method> _cachedMethods = new HashMap<>();

  public MethodInvoker(JvmContext context) {
    this.context = context;
  }

  /**
   * Fewer than two entries is rejected before any lookup; a null entry 0 fails in toString, and a
   * non-String entry 1 fails in the cast.
   */
  public IMessage invokeMethod(Object[] parameters) throws Exception {
    if (parameters == null || parameters.length < 2) {
      throw new Exception("Invoke method parameters mismatch");
    }

    String objectId = parameters[0].toString();
    String methodName = (String) parameters[1];
    List<Object> objParameters = new ArrayList<>();
    List<Class<?>> parametersTypes = new ArrayList<>();
    String cacheKey = objectId + methodName;
    // BuildParameters only reassigns its own copy of cacheKey, since Java strings are immutable,
    // so the argument type names have to be added to the key here.
    ParametersBuilder.BuildParameters(objParameters, parametersTypes, parameters, 2, cacheKey);
    // the key must also tell overloads apart by their argument types
    for (Class<?> parameterType : parametersTypes) {
      // Example: object "7", method "add" and arguments int 5 and "x" give the key
      // "7addint^java.lang.String^".
      cacheKey += parameterType.getName() + "^";
    }
    Object obj = context.GetObject(objectId);
    // Both branches do the same lookup and caching; they differ only in whether invoke receives an
    // argument array.
    if (objParameters.size() > 0) {
      Method method = null;
      if (_cachedMethods.containsKey(cacheKey)) {
        method = _cachedMethods.get(cacheKey);
      } else {
        method = findMethod(obj.getClass(), methodName, parametersTypes, objParameters);
        // Only a method that was found gets stored, because findMethod throws when no candidate
        // matches, so a failed lookup is tried again on the next call.
        _cachedMethods.put(cacheKey, method);
      }
      Object result = method.invoke(obj, objParameters.toArray());
      // The object id and the method go into the cached action, so the converter can register this
      // call in the context and return its id.
      return ResultToMessageConverter.ConvertResultToMessage(result, context, new CachedInvokeMethodAction(objectId, method));
    } else {
      Method method = null;
      if (_cachedMethods.containsKey(cacheKey)) {
        method = _cachedMethods.get(cacheKey);
      } else {
        method = findMethod(obj.getClass(), methodName, parametersTypes, objParameters);
        _cachedMethods.put(cacheKey, method);
      }
      Object result = method.invoke(obj);
      return ResultToMessageConverter.ConvertResultToMessage(result, context, new CachedInvokeMethodAction(objectId, method));
    }
  }

  /**
   * Tries the exact public signature first, then falls back to scanning all public methods,
   * inherited ones included.
   */
  private Method findMethod(Class targetObjClass, String methodName, List<Class<?>> parametersTypes, List<Object> args) throws NoSuchMethodException {
    try {
      return targetObjClass.getMethod(methodName, parametersTypes.toArray(new Class[0]));
    } catch (NoSuchMethodException ex) {
      Method[] methods = targetObjClass.getMethods();
      return recursivelyFindMethodByParametersSuperClasses(methodName, methods, parametersTypes.toArray(new Class[0]), args);
    }
  }

  /**
   * Returns the first public method whose name and parameter count match and which accepts every
   * non-null argument's type. getMethods returns methods in no particular order, so when several
   * overloads qualify, the one picked follows that order.
   */
  private Method recursivelyFindMethodByParametersSuperClasses(String methodName, Method[] methods, Class<?>[] parametersTypes, List<Object> args) throws NoSuchMethodException {
    for (Method m : methods) {
      Class[] params = m.getParameterTypes();
      if (params.length == parametersTypes.length && m.getName().equals(methodName)) {
        boolean matchAll = true;
        for (int i = 0; i < params.length; i++) {
          // A null argument matches any parameter. A primitive such as int matches only the same
          // primitive, because int.class has no superclass and no interfaces.
          if ((args.get(i) != null) && (!matchAnySuperClass(params[i], parametersTypes[i]))) {
            matchAll = false;
            break;
          }
        }
        if (matchAll)
          return m;

      }
    }
    throw new NoSuchMethodException();
  }

  /**
   * True if expected equals provided or any of its superclasses, or any interface reachable from
   * them. For example, expected CharSequence with provided String is true, because String
   * implements CharSequence.
   */
  private boolean matchAnySuperClass(Class<?> expected, Class<?> provided) {
    if ((expected == provided) || matchAnyInterfaceSuperClass(expected, provided)) return true;
    for (Class<?> superCl = provided.getSuperclass(); superCl != null; superCl = superCl.getSuperclass()) {
      if ((expected == superCl) || matchAnyInterfaceSuperClass(expected, superCl)) return true;
    }
    return false;
  }

  /**
   * Recurses through superinterfaces via matchAnySuperClass, so an interface that is inherited
   * several levels up still matches.
   */
  private boolean matchAnyInterfaceSuperClass(Class<?> expected, Class<?> provided) {
    for (Class<?> iface : provided.getInterfaces()) {
      if (matchAnySuperClass(expected, iface)) return true;
    }
    return false;
  }

  /**
   * Entry 0 must be an Integer type id, because the cast fails otherwise. Methods run with a null
   * receiver, and the reply carries no cached action.
   */
  public IMessage invokeStaticMethod(Object[] parameters) throws Exception {
    if (parameters == null || parameters.length < 2) {
      throw new Exception("Invoke method parameters mismatch");
    }

    Integer typeId = (Integer) parameters[0];
    String methodName = (String) parameters[1];
    List<Object> objParameters = new ArrayList<>();
    List<Class<?>> parametersTypes = new ArrayList<>();
    String cacheKey = "STATIC";
    ParametersBuilder.BuildParameters(objParameters, parametersTypes, parameters, 2, cacheKey);
    Class<?> type = context.GetType(typeId);
    if (objParameters.size() > 0) {
      Method method = null;
      try {
        method = findMethod(type, methodName, parametersTypes, objParameters);
      } catch (NoSuchMethodException ex) {
        // Second attempt using isAssignableFrom per parameter. A null argument, recorded as
        // Object, then matches only a parameter declared as Object.
        method = getMethod(type, parametersTypes.toArray(new Class[0]), methodName);
      }
      Object result = method.invoke(null, objParameters.toArray());
      return ResultToMessageConverter.ConvertResultToMessage(result, context);
    } else {
      // With no arguments there is no second attempt: a missing zero-argument method throws
      // NoSuchMethodException to the caller.
      Method method = findMethod(type, methodName, parametersTypes, objParameters);
      Object result = method.invoke(null);
      return ResultToMessageConverter.ConvertResultToMessage(result, context);
    }
  }

  /**
   * Returns the first public method with this name and parameter count where each declared type is
   * assignable from the given type; for primitives that holds only when both types are identical.
   */
  public Method getMethod(Class<?> targetType, Class[] parameters, String methodName) throws NoSuchMethodException {
    for (Method method : targetType.getMethods()) {
      if (method.getName().equals(methodName)) {
        Class[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length == parameters.length) {
          boolean matches = true;
          for (int i = 0; i < parameterTypes.length; i++) {
            if (!parameterTypes[i].isAssignableFrom(parameters[i])) {
              matches = false;
              break;
            }
          }
          if (matches) {
            return method;
          }
        }
      }
    }
    throw new NoSuchMethodException("Cannot find method: " + methodName);
  }
}
