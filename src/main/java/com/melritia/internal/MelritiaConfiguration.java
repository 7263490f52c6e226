/*
 * Loads activation, proxy, settings, reference and dependency values from melritia.xml in the
 * working directory into one shared instance that other code queries through getters. Static proxy
 * overrides must be set before the first getInstance call to replace the XML proxy values. When
 * the file is missing or cannot be parsed, the fields keep their defaults, mostly null, and
 * getConfigurationFoundAndValid returns false.
 */
package com.melritia.internal;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazy singleton holding settings read once from melritia.xml.
 */
public class MelritiaConfiguration {

	private String _activationUsername;
	private String _activationLicencekey;
	private String _activationEmail;
	private boolean _configurationFound;
	private List<String> _references;
	private Map<String, String> _dependenciesPaths;

	private String _apartmentState;
	private String _framework;

	/**
	 * Kept unless settings.licenseDirectory is present and non-empty.
	 */
	private String _licDirPath = ".\\";

	private String _activationRelay;
	private String _activationRelaySignature;
	private boolean _useLegacyExceptions;
	private String _temporaryPath = null;
	private String _customId = null;
	/**
	 * Name of the field HandleAccessor reads; it is fetched on every lookup, so
	 * setPrivateHandleName affects later lookups.
	 */
	private String _privateHandleName = "handle";

	private String _proxyHost;
	private String _proxyUsername;
	private String _proxyPassword;
	private String _proxyDomain;

	private static String _proxyHostOverwrite;
	private static String _proxyUsernameOverwrite;
	private static String _proxyPasswordOverwrite;
	private static String _proxyDomainOverwrite;
	/**
	 * Static so it can be set before the instance exists; the constructor checks it once.
	 */
	private static boolean _overwriteProxySettings = false;

	private static MelritiaConfiguration _instance;
	/**
	 * The first call triggers the file read; later calls return the same object without rereading,
	 * so edits to the file after that have no effect.
	 */
	public static MelritiaConfiguration getInstance() {

		if(_instance == null) {
			_instance = new MelritiaConfiguration();
		}
		return _instance;
	}

	/**
	 * Takes effect only if called before the first getInstance and only when melritia.xml exists,
	 * because the constructor reads these values once.
	 */
	public static void OverwriteXMLProxySettings(String host, String username, String password, String domain) {
		_proxyHostOverwrite = host;
		_proxyUsernameOverwrite = username;
		_proxyPasswordOverwrite = password;
		_proxyDomainOverwrite = domain;
		_overwriteProxySettings = true;
	}

	private MelritiaConfiguration() {
		// A relative path, so it resolves against the process's current working directory.
		File configFile = new File("melritia.xml");
		if (configFile.exists()) {
			try {
				XMLConfiguration config = new XMLConfiguration("melritia.xml");

				this._activationLicencekey = config.getString("activation.licencekey");
				this._activationEmail = config.getString("activation.email");
				this._activationRelay = config.getString("activation.relay");
				this._activationRelaySignature = config.getString("activation.relaySignature");
				this._customId = config.getString("activation.customId");

				// When overrides were registered, every XML proxy value is ignored, even ones the
				// override left null.
				if (!_overwriteProxySettings) {
					this._proxyHost = config.getString("activation.proxy.host");
					this._proxyUsername = config.getString("activation.proxy.username");
					this._proxyPassword = config.getString("activation.proxy.password");
					this._proxyDomain = config.getString("activation.proxy.domain");
				} else {
					System.out.println("[Melritia] Detected overwriting proxy settings that will be used instead of XML config.");
					this._proxyHost = _proxyHostOverwrite;
					this._proxyUsername = _proxyUsernameOverwrite;
					this._proxyPassword = _proxyPasswordOverwrite;
					this._proxyDomain = _proxyDomainOverwrite;
				}

				this._apartmentState = config.getString("settings.apartmentState");

				String licDir = config.getString("settings.licenseDirectory");
				// An empty value counts as unset, so the default path is kept.
				if(licDir != null && !licDir.isEmpty()) {
					this._licDirPath = licDir;
				}

				String tempDir = config.getString("settings.temporaryPath");
				if(tempDir != null && !tempDir.isEmpty()) {
					this._temporaryPath = tempDir;
				}

				// Defaults to false when the key is absent.
				this._useLegacyExceptions = config.getBoolean("settings.useLegacyExceptions",false);
				this._framework = config.getString("settings.framework");

				this._configurationFound = true;

				// The list and the dependency map are only created here, so they stay null when
				// the file is absent or parsing fails before this point.
				this._references = new ArrayList<String>();
				Object prop = config.getProperty("references.reference");

				if (prop != null) {
					if (prop instanceof Collection<?>) {
						// property contains several elements
						for (Object reference : (Collection<?>) prop) {
							this._references.add(reference.toString());
						}
					} else {
						// property contains a single element
						this._references.add(prop.toString());
					}
				}

				this._dependenciesPaths = new HashMap<String, String>();
				List<HierarchicalConfiguration> dependencies = config.configurationsAt("dependencies.dependency");
				for (HierarchicalConfiguration dependency : dependencies) {
					// Keyed by dependency name; if two entries share a name the later one wins,
					// and a missing name or path is stored as null.
					this._dependenciesPaths.put(dependency.getString("name"), dependency.getString("path"));
				}

			} catch (ConfigurationException e) {
				// Parse errors are printed and swallowed, leaving the instance usable with default
				// values.
				this._configurationFound = false;
				e.printStackTrace();
				System.out.println("Structure of XML configuration file is incorrect.");
			}
		} else {
			this._configurationFound = false;
		}
	}

	public String getApartmentState() {
		// An unset or empty apartment state falls back to MTA.
		if (this._apartmentState != null && !this._apartmentState.isEmpty()) {
			return this._apartmentState;
		} else {
			return "MTA";
		}
	}

	/**
	 * True only when the file existed and parsed without a ConfigurationException.
	 */
	public boolean getConfigurationFoundAndValid(){
		return this._configurationFound;
	}

	public String getUsername() {
		return this._activationUsername;
	}

	public String getActivationRelay() {
		return _activationRelay;
	}

	public String getActivationRelaySignature() {
		return _activationRelaySignature;
	}

	public String getLicenseDirectory() {
		return _licDirPath;
	}

	public boolean getUseLegacyExceptions() {
		return _useLegacyExceptions;
	}

	public String getLicencekey() {
		return this._activationLicencekey;
	}

	public String getEmail() {
		return this._activationEmail;
	}

	public String getProxyHost() {
		return _proxyHost;
	}

	public String getCustomId() {
		return _customId;
	}

	/**
	 * Setters change only the in-memory instance; melritia.xml is not written.
	 */
	public void setCustomId(String customId) {
		this._customId =  customId;
	}

	public String getProxyUsername() {
		return _proxyUsername;
	}

	public String getProxyPassword() {
		return _proxyPassword;
	}

	public String getProxyDomain() {
		return _proxyDomain;
	}

	public String getTemporaryPath() {
		return _temporaryPath;
	}

	public void setTemporaryPath(String temporaryPath) {
		this._temporaryPath = temporaryPath;
	}

	public List<String> getReferences() {
		return this._references;
	}
	public Map<String, String> getDependenciesPaths() {return this._dependenciesPaths;}
	public String getFramework() {
		return this._framework;
	}

	public String getPrivateHandleName() {
		return _privateHandleName;
	}

	public void setPrivateHandleName(String name) {
		_privateHandleName = name;
	}
}
