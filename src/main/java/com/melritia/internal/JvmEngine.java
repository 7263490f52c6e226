/*
 * Runs reflection commands inside the JVM. processCommand reads the message type, runs the
 * matching handler and returns a reply message. Handlers store loaded classes and new instances in
 * the JvmContext and reply with a type index or a UUID key, which later commands send back to
 * reach them. Method calls go to MethodInvoker, and cached actions are looked up by index. Any
 * exception becomes an exception-type reply instead of propagating, so callers must check the
 * reply type.
 */
package com.melritia.internal;

import org.apache.commons.lang.exception.ExceptionUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class JvmEngine implements IEngine {

    private JvmContext context;
    private MethodInvoker methodInvoker;

    public JvmEngine() {
        context = new JvmContext();
        methodInvoker = new MethodInvoker(context);
    }

    /**
     * Compares the message type with each command code in turn, and an unmatched code gets an
     * exception reply that names it.
     */
    public IMessage processCommand(IMessage msg) {
        try {
            if (msg.getMessageType() == Commands.cachedInvokeMethod.getValue()) {
                // The first parameter is the action's index, and the whole parameter array, index
                // included, is passed to Execute.
                return context.getCachedAction((Integer) msg.getParameters()[0]).Execute(msg.getParameters(), context);
            } else if (msg.getMessageType() == Commands.loadLibrary.getValue()) {
                return loadLibrary(msg.getParameters());
            } else if (msg.getMessageType() == Commands.loadClass.getValue()) {
                return loadClass(msg.getParameters());
            } else if (msg.getMessageType() == Commands.createInstance.getValue()) {
                return createInstance(msg.getParameters());
            } else if (msg.getMessageType() == Commands.createEnum.getValue()) {
                return createEnum(msg.getParameters());
            } else if (msg.getMessageType() == Commands.invokeMethod.getValue()) {
                return methodInvoker.invokeMethod(msg.getParameters());
            } else if (msg.getMessageType() == Commands.getFieldValue.getValue()) {
                return getFieldValue(msg.getParameters());
            } else if (msg.getMessageType() == Commands.getStaticFieldValue.getValue()) {
                return getStaticFieldValue(msg.getParameters());
            } else if (msg.getMessageType() == Commands.setFieldValue.getValue()) {
                return setFieldValue(msg.getParameters());
            } else if (msg.getMessageType() == Commands.invokeStaticMethod.getValue()) {
                return methodInvoker.invokeStaticMethod(msg.getParameters());
            } else if (msg.getMessageType() == Commands.setStaticFieldValue.getValue()) {
                return setStaticFieldValue(msg.getParameters());
            } else if (msg.getMessageType() == Commands.disposeObject.getValue()) {
                return disposeObject(msg.getParameters());
            } else {
                return new Message(Commands.exception.getValue(), new Object[]{"Message type not supported: " + msg.getMessageType()});
            }

        } catch (InvocationTargetException ex) {
            if (ex.getCause() != null) {
                ex.getCause().printStackTrace();
                return new Message(Commands.exception.getValue(), new Object[]{ex.getCause().toString() + "\n" + ExceptionUtils.getStackTrace(ex.getCause())});
            }
            ex.printStackTrace();
            return new Message(Commands.exception.getValue(), new Object[]{ex.toString()});
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Message(Commands.exception.getValue(), new Object[]{ex.toString()});
        }
    }

    /**
     * Expects a type index and then a constant name. For example, an enum's index and "RED"
     * returns that constant converted to a reply, while an unknown name makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    private IMessage createEnum(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 2) {
            throw new Exception("Create enum method parameters mismatch");
        }
        Integer pos = (Integer) parameters[0];
        Class type = context.GetType(pos);
        Enum result = Enum.valueOf(type, parameters[1].toString());
        return ResultToMessageConverter.ConvertResultToMessage(result, context);
    }


    /**
     * Expects the object key and replies objectDisposed even if no object had that key.
     */
    private IMessage disposeObject(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 1) {
            throw new Exception("Load library method parameters mismatch");
        }
        context.RemoveObjectWithCache((String) parameters[0]);
        return new Message(Commands.objectDisposed.getValue(), new Object[1]);
    }

    /**
     * Expects one file path, which must exist at call time, and replies with the count that
     * AddLibrary returns.
     */
    private IMessage loadLibrary(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 1) {
            throw new Exception("Load library method parameters mismatch");
        }
        String assemblyName = parameters[0].toString();
        File f = new File(assemblyName);
        if (f.exists()) {
            int pos = context.AddLibrary(f.toURL());
            return (new Message(Commands.libraryReference.getValue(), new Object[]{pos}));
        } else {
            throw new Exception("Jar does not exists");
        }
    }

    /**
     * Only the count of parameters[0] is checked, and its value is not read; parameters[1] is the
     * fully qualified class name. The class is loaded and initialized through the context's
     * loader, and every call registers a new type index, even for a class loaded before.
     */
    private IMessage loadClass(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 2) {
            throw new Exception("Load class method parameters mismatch");
        }
        String className = (String) parameters[1];
        if (className != null && !className.isEmpty()) {
            MelritiaClassLoader child = context.getClassLoader();
            Class classToLoad = Class.forName(className, true, child);
            int pos = context.AddType(classToLoad);
            return new Message(Commands.classReference.getValue(), new Object[]{pos});
        } else {
            throw new Exception("ClassName cannot be empty.");
        }
    }

    /**
     * Expects a type index followed by constructor arguments from position 1, which
     * ParametersBuilder turns into values and their types. With no arguments the no-argument
     * constructor runs; otherwise ConstructorResolver chooses one. The new object is stored under
     * a fresh random UUID, and that key is the reply.
     */
    private IMessage createInstance(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length < 1) {
            throw new Exception("Create instance method parameters mismatch");
        }
        Integer pos = (Integer) parameters[0];
        List<Object> objParameters = new ArrayList<Object>();
        List<Class<?>> parametersTypes = new ArrayList<Class<?>>();
        String cacheKey = "CTR^";
        ParametersBuilder.BuildParameters(objParameters, parametersTypes, parameters, 1, cacheKey);
        Class<?> type = context.GetType(pos);
        if (objParameters.size() > 0) {
            Constructor<?> constructor = ConstructorResolver.findConstructor(type, parametersTypes, objParameters);
            Object instance = constructor.newInstance(objParameters.toArray());
            String guid = UUID.randomUUID().toString();
            context.AddObject(guid, instance);
            return new Message(Commands.instanceReference.getValue(), new Object[]{guid});
        } else {
            // Class.newInstance rethrows the constructor's checked exceptions without wrapping
            // them, so they reach the generic handler rather than the InvocationTargetException
            // branch.
            Object instance = type.newInstance();
            String guid = UUID.randomUUID().toString();
            context.AddObject(guid, instance);
            return new Message(Commands.instanceReference.getValue(), new Object[]{guid});
        }

    }

    /**
     * Considers only constructors with the same number of parameters. A null argument matches any
     * parameter type; otherwise the provided type must match through matchAnySuperClass, and the
     * first match in array order wins. For example, a null argument and a String argument match an
     * (Object, CharSequence) constructor, because String implements CharSequence.
     */
    private Constructor<?> recursivelyFindConstructorByParametersSuperClasses(Constructor<?>[] constructors, Class<?>[] parametersTypes, List<Object> args) throws NoSuchMethodException {
        for (Constructor<?> m : constructors) {
            Class[] params = m.getParameterTypes();
            if (params.length == parametersTypes.length) {
                boolean matchAll = true;
                for (int j = 0; j < params.length; j++) {
                    if (args.get(j) != null && !matchAnySuperClass(params[j], parametersTypes[j])) {
                        matchAll = false;
                        break;
                    }
                }
                if (matchAll) {
                    return m;
                }
            }

        }
        throw new NoSuchMethodException("No constructor with matching parameters including superclasses was found.");
    }

    /**
     * Tries an exact declared-constructor match first, which can return a non-public constructor.
     * Only if that fails does it scan public constructors with the looser superclass and interface
     * rules.
     */
    private Constructor<?> findConstructor(Class<?> type, List<Class<?>> parametersTypes, List<Object> args) throws NoSuchMethodException {
        Constructor<?> constructor;
        try {
            constructor = type.getDeclaredConstructor(parametersTypes.toArray(new Class[0]));
        } catch (NoSuchMethodException ex) {
            Constructor<?>[] constructors = type.getConstructors();
            constructor = recursivelyFindConstructorByParametersSuperClasses(constructors, parametersTypes.toArray(new Class[0]), args);
        }
        return constructor;
    }

    /**
     * Checks each interface that provided implements directly, and through matchAnySuperClass the
     * interfaces those extend.
     */
    private boolean matchAnyInterfaceSuperClass(Class<?> expected, Class<?> provided) {
        Class<?>[] interfaces = provided.getInterfaces();
        for (Class<?> interfaceType : interfaces) {
            if (matchAnySuperClass(expected, interfaceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when provided equals expected, or when expected is an interface of it at any
     * depth, one of its superclasses, or an interface of one of those superclasses. For example,
     * with expected Number and provided Integer, the types differ and Integer's interfaces fail,
     * but the superclass Number matches.
     */
    private boolean matchAnySuperClass(Class<?> expected, Class<?> provided) {

        if (expected != provided && !matchAnyInterfaceSuperClass(expected, provided)) {
            Class<?> superCl = provided.getSuperclass();
            while (superCl != null) {

                if (expected == superCl || matchAnyInterfaceSuperClass(expected, superCl)) {
                    return true;
                }
                superCl = superCl.getSuperclass();
            }
            return false;
        }
        return true;
    }

    /**
     * Expects an object key and a public field name. getField finds public fields declared on the
     * runtime class or inherited by it, and an unknown key gives a null object, which ends in an
     * exception reply.
     */
    private IMessage getFieldValue(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 2) {
            throw new Exception("Invoke method parameters mismatch");
        }
        String objectId = parameters[0].toString();
        String fieldName = (String) parameters[1];

        Object obj = context.GetObject(objectId);
        Field field = obj.getClass().getField(fieldName);
        Object result = field.get(obj);
        return ResultToMessageConverter.ConvertResultToMessage(result, context);
    }

    /**
     * The value is set exactly as received, so field.set throws IllegalArgumentException unless it
     * fits the field's type. A successful set replies true.
     */
    private IMessage setFieldValue(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 3) {
            throw new Exception("Invoke method parameters mismatch");
        }
        String objectId = parameters[0].toString();
        String fieldName = (String) parameters[1];
        Object fieldValue = parameters[2];

        Object obj = context.GetObject(objectId);
        Field field = obj.getClass().getField(fieldName);
        field.set(obj, fieldValue);
        return new Message(Commands.value.getValue(), new Object[]{true});
    }

    /**
     * Uses a registered type instead of an instance, and field.get(null) reads the static value. A
     * non-static field makes that call throw NullPointerException.
     */
    private IMessage getStaticFieldValue(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 2) {
            throw new Exception("Invoke method parameters mismatch");
        }
        int typeId = (Integer) parameters[0];
        String fieldName = (String) parameters[1];

        Class<?> type = context.GetType(typeId);
        Field field = type.getField(fieldName);
        Object result = field.get(null);
        return ResultToMessageConverter.ConvertResultToMessage(result, context);
    }

    /**
     * This is the static counterpart of setFieldValue. A final static field cannot be set this way
     * and ends in an exception reply.
     */
    private IMessage setStaticFieldValue(Object[] parameters) throws Exception {
        if (parameters == null || parameters.length != 3) {
            throw new Exception("Invoke method parameters mismatch");
        }
        int typeId = (Integer) parameters[0];
        String fieldName = (String) parameters[1];
        Object fieldValue = parameters[2];

        Class<?> type = context.GetType(typeId);
        Field field = type.getField(fieldName);
        field.set(null, fieldValue);
        return new Message(Commands.value.getValue(), new Object[]{true});
    }

    /**
     * Returns the same context that MethodInvoker was built with, so both see the same types and
     * objects.
     */
    @Override
    public JvmContext getContext() {
        return context;
    }

}
