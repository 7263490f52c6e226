/*
 * Builds the engine, protocol and connection in that order, each wrapping the previous one, and
 * passes each incoming command to the connection.
 */
package com.melritia.internal;

public class Gateway {

    private IEngine engine;
    private IConnection connection;
    private IProtocol protocol;
    private static boolean initialized = false;

    public static boolean IsInitialized() {
        return initialized;
    }

    public Gateway() {
        // The flag is set before the parts are built, so IsInitialized reports true even if
        // construction then throws.
        Gateway.initialized = true;
        this.engine = new JvmEngine();
        this.protocol = new BinaryStreamProtocol(engine);
        this.connection = new JniConnection(protocol);
    }

    public Object processCommandBinary(Object commandBytes) {
        return connection.ProcessCommand(commandBytes);
    }

}
