/*
 * Pairs a gateway with the library id of one loaded assembly, so getType resolves type names
 * within that assembly.
 */
package com.melritia.api;

import com.melritia.MelritiaException;
import com.melritia.internal.IGateway;

/**
 * Handle to a .NET assembly loaded into the process.
 */
public class NAssembly {

    private IGateway gatewayManager;
    private Integer libraryId;
    private String name;

    public NAssembly(IGateway gatewayManager, Integer libraryId, String name) {
        this.gatewayManager = gatewayManager;
        this.libraryId = libraryId;
        this.name = name;
    }

    /**
     * Loads a type of this assembly.
     */
    public NType getType(String typeName) throws MelritiaException {
        // Forwards to the loadClass overload that takes a library id. The Integer is unboxed here,
        // so a null id throws NullPointerException.
        return gatewayManager.loadClass(typeName, libraryId);
    }
}
