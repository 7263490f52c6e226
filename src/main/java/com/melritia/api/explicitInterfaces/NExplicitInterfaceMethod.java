package com.melritia.api.explicitInterfaces;

import com.melritia.MelritiaException;
import com.melritia.api.NType;
import com.melritia.internal.IGateway;

/**
 * This class is used to invoke explicit interfaces methods.
 */
public class NExplicitInterfaceMethod {

    private String oid;
    private IGateway gatewayManager;
    private String explicitInterface;

    /**
     * Stays null when the three-argument constructor is used, and invoke relies on that null to
     * choose the non-generic gateway call.
     */
    private NType[] generics;

    /**
     * Constructor for creating explicit interface methods
     * @param gm GatewayManager object
     * @param objectId Object ID
     * @param explicitInterface Explicit interface name
     */
    public NExplicitInterfaceMethod(IGateway gm, String objectId, String explicitInterface) {
        this.gatewayManager = gm;
        this.oid = objectId;
        this.explicitInterface = explicitInterface;
    }

    /**
     * Constructor for creating explicit interface generic methods
     * @param gm GatewayManager object
     * @param objectId Object ID
     * @param explicitInterface Explicit interface name
     * @param genericTypes Types of generic arguments
     */
    public NExplicitInterfaceMethod(IGateway gm, String objectId, String explicitInterface, NType[] genericTypes) {
        this.gatewayManager = gm;
        this.oid = objectId;
        this.explicitInterface = explicitInterface;
        this.generics = genericTypes;
    }

    /**
     * This method is used to invoke explicit interface methods which have no arguments
     * @param methodName Name of the method which will be invoked
     * @param <T> Type of the return value parameter
     * @return Returned value from invoked method
     * @throws MelritiaException if something goes wrong
     */
    public <T> T invoke(String methodName) throws MelritiaException {
        // Only null selects the plain call; an empty generics array still takes the generic path.
        if (generics == null){
            // The cast is unchecked, so a wrong T surfaces only as a ClassCastException where the
            // caller uses the result.
            return (T) gatewayManager.invokeExplicitInterfaceMethod(explicitInterface, methodName, oid);
        }
        return (T) gatewayManager.invokeExplicitInterfaceGenericMethod(explicitInterface, methodName, generics, oid);
    }

    /**
     * This method is used to invoke explicit interface methods
     * @param methodName Name of method to be invoked
     * @param parameters Parameters for the method
     * @param <T> Type of the return value parameter
     * @return Returned value from invoked method
     * @throws MelritiaException if something goes wrong
     */
    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        // A call with just a method name binds to the no-argument overload above, not to this one
        // with an empty array.
        if (generics == null){
            return (T) gatewayManager.invokeExplicitInterfaceMethod(explicitInterface, methodName, parameters, oid);
        }
        return (T) gatewayManager.invokeExplicitInterfaceGenericMethod(explicitInterface, methodName, generics, parameters, oid);
    }

}
