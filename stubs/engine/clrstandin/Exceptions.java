/*
 * STAND-IN for the .NET side of the bridge (not the product's code): the members of a .NET
 * exception (Message, InnerException, StackTrace...), read from a Java exception.
 */
package clrstandin;

/**
 * Maps .NET Exception members onto a Java Throwable's class, message, cause and stack frames.
 */
final class Exceptions {

    private Exceptions() {
    }

    static String message(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : "Exception of type '" + Wire.dotNetName(t.getClass()) + "' was thrown.";
    }

    /** The namespace of the code that threw. */
    static String source(Throwable t) {
        StackTraceElement[] frames = t.getStackTrace();
        if (frames.length == 0) {
            return null;
        }
        String className = frames[0].getClassName();
        return className.contains(".") ? className.substring(0, className.lastIndexOf('.')) : className;
    }

    /** .NET lines "   at Type.Method()", down to the call that the bridge made. */
    static String stackTrace(Throwable t) {
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement frame : t.getStackTrace()) {
            String className = frame.getClassName();
            if (trace.length() > 0 && (className.startsWith("jdk.internal.reflect.") || className.startsWith("java.lang.reflect.")
                    || className.startsWith("com.melritia."))) {
                break;
            }
            trace.append(trace.length() > 0 ? "\r\n" : "").append("   at ").append(className.replace('$', '+'))
                    .append('.').append(frame.getMethodName()).append("()");
        }
        return trace.length() > 0 ? trace.toString() : "   at " + Wire.dotNetName(t.getClass()) + ".ctor()";
    }

    static String toDotNetString(Throwable t) {
        String text = Wire.dotNetName(t.getClass()) + ": " + message(t);
        if (t.getCause() != null) {
            text += " ---> " + toDotNetString(t.getCause()) + "\r\n   --- End of inner exception stack trace ---";
        }
        return text + "\r\n" + stackTrace(t);
    }

    static Object member(Throwable t, String name) {
        switch (name) {
            case "Message":
                return message(t);
            case "InnerException":
                return t.getCause();
            case "HelpLink":
                return null;
            // Unlike .NET, whose Source defaults to the name of the assembly that threw, this
            // gives the top frame's package.
            case "Source":
                return source(t);
            case "StackTrace":
                return stackTrace(t);
            case "HResult":
                return ClrEngine.COR_E_EXCEPTION;
            default:
                return ClrEngine.NO;
        }
    }
}
