package com.vmware.vcac.platform.service.config;

import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.platform.security.FileCertificateStore;
import com.vmware.vcac.platform.security.ICertificateStore;
import com.vmware.vcac.platform.security.SslCertificateResolver;
import com.vmware.vcac.platform.security.encryption.PropertyEncryptorService;
import com.vmware.vcac.platform.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Wrapper around security.properties file.
 * The configuration data is loaded on demand.
 */
public class ConfigurationData {

    protected static final Logger logger = LoggerFactory.getLogger(ConfigurationData.class);
    /**
     * The scheme is optional, and the host is either a bracketed literal or a run of characters
     * other than slash, space and colon. The port is optional and may be empty ("h:" gives port
     * ""). The query group can only match after a path, so "h:8443/p?q=1" gives host "h", port
     * "8443", path "/p" and query "q=1".
     */
    private static final Pattern PATTERN_HOST_URL = Pattern.compile("((?<scheme>https?)(://))?" +
            "((?<host>(\\[(.*?)\\]" + "|" + "([^/ :]+)))(:(?<port>[0-9]*))?)" +
            "((?<path>/([^?# ]+)?)" + "(\\?(?<query>(.*)?))?)?" // for path and query
            );

    public static final String DEFAULT_SOLUTION_USER = "cafe";
    public static final String DEFAULT_CAFE_CLI_CLIENT = "cafe_cli";

    public static final String SOLUTION_USER_NAME_PROP = "solution.user.prefix";
    public static final String CAFE_CLI_CLIENT_PROP = "cafe.cli.client.prefix";

    public static final String SOLUTION_USER_CLIENT_ID = "csp.solution.user.clientid";
    public static final String SOLUTION_USER_SECRET = "csp.solution.user.secret";

    public static final String SECURITY_PROPERTIES = "security.properties";
    public static final String USERS_PROPERTIES = "solution-users.properties";

    public static final String VMIDENTITY_WEBSSO_CERTIFICATE_ALIAS = "certificate.store.websso.alias";
    public static final String VMIDENTITY_ADMIN_HOST = "vmidentity.websso.host";
    public static final String VMIDENTITY_SYSTEM_TENANT = "vmidentity.websso.tenant";
    public static final String DEFAULT_TENANT_ADMINISTRATOR = "administrator";
    public static final String LOCAL_USERS_STORE_NAME = "vsphere.local";

    public static final String HORIZON_SSO_ADMIN_HOST = "horizon.websso.host";

    public static final String SSO_PROVIDER = "sso.provider";
    public static final String SSO_PROVIDER_SSO2 = "vmidentity";
    public static final String SSO_PROVIDER_HORIZON = "horizon";

    private static final String CERTIFICATE_STORE_PASSWORD = "certificate.store.password";

    private static final String CERTIFICATE_STORE_FILE = "certificate.store.file";

    private static final String SSL_CERTIFICATE_STORE_FILE_SYS_PROP = "javax.net.ssl.trustStore";

    private static final String SSL_CERTIFICATE_STORE_PASSWORD_SYS_PROP = "javax.net.ssl.trustStorePassword";

    public static final String SSL_CSP_CERTIFICATE_ALIAS_SYS_PROP = "certificate.store.ssl.alias";

    public static final String SSL_SERVICE_CERTIFICATE_ALIAS_SYS_PROP = "certificate.store.ssl.service.alias";

    public static final String CSP_COMPONENT_REGISTRY_CERTIFICATE_HANDLE = "csp.component.registry.ssl.alias";

    public static final String RABBITMQ_CERTIFICATE_ALIAS_SYS_PROP = "certificate.store.ssl.rabbit.alias";

    public static final String CSP_COMPONENT_REGISTRY_URL = "csp.component.registry.url";

    public static final String CSP_HOST_AND_PORT = "csp.host";

    public static final String VA_HOST = "va.hostname";
    public static final String VA_LISTEN_ADDRESS = "va.listenaddress";

    public static final String CSP_ENCRYPTION_KEY_FILE = "csp.encryption.key.file";

    public static final String ENABLE_FEATURE_PROPERTY = "vcac.enabled.features";
    public static final String ENABLE_FEATUREPROPERTY_FILE = "vcac.enabled.features.properties";
    protected static final String ENABLE_FEATURE_FILE_RELOAD_PROP_NAME = "vcac.enabled.features.properties.reload.time.millis";
    protected static final String UPGRADE_IN_PROGRESS_FEATURE_NAME = "vmware.vra.upgrade.on";

    public final static String DEFAULT_SYSTEM_LOCALE_PROP_NAME = "default.supported.system.locale";

    public static final String SECRET_SUFFIX = ".secret";

    public static final String DEFAULT_SYSTEM_LANGUAGE = "en";

    /**
     * Default SSO port when the host string has no port and the provider is not the horizon one.
     */
    public static final int PORT_STS = 7444;

    /**
     * Default SSO port when the horizon provider is selected.
     */
    public static final int PORT_HORIZON = 443;

    public static final String SERVICE_SCHEMA = "service.schema";
    public static final String SERVICE_HOST = "service.host";
    public static final String SERVICE_PORT = "service.port";
    /**
     * Prepended to a service name to find that service's path key, so service "x" reads
     * "service.path.x".
     */
    public static final String SERVICE_PATH_PREFIX = "service.path.";

    /**
     * Plain holder filled by getServiceHostInfo; any field is null when neither its own key nor
     * the csp.host fallback supplies a value.
     */
    public static class ServiceUrlInfo {
        public String schema;
        public String host;
        public String port;
        public String path;
    }

    /**
     * Guards creation of the SSO certificate handle, including the import of a missing
     * certificate.
     */
    private final Object certLoadLock = new Object();

    /**
     * Static because the enabled-features cache it protects is static and shared by all instances.
     */
    private static final Object featuresLoadLock = new Object();

    private Properties                securityProperties;
    private CertificateHandle         sslCertificateHandle;
    private CertificateHandle         cspSslCertificateHandle;
    private ICertificateStore         certificateStore;
    private CertificateHandle         ssoCertificateHandle;
    private File                      securityPropertiesFile;
    private String                    enabledFeaturesPropertiesFilePath;
    private Properties                solutionProperties;
    /**
     * Shared by every instance regardless of which file path each one computed, so whichever
     * caller reloads first after expiry decides the cached contents.
     */
    private static final ExpirableWrapper<Map<String, Boolean>> enabledFeatureSetWrapper = new ExpirableWrapper<>();
    /**
     * Lazily computed from sso.provider; asHorizonSso and asSso2Sso set it directly on their
     * copies to force a mode.
     */
    private Boolean                   isHorizonSso;
    private ConfigurationData         horizonConfigurationData;
    private ConfigurationData         sso2ConfigurationData;

    /**
     * Uses the given properties as they are and never reads a security file, so the
     * enabled-features path comes only from the system property.
     */
    public ConfigurationData(Properties securityProperties) {
        this.securityProperties = securityProperties;
        initEnabledFeaturesFileLocation(null);
    }

    /**
     * Only records the file; its contents are read on first use through init().
     */
    public ConfigurationData(File securityPropertiesFile) {
        this.securityPropertiesFile = securityPropertiesFile;
        initEnabledFeaturesFileLocation(securityPropertiesFile);
    }

    /**
     * Fails with IllegalArgumentException at construction when the security.properties system
     * property is unset.
     */
    public ConfigurationData() {
        this(defaultSecurityPropertiesFile());
    }

    /**
     * A missing sso.provider defaults to the vmidentity value, and the comparison ignores case, so
     * "HORIZON" selects horizon mode. The result is cached after the first call.
     */
    public boolean isHorizonSso() {
        if ( isHorizonSso == null ) {
            String ssoProvider = getProperties().getProperty(SSO_PROVIDER, SSO_PROVIDER_SSO2);
            isHorizonSso = SSO_PROVIDER_HORIZON.equalsIgnoreCase(ssoProvider);
        }
        return isHorizonSso;
    }

    public String getSsoProvider() {
        return isHorizonSso() ? SSO_PROVIDER_HORIZON : SSO_PROVIDER_SSO2;
    }

    /**
     * Returns this when already in horizon mode; otherwise builds one copy that shares this
     * instance's Properties object with the flag forced to true, and reuses that copy on later
     * calls. The copy has no security file, so its solution-user properties are read from the file
     * named by the system property.
     */
    public synchronized ConfigurationData asHorizonSso() {
        if ( horizonConfigurationData == null ) {
            if (isHorizonSso()) {
                horizonConfigurationData = this;
            } else {
                horizonConfigurationData = new ConfigurationData(getProperties());
                horizonConfigurationData.isHorizonSso = true;
            }
        }
        return horizonConfigurationData;
    }

    /**
     * Mirror of asHorizonSso: a shared-Properties copy forced out of horizon mode when this
     * instance is in horizon mode, otherwise this instance itself.
     */
    public synchronized ConfigurationData asSso2Sso() {
        if ( sso2ConfigurationData == null ) {
            if (isHorizonSso()) {
                sso2ConfigurationData = new ConfigurationData(getProperties());
                sso2ConfigurationData.isHorizonSso = false;
            } else {
                sso2ConfigurationData = this;
            }
        }
        return sso2ConfigurationData;
    }

    /**
     * The value can include a port; getSsoSslCertificateHandle parses it with parseHostString.
     */
    public String getSsoHost() {
        String ssoHost = getProperties().getProperty(VMIDENTITY_ADMIN_HOST);
        validateRequiredProperty(ssoHost, VMIDENTITY_ADMIN_HOST, SECURITY_PROPERTIES);
        return ssoHost;
    }

    public int getDefaultSsoPort() {
        return isHorizonSso() ? PORT_HORIZON : PORT_STS;
    }

    public String getCspHost() {
        String cspHost = getProperties().getProperty(CSP_HOST_AND_PORT);
        validateRequiredProperty(cspHost, CSP_HOST_AND_PORT, SECURITY_PROPERTIES);
        return cspHost;
    }

    /**
     * A non-blank system property overrides the file; the result is null when neither supplies a
     * value.
     */
    public String getVaHost() {
        String vaHost = System.getProperty(VA_HOST);

        if (StringUtil.isBlank(vaHost)) {
            vaHost = getProperties().getProperty(VA_HOST);
        }

        return vaHost;
    }

    public String getCspEncryptionKeyFile() {
        String encryptionKeyFile = getProperties().getProperty(CSP_ENCRYPTION_KEY_FILE);
        validateRequiredProperty(encryptionKeyFile, CSP_ENCRYPTION_KEY_FILE, SECURITY_PROPERTIES);
        return encryptionKeyFile;
    }

    /**
     * A blank or missing tenant falls back to vsphere.local.
     */
    public String getDefaultTenant() {
        String defaultTenant = getProperties().getProperty(VMIDENTITY_SYSTEM_TENANT);
        if(StringUtil.isBlank(defaultTenant)) {
            defaultTenant = LOCAL_USERS_STORE_NAME;
        }
        return defaultTenant;
    }

    public String getDefaultTenantAdministratorPrincipal() {
        return String.format("%s@%s", DEFAULT_TENANT_ADMINISTRATOR, getDefaultTenant());
    }

    /**
     * URI.create throws IllegalArgumentException when the configured value is not a valid URI.
     */
    public URI getComponentRegistryUri() {
        String componentRegistryUrl = getProperties().getProperty(CSP_COMPONENT_REGISTRY_URL);
        validateRequiredProperty(componentRegistryUrl, CSP_COMPONENT_REGISTRY_URL, SECURITY_PROPERTIES);
        return URI.create(componentRegistryUrl);
    }

    /**
     * Returns null when the alias key is absent; the handle is built on a fresh SSL store from
     * getSslCertificateStore on every call.
     */
    public CertificateHandle getComponentRegistrySslCertificateHandle() {
        String handle = getProperties().getProperty(CSP_COMPONENT_REGISTRY_CERTIFICATE_HANDLE);
        CertificateHandle certificateHandle = null;

        if (handle != null) {
            certificateHandle = new CertificateHandle(getSslCertificateStore(), handle);
        }
        return certificateHandle;
    }

    /**
     * Prefers the service-specific alias; without it the handle and its caching come from
     * getCspSslCertificateHandle, which requires its own alias key.
     */
    public CertificateHandle getSslCertificateHandle() {
        if (sslCertificateHandle == null) {
            ICertificateStore sslCertStore = getSslCertificateStore();
            String sslServiceCertAlias = getProperties().getProperty(SSL_SERVICE_CERTIFICATE_ALIAS_SYS_PROP);
            if (sslServiceCertAlias != null) {
                sslCertificateHandle = new CertificateHandle(sslCertStore, sslServiceCertAlias);
            } else {
                sslCertificateHandle = getCspSslCertificateHandle();
            }
        }
        return sslCertificateHandle;
    }

    public CertificateHandle getCspSslCertificateHandle() {
        if (cspSslCertificateHandle == null) {
            ICertificateStore sslCertStore = getSslCertificateStore();
            String sslCertAlias = getProperties().getProperty(SSL_CSP_CERTIFICATE_ALIAS_SYS_PROP);
            validateRequiredProperty(sslCertAlias, SSL_CSP_CERTIFICATE_ALIAS_SYS_PROP, SECURITY_PROPERTIES);
            cspSslCertificateHandle = new CertificateHandle(sslCertStore, sslCertAlias);
        }
        return cspSslCertificateHandle;
    }

    /**
     * The null check happens outside the lock, so two first callers can both build a handle. If
     * the alias is not found in the store, the SSO host string is parsed, the certificate
     * presented by that server is imported under the alias, and the handle is rebuilt. An
     * IOException during import becomes a RuntimeException.
     */
    public CertificateHandle getSsoSslCertificateHandle() {
        int ssoDefaultPort = isHorizonSso() ? PORT_HORIZON : PORT_STS;

        if (ssoCertificateHandle == null) {
            String handle = getProperties().getProperty(VMIDENTITY_WEBSSO_CERTIFICATE_ALIAS);
            validateRequiredProperty(handle, VMIDENTITY_WEBSSO_CERTIFICATE_ALIAS, SECURITY_PROPERTIES);
            synchronized (certLoadLock) {
                ssoCertificateHandle = new CertificateHandle(getCertificateStore(), handle);

                if (!ssoCertificateHandle.exists()) {
                    String ssoHost = getSsoHost();
                    Matcher matcher = ConfigurationData.parseHostString(ssoHost);
                    String host = matcher.group("host");
                    String portAsStr = matcher.group("port");
                    // With no port in the host string the provider default applies, for example
                    // 7444 outside horizon mode.
                    int port = (portAsStr != null) ? Integer.parseInt(portAsStr) : ssoDefaultPort;
                    logger.warn("SSO server certificate can't be found on the system. Trying to import certificate from sts server: {} ...",ssoHost);
                    try {
                        getCertificateStore().importCertificate(handle,
                                new SslCertificateResolver(host, port).connect(true)[0]);
                        // Clearing the cached store makes getCertificateStore open the store file
                        // again, so the new handle is built on a store that contains the imported
                        // certificate.
                        certificateStore = null;
                        ssoCertificateHandle = new CertificateHandle(getCertificateStore(), handle);
                    } catch (IOException e) {
                        logger.error("Can't import SSO server certificate from sts server: {}", ssoHost);
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return ssoCertificateHandle;
    }

    public CertificateHandle getCertificateHandleForAlias(String alias) {
        return new CertificateHandle(getCertificateStore(), alias);
    }

    /**
     * For service "x" with service.host unset and csp.host "h:8443", the result has host "h", port
     * "8443" and the path from "service.path.x".
     */
    public ServiceUrlInfo getServiceHostInfo(String serviceName) {
        ServiceUrlInfo serviceUrl = new ServiceUrlInfo();
        serviceUrl.schema = getProperties().getProperty(SERVICE_SCHEMA);
        serviceUrl.host = getServiceHost();
        serviceUrl.port = getServicePort();
        serviceUrl.path = getProperties().getProperty(SERVICE_PATH_PREFIX + serviceName);
        return serviceUrl;
    }

    public String getSolutionUserKey() {
        return getProperties().getProperty(SOLUTION_USER_NAME_PROP, DEFAULT_SOLUTION_USER);
    }

    public String getCafeCliClientKey() {
        return getProperties().getProperty(CAFE_CLI_CLIENT_PROP, DEFAULT_CAFE_CLI_CLIENT);
    }

    public String getCafeCliClientId() {
        String cafeCliClientKey = getCafeCliClientKey();
        return getSolutionProperties().getProperty(cafeCliClientKey);
    }

    /**
     * With the default prefix this yields "cafe-" followed by a random UUID, so repeated calls
     * give distinct names.
     */
    public String generateNewSolutionUserName() {
        return String.format("%s-%s", getSolutionUserKey(), UUID.randomUUID().toString());
    }

    public CertificateHandle getSolutionUserCertificateHanlde() {
        String solutionUserKey = getSolutionUserKey();
        return getCertificateHandleForAlias( solutionUserKey );
    }

    /**
     * Alias "a" gives key "a.secret" in the solution-users file.
     */
    public String getClientSecretKey(String alias) {
        return alias + SECRET_SUFFIX;
    }

    /**
     * The secret is stored encrypted in solution-users.properties and decrypted with the key file
     * named by csp.encryption.key.file.
     */
    private String getClientSecretByAlias(String alias) {
        Assert.isTrue(isHorizonSso(), "This method may not be called if not in Horizon mode");

        String key = getClientSecretKey(alias);
        String encryptedSecret = getSolutionProperties().getProperty(key);

        return getPropertyEncryptorService().decrypt(encryptedSecret);
    }

    /**
     * Two-step lookup: the key is resolved to an alias in the security properties, and the alias
     * is resolved to the client id in the solution-users properties.
     */
    public String getClientId(String key) {
        Assert.isTrue(isHorizonSso(), "This method may not be called if not in Horizon mode");
        String alias = getProperties().getProperty(key);
        return getSolutionProperties().getProperty(alias);
    }

    /**
     * Same alias lookup as getClientId, then reads "<alias>.secret" and decrypts it.
     */
    public String getClientSecret(String key) {
        Assert.isTrue(isHorizonSso(), "This method may not be called if not in Horizon mode");
        String alias = getProperties().getProperty(key);
        return getClientSecretByAlias(alias);
    }

    /**
     * Uses the solution-user prefix (default "cafe") as the alias in the solution-users
     * properties.
     */
    public String getUserClientId() {
        Assert.isTrue(isHorizonSso(), "This method may not be called if not in Horizon mode");
        String solutionUserKey = getSolutionUserKey();
        return getSolutionProperties().getProperty(solutionUserKey);
    }

    public String getUserClientSecret() {
        Assert.isTrue(isHorizonSso(), "This method may not be called if not in Horizon mode");
        String alias = getSolutionUserKey();
        return getClientSecretByAlias(alias);
    }

    public String getDefaultSupportedSystemLocale() {
        return getProperties().getProperty(DEFAULT_SYSTEM_LOCALE_PROP_NAME, DEFAULT_SYSTEM_LANGUAGE);
    }

    /**
     * True only while the upgrade flag's value in the features file parses as true, because the
     * loader keeps only true-valued entries.
     */
    public boolean isUpgradeInProgress() {
        Set<String> enabledFeatures = getEnabledFeatureSet();
        if (enabledFeatures != null) {
            return enabledFeatures.contains(UPGRADE_IN_PROGRESS_FEATURE_NAME);
        }
        return false;
    }

    /**
     * Holds the features lock for the whole read-modify-write, so a concurrent reload cannot
     * replace the cache between the file write and the in-memory removal. The flag is written as
     * "false" rather than deleted, and the loader drops false-valued entries.
     */
    public void finishUpgrade() {
        synchronized (featuresLoadLock) {
            Properties props = new Properties();

            // A missing or unreadable file leaves props empty, so the rewrite below keeps only the
            // flag.
            if (!StringUtil.isNullOrEmpty(enabledFeaturesPropertiesFilePath)) {
                try (InputStream is = new FileInputStream(enabledFeaturesPropertiesFilePath)) {
                    props.load(is);
                } catch (IOException e) {
                    logger.info("Could not load enabled features from properties file '{}', reason '{}'",
                            enabledFeaturesPropertiesFilePath, e.getMessage());
                }
            }
            props.setProperty(UPGRADE_IN_PROGRESS_FEATURE_NAME, Boolean.FALSE.toString());
            // The cached key set is the enabled set, so the flag is removed from it; before the
            // first load there is no cache, and the first load reads the file written below.
            if (enabledFeatureSetWrapper.value != null) {
                enabledFeatureSetWrapper.value.remove(UPGRADE_IN_PROGRESS_FEATURE_NAME);
            }

            // Rewrites the whole file from props, so entries read above are kept and only the flag
            // changes.
            if (!StringUtil.isNullOrEmpty(enabledFeaturesPropertiesFilePath)) {
                try (OutputStream out = new FileOutputStream(enabledFeaturesPropertiesFilePath)) {
                    props.store(out, null);
                } catch (IOException e) {
                    logger.info("Could not update enabled features properties file '{}', reason '{}'",
                            enabledFeaturesPropertiesFilePath, e.getMessage());
                }
            } else {
                logger.info("No enabled features properties file path specified, only in memory upgrade flag was reseted!");
            }
        }
    }

    public Set<String> getEnabledFeatureSet() {
        return getEnabledFeatureSet(enabledFeaturesPropertiesFilePath);
    }

    /**
     * The first check runs without the lock and returns the cache while it is still fresh; the
     * file is then read outside the lock. A missing or unreadable file is logged at info and
     * yields an empty set. The returned key set is a live view of the cached map, so removals made
     * by finishUpgrade are visible to callers that already hold it.
     */
    public static Set<String> getEnabledFeatureSet(String featureSetFileLocation) {
        // The expiration starts at 0, so the first call always reaches the load below.
        if (System.currentTimeMillis() < enabledFeatureSetWrapper.expirationTime) {
            return enabledFeatureSetWrapper.value.keySet();
        }

        Properties props = new Properties();

        if (!StringUtil.isNullOrEmpty(featureSetFileLocation)) {
            try (InputStream is = new FileInputStream(featureSetFileLocation)) {
                props.load(is);
            } catch (IOException e) {
                logger.info("Could not load enabled features from properties file '{}', reason '{}'",
                                featureSetFileLocation, e.getMessage());
            }
        }

        synchronized (featuresLoadLock) {
            // Checked again under the lock so that a reload finished by another thread while this
            // one read the file is not overwritten.
            if (System.currentTimeMillis() < enabledFeatureSetWrapper.expirationTime) {
                return enabledFeatureSetWrapper.value.keySet();
            }

            Map<String, Boolean> features = new ConcurrentHashMap<>();
            for (String propName : props.stringPropertyNames()) {
                // Boolean.parseBoolean accepts only "true" in any case, so "yes", "1" or an empty
                // value count as disabled and are dropped.
                boolean isEnabled = Boolean.parseBoolean(props.getProperty(propName));
                if (isEnabled) {
                    features.put(propName, isEnabled);
                }
            }

            // The map is published before the expiration time, so a thread that sees the new
            // expiration through the volatile field also sees the new map.
            enabledFeatureSetWrapper.value = features;
            // The reload interval comes from a system property in milliseconds and defaults to two
            // minutes, for example 120000 ms.
            enabledFeatureSetWrapper.expirationTime = System.currentTimeMillis()
                    + Long.getLong(ENABLE_FEATURE_FILE_RELOAD_PROP_NAME, TimeUnit.MINUTES.toMillis(2));

            return enabledFeatureSetWrapper.value.keySet();
        }
    }

    /**
     * The system property wins; otherwise the file is enabled-features.properties next to the
     * security file, and with neither the path stays null and feature lookups return an empty set.
     */
    private void initEnabledFeaturesFileLocation(File securityPropertiesFile) {

        String enabledFeaturesFileLocation = System.getProperty(ENABLE_FEATUREPROPERTY_FILE);

        if (enabledFeaturesFileLocation == null && securityPropertiesFile != null) {
            enabledFeaturesFileLocation = securityPropertiesFile.getParent() + File.separator
                    + "enabled-features.properties";
        }

        enabledFeaturesPropertiesFilePath = enabledFeaturesFileLocation;
        if (enabledFeaturesPropertiesFilePath == null) {
            logger.warn("File location for enabled feature properties not found.");
        } else if (!new File(enabledFeaturesPropertiesFilePath).exists()) {
            logger.warn("File {} not found.", enabledFeaturesFileLocation);
        } else {
            logger.info("File {} located for enabled feature properties.", enabledFeaturesFileLocation);
        }
    }

    /**
     * Loads the security file only when no properties are held yet, so an instance built from
     * Properties never reads a file.
     */
    public void init() {
        if (null == securityProperties) {
            securityProperties = loadSecurityProperties(securityPropertiesFile);
        }
    }

    /**
     * An empty or missing service.host falls back to the host part of csp.host; parseHostString
     * throws IllegalArgumentException when csp.host does not match the pattern.
     */
    private String getServiceHost() {
        String host = getProperties().getProperty(SERVICE_HOST);
        if (StringUtil.isNullOrEmpty(host)) {
            String hostPort = getProperties().getProperty(CSP_HOST_AND_PORT);
            if (!StringUtil.isNullOrEmpty(hostPort)) {
                Matcher matcher = ConfigurationData.parseHostString(hostPort);
                host = matcher.group("host");
            }
        }
        return host;
    }

    /**
     * Same fallback as getServiceHost, taking the port group, which is null when csp.host has no
     * port and "" when it ends in a bare colon.
     */
    private String getServicePort() {
        String port = getProperties().getProperty(SERVICE_PORT);
        if (StringUtil.isNullOrEmpty(port)) {
            String hostPort = getProperties().getProperty(CSP_HOST_AND_PORT);
            if (!StringUtil.isNullOrEmpty(hostPort)) {
                Matcher matcher = ConfigurationData.parseHostString(hostPort);
                port = matcher.group("port");
            }
        }
        return port;
    }

    /**
     * Every property read goes through here, which is what makes loading lazy.
     */
    private Properties getProperties() {
        init();
        return securityProperties;
    }

    /**
     * When both the trust-store system properties are set, a new file store is returned on each
     * call and a missing file throws IllegalStateException. Otherwise it falls back to the cached
     * store configured in the security properties.
     */
    public ICertificateStore getSslCertificateStore() {

        String sslCertStorePropsFile = System.getProperty(SSL_CERTIFICATE_STORE_FILE_SYS_PROP);
        String sslCertStorePassword = decryptDefaultSslKeystorePassword();

        if ((sslCertStorePropsFile != null) && (sslCertStorePassword != null)) {

            File sslCertPropFile = new File(sslCertStorePropsFile);

            if (!sslCertPropFile.exists()) {
                String errMsg = String.format(
                        "SSL certificate store with location %s can't be found in the system.",
                        sslCertStorePropsFile);
                throw new IllegalStateException(errMsg);
            }
            return new FileCertificateStore(new File(sslCertStorePropsFile), sslCertStorePassword);
        } else {
            logger.info(
                    "System properties for SSL Certificate Store ({} and {}) are not provided, loading it from properties...",
                    SSL_CERTIFICATE_STORE_FILE_SYS_PROP, SSL_CERTIFICATE_STORE_PASSWORD_SYS_PROP);
            return getCertificateStore();
        }
    }

    /**
     * Built once from the store-file and encrypted-password keys, both required; the password is
     * decrypted with the CSP key file before the store is opened.
     */
    private ICertificateStore getCertificateStore() {
        if (certificateStore == null) {

            String certStoreFile = getProperties().getProperty(CERTIFICATE_STORE_FILE);
            validateRequiredProperty(certStoreFile, CERTIFICATE_STORE_FILE, SECURITY_PROPERTIES);
            String encryptedPswd = getProperties().getProperty(CERTIFICATE_STORE_PASSWORD);
            validateRequiredProperty(encryptedPswd, CERTIFICATE_STORE_PASSWORD, SECURITY_PROPERTIES);
            String password = getPropertyEncryptorService().decrypt(encryptedPswd);
            certificateStore = new FileCertificateStore(new File(certStoreFile), password);
        }

        return certificateStore;
    }

    /**
     * A new service is created on each call, and getCspEncryptionKeyFile throws when the key-file
     * property is absent.
     */
    private PropertyEncryptorService getPropertyEncryptorService() {
        return new PropertyEncryptorService(new File(getCspEncryptionKeyFile()));
    }

    /**
     * Returns null when the trust-store password system property is unset. Otherwise it decrypts
     * the value and writes the decrypted password back into the same system property before
     * returning it.
     */
    public String decryptDefaultSslKeystorePassword() {
        String sslCertStorePassword = System.getProperty(SSL_CERTIFICATE_STORE_PASSWORD_SYS_PROP);
        if ((sslCertStorePassword == null)) {
            // no trust store password configured
            return null;
        } else {
            String password = getPropertyEncryptorService().decrypt(sslCertStorePassword);
            System.setProperty(SSL_CERTIFICATE_STORE_PASSWORD_SYS_PROP, password);
            return password;
        }
    }

    /**
     * Shared by the security and solution-users loads; a read failure surfaces as
     * IllegalArgumentException from loadProperties.
     */
    private synchronized Properties loadSecurityProperties(File securityPropertiesFile) {
        if (securityPropertiesFile != null) {
            Properties properties = new Properties();
            loadProperties(properties, securityPropertiesFile);
            return properties;
        } else {
            throw new IllegalArgumentException("Error, missing security properties file");
        }
    }

    /**
     * Only null is rejected, so a key present with an empty value passes; the message always names
     * the security file whatever the caller reads.
     */
    private void validateRequiredProperty(String propertyValue, String propertyName,
            String propertyFile) {
        if (propertyValue == null) {
            throw new IllegalArgumentException(String.format(
                    "Required property: %s from property file %s is not provided", propertyName,
                    propertyFile));
        }
    }

    /**
     * An IOException, including a missing file, is rethrown as IllegalArgumentException carrying
     * the absolute path.
     */
    private static void loadProperties(Properties properties, File propertyFile) {
        try (FileInputStream inStream = new FileInputStream(propertyFile)) {
            properties.load(inStream);
        } catch (IOException e) {

            throw new IllegalArgumentException(String.format("Error loading %s",
                    propertyFile.getAbsolutePath()), e);
        }
    }

    /**
     * The system property named security.properties holds the path of the file, not its contents.
     */
    public static File defaultSecurityPropertiesFile() {
        String securityProperties = System.getProperty(SECURITY_PROPERTIES);
        if (securityProperties == null) {
            throw new IllegalArgumentException(String.format(
                    "Required system property: %s is not provided", SECURITY_PROPERTIES));
        }
        return new File(securityProperties);
    }

    /**
     * Matches the address against the host pattern (scheme, host, port, path and query groups).
     * @throws IllegalArgumentException if the address doesn't match
     */
    public static Matcher parseHostString(String hostAddress) {
        Matcher matcher = PATTERN_HOST_URL.matcher(hostAddress);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid host address: " + hostAddress);
        }
        return matcher;
    }

    /**
     * The pattern check runs first, but acceptance also depends on java.net.URL, which rejects
     * input without a known protocol such as "h:8443".
     */
    public static URL parseHost(String hostAddress) throws MalformedURLException {
        Matcher matcher = PATTERN_HOST_URL.matcher(hostAddress);
        if (!matcher.matches()) {
            throw new MalformedURLException("Invalid host address: " + hostAddress);
        }
        return new URL(hostAddress);
    }

    public static URL parseHost(String hostAddress, boolean addDefaultPortIfMissing)
            throws MalformedURLException {
        URL url = parseHost(hostAddress);

        // fill in the protocol's default port when none was given
        if (addDefaultPortIfMissing && url.getPort() < 0) {

            url = new URL(url.getProtocol(), url.getHost(), url.getDefaultPort(), url.getFile());
        }

        return url;
    }

    /**
     * Both fields are volatile because getEnabledFeatureSet reads them without holding the lock.
     */
    private static class ExpirableWrapper<T> {
        private volatile T value;
        private volatile long expirationTime;
    }

    /**
     * Returns the host exactly as matched, keeping brackets, so "[x]:443" gives "[x]".
     */
    public static String extractHost(String url) {
        return ConfigurationData.parseHostString(url).group("host");
    }

    /**
     * @param url address to extract host from
     * @return host without surrounding '[' and ']' (if there were any)
     */
    public static String extractHostUnEscaped(String url) {
        String host = ConfigurationData.extractHost(url);

        if (host != null && host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }

        return host;
    }

    /**
     * Integer.valueOf throws NumberFormatException for both a null and an empty port group, so "h"
     * and "h:" both yield the default.
     */
    public static int extractPort(String url, int defaultPort) {
        String port = ConfigurationData.parseHostString(url).group("port");
        try {
            return Integer.valueOf(port);
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }

    /**
     * The path keeps its leading slash, for example "/p" from "h/p", and is null when the address
     * has no path.
     */
    public static String extractPath(String url) {
        return ConfigurationData.parseHostString(url).group("path");
    }

    public static String extractPath(String url, String defaultPath) {
        String path = extractPath(url);
        if (path == null) {
            return defaultPath;
        } else {
            return path;
        }
    }

    /**
     * Only matched after a path, so the result is null unless the address has both a path and a
     * "?".
     */
    public static String extractQuery(String url) {
        return ConfigurationData.parseHostString(url).group("query");
    }

    public static String extractQuery(String url, String defaultQuery) {
        String query = extractQuery(url);
        if (query == null) {
            return defaultQuery;
        } else {
            return query;
        }
    }

    /**
     * Looks the alias up in solution-users.properties, which sits next to the security file.
     */
    public String getSolutionName(String alias) {
        return getSolutionProperties().getProperty(alias);
    }

    public String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    private Properties getSolutionProperties() {
        initSolutionProperties();
        return solutionProperties;
    }

    /**
     * When this instance has no security file, the path from the system property is stored in the
     * field before use, and the users file is read from that file's directory.
     */
    private void initSolutionProperties() {
        if (null == solutionProperties) {
            if (null == securityPropertiesFile) {
                securityPropertiesFile = defaultSecurityPropertiesFile();
            }
            solutionProperties = loadSecurityProperties(new File(securityPropertiesFile
                    .getParentFile(), USERS_PROPERTIES));
        }
    }
}
