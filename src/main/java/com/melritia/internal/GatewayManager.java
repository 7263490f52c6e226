package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NAssembly;
import com.melritia.api.NDelegate;
import com.melritia.api.NDelegateWithResult;
import com.melritia.api.NEnum;
import com.melritia.api.NNull;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.api.keywords.NOut;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides capabilities to create and execute commands on a destination framework.
 * <p/>
 * Used internally and should not be used directly.
 */
public class GatewayManager implements IGateway {

    /**
     * Protocol used for communication between Java and Destination platform.
     */
    private IProtocol protocol;
    /**
     * Maps an invocation key (type, method, argument classes) to the cache id the destination
     * returned. Later calls with the same key send that id instead of the method name.
     */
    private Map<String, Integer> _cacheIds = new HashMap<String, Integer>();
    /**
     * Same keys as _cacheIds, but only for calls whose result was a double[]. Those calls are
     * routed to the protocol's double-array commands.
     */
    private Map<String, Integer> _cacheIdsDoubleArray = new HashMap<String, Integer>();
    /**
     * Oids waiting for batched disposal. The list is synchronized because callers add to it while
     * a flush copies and clears it under its lock.
     */
    private List<String> _delayDispose =  Collections.synchronizedList(new ArrayList<String>());
    /**
     * Time of the last batch flush. A time-based flush happens only after more than 30000 ms from
     * this value.
     */
    private long _lastDispose = System.currentTimeMillis();


    public GatewayManager(IProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns true only when the framework folder has no subdirectory starting with the version
     * prefix of the configured mode. Mode v45 is never reported. If the folder cannot be listed,
     * File.list returns null and the loop throws; that exception and any other lead to false, so
     * startup continues.
     */
    private boolean detectMissingFramework(){

        try {
            String windir = System.getenv("WINDIR");
            File file = new File(windir + "\\Microsoft.Net\\Framework\\");
            String[] directories = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                }
            });
            switch (Melritia.getFramework()) {
                case v35:
                    if (!anyStartsWith(directories, "v3.5")) return true;
                    break;
                case v40:
                    if (!anyStartsWith(directories, "v4.0")) return true;
                    break;
                case v45:
                    break;
            }
        }catch(Exception ex){
            return false;
        }
        return false;
    }

    /**
     * The comparison ignores case, so "V4.0.30319" matches "v4.0". arr must not be null.
     */
    private boolean anyStartsWith(String[] arr, String prefix) {
        for (String item : arr) {
            if (item.toUpperCase().startsWith(prefix.toUpperCase()))
                return true;
        }
        return false;
    }

    /**
     * Only JNI builds a protocol here. For any other connection type the protocol stays null until
     * setProtocol is called.
     */
    public GatewayManager(ConnectionType connectionType, String apartmentState) throws MelritiaException {
        if (connectionType == ConnectionType.JNI) {
            try {
                // The framework check runs before the native connection is created. A missing
                // framework is therefore reported with the descriptive dependency message rather
                // than failing during native loading.
                if(detectMissingFramework()){
                    showMissingDependenciesError(null);
                }
                protocol = new BinaryStreamProtocol(new JniConnection(apartmentState), this);
            } catch (ExceptionInInitializerError exception) {
                // Only an initializer failure caused by a NullPointerException becomes the
                // dependency error. Any other cause is rethrown unchanged.
                if(exception.getCause() instanceof NullPointerException)
                    showMissingDependenciesError(exception);
                else
                    throw exception;
            }
        }
    }

    /**
     * Always throws. The message depends on the configured framework mode and the JVM
     * architecture: any os.arch containing "64", such as "amd64", is treated as x64, and
     * everything else as x86.
     */
    private void showMissingDependenciesError(Throwable exception) throws MelritiaException {
        String msg = "Error occurred while trying to initialize Melritia. Please make sure if you have all dependencies installed. To check list of mandatory prerequisites please visit http://www.vendor.example/download/.\n\n";

        String architecture = System.getProperty("os.arch");
        String arch = "x86";
        boolean isX86 = true;
        if(architecture.contains("64")){
            arch = "x64";
            isX86 = false;
        }

        switch (Melritia.getFramework()){
            case v35:
                msg += "You are running Melritia in .NET 3.5 mode with JAVA ("+ arch + "). \n" +
                        "Make sure if you have following items installed:\n\n";
                if(isX86){
                    msg +="Visual C++ Runtime x86 (Visual Studio C++ 2008 SP1 MFC Redistributable x86): \n\t" +
                            "http://www.microsoft.com/en-us/download/details.aspx?id=26368\n\n";
                } else {
                    msg +="Visual C++ Runtime x64 (Visual Studio C++ 2008 SP1 Redistributable x64): \n\t" +
                            "http://www.microsoft.com/en-us/download/details.aspx?id=2092\n";
                }
                msg += ".NET Framework 3.5: \n\t" +
                        "http://www.microsoft.com/en-us/download/details.aspx?id=22\n\n";
                break;
            case v40:
                msg += "You are running Melritia in .NET 4.0 mode with JAVA ("+ arch + "). \n" +
                        "Make sure if you have following items installed:\n\n";
                if(isX86){
                    msg +="Visual C++ Runtime x86 (Visual Studio C++ 2010 SP1 MFC Redistributable x86): \n\t" +
                            "http://www.microsoft.com/en-us/download/details.aspx?id=26999\n\n";
                } else {
                    msg +="Visual C++ Runtime x64 (Visual Studio C++ 2010 SP1 Redistributable x64): \n\t" +
                            "http://www.microsoft.com/en-us/download/details.aspx?id=13523\n";
                }
                msg += ".NET Framework 4.0: \n\t" +
                        "http://www.microsoft.com/en-us/download/details.aspx?id=17718\n\n";
                break;
            case v45:
                msg += "You are running Melritia in .NET 4.5 mode with JAVA ("+ arch + "). \n" +
                        "Make sure if you have following items installed:\n\n";
                if(isX86){
                    msg +="Visual C++ Runtime x86 (Visual Studio C++ 2013 Redistributable x86): \n\t" +
                            "http://www.microsoft.com/en-us/download/details.aspx?id=40784\n\n";
                } else {
                    msg +="Visual C++ Runtime x64 (Visual Studio C++ 2013 Redistributable x64): \n\t" +
                            "http://www.microsoft.com/en-us/download/details.aspx?id=40784\n";
                }
                msg += ".NET Framework 4.5: \n\t" +
                        "http://www.microsoft.com/en-us/download/details.aspx?id=30653\n\n";
                break;
        }
        throw new MelritiaException(msg, exception);
    }

    /**
     * Uses a null apartment state.
     */
    public GatewayManager(ConnectionType connectionType) throws MelritiaException {
        this(connectionType, null);
    }

    /**
     * Requires the current protocol to be a BinaryStreamProtocol. Any other implementation set
     * through setProtocol fails the cast.
     */
    @Override
    public void Dispose()
    {
        ((BinaryStreamProtocol)protocol).Dispose();
    }

    /**
     * Sets Protocol used for communication between Java and Destination platform.
     * @param protocol Protocol used for communication between Java and Destination platform.
     */
    @Override
    public void setProtocol(IProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Loads library under specified path.
     * @param path path to library that will be loaded by gateway manager to the destination platform
     * @throws MelritiaException
     * @return Reference to destination library.
     */
    @Override
    public NAssembly loadAssembly(String path) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.loadLibrary.getValue(), new Object[]{path}));
        // The reply must be a libraryReference whose first parameter is an Integer id. Any other
        // reply type throws.
        if (msg.getMessageType() == Commands.libraryReference.getValue()) {
            return new NAssembly(this, (Integer) (msg.getParameters()[0]), path);
        }
        throw new MelritiaException("Result is incorrect");
    }

    @Override
    public NAssembly loadAssembly(String name, Byte[] dotNetAssemblyByteArray) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.loadLibrary.getValue(), new Object[]{name, dotNetAssemblyByteArray} ));
        if (msg.getMessageType() == Commands.libraryReference.getValue()) {
            return new NAssembly(this, (Integer) (msg.getParameters()[0]), name);
        }
        throw new MelritiaException("Result is incorrect");
    }

    /**
     * Loads class from destination platform by specified library.
     * @param className name of class to be loaded
     * @param destLibraryId id of library containing the class
     * @throws MelritiaException
     * @return Reference to loaded class
     */
    @Override
    public NType loadClass(String className, int destLibraryId) throws MelritiaException {
        IMessage msg = protocol.executeCommand(new Message(Commands.loadClass.getValue(), new Object[]{destLibraryId, className}));
        if (msg.getMessageType() == Commands.classReference.getValue()) {
            // The id is parsed from its text form, so the reply may hold it as any numeric type or
            // as a string.
            return new NType(this, Integer.parseInt(msg.getParameters()[0].toString()), className);
        }
        throw new MelritiaException("Result is incorrect");
    }

    /**
     * Loads a type from currently loaded libraries.
     *
     * @param className Name of type to be loaded
     * @return Loaded type.
     * @throws MelritiaException
     */
    @Override
    public NType loadClass(String className) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.loadClass.getValue(), new Object[]{"", className}));
        if (msg.getMessageType() == Commands.classReference.getValue()) {
            return new NType(this, Integer.parseInt(msg.getParameters()[0].toString()), className);
        }
        throw new MelritiaException("Result is incorrect");
    }

    @Override
    public NType loadClass(String className, Object[] genericTypes) throws MelritiaException {
        // Generic type arguments travel as the message's third part, separate from the parameters.
        IMessage msg = this.protocol.executeCommand(new Message(Commands.loadClass.getValue(), new Object[]{"", className}, genericTypes));
        if (msg.getMessageType() == Commands.classReference.getValue()) {
            return new NType(this, Integer.parseInt(msg.getParameters()[0].toString()), className);
        }
        throw new MelritiaException("Result is incorrect");
    }

    /**
     * Create instances of loaded classes without parameters on the destination platform.
     * @return Reference to a created object.
     * @throws MelritiaException
     */
    @Override
    public NObject createInstance(Integer destObjectOid) throws MelritiaException {
        return createInstance(null, destObjectOid);
    }

    /**
     * Activates Melritia library.
     *
     * @throws com.melritia.MelritiaException
     */
    @Override
    public boolean activate(String userName,
                            String email,
                            String licenceKey,
                            String proxyHost,
                            String proxyUsername,
                            String proxyPassword,
                            String proxyDomain,
                            String licDirPath,
                            String relay,
                            String relaySignature,
                            String customId) throws MelritiaException {

        // Stays empty if the canonical path cannot be resolved. The licence directory is then
        // appended after "|", e.g. "/opt/app" and "/lic" give "/opt/app|/lic", and a null
        // licDirPath gives "/opt/app|null".
        String path = "";

        try {
            path = new File(".").getCanonicalPath();
        } catch (IOException e) {}

        path += "|" + licDirPath;

        Object[] param = null;


        // This order is the wire order and differs from the parameter order: the combined path
        // comes fourth, right after the licence key.
        param = new Object[]{userName, email, licenceKey, path, proxyHost, proxyUsername, proxyPassword, proxyDomain, relay, relaySignature, customId};

        IMessage msg = this.protocol.executeCommand(new Message(Commands.activate.getValue(), param));
        // The first reply parameter is the success flag; if it is null, unboxing throws
        // NullPointerException. On failure, the second parameter carries the error text.
        // ExceptionsCollector is initialized only after a successful activation.
        Boolean isCorrect = (Boolean)msg.getParameters()[0];
        if (isCorrect) {
            ExceptionsCollector.Initialize();
            return true;
        }
        throw new MelritiaException(msg.getParameters()[1].toString());
    }

    /**
     * Create instance of loaded classes with parameters on the destination platform
     * @param parameters parameters to be passed to the constructor of created object
     * @return Reference to a created object
     * @throws MelritiaException
     */
    @Override
    public NObject createInstance(Object[] parameters, Integer destObjectOid) throws MelritiaException {
        // param for create instance consists of destination type oid
        // followed by constructor parameters
        Object[] param = {destObjectOid};
        // The layout is [typeOid, ctorArgs...]; two constructor arguments give a length of 3. With
        // null parameters, only the type oid is sent.
        if (parameters != null) {
            param = Arrays.copyOf(param, 1 + parameters.length);
            System.arraycopy(parameters, 0, param, 1, parameters.length);
        }

        IMessage msg = this.protocol.executeCommand(new Message(Commands.createInstance.getValue(), param));

        return new NObject(this, msg.getParameters()[0].toString(), msg.getParameters()[1].toString());
    }

    @Override
    public String createInstanceInternal(Object[] parameters, Integer destObjectOid)  throws MelritiaException {
        // param for create instance consists of destination type oid
        // followed by constructor parameters
        Object[] param = {destObjectOid};
        if (parameters != null) {
            param = Arrays.copyOf(param, 1 + parameters.length);
            System.arraycopy(parameters, 0, param, 1, parameters.length);
        }

        IMessage msg = this.protocol.executeCommand(new Message(Commands.createInstance.getValue(), param));

        // Returns only the new object's oid, without wrapping it in an NObject.
        return  msg.getParameters()[0].toString();
    }

    @Override
    public Object invokeMethod(String methodName, String destObjectOid, String typeName) throws MelritiaException {
        return invokeMethod(methodName, null, destObjectOid, typeName);
    }

    @Override
    public Object getStaticFieldValue(String fieldName, int destObjectOid) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.getStaticFieldValue.getValue(), new Object[]{destObjectOid, fieldName}));
        return convertMessageToResultObj(msg);
    }

    @Override
    public Object getFieldValue(String fieldName, String destObjectOid) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.getFieldValue.getValue(), new Object[]{destObjectOid, fieldName}));
        return convertMessageToResultObj(msg);
    }

    @Override
    public Object getFieldValueWiredCall(String fieldName, String destObjectOid) throws MelritiaException {
        IMessage msg = this.protocol.getFieldValueWired(fieldName, destObjectOid);
        return convertMessageToResultObj(msg);
    }

    @Override
    public Object getValueByIndex(Object index, String destObjectOid) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.getValueByIndex.getValue(), new Object[]{destObjectOid, index}));
        return convertMessageToResultObj(msg);
    }

    @Override
    public Object getValueByIndexWiredCall(Object index, String destObjectOid) throws MelritiaException {
        IMessage msg = this.protocol.getValueByIndexWired(destObjectOid, index);
        return convertMessageToResultObj(msg);
    }

    @Override
    public Object setValueByIndex(Object index, Object fieldValue, String destObjectOid) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.setValueByIndex.getValue(), new Object[]{destObjectOid, index, fieldValue}));
        // The reply's first parameter is returned as text, not converted into a result object.
        return msg.getParameters()[0].toString();
    }

    @Override
    public Object setFieldValue(String fieldName, Object fieldValue, String destObjectOid) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.setFieldValue.getValue(), new Object[]{destObjectOid, fieldName, fieldValue}));
        return msg.getParameters()[0].toString();
    }

    @Override
    public Object setStaticFieldValue(String fieldName, Object fieldValue, Integer destTypeOid) throws MelritiaException {
        IMessage msg = this.protocol.executeCommand(new Message(Commands.setStaticFieldValue.getValue(), new Object[]{destTypeOid, fieldName, fieldValue}));
        return msg.getParameters()[0].toString();
    }

    /**
     * Execute method on a destination object
     * @param methodName methodName name of method to be executed on a destination object
     * @param parameters parameters to be passed to the destination method
     * @param destObjectOid oid of the destination object
     * @return Reference to a result object
     * @throws MelritiaException
     */
    @Override
    public Object invokeMethod(String methodName, Object[] parameters, String destObjectOid, String typeName) throws MelritiaException {
        // The cache key is the type name, the method name and one entry per argument, each ending
        // in "^". An NNull argument contributes its declared type name, a plain null contributes
        // "null", and any other argument contributes its runtime class name. For example, calling
        // "Add" on type "Calc" with (Integer 1, "x") gives the key
        // "CalcAddjava.lang.Integer^java.lang.String^". A null array and an empty array produce
        // the same key.
        String paramsHash = "";
        if(parameters != null) {
            for (Object p : parameters) {
                if (p instanceof NNull) {
                    paramsHash += ((NNull) p).getTypeName() + "^";
                }else {
                    paramsHash += p != null ? p.getClass().getName() + "^" : "null^";
                }
            }
        }
        String cacheKey = typeName+methodName+paramsHash;
        // The double-array cache is checked before the general cache. For a cached double-array
        // call, null parameters select the no-argument command and any other value, including an
        // empty array, selects the argument-passing one.
        if(_cacheIdsDoubleArray.containsKey(cacheKey))
        {
            if(parameters!=null) {
                return this.protocol.executeDoubleArrayCommand(_cacheIdsDoubleArray.get(cacheKey), destObjectOid, parameters);
            } else {
                return this.protocol.executeDoubleArrayCommandNoArgs(_cacheIdsDoubleArray.get(cacheKey), destObjectOid);
            }
        } else if(_cacheIds.containsKey(cacheKey)){
            // The cached call sends the cache id instead of the method name: [cacheId, oid,
            // args...].
            Object[] param = {_cacheIds.get(cacheKey), destObjectOid};
            if (parameters != null) {
                param = Arrays.copyOf(param, 2 + parameters.length);
                System.arraycopy(parameters, 0, param, 2, parameters.length);
            }
            IResultMessage msg = this.protocol.executeCommand(new Message(Commands.cachedInvokeMethod.getValue(), param));
            Object[] byRefValues = msg.getByRefValues();
            if(byRefValues != null && parameters != null) {
                substituteByRefArgumentsValues(parameters, byRefValues);
            }
            return convertMessageToResultObj(msg);
        }
        else {
            // param for invoke method consists of
            // destination id and methodName
            Object[] param = {destObjectOid, methodName};
            if (parameters != null) {
                // if there are some additional parameters for method, we have
                // to add them to param object
                param = Arrays.copyOf(param, 2 + parameters.length);
                System.arraycopy(parameters, 0, param, 2, parameters.length);
            }

            // send a message and receive a result message
            IResultMessage msg = this.protocol.executeCommand(new Message(Commands.invokeMethod.getValue(), param));
            Object[] byRefValues = msg.getByRefValues();
            if(byRefValues != null && parameters != null) {
                substituteByRefArgumentsValues(parameters, byRefValues);
            }
            // -1 means the reply carried no cache id. Only the WithCacheId message types overwrite
            // it, so only those calls are cached.
            AtomicReference<Integer> cacheId = new AtomicReference(-1);
            Object result = convertMessageToResultObj(msg, cacheId);
            if (cacheId.get() != -1) {
                // Calls whose result was a double[] are stored apart, so later calls with the same
                // key take the dedicated double-array path instead of a cachedInvokeMethod
                // message.
                if (result instanceof double[]) {
                    _cacheIdsDoubleArray.put(cacheKey, cacheId.get());
                } else {
                    _cacheIds.put(cacheKey, cacheId.get());
                }
            }
            return result;
        }
    }

    @Override
    public Object invokeStaticMethod(String methodName, Object[] parameters, Integer destTypeId) throws MelritiaException {
        // param for invoke method consists of
        // destination id and methodName
        Object[] param = {destTypeId, methodName};
        if (parameters != null) {
            // if there are some additional parameters for method, we have
            // to add them to param object
            param = Arrays.copyOf(param, 2 + parameters.length);
            System.arraycopy(parameters, 0, param, 2, parameters.length);
        }

        // send a message and receive a result message
        IResultMessage msg = this.protocol.executeCommand(new Message(Commands.invokeStaticMethod.getValue(), param));
        Object[] byRefValues = msg.getByRefValues();
        if(byRefValues != null && parameters != null) {
            substituteByRefArgumentsValues(parameters, byRefValues);
        }
        AtomicReference<Integer> cacheId = new AtomicReference(-1);
        return convertMessageToResultObj(msg, cacheId);
    }


    @Override
    public Object invokeStaticMethod(String methodName, Integer destTypeId) throws MelritiaException {
        return invokeStaticMethod(methodName, null, destTypeId);
    }

    /**
     * Subscribe a destination event
     * @param eventName name of destination event that will be subscribed to
     * @param destObjectOid instance of destination object
     * @param source  listener object that will listen for event
     * @return Reference to a result object
     * @throws MelritiaException
     */
    @Override
    public Object subscribeInstanceEvent(String eventName, String destObjectOid, NObject source) throws MelritiaException {
        // Only the oid and the event name are sent; the source listener is not part of the
        // message.
        Object[] param = {destObjectOid, eventName};
        IMessage msg = this.protocol.executeCommand(new Message(Commands.subscribeInstanceEvent.getValue(), param));
        return convertMessageToResultObj(msg);
    }

    @Override
    public Object subscribeInstanceEventWithResult(String eventName, String destObjectOid, NObject source) throws MelritiaException {
        Object[] param = {destObjectOid, eventName};
        IMessage msg = this.protocol.executeCommand(new Message(Commands.subscribeInstanceEventWithResult.getValue(), param));
        return convertMessageToResultObj(msg);
    }

    @Override
    public void disposeObject(String destObjectOid) throws MelritiaException {
        Object[] param = {destObjectOid};
        try {
            this.protocol.executeCommand(new Message(Commands.disposeObject.getValue(), param));
            // A direct dispose also gives queued oids a chance to be flushed. Any exception is
            // printed and swallowed, so this method never throws to the caller.
            flushDelayedDispose();
        }catch (Exception ex){
            System.out.println(ex);
        }
    }

    /**
     * Sends queued oids only when more than 30000 ms have passed since the last batch and the
     * queue is not empty. The snapshot and the clear happen under the list's own lock, so oids
     * added while a batch is being sent go into the next batch. The whole batch goes out as one
     * disposeObject message on a new thread, so the caller never waits. Failures are printed and
     * dropped.
     */
    private void flushDelayedDispose(){
        long currentTime = System.currentTimeMillis();
        long elapsed = (currentTime - _lastDispose);
        if(elapsed>30000 && _delayDispose.size()>0) {
            Object[] toDisposeArray = null;
            synchronized (_delayDispose) {
                toDisposeArray = _delayDispose.toArray();
                _delayDispose.clear();
                _lastDispose = System.currentTimeMillis();
            }
            final Object[] toDispose = toDisposeArray;
            Thread deleteDispose = new Thread(){
                public void run(){
                    try {
                        protocol.executeCommand(new Message(Commands.disposeObject.getValue(), toDispose));
                    }catch (Exception ex){
                        System.out.println(ex);
                    }
                }
            };
            deleteDispose.start();
        }
    }

    @Override
    public void delayDisposeObject(String destObjectOid) throws MelritiaException {
        // Below 100000 queued oids, the oid is queued and a time-based flush may follow. At or
        // above that limit, the queue is flushed at once regardless of the 30000 ms interval.
        if(_delayDispose.size()<100000) {
            _delayDispose.add(destObjectOid);
            flushDelayedDispose();
        } else {
            Object[] toDisposeArray = null;
            synchronized (_delayDispose) {
                toDisposeArray = _delayDispose.toArray();
                _delayDispose.clear();
                _lastDispose = System.currentTimeMillis();
            }
            final Object[] toDispose = toDisposeArray;
            Thread deleteDispose = new Thread(){
                public void run(){
                    try {
                        protocol.executeCommand(new Message(Commands.disposeObject.getValue(), toDispose));
                    }catch (Exception ex){
                        System.out.println(ex);
                    }
                }
            };
            deleteDispose.start();
        }
    }

    /*
     * Convert  message to result object so it can be tread as normal java object
     * on java side
     * @param msg message to be converted
     * @return Reference to a result object
     * @throws MelritiaException
     */
    private Object convertMessageToResultObj(IMessage msg, AtomicReference<Integer> cacheId) throws MelritiaException {
        // The WithCacheId variants mirror the plain message types and also record the cache id.
        // Any other type falls through to the single-argument converter and leaves cacheId
        // unchanged.
        if (msg.getMessageType() == Commands.instanceReference.getValue()) {
            return new NObject(this, msg.getParameters()[0].toString(), msg.getParameters()[1].toString());
        } else if (msg.getMessageType() == Commands.instanceReferenceArray.getValue()) {
            // Every element must already be a decoded NObject. A bare oid in the array is
            // rejected.
            NObject[] result = new NObject[msg.getParameters().length];
            for (int i = 0; i < msg.getParameters().length; i++) {
                Object item = msg.getParameters()[i];
                if (item instanceof NObject) {
                    result[i] = (NObject) item;
                }else {
                    throw new MelritiaException("Just oid returned instead of reference parameter");
                }
            }
            return result;

        }else if (msg.getMessageType() == Commands.mixedArray.getValue()) {
            Object[] result = new Object[msg.getParameters().length];
            for (int i = 0; i < msg.getParameters().length; i++) {
                Object item = msg.getParameters()[i];
                if (item instanceof NObject) {
                    result[i] = item;
                }else{
                    result[i] = msg.getParameters()[i];
                }
            }
            return result;
        } else if(msg.getMessageType() == Commands.arrayWithCacheId.getValue()) {
            // The array result is passed through as-is. A double[] here is what routes the call
            // into the double-array cache.
            cacheId.set(msg.getCacheId());
            return msg.getParameters()[0];
        } else if (msg.getMessageType() == Commands.instanceReferenceWithCacheId.getValue()) {
            cacheId.set(msg.getCacheId());
            return new NObject(this, msg.getParameters()[0].toString(), msg.getParameters()[1].toString());
        } else if(msg.getMessageType() == Commands.instanceReferenceArrayWithCacheId.getValue()) {
            cacheId.set(msg.getCacheId());
            NObject[] result = new NObject[msg.getParameters().length];
            for (int i = 0; i < msg.getParameters().length; i++) {
                Object item = msg.getParameters()[i];
                if (item instanceof NObject) {
                    result[i] = (NObject) item;
                }else {
                    throw new MelritiaException("Just oid returned instead of reference parameter");
                }
            }
            return result;
        } else if(msg.getMessageType() == Commands.mixedArrayWithCacheId.getValue()) {
            cacheId.set(msg.getCacheId());
            Object[] result = new Object[msg.getParameters().length];
            for (int i = 0; i < msg.getParameters().length; i++) {
                Object item = msg.getParameters()[i];
                if (item instanceof NObject) {
                    result[i] = item;
                }else{
                    result[i] = msg.getParameters()[i];
                }
            }
            return result;
        }
        return convertMessageToResultObj(msg);
    }

    private Object convertMessageToResultObj(IMessage msg) throws MelritiaException {
        if (msg.getMessageType() == Commands.instanceReference.getValue()) {
            return new NObject(this, msg.getParameters()[0].toString(), msg.getParameters()[1].toString());
        } else if (msg.getMessageType() == Commands.instanceReferenceArray.getValue()) {
            NObject[] result = new NObject[msg.getParameters().length];
            for (int i = 0; i < msg.getParameters().length; i++) {
                Object item = msg.getParameters()[i];
                if (item instanceof NObject) {
                    result[i] = (NObject) item;
                }else {
                    throw new MelritiaException("Just oid returned instead of reference parameter");
                }
            }
            return result;

        }else if (msg.getMessageType() == Commands.mixedArray.getValue()) {
            Object[] result = new Object[msg.getParameters().length];
            for (int i = 0; i < msg.getParameters().length; i++) {
                Object item = msg.getParameters()[i];
                if (item instanceof NObject) {
                    result[i] = item;
                }else{
                    result[i] = msg.getParameters()[i];
                }
            }
            return result;
        }
        // All other result types carry their value in the first parameter. A reply with no
        // parameters throws ArrayIndexOutOfBoundsException.
        return msg.getParameters()[0];
    }

    @Override
    public void raiseEvent(String eventName, String sourceOid, Object[] arguments) {
        // Callbacks from the destination arrive here. If the source oid has registered events, the
        // event is dispatched by name; otherwise the oid is treated as a delegate id.
        if(NObject.hasEvents(sourceOid)) {
            NObject.raiseEvent(sourceOid, eventName, arguments);
        }else{
            NDelegate.CallDelegate(sourceOid, arguments);
        }
    }

    @Override
    public IMessage raiseEventWithResult(String eventName, String sourceOid, Object[] arguments) {
        if(NObject.hasEvents(sourceOid)) {
            Object result = NObject.raiseEventWithResult(sourceOid, eventName, arguments);
            // The callback's return value is wrapped in a callBackResult message so it can be sent
            // back to the destination.
            Object[] param = {result};
            return new Message(Commands.callBackResult.getValue(), param);
        }else{
            Object result = NDelegateWithResult.CallDelegate(sourceOid, arguments);
            Object[] param = {result};
            return new Message(Commands.callBackResult.getValue(), param);
        }
    }

    @Override
    public Object invokeGenericMethod(String methodName, NType[] genericTypes, String destObjectOid) throws MelritiaException {
        return invokeGenericMethod(methodName, genericTypes, null, destObjectOid);
    }

    /**
     * Execute generic method on destination platform
     *
     * @param methodName    Name of destination method to be executed
     * @param genericTypes  Destination types to which generic method type parameters will be substituted
     * @param parameters    Parameters to be passed to the destination method
     * @param destObjectOid oid of the destination object
     * @return Reference to a result object
     * @throws MelritiaException
     */
    @Override
    public Object invokeGenericMethod(String methodName, NType[] genericTypes, Object[] parameters, String destObjectOid) throws MelritiaException {
        // param for invoke method consists of
        // destination id and methodName
        Object[] param = {destObjectOid, methodName};
        // Same layout as invokeMethod, with the generic types as the message's third part. Results
        // of this call are never cached.
        if (parameters != null) {
            // if there are some additional parameters for method, we have
            // to add them to param object
            param = Arrays.copyOf(param, 2 + parameters.length);
            System.arraycopy(parameters, 0, param, 2, parameters.length);
        }

        // send a message and receive a result message
        IResultMessage msg = this.protocol.executeCommand(new Message(Commands.invokeMethod.getValue(), param, genericTypes));
        Object[] byRefValues = msg.getByRefValues();
        if(byRefValues != null && parameters != null) {
            substituteByRefArgumentsValues(parameters, byRefValues);
        }
        return convertMessageToResultObj(msg);
    }

    /**
     * Execute generic static method on a destination type
     *
     * @param methodName    methodName name of method to be executed on a destination type
     * @param genericTypes  Destination types to which generic method type parameters will be substituted
     * @param parameters    parameters to be passed to the destination method
     * @param destTypeId    id of the destination type
     * @return Reference to a result object
     * @throws MelritiaException
     */
    @Override
    public Object invokeGenericStaticMethod(String methodName, NType[] genericTypes, Object[] parameters, Integer destTypeId) throws MelritiaException {
        // param for invoke method consists of
        // destination id and methodName
        Object[] param = {destTypeId, methodName};
        if (parameters != null) {
            // if there are some additional parameters for method, we have
            // to add them to param object
            param = Arrays.copyOf(param, 2 + parameters.length);
            System.arraycopy(parameters, 0, param, 2, parameters.length);
        }

        // send a message and receive a result message
        IResultMessage msg = this.protocol.executeCommand(new Message(Commands.invokeStaticMethod.getValue(), param, genericTypes));
        Object[] byRefValues = msg.getByRefValues();
        if(byRefValues != null && parameters != null) {
            substituteByRefArgumentsValues(parameters, byRefValues);
        }
        return convertMessageToResultObj(msg);
    }

    /**
     * Execute generic static method on a destination type
     *
     * @param methodName   methodName name of method to be executed on a destination type
     * @param genericTypes Destination types to which generic method type parameters will be substituted
     * @param destTypeId   id of the destination type
     * @return Reference to a result object
     * @throws MelritiaException
     */
    @Override
    public Object invokeGenericStaticMethod(String methodName, NType[] genericTypes, Integer destTypeId) throws MelritiaException {
        return invokeGenericStaticMethod(methodName, genericTypes, null, destTypeId);
    }

    /**
     * byRefValues holds one entry per NOut argument, in argument order. For (1, NOut a, 2, NOut
     * b), a receives byRefValues[0] and b receives byRefValues[1]. The index advances for every
     * NOut, including those wrapping an NObject whose value is left unchanged, so positions stay
     * aligned. An NEnum is updated in place, so other references to it see the new value; any
     * other value is replaced inside the wrapper.
     */
    private void substituteByRefArgumentsValues(Object[] arguments, Object[] byRefValues) {
        int byRefIndex = 0;
        for(int i = 0; i<arguments.length; i++){
            if (arguments[i] instanceof NOut) {
                NOut byRef = (NOut) arguments[i];
                if(byRef.getArgument() instanceof NEnum){
                    NEnum e = (NEnum)byRef.getArgument();
                    NEnum newE = (NEnum)byRefValues[byRefIndex];
                    e.setValue(newE.getValueName(), newE.getValue());
                }else if(!(byRef.getArgument() instanceof NObject)){
                    byRef.setArgument(byRefValues[byRefIndex]);
                }
                byRefIndex++;
            }
        }
    }

    @Override
    public Object invokeExplicitInterfaceMethod(String explicitInterface, String methodName, String destObjectOid) throws MelritiaException {
        return invokeExplicitInterfaceMethod(explicitInterface, methodName, null, destObjectOid);
    }

    @Override
    public Object invokeExplicitInterfaceGenericMethod(String explicitInterface, String methodName, NType[] genericTypes, String destObjectOid) throws MelritiaException {
        return invokeExplicitInterfaceGenericMethod(explicitInterface, methodName, genericTypes, null, destObjectOid);
    }

    @Override
    public Object invokeExplicitInterfaceMethod(String explicitInterface, String methodName, Object[] parameters, String destObjectOid) throws MelritiaException {
        // param for invoke method consists of
        // destination id, methodName and explicit interface
        Object[] param = {destObjectOid, methodName, explicitInterface};
        if (parameters != null) {
            // if there are some additional parameters for method, we have
            // to add them to param object
            param = Arrays.copyOf(param, 3 + parameters.length);
            System.arraycopy(parameters, 0, param, 3, parameters.length);
        }

        // send a message and receive a result message
        IResultMessage msg = this.protocol.executeCommand(new Message(Commands.invokeExplicitInterfaceMethod.getValue(), param));
        Object[] byRefValues = msg.getByRefValues();
        if(byRefValues != null && parameters != null) {
            substituteByRefArgumentsValues(parameters, byRefValues);
        }
        AtomicReference<Integer> cacheId = new AtomicReference(-1);
        return convertMessageToResultObj(msg, cacheId);
    }

    @Override
    public Object invokeExplicitInterfaceGenericMethod(String explicitInterface, String methodName, NType[] genericTypes, Object[] parameters, String destObjectOid) throws MelritiaException {
        // param for invoke method consists of
        // destination id, methodName and explicit interface
        Object[] param = {destObjectOid, methodName, explicitInterface};
        if (parameters != null) {
            // if there are some additional parameters for method, we have
            // to add them to param object
            param = Arrays.copyOf(param, 3 + parameters.length);
            System.arraycopy(parameters, 0, param, 3, parameters.length);
        }

        // send a message and receive a result message
        IResultMessage msg = this.protocol.executeCommand(new Message(Commands.invokeExplicitInterfaceMethod.getValue(), param, genericTypes));
        Object[] byRefValues = msg.getByRefValues();
        if(byRefValues != null && parameters != null) {
            substituteByRefArgumentsValues(parameters, byRefValues);
        }
        AtomicReference<Integer> cacheId = new AtomicReference(-1);
        return convertMessageToResultObj(msg, cacheId);
    }

}
