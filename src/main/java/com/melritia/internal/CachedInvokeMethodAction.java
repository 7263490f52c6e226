/*
 * Replays a reflectively resolved Method on an object looked up by id in the JvmContext, turning
 * the raw parameters into call arguments and the return value into a reply message.
 */
package com.melritia.internal;

import com.melritia.MelritiaException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class CachedInvokeMethodAction implements ICachedAction {

    private String objectId;
    private Method method;

    public CachedInvokeMethodAction(String objectId, Method method) {
        this.objectId = objectId;
        this.method = method;
    }

    @Override
    public IMessage Execute(Object[] parameters, JvmContext context) throws MelritiaException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        List<Object> objParameters = new ArrayList<Object>();
        ParametersBuilder.BuildParametersWithoutCacheAndTypes(objParameters, parameters, 1);

        // The target is fetched on every execution, so it is whatever object is registered under
        // objectId at that time.
        Object obj = context.GetObject(objectId);

        // Exceptions from Method.invoke, including InvocationTargetException, propagate to the
        // caller.
        if (objParameters.size() > 0) {
            Object result = method.invoke(obj, objParameters.toArray());
            return ResultToMessageConverter.ConvertResultToMessage(result, context);
        } else {
            Object result = method.invoke(obj);
            return ResultToMessageConverter.ConvertResultToMessage(result, context);
        }
    }

}
