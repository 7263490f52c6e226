/*
 * Bridges Java calls to a native library through JNI. The apartment-state constructor finds or
 * extracts the native connection library and a threads-manager file, loads the library, and
 * registers a shutdown hook that calls unload. Each Execute and Get method starts the engine
 * lazily on first use and then forwards its arguments to the matching native method. The engine,
 * connection and threads-manager paths are static, so every instance of the class shares them.
 * ProcessCommand and the callback methods pass commands back to the attached IProtocol.
 */
package com.melritia.internal;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

class JniConnection implements IConnection {

    /**
     * This flag is per instance while _clrEngine is static, so a second instance skips extraction
     * but still calls native init itself on its first command.
     */
    private boolean _initialized = false;
    /**
     * Engine file path passed to init. ExtractClrEngine fills it on first use, and
     * ClearOldTempFiles cleans the folder that holds it.
     */
    public static String _clrEngine;
    /**
     * Holds the absolute path of the loaded library, or the bare library name when it was loaded
     * from the library path.
     */
    public static String _connPath;
    /**
     * Stays null when loadThreadsManFromJar fails, and init then receives null for this argument.
     */
    public static String _threadsManPath;
    /**
     * The apartment-state constructor replaces this default only with a non-null, non-empty value.
     */
    private String _apartmentState = "MTA";
    /**
     * Only the apartment-state constructor sets this, and every extracted or loaded file name ends
     * with it.
     */
    private static String _dotNetRuntime;
    /**
     * Receives commands from ProcessCommand and the callback methods.
     */
    public IProtocol _protocol;

    /**
     * Receives the engine path, apartment state and threads-manager path. None of the callers here
     * read the returned string.
     */
    public native String init(String path, String apartmentState, String threadsManPath);

    public native String sendCommand(String command);

    public native byte[] sendCommandBinary(byte[] command);

    public native double[] sendDoubleArrayCommandNoArgs(int command_id, String object_id);

    public native double[] sendDoubleArrayCommand(int command_id, String object_id, byte[] binary);

    public native byte[] getValueByIndexWiredNative(byte[] destObjOid, byte[] args);

    public native byte[] getFieldValueWiredNative(byte[] fieldName, byte[] destObjectOid);

    /**
     * The shutdown hook registered in the apartment-state constructor calls this.
     */
    public native void unload();

    /**
     * Links both ways, because the protocol is given this connection. This constructor loads no
     * native library and keeps the default apartment state.
     */
    public JniConnection(IProtocol protocol) {
        _protocol = protocol;
        _protocol.setConnection(this);
    }

    /**
     * The runtime name must be set first, because the threads-manager and library file names end
     * with it.
     */
    public JniConnection(String apartmentState) {
        _dotNetRuntime = Melritia.getFramework().toString();
        // The boolean result is ignored, so a failed extraction leaves _threadsManPath null and
        // startup continues.
        loadThreadsManFromJar();
        String jniFileName = getTargetPlatformJni();
        File jniConn = new File(jniFileName);
        // Tries three sources in order: a file with the platform name in the working directory,
        // then a copy extracted from the jar, then System.loadLibrary by that name.
        if (jniConn.exists()) {
            System.load(jniConn.getAbsolutePath());
            _connPath = jniConn.getAbsolutePath();
        } else if (!loadLibraryFromJar()) {
            // If the name is not found here either, System.loadLibrary throws UnsatisfiedLinkError
            // and the constructor fails.
            System.loadLibrary(jniFileName);
            _connPath = jniFileName;
        }
        if (apartmentState != null && !apartmentState.isEmpty()) {
            _apartmentState = apartmentState;
        }
        // The hook calls native unload when the JVM exits, even if no command ever ran init.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                unload();
            }
        });

    }

    /**
     * The first call extracts the engine if no path is set, then runs init, then clears old temp
     * files. _initialized is set only after all three succeed, so a failed start is retried on the
     * next call. Any exception, including one thrown by the command itself, surfaces as the same
     * MelritiaException without its cause.
     */
    public Object ExecuteCommand(Object command) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return sendCommand((String) command);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Uses the same lazy start as ExecuteCommand, then sends raw bytes. A command that is not a
     * byte[] also ends in the init-failure exception.
     */
    public Object ExecuteCommandBinary(Object command) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return sendCommandBinary((byte[]) command);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Uses the same lazy start, then returns the double array the native side produces for the
     * command id and object id, with no payload.
     */
    public double[] ExecuteDoubleArrayCommandNoArgs(int command_id, String object_id) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return sendDoubleArrayCommandNoArgs(command_id, object_id);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Works like ExecuteDoubleArrayCommandNoArgs, but also passes the binary payload to the native
     * call.
     */
    public double[] ExecuteDoubleArrayCommand(int command_id, String object_id, byte[] binary) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return sendDoubleArrayCommand(command_id, object_id, binary);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Uses the same lazy start, then asks native code for the value at the given index of the
     * object identified by destObjOid. The byte array comes back typed as Object.
     */
    public Object GetValueByIndexWired(byte[] destObjOid, byte[] index) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return getValueByIndexWiredNative(destObjOid, index);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Uses the same lazy start, then reads a field named by the encoded fieldName bytes from the
     * object identified by destObjectOid.
     */
    public Object GetFieldValueWired(byte[] fieldName, byte[] destObjectOid) throws MelritiaException {
        try {
            if (!_initialized) {
                if (_clrEngine == null || _clrEngine == "") {
                    ExtractClrEngine();
                }
                init(_clrEngine, _apartmentState, _threadsManPath);
                ClearOldTempFiles();
                _initialized = true;
            }
            return getFieldValueWiredNative(fieldName, destObjectOid);
        } catch (Exception ex) {
            throw new MelritiaException("Clr engine cannot be initiated");
        }
    }

    /**
     * Needs a protocol set by the first constructor or by setProtocol. The apartment-state
     * constructor leaves _protocol unset.
     */
    public Object ProcessCommand(Object command) {
        return _protocol.processCommand(command);
    }

    /**
     * Works like ProcessCommand but drops the result. ExecuteCallBackWithResult returns one
     * through processCommandWithResult.
     */
    public void ExecuteCallBack(Object command) {
        _protocol.processCommand(command);
    }

    /**
     * Deletes every *.melritia.tmp file, matched case-insensitively, in the folder holding the
     * engine file. For example, "/tmp/TMP-ab12.melritia.tmp" gives the folder "/tmp". Every failure
     * here is swallowed, including a path without a separator, so cleanup never stops a command.
     */
    private void ClearOldTempFiles() {
        try {
            String tempFilePath = _clrEngine.substring(0, _clrEngine.lastIndexOf(File.separator));
            File tmpFolder = new File(tempFilePath);
            File[] files = tmpFolder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toUpperCase().endsWith(".MELRITIA.TMP");
                }
            });
            for (File file : files) {
                try {
                    file.delete();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Stores the extracted path in the static field so later instances reuse it. For a runtime
     * value R, the jar resource is scc.melritia.R and the copy's name ends in .melritia.tmp.
     */
    private void ExtractClrEngine() throws IOException {
        _clrEngine = extractFileFromJar("scc.melritia." + _dotNetRuntime, ".melritia.tmp");
    }

    /**
     * Chooses the 64-bit file whenever os.arch contains 64. For example, amd64 picks
     * sjtm64.melritia. plus the runtime, and x86 picks sjtm.melritia. plus the runtime. On any
     * failure it prints a message and returns false.
     */
    static boolean loadThreadsManFromJar() {
        try {
            if (System.getProperty("os.arch").contains("64")) {
                _threadsManPath = extractFileFromJar("sjtm64.melritia." + _dotNetRuntime, ".melritia.tmp");
            } else {
                _threadsManPath = extractFileFromJar("sjtm.melritia." + _dotNetRuntime, ".melritia.tmp");
            }
            return true;
        } catch (Exception ex) {
            System.out.println("Loading Threads Manager Failed");
            return false;
        }
    }

    /**
     * A file with exactly this name in the working directory wins and is returned without copying.
     * Otherwise the jar resource is copied to a new file whose name ends in targetName. A missing
     * resource gives a null stream, so the copy fails with an exception after the empty target
     * file has been created.
     */
    static String extractFileFromJar(String filename, String targetName) throws IOException {

        File requiredFile = new File(filename);
        if (requiredFile.exists()) {
            return requiredFile.getAbsolutePath();
        }
        InputStream in = JniConnection.class.getResourceAsStream("/" + filename);
        String path;

        // With a configured temporary path, the file there is named TMP- plus a random UUID plus
        // targetName. Otherwise File.createTempFile picks a name in the system temp folder with
        // the same prefix and suffix.
        if (MelritiaConfiguration.getInstance().getTemporaryPath() != null) {
            UUID uuid = UUID.randomUUID();
            String randomTmpName = "TMP-" + uuid.toString() + targetName;
            File f = new File(MelritiaConfiguration.getInstance().getTemporaryPath(), randomTmpName);
            writeStreamToFile(in, f);
            path = f.getAbsolutePath();
        } else {
            File f = File.createTempFile("TMP-", targetName);
            writeStreamToFile(in, f);
            path = f.getAbsolutePath();
        }
        return path;
    }

    /**
     * Copies in 1024-byte chunks until read returns no more data. Both streams are closed, also
     * when the copy fails.
     */
    private static void writeStreamToFile(InputStream in, File f) throws IOException {
        try (InputStream input = in; FileOutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Returns false on any extraction or load failure, so the caller can fall back to loading by
     * library name from the library path.
     */
    static boolean loadLibraryFromJar() {
        try {
            // The extracted copy ends in .melritia.tmp, and the finally block removes it from
            // disk.
            String path = extractFileFromJar(getTargetPlatformJni(), ".melritia.tmp");
            System.load(path);
            // This is set only after System.load returns.
            _connPath = path;
        } catch (Exception ex) {
            return false;
        }
        finally {
            // the extracted library is no longer needed on disk once loaded
            if (_connPath != null) {
                File f1 = new File(_connPath);
                f1.delete();
            }
        }
        return true;
    }

    /**
     * For example, os.arch "x86" gives "sjc.melritia." plus the runtime, and "amd64" gives
     * "sjc64.melritia." plus the runtime.
     */
    private static String getTargetPlatformJni() {
        String architecture = System.getProperty("os.arch");
        if (architecture.contains("64")) {
            return "sjc64.melritia." + _dotNetRuntime;
        }

        return "sjc.melritia." + _dotNetRuntime;
    }

    /**
     * Replaces the protocol used by ProcessCommand and both callback methods. Unlike the first
     * constructor, it does not call setConnection on the protocol.
     */
    @Override
    public void setProtocol(IProtocol protocol) {
        _protocol = protocol;
    }

    /**
     * Returns the protocol's result for a callback, whereas ExecuteCallBack discards it.
     */
    @Override
    public Object ExecuteCallBackWithResult(Object command) {
        return _protocol.processCommandWithResult(command);
    }
}
