/*
 * Turns a call result into a reply Message. Arrays go through ArrayToResultConverter, values and
 * strings are sent inline, enums are stored in the context under a random UUID and sent with it,
 * and any other result is stored and sent as an instance reference. The overload that takes an
 * ICachedAction registers that action in the context and adds its id, using the WithCacheId
 * commands.
 */
package com.melritia.internal;

import java.util.UUID;

class ResultToMessageConverter {

  public static IMessage ConvertResultToMessage(Object result, JvmContext context) {
    // A null result skips the array check and is left to IsValueTypeOrString.
    if (result != null && result.getClass().isArray()) {
      return ConvertArrayResultToMessage(result, context);
    }

    if (ValueTypeDetector.IsValueTypeOrString(result)) {
      return new Message(Commands.value.getValue(), new Object[]{result});
    }
    if (result instanceof Enum) {
      // A new random UUID is used on each call, so returning the same object twice stores it under
      // two keys.
      String guid = UUID.randomUUID().toString();
      context.AddObject(guid, result);
      return new Message(Commands.value.getValue(), new Object[]{new EnumValueInstance(guid, (Enum) result)});
    } else {
      String guid = UUID.randomUUID().toString();
      context.AddObject(guid, result);
      return new Message(Commands.instanceReference.getValue(), new Object[]{guid});
    }
  }

  /**
   * Registers the action on every path. The message parameters are the value or UUID first and the
   * cached action id second.
   */
  public static IMessage ConvertResultToMessage(Object result, JvmContext context, ICachedAction action) {
    if (result != null && result.getClass().isArray()) {
      return ConvertArrayResultToMessage(result, context, action);
    }
    if (ValueTypeDetector.IsValueTypeOrString(result)) {
      int cachedActionId = context.addCachedAction(action);
      return new Message(Commands.valueWithCacheId.getValue(), new Object[]{result, cachedActionId});
    }
    if (result instanceof Enum) {
      String guid = UUID.randomUUID().toString();
      context.AddObject(guid, result);
      int cachedActionId = context.addCachedAction(action);
      return new Message(Commands.valueWithCacheId.getValue(), new Object[]{new EnumValueInstance(guid, (Enum) result), cachedActionId});
    }
    int cachedActionId = context.addCachedAction(action);
    String guid = UUID.randomUUID().toString();
    context.AddObject(guid, result);
    return new Message(Commands.instanceReferenceWithCacheId.getValue(), new Object[]{guid, cachedActionId});
  }

  private static IMessage ConvertArrayResultToMessage(Object result, JvmContext context) {
    Object array = ArrayToResultConverter.ConvertArrayToResultArray(result, context);
    if (array instanceof ReferencesArrayParameter) {
      // Each reference becomes its own message parameter, while a plain array below is sent as one
      // parameter.
      return new Message(Commands.instanceReferenceArray.getValue(), ((ReferencesArrayParameter) array).Array);
    }
    if (array instanceof MixedArrayParameter) {
      return new Message(Commands.mixedArray.getValue(), ((MixedArrayParameter) array).array);
    }
    return new Message(Commands.array.getValue(), new Object[]{array});
  }

  /**
   * The action is registered before conversion so its id can go to ArrayToResultConverter. Only
   * mixed arrays switch to a WithCacheId command; the other kinds use the same commands as the
   * form without an action.
   */
  private static IMessage ConvertArrayResultToMessage(Object result, JvmContext context, ICachedAction action) {
    int cachedActionId = context.addCachedAction(action);
    Object array = ArrayToResultConverter.ConvertArrayToResultArray(result, context, cachedActionId);

    if (array instanceof ReferencesArrayParameter) {
      return new Message(Commands.instanceReferenceArray.getValue(), ((ReferencesArrayParameter) array).Array);
    }
    if (array instanceof MixedArrayParameter) {
      return new Message(Commands.mixedArrayWithCacheId.getValue(), ((MixedArrayParameter) array).array);
    }
    return new Message(Commands.array.getValue(), new Object[]{array});
  }
}
