/*
 * STAND-IN for the .NET side of the bridge (not the product's code): the CLR engine that the
 * native bridge starts. The real one needs Windows and the .NET Framework; this one runs the
 * commands of com.melritia.internal.JniConnection on Java objects. A .NET assembly is a jar loaded
 * into the engine's own class loader, apart from the application class path; members keep the
 * names the CLR compiles them to (get_X/set_X, get_Item/set_Item, add_E/remove_E); a by-ref or out
 * parameter is a one-element array; a generic method takes its type arguments as leading Class
 * parameters; a delegate type is an interface with one method. The licence server is not there:
 * every activation is refused. The native shim (stubs/native/shim.c) calls the static methods below.
 */
package clrstandin;

import SicsClrController.SupportingLibs.ActivationStateNotifier;
import SicsClrController.SupportingLibs.Logger;
import com.melritia.internal.Commands;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ClrEngine {

    /** HResult of System.Exception. */
    static final int COR_E_EXCEPTION = -2146233088;
    private static final List<String> FRAMEWORK = Arrays.asList("mscorlib", "System", "System.Drawing",
            "System.Windows.Forms", "PresentationFramework", "WindowsFormsIntegration");

    private static final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();
    private static final List<Class<?>> types = new CopyOnWriteArrayList<Class<?>>();
    private static final List<String> libraries = new CopyOnWriteArrayList<String>();
    private static final List<Method> cachedMethods = new CopyOnWriteArrayList<Method>();
    private static final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    private static final Map<String, File> dependencyPaths = new ConcurrentHashMap<String, File>();
    private static final Assemblies assemblies = new Assemblies();
    private static volatile Object connection;

    /** The assemblies' own class loader: it sees the JDK, never the application class path. */
    private static final class Assemblies extends URLClassLoader {
        Assemblies() {
            super(new URL[0], ClassLoader.getPlatformClassLoader());
        }

        void add(File file) throws Exception {
            addURL(file.toURI().toURL());
        }
    }

    private ClrEngine() {
    }

    // ---- entry points of the native shim ----

    /** The real engine starts the CLR here; the stand-in only keeps the connection for callbacks. */
    public static String init(Object conn, String clrEngine, String apartmentState, String threadsManager) {
        connection = conn;
        return null;
    }

    public static byte[] sendCommandBinary(Object conn, byte[] command) {
        connection = conn;
        try {
            return execute(Wire.readMessage(command, ClrEngine::resolve));
        } catch (Throwable t) {
            return exceptionReply(t);
        }
    }

    public static byte[] getFieldValueWired(Object conn, byte[] field, byte[] oid) {
        try {
            return reply(getMember(object(new String(oid, "UTF-8")), new String(field, "UTF-8")));
        } catch (Throwable t) {
            return plainExceptionReply(t);
        }
    }

    public static byte[] getValueByIndexWired(Object conn, byte[] oid, byte[] index) {
        try {
            return reply(getIndex(object(new String(oid, "UTF-8")), Wire.readParam(index, ClrEngine::resolve)));
        } catch (Throwable t) {
            return plainExceptionReply(t);
        }
    }

    /** A double[] has no exception reply: a failure is printed and null returned. */
    public static double[] sendDoubleArrayCommandNoArgs(Object conn, int cacheId, String oid) {
        return sendDoubleArrayCommand(conn, cacheId, oid, null);
    }

    public static double[] sendDoubleArrayCommand(Object conn, int cacheId, String oid, byte[] arguments) {
        try {
            Object[] args = arguments == null ? new Object[0] : Wire.readParams(arguments, ClrEngine::resolve);
            Object result = invoke(object(oid), cachedMethods.get(cacheId), new Object[0], args, null);
            double[] doubles = new double[Array.getLength(result)];
            for (int i = 0; i < doubles.length; i++) {
                doubles[i] = ((Number) Array.get(result, i)).doubleValue();
            }
            return doubles;
        } catch (Throwable t) {
            unwrap(t).printStackTrace();
            return null;
        }
    }

    public static void unload(Object conn) {
        objects.clear();
    }

    /** Registers a folder searched for the assembly of that short name (DependencyPathsHelper). */
    public static void registerDependencyPath(String assemblyName, String folder) {
        dependencyPaths.put(assemblyName, new File(folder));
    }

    // ---- commands ----

    private static byte[] execute(Wire.Message msg) throws Throwable {
        Object[] p = msg.parameters;
        byte type = msg.type;
        if (type == Commands.loadLibrary.getValue()) {
            return new Wire.Writer(Commands.libraryReference.getValue(), 1, ClrEngine::reference).value(loadLibrary(p)).toBytes();
        } else if (type == Commands.activate.getValue()) {
            String reason = "Activation refused: no licence server can be reached from this machine, so the licence key '"
                    + p[2] + "' of '" + p[1] + "' is not activated.";
            ActivationStateNotifier.Instance.raise(ActivationStateNotifier.ActivationState.NotActivated, reason);
            return new Wire.Writer(Commands.activationResult.getValue(), 2, ClrEngine::reference).value(false).value(reason).toBytes();
        } else if (type == Commands.loadClass.getValue()) {
            Class<?> loaded = type((String) p[1]);
            if (!types.contains(loaded)) {
                types.add(loaded);
            }
            return new Wire.Writer(Commands.classReference.getValue(), 1, ClrEngine::reference).value(types.indexOf(loaded)).toBytes();
        } else if (type == Commands.createInstance.getValue()) {
            Object created = construct(types.get((Integer) p[0]), Arrays.copyOfRange(p, 1, p.length));
            String oid = keep(created);
            return new Wire.Writer(Commands.instanceReference.getValue(), 2, ClrEngine::reference)
                    .value(oid).value(Wire.dotNetName(created.getClass())).toBytes();
        } else if (type == Commands.invokeMethod.getValue() || type == Commands.invokeExplicitInterfaceMethod.getValue()
                || type == Commands.cachedInvokeMethod.getValue()) {
            return invokeCommand(msg);
        } else if (type == Commands.invokeStaticMethod.getValue()) {
            Class<?> target = types.get((Integer) p[0]);
            Object[] args = Arrays.copyOfRange(p, 2, p.length);
            Method method = findMethod(target.getMethods(), (String) p[1], msg.trailing, args, true);
            if (method == null) {
                throw new NoSuchMethodException("Method '" + Wire.dotNetName(target) + "." + p[1] + "' not found.");
            }
            List<Object> byRefs = new ArrayList<Object>();
            return reply(invoke(null, method, msg.trailing, args, byRefs), byRefs, -1);
        } else if (type == Commands.getFieldValue.getValue()) {
            return reply(getMember(object((String) p[0]), (String) p[1]));
        } else if (type == Commands.getStaticFieldValue.getValue()) {
            return reply(getStatic(types.get((Integer) p[0]), (String) p[1]));
        } else if (type == Commands.setFieldValue.getValue()) {
            setMember(object((String) p[0]), null, (String) p[1], p[2]);
            return reply(true);
        } else if (type == Commands.setStaticFieldValue.getValue()) {
            setMember(null, types.get((Integer) p[0]), (String) p[1], p[2]);
            return reply(true);
        } else if (type == Commands.getValueByIndex.getValue()) {
            return reply(getIndex(object((String) p[0]), p[1]));
        } else if (type == Commands.setValueByIndex.getValue()) {
            Object target = object((String) p[0]);
            if (target.getClass().isArray()) {
                Array.set(target, (Integer) p[1], coerce(p[2], target.getClass().getComponentType(), false));
            } else {
                call(target, "set_Item", p[1], p[2]);
            }
            return reply(true);
        } else if (type == Commands.subscribeInstanceEvent.getValue() || type == Commands.subscribeInstanceEventWithResult.getValue()) {
            String oid = (String) p[0];
            String event = (String) p[1];
            Object source = object(oid);
            Method add = findMethod(source.getClass().getMethods(), "add_" + event, new Object[0], new Object[1], false);
            if (add == null) {
                throw new NoSuchFieldException("Event '" + event + "' not found on type '" + Wire.dotNetName(source.getClass()) + "'.");
            }
            // One handler per object, event and kind: Java hands each raise to all of the object's listeners.
            if (subscriptions.add(oid + "|" + event + "|" + type)) {
                add.invoke(source, delegate(add.getParameterTypes()[0], oid, event, type == Commands.subscribeInstanceEventWithResult.getValue()));
            }
            return new Wire.Writer(Commands.eventSubscribed.getValue(), 1, ClrEngine::reference).value(true).toBytes();
        } else if (type == Commands.disposeObject.getValue()) {
            for (Object oid : p) {
                objects.remove(String.valueOf(oid));
            }
            return new Wire.Writer(Commands.objectDisposed.getValue(), 1, ClrEngine::reference).value(true).toBytes();
        }
        throw new UnsupportedOperationException("Command " + type + " is not supported.");
    }

    /** invokeMethod [oid, name, args...], invokeExplicitInterfaceMethod [oid, name, interface, args...], cachedInvokeMethod [id, oid, args...]. */
    private static byte[] invokeCommand(Wire.Message msg) throws Throwable {
        Object[] p = msg.parameters;
        boolean cached = msg.type == Commands.cachedInvokeMethod.getValue();
        boolean explicit = msg.type == Commands.invokeExplicitInterfaceMethod.getValue();
        Object target = object((String) p[cached ? 1 : 0]);
        Object[] args = Arrays.copyOfRange(p, explicit ? 3 : 2, p.length);
        List<Object> byRefs = new ArrayList<Object>();
        Method method;
        if (cached) {
            method = cachedMethods.get((Integer) p[0]);
        } else {
            Class<?> owner = explicit ? type((String) p[2]) : target.getClass();
            method = findMethod(owner.getMethods(), (String) p[1], msg.trailing, args, false);
            if (method == null) {
                if (args.length == 0 && msg.trailing.length == 0) {
                    return reply(special(target, (String) p[1]));
                }
                throw new NoSuchMethodException("Method '" + Wire.dotNetName(owner) + "." + p[1] + "' not found.");
            }
        }
        Object result = invoke(target, method, msg.trailing, args, byRefs);
        // Only a plain instance call tells its cache id: generic and explicit calls are not cached.
        int cacheId = -1;
        if (msg.type == Commands.invokeMethod.getValue() && msg.trailing.length == 0) {
            if (!cachedMethods.contains(method)) {
                cachedMethods.add(method);
            }
            cacheId = cachedMethods.indexOf(method);
        }
        return reply(result, byRefs, cacheId);
    }

    private static Object loadLibrary(Object[] p) throws Exception {
        String name = (String) p[0];
        File file = new File(name);
        if (p.length > 1 && p[1] instanceof Byte[]) {
            Byte[] bytes = (Byte[]) p[1];
            file = File.createTempFile("assembly-", ".dll");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                for (Byte b : bytes) {
                    out.write(b);
                }
            }
        } else if (!file.isFile()) {
            String shortName = name.replaceAll("(?i)\\.(dll|exe)$", "");
            if (FRAMEWORK.contains(shortName)) {
                return framework(shortName);
            }
            File folder = dependencyPaths.get(shortName);
            file = folder == null ? null : new File(folder, shortName + ".dll");
            if (file == null || !file.isFile()) {
                throw new FileNotFoundException("Could not load file or assembly '" + name
                        + "' or one of its dependencies. The system cannot find the file specified.");
            }
        }
        assemblies.add(file);
        libraries.add(file.getAbsolutePath());
        Logger.Log("Assembly loaded: " + file.getAbsolutePath());
        return libraries.size() - 1;
    }

    /**
     * A framework assembly is only recorded by name and loads no classes, so type() finds none of
     * its types apart from the String and Action`1 aliases. A CLR would load these assemblies from
     * the framework.
     */
    private static int framework(String name) {
        if (!libraries.contains(name)) {
            libraries.add(name);
        }
        return libraries.indexOf(name);
    }

    /** Resolves a .NET type name: the engine's own types, the few aliases the library asks for, then the assemblies. */
    static Class<?> type(String name) throws ClassNotFoundException {
        if (name.equals("String")) {
            return String.class;
        } else if (name.equals("Action`1")) {
            return Consumer.class;
        }
        // A generic type Name`N is its Java class, the type arguments erased.
        String javaName = name.replaceAll("`\\d+", "").replace('+', '$');
        try {
            return Class.forName(javaName, true, javaName.startsWith("SicsClrController.") ? ClrEngine.class.getClassLoader() : assemblies);
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundException("Could not load type '" + name + "' from the loaded assemblies.");
        }
    }

    static Object object(String oid) {
        Object target = objects.get(oid);
        if (target == null) {
            throw new NullPointerException("Object reference not set to an instance of an object (" + oid + ").");
        }
        return target;
    }

    static String keep(Object value) {
        String oid = UUID.randomUUID().toString();
        objects.put(oid, value);
        return oid;
    }

    /** Every object sent to Java gets its own oid, so Java disposing one reference leaves the others. */
    static String reference(Object value) {
        return keep(value) + "^" + Wire.dotNetName(value.getClass());
    }

    // ---- members ----

    private static Object construct(Class<?> type, Object[] args) throws Throwable {
        for (int pass = 0; pass < 2; pass++) {
            for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
                Object[] call = arguments(constructor.getParameterTypes(), new Object[0], args, pass == 0, null);
                if (call != null) {
                    try {
                        return constructor.newInstance(call);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException("Constructor on type '" + Wire.dotNetName(type) + "' not found.");
    }

    /** The first public method of that name that takes the arguments, exact types before widened ones. */
    static Method findMethod(Method[] methods, String name, Object[] generics, Object[] args, boolean statics) {
        for (int pass = 0; pass < 2; pass++) {
            for (Method method : methods) {
                if (method.getName().equals(name) && (!statics || Modifier.isStatic(method.getModifiers()))
                        && arguments(method.getParameterTypes(), generics, args, pass == 0, null) != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /** Binds generic type arguments and arguments to parameter types; null when they do not fit. */
    private static Object[] arguments(Class<?>[] parameters, Object[] generics, Object[] args, boolean strict, List<Object> byRefHolders) {
        if (parameters.length != generics.length + args.length) {
            return null;
        }
        Object[] call = new Object[parameters.length];
        for (int i = 0; i < generics.length; i++) {
            if (parameters[i] != Class.class || !(generics[i] instanceof Class)) {
                return null;
            }
            call[i] = generics[i];
        }
        for (int i = 0; i < args.length; i++) {
            Object value = coerce(args[i], parameters[generics.length + i], strict);
            if (value == NO) {
                return null;
            }
            call[generics.length + i] = value;
            if (byRefHolders != null && args[i] instanceof Wire.ByRef) {
                byRefHolders.add(value);
            }
        }
        return call;
    }

    static Object invoke(Object target, Method method, Object[] generics, Object[] args, List<Object> byRefs) throws Throwable {
        List<Object> byRefHolders = new ArrayList<Object>();
        Object[] call = arguments(method.getParameterTypes(), generics, args, false, byRefHolders);
        if (call == null) {
            throw new IllegalArgumentException("The arguments do not match '" + method.getName() + "'.");
        }
        Object result;
        try {
            result = method.invoke(target, call);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (byRefs != null) {
            for (Object holder : byRefHolders) {
                byRefs.add(Array.get(holder, 0));
            }
        }
        return result;
    }

    /** Calls a member by name with values that need no conversion. */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        Method method = findMethod(target.getClass().getMethods(), name, new Object[0], args, false);
        if (method == null) {
            throw new NoSuchMethodException("Member '" + Wire.dotNetName(target.getClass()) + "." + name + "' not found.");
        }
        return invoke(target, method, new Object[0], args, null);
    }

    static final Object NO = new Object();
    /** Numbers in the order they widen. */
    private static final List<Class<?>> RANKS = Arrays.<Class<?>>asList(Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class);

    /** The value as the parameter type takes it, or NO. Widening of numbers only when not strict. */
    static Object coerce(Object value, Class<?> type, boolean strict) {
        if (value instanceof Wire.ByRef) {
            if (!type.isArray()) {
                return NO;
            }
            Object inner = coerce(((Wire.ByRef) value).value, type.getComponentType(), strict);
            if (inner == NO) {
                return NO;
            }
            Object holder = Array.newInstance(type.getComponentType(), 1);
            Array.set(holder, 0, inner);
            return holder;
        }
        if (value instanceof TypedNull) {
            Class<?> nullType = ((TypedNull) value).type;
            return type.isPrimitive() || (nullType != null && !type.isAssignableFrom(nullType)) ? NO : null;
        }
        if (value == null) {
            return type.isPrimitive() ? NO : null;
        }
        Class<?> target = Wire.boxed(type);
        if (target.isInstance(value)) {
            return value;
        }
        if (type.isArray() && value.getClass().isArray()) {
            Object array = Array.newInstance(type.getComponentType(), Array.getLength(value));
            for (int i = 0; i < Array.getLength(value); i++) {
                Object item = coerce(Array.get(value, i), type.getComponentType(), false);
                if (item == NO) {
                    return NO;
                }
                Array.set(array, i, item);
            }
            return array;
        }
        if (!strict && value instanceof Number && RANKS.contains(value.getClass()) && RANKS.indexOf(target) >= RANKS.indexOf(value.getClass())) {
            Number number = (Number) value;
            switch (RANKS.indexOf(target)) {
                case 1:
                    return number.shortValue();
                case 2:
                    return number.intValue();
                case 3:
                    return number.longValue();
                case 4:
                    return number.floatValue();
                default:
                    return number.doubleValue();
            }
        }
        return NO;
    }

    /** A property (get_X), a public field X, or a member every .NET object or exception has. */
    static Object getMember(Object target, String name) throws Throwable {
        Method getter = findMethod(target.getClass().getMethods(), "get_" + name, new Object[0], new Object[0], false);
        if (getter != null) {
            return invoke(target, getter, new Object[0], new Object[0], null);
        }
        try {
            return target.getClass().getField(name).get(target);
        } catch (NoSuchFieldException e) {
            return special(target, name);
        }
    }

    static Object getStatic(Class<?> type, String name) throws Throwable {
        Method getter = findMethod(type.getMethods(), "get_" + name, new Object[0], new Object[0], true);
        if (getter != null) {
            return invoke(null, getter, new Object[0], new Object[0], null);
        }
        Field field = type.getField(name);
        if (!Modifier.isStatic(field.getModifiers())) {
            throw new NoSuchFieldException("'" + name + "' of '" + Wire.dotNetName(type) + "' is not static.");
        }
        return field.get(null);
    }

    private static void setMember(Object target, Class<?> type, String name, Object value) throws Throwable {
        Class<?> owner = target != null ? target.getClass() : type;
        Method setter = findMethod(owner.getMethods(), "set_" + name, new Object[0], new Object[]{value}, target == null);
        if (setter != null) {
            invoke(target, setter, new Object[0], new Object[]{value}, null);
            return;
        }
        Field field = owner.getField(name);
        Object converted = coerce(value, field.getType(), false);
        if (converted == NO) {
            throw new IllegalArgumentException("A value of type '" + (value == null ? null : value.getClass().getName())
                    + "' cannot be assigned to '" + name + "'.");
        }
        field.set(target, converted);
    }

    private static Object getIndex(Object target, Object index) throws Throwable {
        if (target.getClass().isArray()) {
            return Array.get(target, (Integer) index);
        }
        return call(target, "get_Item", index);
    }

    /** Members that every .NET object, type and exception has, where the Java class has none of that name. */
    private static Object special(Object target, String name) throws Throwable {
        if (name.equals("GetType")) {
            return target.getClass();
        } else if (name.equals("ToString")) {
            return target instanceof Throwable ? Exceptions.toDotNetString((Throwable) target) : target.toString();
        } else if (target instanceof Class && name.equals("FullName")) {
            return Wire.dotNetName((Class<?>) target);
        } else if (target instanceof Class && name.equals("Name")) {
            return ((Class<?>) target).getSimpleName();
        } else if (target instanceof Throwable) {
            Object value = Exceptions.member((Throwable) target, name);
            if (value != NO) {
                return value;
            }
        }
        throw new NoSuchFieldException("Member '" + name + "' not found on type '" + Wire.dotNetName(target.getClass()) + "'.");
    }

    // ---- replies ----

    private static byte[] reply(Object value) {
        return reply(value, new ArrayList<Object>(), -1);
    }

    /**
     * Values, value arrays, reference arrays, mixed arrays or a reference; with a cache id the
     * WithCacheId kinds. The values of by-ref arguments and the cache id follow the parameters.
     */
    private static byte[] reply(Object result, List<Object> byRefs, int cacheId) {
        boolean cached = cacheId >= 0;
        Wire.Writer writer;
        String element = result != null && result.getClass().isArray() ? Wire.elementName(result.getClass().getComponentType(), result) : null;
        if (element != null && (element.equals("ReferenceParameter") || element.equals("Object"))) {
            // Arrays of objects: one parameter an element.
            boolean references = element.equals("ReferenceParameter");
            Commands kind = references ? (cached ? Commands.instanceReferenceArrayWithCacheId : Commands.instanceReferenceArray)
                    : (cached ? Commands.mixedArrayWithCacheId : Commands.mixedArray);
            writer = new Wire.Writer(kind.getValue(), Array.getLength(result), ClrEngine::reference);
            for (int i = 0; i < Array.getLength(result); i++) {
                writer.value(Array.get(result, i));
            }
        } else if (element != null) {
            writer = new Wire.Writer((cached ? Commands.arrayWithCacheId : Commands.array).getValue(), 1, ClrEngine::reference).value(result);
        } else if (Wire.isValue(result)) {
            writer = new Wire.Writer((cached ? Commands.valueWithCacheId : Commands.value).getValue(), 1, ClrEngine::reference).value(result);
        } else {
            writer = new Wire.Writer((cached ? Commands.instanceReferenceWithCacheId : Commands.instanceReference).getValue(), 2, ClrEngine::reference)
                    .value(keep(result)).value(Wire.dotNetName(result.getClass()));
        }
        for (Object byRef : byRefs) {
            writer.value(byRef);
        }
        if (cached) {
            writer.writeInt(-9).writeInt(cacheId);
        }
        return writer.toBytes();
    }

    static Throwable unwrap(Throwable t) {
        return t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
    }

    private static byte[] exceptionReply(Throwable t) {
        Throwable exception = unwrap(t);
        return new Wire.Writer(Commands.exceptionReference.getValue(), 8, ClrEngine::reference)
                .value(Exceptions.toDotNetString(exception))
                .value(keep(exception))
                .value(null)
                .value(Exceptions.message(exception))
                .value(Exceptions.source(exception))
                .value(Exceptions.stackTrace(exception))
                .value(COR_E_EXCEPTION)
                .value(Wire.dotNetName(exception.getClass()))
                .toBytes();
    }

    /** The wired calls answer a failure with its text only. */
    private static byte[] plainExceptionReply(Throwable t) {
        return new Wire.Writer(Commands.exception.getValue(), 1, ClrEngine::reference).value(Exceptions.toDotNetString(unwrap(t))).toBytes();
    }

    // ---- arguments that name objects, and delegates ----

    /** A null of a known .NET type. */
    static final class TypedNull {
        final Class<?> type;

        TypedNull(Class<?> type) {
            this.type = type;
        }
    }

    static Object resolve(String type, String value) throws Exception {
        if (type.equals("instanceReference")) {
            return object(value);
        } else if (type.equals("typeReference")) {
            return types.get(Integer.parseInt(value));
        } else if (type.equals("typeSpecificRefNull")) {
            return new TypedNull(types.get(Integer.parseInt(value)));
        } else if (type.equals("typeSpecificNull")) {
            return new TypedNull(value == null || value.isEmpty() ? null : type(value));
        } else if (type.startsWith("Enum::")) {
            return enumValue(type(type.substring("Enum::".length())), value.split("::")[0]);
        } else if (type.startsWith("delegate")) {
            String kind = type.substring(0, type.indexOf("::"));
            String typeName = type.substring(kind.length() + 2);
            Class<?> delegateType = kind.endsWith("Ref") ? types.get(Integer.parseInt(typeName)) : type(typeName);
            return delegate(delegateType, value, "Invoke", kind.startsWith("delegateWithResult"));
        }
        // Any other Java value arrives as its text.
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String name) {
        return Enum.valueOf((Class<Enum>) type, name);
    }

    /** A delegate of the given interface type whose calls go back to Java as callbacks of source. */
    static Object delegate(Class<?> type, String source, String name, boolean withResult) {
        return Proxy.newProxyInstance(type.getClassLoader() == null ? ClrEngine.class.getClassLoader() : type.getClassLoader(),
                new Class<?>[]{type}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        // Delegates here compare by proxy identity, so remove_Changed or
                        // remove_Validating drops only the very proxy that was added. In .NET, two
                        // delegates are equal when their type, target and invocation list match.
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Delegate " + source;
                    }
                    Object[] arguments = args == null ? new Object[0] : args;
                    Object result = callBack(source, name, arguments, withResult);
                    Object converted = withResult ? coerce(result, method.getReturnType(), false) : null;
                    return converted == NO ? null : converted;
                });
    }

    /** Sends [source, name, args...] to the Java side through the connection's callback paths. */
    private static Object callBack(String source, String name, Object[] args, boolean withResult) throws Throwable {
        Wire.Writer writer = new Wire.Writer((withResult ? Commands.callBackWithResult : Commands.callBack).getValue(), 2 + args.length, ClrEngine::reference)
                .value(source).value(name);
        for (Object arg : args) {
            writer.value(arg);
        }
        Method path = connection.getClass().getMethod(withResult ? "ExecuteCallBackWithResult" : "ProcessCommand", Object.class);
        path.setAccessible(true);
        Object reply = path.invoke(connection, (Object) writer.toBytes());
        return withResult ? Wire.readMessage((byte[]) reply, ClrEngine::resolve).parameters[0] : null;
    }
}
