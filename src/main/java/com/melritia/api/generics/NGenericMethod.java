package com.melritia.api.generics;

import com.melritia.MelritiaException;
import com.melritia.api.NType;
import com.melritia.api.explicitInterfaces.NExplicitInterfaceMethod;
import com.melritia.internal.IGateway;

/**
 * This class is used to invoke generic methods.
 */
public class NGenericMethod {

    private String oid;
    private IGateway gatewayManager;
    /**
     * Passed unchanged to every invoke and to explicitInterface.
     */
    private NType[] generics;

    /**
     * Constructor for creating generic method
     * @param gm GatewayManager instance
     * @param objectId Object ID
     * @param genericTypes Types of the generic arguments
     */
    public NGenericMethod(IGateway gm, String objectId, NType[] genericTypes) {
        this.gatewayManager = gm;
        this.oid = objectId;
        this.generics = genericTypes;
    }

    /**
     * This method is used to invoke generic methods which have no arguments
     * @param methodName Name of the method which will be invoked
     * @param <T> Type of the return value parameter
     * @return Returned value from invoked method
     * @throws MelritiaException if something goes wrong
     */
    public <T> T invoke(String methodName) throws MelritiaException {
        // The cast is unchecked, so a mismatched T fails only where the caller uses the returned
        // value.
        return (T) gatewayManager.invokeGenericMethod(methodName, generics, oid);
    }

    /**
     * This method is used to invoke generic methods
     * @param methodName Name of the method which will be invoked
     * @param parameters Parameters for the method
     * @param <T> Type of the return value parameter
     * @return Returned value from invoked method
     * @throws MelritiaException if something goes wrong
     */
    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        return (T) gatewayManager.invokeGenericMethod(methodName, generics, parameters, oid);
    }

    /**
     * This method is used to create explicit interface generic method executor
     * @param interfaceName Name of the explicit interface
     * @return NExplicitInterfaceMethod instance
     */
    public NExplicitInterfaceMethod explicitInterface(String interfaceName) {
        // Carrying the generic types over means the returned executor takes its generic gateway
        // path unless generics is null.
        return new NExplicitInterfaceMethod(gatewayManager, oid, interfaceName, generics);
    }
}
