/*
 * Brings a remote exception's details into Java: its ToString text, message, source, help link,
 * HResult, type name and raw stack-trace text, plus the oid and gateway needed to read more of its
 * fields. The constructor parses the remote stack text into frames and places them ahead of the
 * Java frames, so a printed trace shows the remote call path first. getInnerException reads the
 * InnerException field through the gateway and builds another NException from its properties, so a
 * chain can be walked one level per call.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.internal.IGateway;

import java.util.Arrays;

public class NException extends MelritiaException {

    private static final long serialVersionUID = 316370451023445794L;

    private String oid;
    private IGateway gatewayManager;
    private int hresult;
    private String helpLink;
    private String message;
    private String source;
    private String stackTrace;
    private String exceptionTypeName;
    private String exceptionString;

    public NException(IGateway gatewayManager, String exceptionString, String oid, String helpLink, String message, String source, String stackTrace, int hresult, String exceptionTypeName) {
        // The full ToString text goes to the superclass, while getMessage returns only the remote
        // Message.
        super(exceptionString);
        this.hresult = hresult;
        this.helpLink = helpLink;
        this.exceptionString = exceptionString;
        this.message = message;
        this.source = source;
        this.stackTrace = stackTrace;
        this.exceptionTypeName = exceptionTypeName;
        this.oid = oid;
        this.gatewayManager = gatewayManager;
        StackTraceElement[] javaTrace = this.getStackTrace();
        // getRemoteStackTrace parses this.stackTrace, so it must run after that field is assigned.
        StackTraceElement[] remoteTrace = this.getRemoteStackTrace();
        // With 2 remote and 5 Java frames, slots 0–1 hold the remote frames and slots 2–6 the Java
        // ones.
        StackTraceElement[] mergedTrace = new StackTraceElement[javaTrace.length + remoteTrace.length];
        for (int i = 0; i < remoteTrace.length; i++) {
            mergedTrace[i] = remoteTrace[i];
        }
        for (int i = 0; i < javaTrace.length; i++) {
            mergedTrace[i + remoteTrace.length] = javaTrace[i];
        }
        this.setStackTrace(mergedTrace);
    }

    public String getExceptionString() {
        return exceptionString;
    }

    public int getHResult() {
        return hresult;
    }

    public String getHelpLink() {
        return helpLink;
    }

    /**
     * This returns the remote Message field, not the ToString text passed to the superclass.
     */
    public String getMessage() {
        return message;
    }

    public String getSource() {
        return source;
    }

    public String getStackTraceAsString() {
        return stackTrace;
    }

    public String getExceptionTypeName() {
        return exceptionTypeName;
    }

    /**
     * Returns null when the type lookup fails, after printing the error.
     */
    public NType getExceptionType() {
        try {
            return Melritia.getType(exceptionTypeName);
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
        return null;
    }

    public NException getInnerException() {
        try {
            // A null field means there is no inner exception.
            NObject ie = this.getRef("InnerException");
            if (ie == null) return null;
            // The same gateway is passed on, so the inner exception can read its own fields in
            // turn.
            return new NException(
                    this.gatewayManager,
                    (String) ie.invoke("ToString"),
                    ie.getOid(),
                    (String) ie.get("HelpLink"),
                    (String) ie.get("Message"),
                    (String) ie.get("Source"),
                    (String) ie.get("StackTrace"),
                    (int) ie.get("HResult"),
                    (String) ((NObject) ie.invoke("GetType")).get("FullName")
            );
        } catch (MelritiaException e1) {
            // Any failure while reading the inner exception's properties gives null instead of
            // throwing.
            e1.printStackTrace();
        }
        return null;
    }

    public NObject getRef(String fieldName) throws MelritiaException {
        return (NObject)this.gatewayManager.getFieldValueWiredCall(fieldName, oid);
    }

    private StackTraceElement[] getRemoteStackTrace() {
        // Splits on CRLF, LF or CR, giving one element per frame line. An exception that was never
        // thrown has no stack trace, and so no remote frames.
        String[] lines = stackTrace == null ? new String[0] : stackTrace.split("\\r\\n|\\n|\\r");
        StackTraceElement[] result = new StackTraceElement[lines.length];
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A frame line contains "at ", then a dot, then "(". "   at A.B.Run() in C:\B.cs:line 5"
            // gives class "A.B" and method "Run"; the file name is null and the line number is 0.
            // Other lines, such as "--- End of stack trace from previous location ---", are left out.
            int start = line.indexOf("at ") + 3;
            // Searching backwards from "(" finds the dot that separates the method name from its
            // class. With no "(" the search starts at -1, the result is -1, and the line is
            // skipped.
            int dot = line.lastIndexOf(".", line.indexOf("("));
            // A start below 3 means "at " was not found, because indexOf returned -1.
            if (start < 3 || dot < start) {
                continue;
            }
            String className = line.substring(start, dot);
            String methodName = line.substring(dot + 1, line.indexOf("("));
            result[count++] = new StackTraceElement(className, methodName, null, 0);
        }
        // The array was sized for every line, so it is trimmed to the frames actually kept.
        return Arrays.copyOf(result, count);
    }

}
