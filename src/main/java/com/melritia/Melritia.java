package com.melritia;

import com.melritia.api.INEventListener;
import com.melritia.api.NAssembly;
import com.melritia.api.NEnum;
import com.melritia.api.NObject;
import com.melritia.api.NType;
import com.melritia.internal.ConnectionType;
import com.melritia.internal.Gateway;
import com.melritia.internal.GatewayManager;
import com.melritia.internal.IGateway;
import com.melritia.internal.MelritiaConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The Melritia class allows you to bridge between Java and .NET.
 */
public class Melritia {

    /**
     * Null until initialize runs. Several setters refuse changes once it is set.
     */
    private static IGateway gatewayManager = null;
    /**
     * A relative directory, resolved against the working directory.
     */
    private static String licDirPath = ".\\";
    private static Boolean useHardwareKey = false;
    private static String activationRelay;
    private static String activationRelaySignature;
    private static Boolean usePrimitiveArrays = false;
    /**
     * The default runtime. Combined with STA it is rejected by initialize.
     */
    private static MelritiaFramework runtime = MelritiaFramework.v35;
    private static MelritiaApartmentState currentApartmentState = MelritiaApartmentState.MTA;
    private static Boolean usePrivateHandleFields = false;
    private static Boolean useLegacyExceptions = false;
    /**
     * Each entry receives the state and licence string from the .NET activation notifier event
     * hooked up in initialize.
     */
    private static ArrayList<MelritiaActivationStateListener> activationStateListeners = new ArrayList<MelritiaActivationStateListener>();

    // Applies the settings from melritia.xml and activates automatically when a valid configuration is found
    static {
        if (!Gateway.IsInitialized()) {
            MelritiaConfiguration config = MelritiaConfiguration.getInstance();
            if (config.getConfigurationFoundAndValid()) {
                try {
                    MelritiaFramework dotNetRuntime = convertDotNetRuntime(config.getFramework());
                    MelritiaApartmentState apartmentState = convertApartmentState(config.getApartmentState());
                    licDirPath = config.getLicenseDirectory();
                    activationRelay = config.getActivationRelay();
                    activationRelaySignature = config.getActivationRelaySignature();
                    setUseLegacyExceptions(config.getUseLegacyExceptions());
                    // Must come before activate because activate creates the gateway, and
                    // setApartmentState throws once the gateway exists.
                    setApartmentState(apartmentState);
                    activate(config.getEmail(), config.getLicencekey(), config.getProxyHost(),
                            config.getProxyUsername(), config.getProxyPassword(), config.getProxyDomain(),
                            dotNetRuntime, activationRelay);
                    // Runs after activate because gatewayManager is null until activate
                    // initializes it.
                    for (String reference : config.getReferences()) {
                        gatewayManager.loadAssembly(reference);
                    }
                    // setDependencyPath creates a .NET helper object, so it also needs the gateway
                    // that activate created.
                    for (String dependencyKey : config.getDependenciesPaths().keySet()) {
                        setDependencyPath(dependencyKey, config.getDependenciesPaths().get(dependencyKey));
                    }
                } catch (MelritiaException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static void addActivationStateListener(MelritiaActivationStateListener toAdd) {
        activationStateListeners.add(toAdd);
    }

    public static void showWelcomeMessage() {
        System.out.println("--------------------------------------------------------");
        System.out.println("Welcome to Melritia JAVA to .NET Bridge");
        System.out.println("Version: " + Package.getPackage("com.melritia").getSpecificationVersion());
        System.out.println("Implementation Version: " + Package.getPackage("com.melritia").getImplementationVersion());
        System.out.println("--------------------------------------------------------");
        MelritiaConfiguration config = MelritiaConfiguration.getInstance();
        if (config.getConfigurationFoundAndValid()) {
            System.out.println("Configuration file 'melritia.xml': detected.");
            System.out.println("Reference libraries specified in configuration file:");

            for (String reference : config.getReferences()) {
                System.out.println("> " + reference);
            }
            System.out.println("Dependency paths specified in configuration file:");

            for (String dependencyKey : config.getDependenciesPaths().keySet()) {
                System.out.println("> " + dependencyKey + " [" + config.getDependenciesPaths().get(dependencyKey) + "]");
            }
            System.out.println("Proxy Host:" + config.getProxyHost());
            System.out.println("Proxy Username:" + config.getProxyUsername());
            // The password is masked. "null" is printed when none is configured.
            System.out.println("Proxy Password:" + (config.getProxyPassword() == null ? null : "********"));
            System.out.println("Proxy Domain:" + config.getProxyDomain());
        } else {
            System.out.println("Configuration file 'melritia.xml': not detected.");
        }
        System.out.println("--------------------------------------------------------");
        // Reports "initialized" whenever the gateway exists, whether or not activation succeeded.
        if (gatewayManager == null) {
            System.out.println("State: Melritia is not initialized");
        } else {
            System.out.println("State: Melritia is initialized");
            System.out.println("Communication channel: JNI Binary Protocol");
            System.out.println("Loaded .NET Framework: " + runtime.toString());
            System.out.println("Use legacy exceptions: " + useLegacyExceptions);
            System.out.println("Use private handle fields: " + usePrivateHandleFields);
            System.out.println("Activation Relay: " + activationRelay);
            System.out.println("Activation Relay Signature: " + activationRelaySignature);
            System.out.println("Loaded apartment state: " + currentApartmentState.toString());
            System.out.println("VC++ Runtime: " + getVcPlusPlusRuntime());

        }
        System.out.println("--------------------------------------------------------");
        System.out.println("Vendor: Example Vendor");
        System.out.println("Product: Melritia " + Package.getPackage("com.melritia").getSpecificationVersion());
        System.out.println("Url: http://www.vendor.example");
        System.out.println("Support: support@vendor.example");
        System.out.println("Download: http://www.vendor.example/download/");
        System.out.println("--------------------------------------------------------");
    }

    /**
     * Sets whether private handle fields should be used.
     *
     * @param value - if set to <b>true</b> private handle fields are used
     * @see com.melritia.api.NObject NObject
     */
    public static void setUsePrivateHandleField(boolean value) {

        Melritia.usePrivateHandleFields = value;
    }

    /**
     * Sets whether private handle fields should be used, together with the name of the handle field.
     *
     * @param value      if set to <b>true</b> private handle fields are used
     * @param handleName name of the private handle field
     * @see com.melritia.api.NObject NObject
     */
    public static void setUsePrivateHandleField(boolean value, String handleName) {

        // The handle name goes into the configuration singleton. The flag is stored here.
        MelritiaConfiguration.getInstance().setPrivateHandleName(handleName);
        Melritia.usePrivateHandleFields = value;
    }

    /**
     * Sets the activation relay server and its signature.
     *
     * @param url          The URL of the activation relay server.
     * @param relaySecret  The signature of the activation relay server.
     */
    public static void setActivationRelay(String url, String relaySecret) {
        activationRelay = url;
        activationRelaySignature = relaySecret;
    }

    /**
     * Sets whether the legacy exception handling is used.
     *
     * @param value - if <b>true</b> the legacy exception handling is on
     */
    public static void setUseLegacyExceptions(boolean value) {
        useLegacyExceptions = value;
    }

    /**
     * Gets whether the legacy exception handling is used.
     *
     * @return <b>true</b> if the legacy exception handling is on
     */
    public static boolean getUseLegacyExceptions() {
        return useLegacyExceptions;
    }

    /**
     * Sets a custom identifier which is passed on activation.
     *
     * @param customId - your custom value
     */
    public static void setCustomId(String customId) {

        MelritiaConfiguration.getInstance().setCustomId(customId);
    }

    /**
     * Gets a value indicating whether Melritia uses primitive arrays.
     *
     * @return <b>true</b> if Melritia uses primitive arrays
     */
    public static boolean getUsePrimitiveArrays() {
        return usePrimitiveArrays;
    }

    /**
     * Sets a value indicating whether Melritia uses primitive arrays.
     *
     * @param usePrimitiveArrays - True if Melritia should use primitive arrays
     */
    public static void setUsePrimitiveArrays(boolean usePrimitiveArrays) {
        Melritia.usePrimitiveArrays = usePrimitiveArrays;
    }

    /**
     * Value indicating whether private handle fields are used.
     *
     * @return <b>true</b> if private handle fields are used
     */
    public static boolean getUsePrivateHandleField() {
        return usePrivateHandleFields;
    }

    /**
     * Activates Melritia with the default user name.
     *
     * @param email         - Email the licence is registered to.
     * @param activationKey Licence key.
     * @param framework .NET Framework version which should be loaded into the address space of current process.
     * @return <b>true</b> if activation ended successfully.
     * @throws MelritiaException Thrown when Melritia has already been initialized or activation fails.
     */
    public static boolean activate(String email, String activationKey, MelritiaFramework framework) throws MelritiaException {
        // The short overloads use the fixed user name "Melritia User", no proxy, and the relay set
        // by setActivationRelay or melritia.xml.
        return activate("Melritia User", email, activationKey, null, null, null, null, framework, Melritia.activationRelay);
    }

    /**
     * Activates Melritia with the default user name and the OEM email.
     *
     * @param oemActivationKey - OEM licence key.
     * @param framework        .NET Framework version which should be loaded into the address space of current process.
     * @return <b>true</b> if activation ended successfully.
     * @throws MelritiaException Thrown when Melritia has already been initialized or activation fails.
     */
    public static boolean activate(String oemActivationKey, MelritiaFramework framework) throws MelritiaException {
        // The OEM licence is tied to a fixed email rather than a caller-supplied one.
        return activate("Melritia User", "oem@melritia.com", oemActivationKey, null, null, null, null, framework, Melritia.activationRelay);
    }

    /**
     * Checks whether Melritia has been initialized.
     *
     * @return true if Melritia has been initialized, false otherwise
     */
    public static boolean isActivated() {
        if (gatewayManager != null) {
            return true;
        }
        return false;
    }

    /**
     * Activates Melritia with the default user name, using the given proxy.
     *
     * @param email           - Email the licence is registered to.
     * @param activationKey   Licence key.
     * @param proxyAddress    Proxy address which will be used during the activation process.
     * @param framework       .NET Framework version which should be loaded into the address space of current process.
     * @return <b>true</b> if activation ended successfully.
     * @throws MelritiaException Thrown when Melritia has already been initialized or activation fails.
     */
    public static boolean activate(String email, String activationKey, String proxyAddress, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", email, activationKey, proxyAddress, null, null, null, framework, Melritia.activationRelay);
    }

    /**
     * Activates Melritia with the default user name, using the given proxy and proxy credentials.
     *
     * @param email         - Email the licence is registered to.
     * @param activationKey Licence key.
     * @param proxyAddress  Proxy address which will be used during the activation process.
     * @param proxyUser     Username which will be authenticated on the proxy server.
     * @param proxyPassword Password of the user which will be authenticated on the proxy server.
     * @param framework     .NET Framework version which should be loaded into the address space of current process.
     * @return <b>true</b> if activation ended successfully.
     * @throws MelritiaException Thrown when Melritia has already been initialized or activation fails.
     */
    public static boolean activate(String email, String activationKey, String proxyAddress, String proxyUser, String proxyPassword, MelritiaFramework framework) throws MelritiaException {
        return activate("Melritia User", email, activationKey, proxyAddress, proxyUser, proxyPassword, null, framework, Melritia.activationRelay);
    }

    /**
     * Activates Melritia with the default user name, using the given proxy settings.
     *
     * @param email         - Email the licence is registered to.
     * @param activationKey Licence key.
     * @param proxyAddress  Proxy address which will be used during the activation process.
     * @param proxyUser     Username which will be authenticated on the proxy server.
     * @param proxyPassword Password of the user which will be authenticated on the proxy server.
     * @param proxyDomain   Name of the proxy domain.
     * @param runtime       .NET Framework version which should be loaded into the address space of current process.
     * @param activationRelay The URL of the activation relay server.
     * @return <b>true</b> if activation ended successfully.
     * @throws MelritiaException Thrown when Melritia has already been initialized or activation fails.
     */
    public static boolean activate(String email, String activationKey, String proxyAddress, String proxyUser, String proxyPassword, String proxyDomain, MelritiaFramework runtime, String activationRelay) throws MelritiaException {
        return activate("Melritia User", email, activationKey, proxyAddress, proxyUser, proxyPassword, proxyDomain, runtime, activationRelay);
    }

    /**
     * Sets the apartment state used when Melritia is initialized.
     *
     * @param apartmentState - MTA or STA.
     * @throws MelritiaException Thrown while trying to set the apartment state after Melritia has been initialized.
     */
    public static void setApartmentState(MelritiaApartmentState apartmentState) throws MelritiaException {
        // The apartment state is applied only when the gateway is created, so later changes would
        // have no effect.
        if (gatewayManager != null) {
            throw new MelritiaException("melriTia has already been initialized. You cannot modify apartment state after initializing melriTia. Call 'setApartmentState' as first reference to melriTia or if you are using melritia.xml configuration file use 'settings/apartmentState' option");
        }
        currentApartmentState = apartmentState;
    }

    /**
     * Specifies temporary directory which Melritia should use.
     *
     * @param temporaryPath Full path to the directory which melritia should use.
     */
    public static void setTemporaryPath(String temporaryPath) {
        MelritiaConfiguration.getInstance().setTemporaryPath(temporaryPath);
    }

    /**
     * Specifies directory where license files should be saved.
     *
     * @param licenseDirectory License directory
     */
    public static void setLicenseDirectory(String licenseDirectory) {
        // Read by activate and extractFileFromJar. Set it before activate to take effect.
        licDirPath = licenseDirectory;
    }

    /**
     * Sets whether the hardware key module is used. Has to be called before calling 'activate'.
     * @param isHardwareKeyUsed - true to extract and use the hardware key module (default false)
     * @throws MelritiaException Thrown while trying to call this method after Melritia has been initialized.
     */
    public static void setUseHardwareKey(boolean isHardwareKeyUsed) throws MelritiaException {
        // activate reads this flag right after creating the gateway, so it must be set before
        // then.
        if (gatewayManager != null) {
            throw new MelritiaException("This method must be called before calling 'activate'.");
        }
        useHardwareKey = isHardwareKeyUsed;
    }

    // Properties
    public static MelritiaFramework getFramework() {
        return runtime;
    }

    /**
     * Loads the specified .NET assembly to the address space of your current Java process.
     *
     * @param assemblyName - Name or path of assembly which should be loaded.
     * @return Assembly representation which holds a pointer to .NET assembly object
     * @throws MelritiaException Thrown when the assembly cannot be loaded.
     */
    public static NAssembly reference(String assemblyName) throws MelritiaException {
        // Every entry point that calls initialize creates the gateway on first use. Calling
        // reference, New or getType before activate makes a later activate throw "already
        // initialized". setApartmentState and setUseHardwareKey then throw as well.
        Melritia.initialize();
        return gatewayManager.loadAssembly(assemblyName);
    }

    /**
     * Loads one or more .NET assemblies.
     *
     * @param assemblyName - Names or full paths to the assemblies which should be loaded.
     * @throws MelritiaException Thrown when an assembly cannot be loaded.
     */
    public static void addReference(String... assemblyName) throws MelritiaException {
        Melritia.initialize();
        for (String assembly : assemblyName) {
            gatewayManager.loadAssembly(assembly);
        }
    }

    /**
     * Adds an assembly from a byte array.
     *
     * @param assemblyName             - Name of the assembly.
     * @param dotNetAssemblyByteArray An array of bytes from which the assembly can be loaded.
     * @throws MelritiaException Thrown when there is a problem with loading the assembly from the byte array.
     */
    public static void addReference(String assemblyName, byte[] dotNetAssemblyByteArray) throws MelritiaException {
        Melritia.initialize();
        // Converting from primitive byte[] to boxed Byte[]
        Byte[] bytesConverted = new Byte[dotNetAssemblyByteArray.length];
        for (int i = 0; i < dotNetAssemblyByteArray.length; i++) {
            bytesConverted[i] = dotNetAssemblyByteArray[i];
        }
        gatewayManager.loadAssembly(assemblyName, bytesConverted);
    }

    /**
     * Adds an assembly from a byte array.
     *
     * @param assemblyName             - Name of the assembly.
     * @param dotNetAssemblyByteArray An array of bytes from which the assembly can be loaded.
     * @throws MelritiaException Thrown when there is a problem with loading the assembly from the byte array.
     */
    public static void addReference(String assemblyName, Byte[] dotNetAssemblyByteArray) throws MelritiaException {
        Melritia.initialize();
        gatewayManager.loadAssembly(assemblyName, dotNetAssemblyByteArray);
    }


    /**
     * Assigns an additional directory where melritia should search for unresolved dependencies.
     *
     * @param partialAssemblyName A short assembly name like 'Newtonsoft.Json'
     * @param dependencyPath Directory to search for the assembly
     * @throws MelritiaException Thrown when the dependency path cannot be registered.
     */
    public static void setDependencyPath(String partialAssemblyName, String dependencyPath) throws MelritiaException {
        // Creating the helper registers the path as a side effect, so the returned object is not
        // kept. This initializes the gateway if needed.
        Melritia.New("SicsClrController.SupportingLibs.DependencyPathsHelper", partialAssemblyName, dependencyPath, true);
    }

    /**
     * Disposes the gateway
     */
    public static void Dispose() {
        // Requires an initialized gateway because gatewayManager is null before. The field is not
        // cleared, so isActivated still returns true afterwards.
        gatewayManager.Dispose();
    }

    /**
     * Behaves the same as New(String).
     */
    public static NObject create(String typeName) throws MelritiaException {
        initialize();
        NType type = getType(typeName);
        return gatewayManager.createInstance(type.getOid());
    }


    public static NObject create(String typeName, Object... args) throws MelritiaException {
        initialize();
        NType type = getType(typeName);
        return gatewayManager.createInstance(args, type.getOid());
    }

    /**
     * Create an instance of a class using the parameterless constructor.
     *
     * @param typeName Full name of the class from which you want to create an instance
     * @return Returns a newly created instance the class
     * @throws MelritiaException If there is no class which matches a given name
     */
    public static NObject New(String typeName) throws MelritiaException {
        // getType initializes too. The extra call is harmless because initialize is idempotent.
        initialize();
        NType type = getType(typeName);
        return gatewayManager.createInstance(type.getOid());
    }

    /**
     * Create an instance of a class using the constructor matching the given arguments.
     *
     * @param typeName Full name of the class from which you want to create an instance
     * @param args     Array of parameters which should be passed to the constructor
     * @return Returns a newly created instance the class
     * @throws MelritiaException If there is no class which matches a given name
     */
    public static NObject New(String typeName, Object... args) throws MelritiaException {
        initialize();
        NType type = getType(typeName);
        return gatewayManager.createInstance(args, type.getOid());
    }

    /**
     * Loads .NET class
     *
     * @param typeName Full name of a class which should be loaded to your current address space.
     * @return Melritia reference to a class which can be used for reflection like operations or for creating new instances
     * @throws MelritiaException If there is no class which matches a given name
     */
    public static NType getType(String typeName) throws MelritiaException {
        initialize();
        return gatewayManager.loadClass(typeName);
    }

    /**
     * Loads .NET genericType class
     *
     * @param typeName     Full name of a class which should be loaded to your current address space.
     * @param genericTypes parameters to create generic type
     * @return Melritia reference to a class which can be used for reflection like operations or for creating new instances
     * @throws MelritiaException If there is no class which matches a given name
     */
    public static NType getType(String typeName, Object... genericTypes) throws MelritiaException {
        initialize();
        return gatewayManager.loadClass(typeName, genericTypes);
    }


    /**
     * Returns the underlying gateway, initializing Melritia if needed.
     * @return the gateway
     * @throws MelritiaException if initialization fails
     */
    public static IGateway getGateway() throws MelritiaException {
        initialize();
        return gatewayManager;
    }

    private static void initialize() throws MelritiaException {
        // A non-null gatewayManager means initialized, which makes repeated calls no-ops. The
        // gateway is created at most once.
        if (gatewayManager == null) {
            // Checked before the gateway exists. STA with the default v35 is rejected, while STA
            // with v40 or v45 passes.
            if (currentApartmentState == MelritiaApartmentState.STA && runtime == MelritiaFramework.v35) {
                throw new MelritiaException("STA apartment state is not supported if .NET Framework 3.5 is selected. Please use " +
                        ".NET Framework 4.0 or higher. " +
                        "Frameworks 4.0 and higher are backward compatible and will allow you to load .NET 3.5 dlls in STA mode.");
            }
            // The apartment state is fixed here and passed as the enum's name.
            gatewayManager = new GatewayManager(ConnectionType.JNI, currentApartmentState.toString());
            gatewayManager.loadAssembly("mscorlib");
            // Listeners are read at event time. One added later gets no earlier notifications.
            INEventListener listener = new INEventListener() {
                public void eventOccurred(Object[] args) {
                    // args[0] is a .NET enum converted by name to MelritiaActivationState, and
                    // args[1] is the licence string. A different payload fails the casts.
                    MelritiaActivationState state = ((NEnum)args[0]).toJavaEnum(MelritiaActivationState.class);
                    String licence = (String) args[1];
                    for(MelritiaActivationStateListener l : activationStateListeners) {
                        l.activationStateUpdated(state, licence);
                    }
                }
            };
            // getType calls initialize again, but gatewayManager is already set at this point, so
            // nothing recurses. The event name must match the .NET event exactly as it is spelled
            // there.
            Melritia.getType("SicsClrController.SupportingLibs.ActivationStateNotifier").getRef("Instance").addEventListener("ActivationSateUpdated", listener);
        }
    }


    private static MelritiaFramework convertDotNetRuntime(String dotNetRuntimeStr) {
        // A null or empty value keeps the current default, which is v35 unless already changed.
        if(dotNetRuntimeStr == null || dotNetRuntimeStr.isEmpty()) {
            return runtime;
        }
        // Needs the exact constant name, for example "v40". An unknown name throws
        // IllegalArgumentException. The catch in the static block handles only MelritiaException,
        // so this escapes the static block.
        return Enum.valueOf(MelritiaFramework.class, dotNetRuntimeStr);
    }

    private static MelritiaApartmentState convertApartmentState(String apartmentStateStr) {
        if(apartmentStateStr == null || apartmentStateStr.isEmpty()) {
            return currentApartmentState;
        }
        return Enum.valueOf(MelritiaApartmentState.class, apartmentStateStr);
    }

    private static boolean activate(String userName,
                                    String email,
                                    String licenceKey,
                                    String proxyAddress,
                                    String proxyUser,
                                    String proxyPassword,
                                    String proxyDomain,
                                    MelritiaFramework runtime,
                                    String relay) throws MelritiaException {
        // Activation can happen only once. This includes the automatic activation from melritia.xml
        // and any earlier lazy initialization.
        if(gatewayManager != null) {
            throw new MelritiaException(
                    "melriTia has already been initialized. Activate method can be called only once. If you are using melritia.xml configuration file you should not call the activate method.");
        }
        // Stored before initialize, which rejects STA together with v35.
        Melritia.runtime = runtime;
        initialize();
        if(useHardwareKey) {
            try {
                // An os.arch containing "64", such as "amd64", selects the 64-bit module. Anything
                // else, such as "x86", selects the other one.
                if(System.getProperty("os.arch").contains("64")){
                    extractFileFromJar("melritia_hk64.lic","melritia_hk.lic");
                } else {
                    extractFileFromJar("melritia_hk86.lic","melritia_hk.lic");
                }
            } catch (IOException e) {
                throw new MelritiaException("Error occurred while trying to extract hardware key module.");
            }
        }
        else {
            // Without the hardware key, a melritia_hk.lic left in the current working directory is
            // removed.
            File f = new File("melritia_hk.lic");
            if(f.exists()) {
                f.delete();
            }
        }

        // The custom id comes from the configuration singleton, as set by setCustomId.
        return gatewayManager.activate(userName, email, licenceKey, proxyAddress, proxyUser, proxyPassword, proxyDomain, licDirPath, relay, activationRelaySignature, MelritiaConfiguration.getInstance().getCustomId());
    }

    private static String getVcPlusPlusRuntime() {
        // Used only for the welcome message. Any runtime without a case here prints "Runtime
        // Unknown".
        switch (runtime) {
            case v35:
                return "vc90 (Visual Studio 2008 C++ Runtime)";
            case v40:
                return "vc100 (Visual Studio 2010 C++ Runtime)";
            case v45:
                return "vc120_XP (Visual Studio 2013 C++ Runtime - XP Compatible)";
            default:
                return "Runtime Unknown";
        }
    }

    private static void extractFileFromJar(String sourceFileName, String targetFileName) throws IOException {
        // The resource is looked up at the jar root. getResourceAsStream returns null if it is
        // absent, and the read below then throws NullPointerException.
        InputStream in = Melritia.class.getResourceAsStream("/" + sourceFileName);
        // Written into the licence directory. FileOutputStream truncates an existing file of that
        // name.
        String path = new File(licDirPath, targetFileName).getAbsolutePath().toString();
        File file = new File(path);
        WeakReference<File> fileRef = new WeakReference<File>(file);
        file = null;
        FileOutputStream out = new FileOutputStream(fileRef.get());
        WeakReference<FileOutputStream> outRef = new WeakReference<FileOutputStream>(out);
        out = null;
        byte[] buf = new byte[1024];
        int len;
        // Copies in chunks of up to 1024 bytes. read returns -1 at end of stream, which ends the
        // loop.
        while ((len = in.read(buf)) > 0) {
            outRef.get().write(buf, 0, len);
        }
        in.close();
        outRef.get().close();
    }


}
