package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.explicitInterfaces.NExplicitInterfaceMethod;
import com.melritia.api.generics.NGenericMethod;
import com.melritia.internal.IGateway;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Proxy for a remote .NET object identified by oid. Calls are forwarded through the gateway. Event
 * listeners live in static maps keyed by oid so that gateway callbacks can reach them through the
 * static raise methods.
 */
public class NObject {

    private static ILogger log = new Logger(NObject.class);

    /**
     * The OID.
     */
    private String oid;

    private Boolean delayDispose = false;

    private IGateway gatewayManager;

    private String typeName;

    private AtomicInteger callsInFlight = new AtomicInteger();

    /**
     * The outer key is the oid and the inner key is the event name. Every constructor adds an
     * entry and finalize removes it, on the finalizer thread. Both maps are shared by all
     * instances and synchronized, while the listener methods synchronize only on their own instance.
     */
    private static Map<String, HashMap<String, List<INEventListener>>> actionsListeners = Collections.synchronizedMap(new HashMap<String, HashMap<String, List<INEventListener>>>());
    private static Map<String, HashMap<String, List<INEventWithResultListener>>> actionsWithResultListeners = Collections.synchronizedMap(new HashMap<>());

    /**
     * True for any oid whose NObject has been constructed and not yet finalized, even with no
     * listeners.
     */
    public static boolean hasEvents(String oid) {
        if (actionsListeners.containsKey(oid)) {
            return true;
        } else if (actionsWithResultListeners.containsKey(oid)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets the oid.
     *
     * @return oid
     */
    public String getOid() {
        return oid;
    }

    /**
     * Instantiates a new NObject.
     *
     * @param gatewayManager the gateway manager
     * @param oid            the oid
     * @param typeName       the type name
     */
    public NObject(IGateway gatewayManager, String oid, String typeName) {
        // put replaces an existing entry, so constructing a second NObject for the same oid drops
        // listeners registered through the first.
        actionsListeners.put(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.put(new String(oid), new HashMap<String, List<INEventWithResultListener>>());
        // Captured at construction; decides whether finalize disposes immediately or delayed.
        this.delayDispose = DelayGcContext.getIsInContext();
        this.oid = oid;
        this.gatewayManager = gatewayManager;
        this.typeName = typeName;
    }

    public NObject(IGateway gatewayManager, String oid, Boolean delayDispose, String typeName) {
        actionsListeners.put(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.put(new String(oid), new HashMap<String, List<INEventWithResultListener>>());
        this.delayDispose = delayDispose;
        this.oid = oid;
        this.gatewayManager = gatewayManager;
        this.typeName = typeName;
    }

    /**
     * Instantiates a new NObject.
     *
     * @param fullTypeName the full type name
     * @throws MelritiaException the melritia exception
     */
    protected NObject(String fullTypeName) throws MelritiaException {
        this.delayDispose = DelayGcContext.getIsInContext();
        this.gatewayManager = Melritia.getGateway();
        NType dnt = Melritia.getType(fullTypeName);
        this.oid = this.gatewayManager.createInstanceInternal(null, dnt.getOid());
        this.typeName = fullTypeName;
        // The entries can only be added once the oid has come back from the remote create call.
        actionsListeners.put(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.put(new String(oid), new HashMap<String, List<INEventWithResultListener>>());
    }

    /**
     * Instantiates a new NObject.
     *
     * @param fullTypeName the full type name
     * @param parameters   the parameters
     * @throws MelritiaException the melritia exception
     */
    protected NObject(String fullTypeName, Object... parameters) throws MelritiaException {
        this.delayDispose = DelayGcContext.getIsInContext();
        this.gatewayManager = Melritia.getGateway();
        NType dnt = Melritia.getType(fullTypeName);
        this.oid = this.gatewayManager.createInstanceInternal(parameters, dnt.getOid());
        this.typeName = fullTypeName;
        actionsListeners.put(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.put(new String(oid), new HashMap<String, List<INEventWithResultListener>>());
    }


    /**
     * Gets the value of the field with a given fieldName.
     *
     * @param <T>       the generic type
     * @param fieldName the field name
     * @return the t
     * @throws MelritiaException the melritia exception
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String fieldName) throws MelritiaException {
        try {
            // Every remote call is bracketed by reportUsageInstance and releaseUsage. The release
            // sits in finally, so it runs even when the call throws.
            reportUsageInstance();
            return (T) gatewayManager.getFieldValueWiredCall(fieldName, oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Gets a ref proxy of field with a given fieldName.
     *
     * @param fieldName the field name
     * @return the NObject
     * @throws MelritiaException the melritia exception
     */
    @SuppressWarnings("unchecked")
    public NObject getRef(String fieldName) throws MelritiaException {
        try {
            reportUsageInstance();
            return (NObject) gatewayManager.getFieldValueWiredCall(fieldName, oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Gets field value returned by index.
     *
     * @param <T>   the generic type
     * @param index the index
     * @return the t
     * @throws MelritiaException the melritia exception
     */
    @SuppressWarnings("unchecked")
    public <T> T getIndex(Object index) throws MelritiaException {
        try {
            reportUsageInstance();
            return (T) gatewayManager.getValueByIndexWiredCall(index, oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Sets field value returned by index.
     *
     * @param <T>        the generic type
     * @param index      the index
     * @param fieldValue the field value
     * @return result the t
     * @throws MelritiaException the melritia exception
     */
    @SuppressWarnings("unchecked")
    public <T extends NObject> T setIndex(Object index, Object fieldValue) throws MelritiaException {
        try {
            reportUsageInstance();
            gatewayManager.setValueByIndex(index, fieldValue, oid);
            // Returns this cast to the caller's T; a T other than this object's class fails with
            // ClassCastException at the caller's assignment.
            return (T) this;
        } finally {
            releaseUsage();
        }
    }

    /**
     * Gets field value returned by index.
     *
     * @param index the index
     * @return the NObject
     * @throws MelritiaException the melritia exception
     */
    @SuppressWarnings("unchecked")
    public NObject getIndexRef(Object index) throws MelritiaException {
        try {
            reportUsageInstance();
            return (NObject) gatewayManager.getValueByIndex(index, oid);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Sets the value of the field with a given fieldName.
     *
     * @param fieldName  the field name
     * @param fieldValue the field value
     * @return result the NObject
     * @throws MelritiaException the melritia exception
     */
    @SuppressWarnings("unchecked")
    public NObject set(String fieldName, Object fieldValue) throws MelritiaException {
        try {
            reportUsageInstance();
            gatewayManager.setFieldValue(fieldName, fieldValue, oid);
            return this;
        } finally {
            releaseUsage();
        }
    }

    /**
     * Invokes the method with a given methodName.
     *
     * @param <T>        the generic type
     * @param methodName the method name
     * @return the t
     * @throws MelritiaException the melritia exception
     */
    @SuppressWarnings("unchecked")
    public <T> T invoke(String methodName) throws MelritiaException {
        try {
            reportUsageInstance();
            return (T) gatewayManager.invokeMethod(methodName, oid, typeName);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Invokes the method with a given methodName.
     *
     * @param <T>        the generic type
     * @param methodName the method name
     * @param parameters the parameters
     * @return the t
     * @throws MelritiaException the melritia exception
     */
    @SuppressWarnings("unchecked")
    public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
        try {
            reportUsageInstance();
            return (T) gatewayManager.invokeMethod(methodName, parameters, oid, typeName);
        } finally {
            releaseUsage();
        }
    }

    public NGenericMethod generic(NType... genericTypes) {
        try {
            reportUsageInstance();
            return new NGenericMethod(gatewayManager, oid, genericTypes);
        } finally {
            releaseUsage();
        }
    }

    public NExplicitInterfaceMethod explicitInterface(String interfaceName) {
        try {
            reportUsageInstance();
            return new NExplicitInterfaceMethod(gatewayManager, oid, interfaceName);
        } finally {
            releaseUsage();
        }
    }

    /**
     * Adds new INEventListener to NObject
     *
     * @param eventName     the event name
     * @param eventListener the listener to add
     * @throws MelritiaException the melritia exception
     */
    public synchronized void addEventListener(String eventName, INEventListener eventListener) throws MelritiaException {
        // Assumes the oid entry exists, which holds until finalize. The gateway subscription is
        // requested on every add, including a second listener for the same event.
        log.Debug("Adding event listener for: " + eventName + " on oid: " + oid);
        HashMap<String, List<INEventListener>> listeners = actionsListeners.get(oid);
        if (!listeners.containsKey(eventName)) {
            log.Debug("No event listener added before, creating collection for oid: " + oid);
            listeners.put(new String(eventName), new CopyOnWriteArrayList<INEventListener>());
        }
        log.Debug("Added listener for oid: " + oid);
        listeners.get(eventName).add(eventListener);
        this.gatewayManager.subscribeInstanceEvent(eventName, new String(oid), this);
    }

    /**
     * Adds new INEventWithResultListener to NObject
     *
     * @param eventName     the event name
     * @param eventListener the listener to add
     * @throws MelritiaException the melritia exception
     */
    public synchronized void addEventListener(String eventName, INEventWithResultListener eventListener) throws MelritiaException {
        // Same registration as the plain listener variant, kept in the separate with-result map.
        HashMap<String, List<INEventWithResultListener>> listeners = actionsWithResultListeners.get(oid);
        if (!listeners.containsKey(eventName)) {
            listeners.put(new String(eventName), new CopyOnWriteArrayList<INEventWithResultListener>());
        }
        listeners.get(eventName).add(eventListener);
        this.gatewayManager.subscribeInstanceEventWithResult(eventName, new String(oid), this);
    }

    /**
     * Removes specific INEventListener from NObject
     *
     * @param eventName     the event name
     * @param eventListener the listener to remove
     * @throws MelritiaException the melritia exception
     */
    public synchronized void removeEventListener(String eventName, INEventListener eventListener) throws MelritiaException {
        // Only the local list changes; the gateway subscription stays, so later events reach an
        // empty list. Removing a listener that is not present does nothing.
        log.Debug("Removing event listener for event: " + eventName + " for oid: " + oid);
        HashMap<String, List<INEventListener>> listeners = actionsListeners.get(oid);
        if (listeners.containsKey(eventName)) {
            listeners.get(eventName).remove(eventListener);
        }
    }

    /**
     * Removes specific INEventWithResultListener from NObject
     *
     * @param eventName     the event name
     * @param eventListener the listener to remove
     * @throws MelritiaException if the object has been disposed
     */
    public synchronized void removeEventListener(String eventName, INEventWithResultListener eventListener) throws MelritiaException {
        // A missing entry means finalize has already removed this oid.
        if(!actionsWithResultListeners.containsKey(oid)){
            throw new MelritiaException("Object handling event '"+eventName+"' has been disposed.");
        }
        HashMap<String, List<INEventWithResultListener>> listeners = actionsWithResultListeners.get(oid);
        if (listeners.containsKey(eventName)) {
            listeners.get(eventName).remove(eventListener);
        }
    }


    /**
     * Raises event for the class having listener
     *
     * @param oid       the oid of the object raising the event
     * @param eventName the event name
     * @param arguments the event arguments
     */
    public static void raiseEvent(String oid, String eventName, Object[] arguments) {
        // Called from gateway callbacks. The oid must still have an entry, meaning its NObject has
        // not been finalized. Listeners run in registration order on the calling thread.
        HashMap<String, List<INEventListener>> listeners = actionsListeners.get(oid);
        if (listeners.containsKey(eventName)) {
            // The list is copy-on-write, so listeners added or removed while it runs, by a
            // listener or another thread, take effect from the next event.
            for (INEventListener eventListener : listeners.get(eventName)) {
                eventListener.eventOccurred(arguments);
            }
        }
    }

    /**
     * Raises event with result for the class having listener
     *
     * @param oid       the oid of the object raising the event
     * @param eventName the event name
     * @param arguments the event arguments
     * @return the result of the last listener, or null if there is none
     */
    public static Object raiseEventWithResult(String oid, String eventName, Object[] arguments) {
        // Every listener runs but only the last result survives: three listeners returning 1, 2
        // and null yield null.
        HashMap<String, List<INEventWithResultListener>> listeners = actionsWithResultListeners.get(oid);
        Object result = null;
        if (listeners.containsKey(eventName)) {
            for (INEventWithResultListener eventListener : listeners.get(eventName)) {
                result = eventListener.eventOccurred(arguments);
            }
        }
        return result;
    }

    /**
     * Finalizes the object.
     *
     * @throws Throwable the throwable
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        // The early return also skips super.finalize.
        if (isInUse()) {
            return;
        } else {
            if (delayDispose) {
                this.gatewayManager.delayDisposeObject(oid);
            } else {
                this.gatewayManager.disposeObject(oid);
            }
            // Listener entries are removed after disposal, so hasEvents turns false for this oid.
            actionsListeners.remove(oid);
            actionsWithResultListeners.remove(oid);
        }
        super.finalize();
    }

    /**
     * Clears all listeners of this oid by swapping in empty maps. The entries stay, so add and
     * remove keep working. Nothing is unsubscribed on the gateway, and an oid already removed by
     * finalize is not re-created.
     */
    public void releaseEventsSubscriptions() {
        log.Debug("Releasing events subscriptions for oid: " + oid);
        actionsListeners.replace(new String(oid), new HashMap<String, List<INEventListener>>());
        actionsWithResultListeners.replace(new String(oid), new HashMap<String, List<INEventWithResultListener>>());
    }

    private void reportUsageInstance() {
        callsInFlight.incrementAndGet();
    }

    private void releaseUsage() {
        callsInFlight.decrementAndGet();
    }

    /**
     * True while a call on this object is under way, so finalize does not dispose it then.
     */
    private Boolean isInUse() {
        return callsInFlight.get() > 0;
    }

}
