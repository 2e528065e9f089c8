package com.rentevo.stm.jce;

import com.rentevo.stm.api.client.rest.feign.STM;
import com.rentevo.stm.api.client.rest.feign.STMRequestInterceptor;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import feign.Client;
import feign.Feign;
import feign.Request;
import feign.Retryer;
import feign.gson.GsonDecoder;
import feign.gson.GsonEncoder;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Configuration class to setup various stuff.
 */
public final class Configuration {

    /**
     * Only the first call does any work. If the constructor throws, instance stays null and a
     * later call tries again. instance must be set first because setupLogger and setupSSLContext
     * read it.
     */
    public static void build() {
        if (instance == null) {
            // create instance
            instance = new Configuration();

            // setup logging
            setupLogger();

            // setup tls
            instance.setupSSLContext(instance.clientCertFile, instance.clientCertPassword, instance.tlsSkipVerify);

            // create request interceptor with api key
            STMRequestInterceptor.createInstance(instance.apiKey);

            // create STM client
            Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
            // The interceptor must be created just above, or this is null. NEVER_RETRY means a
            // failed call, including a sign request, is sent only once. The timeouts are in
            // milliseconds and redirects are followed.
            STMRequestInterceptor interceptor = STMRequestInterceptor.getInstance();
            stm = Feign.builder().decoder(new GsonDecoder(gson)).encoder(new GsonEncoder(gson))
                    .requestInterceptor(interceptor).retryer(Retryer.NEVER_RETRY)
                    .client(new Client.Default(instance.sslSocketFactory, instance.hostnameVerifier))
                    .options(new Request.Options(instance.connectionTimeout, java.util.concurrent.TimeUnit.MILLISECONDS,
                            instance.readTimeout, java.util.concurrent.TimeUnit.MILLISECONDS, true))
                    .target(STM.class, instance.host);
        }
    }

    /** get singleton instance of configuration object */
    public static Configuration getInstance() {
        return instance;
    }

    /** get singleton instance of STM client */
    public static STM getSTMClient() {
        return stm;
    }

    /** get the logger instance */
    public static Logger getLogger() {
        return logger;
    }

    /* Internal */

    /** private access to configuration object */
    private static Configuration instance;

    /** private access to instance of stm client*/
    private static STM stm;

    /** private access to STM configurations logger*/
    private static Logger logger = Logger.getLogger("com.rentevo.stm.jce");

    /**
     * Milliseconds: 10 * 1000 = 10 s to connect, and 30 * 1000 = 30 s to read.
     */
    private static int DEFAULT_CONNECT_TIMEOUT = 10 * 1000; // 10 secs
    private static int DEFAULT_READ_TIMEOUT = 30 * 1000; // 30 secs

    private String appHome;
    private String apiKey;
    private String host;
    private String clientCertFile;
    private String clientCertPassword;
    /**
     * Overridden in milliseconds by SM_CONN_TIMEOUT and SM_READ_TIMEOUT, so "5000" means 5 s. A
     * non-numeric value throws NumberFormatException from the constructor.
     */
    private Integer connectionTimeout = DEFAULT_CONNECT_TIMEOUT;
    private Integer readTimeout = DEFAULT_READ_TIMEOUT;
    private Level logLevel = Level.INFO;

    /** flag to skip TLS certificate verification */
    private boolean tlsSkipVerify;

    /** TLS socket factory and hostname verifier of the STM client only, null for the defaults */
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    /**
     * The queryParams initializer runs before this body even though it is declared below, so
     * setQueryParams always finds a map.
     */
    private Configuration() {
        setHomeDir();
        setApiKey();
        setHost();
        setClientCertFile();
        setClientCertPassword();
        setLogLevel();
        setTLSSkipVerify();
        setQueryParams();
        setConnectionTimeout();
        setReadTimeout();
    }

    /** query parameters for the keypair API */
    private Map<String, List<String>> queryParams = new LinkedHashMap<>();

    /** API key to access STM */
    private void setApiKey() {
        this.apiKey = readEnvironmentVariable("SM_API_KEY", true);
    }

    /** hostname where STM server is running */
    private void setHost() {
        this.host = readEnvironmentVariable("SM_HOST", true);
    }

    /** certificate file to be used for client authentication */
    private void setClientCertFile() {
        this.clientCertFile = readEnvironmentVariable("SM_CLIENT_CERT_FILE", false);
    }

    /* certificate's password */
    private void setClientCertPassword() {
        this.clientCertPassword = readEnvironmentVariable("SM_CLIENT_CERT_PASSWORD", false);
    }

    /* connection timeout */
    private void setConnectionTimeout() {
        String strTimeout = readEnvironmentVariable("SM_CONN_TIMEOUT", false);
        if (strTimeout != null) {
            connectionTimeout = Integer.parseInt(strTimeout);
        }
    }

    /* read timeout */
    private void setReadTimeout() {
        String strTimeout = readEnvironmentVariable("SM_READ_TIMEOUT", false);
        if (strTimeout != null) {
            readTimeout = Integer.parseInt(strTimeout);
        }
    }

    /* log level to set */
    private void setLogLevel() {
        // Matching ignores case. Unknown names keep INFO. "fatal" and "severe" give SEVERE, "warn"
        // and "warning" give WARNING, "debug" gives FINE and "trace" gives FINER.
        logLevel = Level.INFO; // default to INFO
        String strLogLevel = readEnvironmentVariable("SM_LOG_LEVEL", false);
        if (strLogLevel != null) {
            switch (strLogLevel.toLowerCase()) {
            case "fatal":
                logLevel = Level.SEVERE;
                break;
            case "severe":
                logLevel = Level.SEVERE;
                break;
            case "warn":
                logLevel = Level.WARNING;
                break;
            case "warning":
                logLevel = Level.WARNING;
                break;
            case "info":
                logLevel = Level.INFO;
                break;
            case "debug":
                logLevel = Level.FINE;
                break;
            case "trace":
                logLevel = Level.FINER;
                break;
            default:
                break;
            }
        }
    }

    /**
     * home directory to use for configuration related files, may or may not be
     * specified by the user
     */
    private void setHomeDir() {
        this.appHome = readEnvironmentVariable("SM_HOME", false);

        // default SM_HOME to ~/.signingmanager if it is missing
        if (this.appHome == null) {
            String userHomeDir = System.getProperty("user.home");
            // Defaults to <user.home>/.signingmanager. Logs then go to its logs subfolder.
            this.appHome = java.nio.file.Paths.get(userHomeDir, ".signingmanager").toString();
        }
    }

    /** flag to skip TLS verification */
    private void setTLSSkipVerify() {
        // Unset or anything other than "true", in any case, gives false. "yes" also gives false.
        this.tlsSkipVerify = Boolean.parseBoolean(readEnvironmentVariable("SM_TLS_SKIP_VERIFY", false));
    }

    /**
     * Only an unset variable counts as missing. A variable that is set but blank passes as "", and
     * every value is trimmed.
     */
    private String readEnvironmentVariable(String variableName, boolean mandatory) {
        String value = System.getenv(variableName);
        if (value == null) {
            if (mandatory) {
                throw new RuntimeException(String.format("supply a valid value for [%s]", variableName));
            } else {
                return null;
            }
        }

        return value.trim();
    }

    /**
     * Parse the URL encoded keypair filter into the map of query parameters, if any.
     */
    private void setQueryParams() {
        // Double quotes are stripped first. For example, a=1&a=2&b= gives {a:[1,2], b:[null]}, and
        // insertion order is kept. A pair with no '=' or a leading '=' becomes a key as written,
        // with a null value and no decoding.
        String q = readEnvironmentVariable("SM_KEYPAIR_FILTER", false);
        if (q != null) {
            q = q.replace("\"", "");
            if (!q.isEmpty()) {
                try {
                    logger.fine("keypair API query params set to: " + q);
                    String[] pairs = q.split("&");
                    for (String pair : pairs) {
                        int idx = pair.indexOf("=");
                        String key = idx > 0 ? java.net.URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
                        if (!queryParams.containsKey(key))
                            queryParams.put(key, new java.util.LinkedList<String>());
                        String value = idx > 0 && pair.length() > idx + 1
                                ? java.net.URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                                : null;
                        queryParams.get(key).add(value);
                    }
                } catch (Exception e) {
                    // Bad percent-escapes from URLDecoder end up here.
                    throw new RuntimeException("supply a valid value for [SM_KEYPAIR_FILTER]", e);
                }
            }
        }
    }

    /**
     * Get URL encoded map of query parameters, if any.
     *
     * @return Map with key-value parameters.
     */
    public Map<String, List<String>> getQueryParams() {
        // The map itself is returned, so changes to it alter later keypair queries.
        return queryParams;
    }

    /** setup SSL context */
    private void setupSSLContext(String file, String password, boolean tlsSkipVerify) {
        try {
            // set TLS provider
            SSLContext sc = SSLContext.getInstance("TLS");

            // define key and trust managers
            KeyManager[] km = null;
            TrustManager[] tm = null;

            // init key mangaer
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // create key manager from PCKS12 certs
            if (!isEmpty(file) && !isEmpty(password)) {
                logger.fine(String.format("client certificate file is: %s, password: **********", file));
                KeyStore ks = loadP12(file.trim(), password.trim());

                // init and extract KM
                kmf.init(ks, password.toCharArray());
                km = kmf.getKeyManagers();
            } else {
                logger.info("moving ahead without client certificate authentication");
            }

            // With the flag set, any server chain and any hostname are accepted. Without it, tm
            // stays null and init uses the default trust managers.
            if (tlsSkipVerify) {
                logger.warning("CAUTION!! TLS verification is disabled, only recommended for testing");

                // install trust manager that accepts every certificate
                tm = new TrustManager[] { new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new java.security.cert.X509Certificate[0];
                    }

                    public void checkClientTrusted(java.security.cert.X509Certificate[] c, String t)
                            throws java.security.cert.CertificateException {
                    }

                    public void checkServerTrusted(java.security.cert.X509Certificate[] c, String t)
                            throws java.security.cert.CertificateException {
                    }
                } };

                // install on the STM client's connections
                hostnameVerifier = new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };
            }

            // init ssl context
            sc.init(km, tm, new java.security.SecureRandom());

            // used by the STM client only, not as the JVM's default
            sslSocketFactory = sc.getSocketFactory();

        } catch (Exception ex) {
            logger.log(Level.WARNING, "failed to setup TLS", ex);
            // The stack trace is kept only in the log entry above. The thrown exception carries
            // just the message.
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * If the default PKCS12 keystore cannot load the file, the same file is loaded again through
     * BouncyCastle.
     */
    private static KeyStore loadP12(String file, String password) throws Exception {
        // create keystore
        KeyStore ks = KeyStore.getInstance("PKCS12");

        // load PKCS#12 file
        try (java.io.InputStream fis = new java.io.FileInputStream(file)) {
            try {
                ks.load(fis, password.toCharArray());
                return ks;
            } catch (Exception ex) {
                logger.log(Level.WARNING, "failed to load PKCS12 file using default provider, trying with BC", ex);
                return loadWithBC(file, password);
            }
        }
    }

    private static KeyStore loadWithBC(String file, String password) throws Exception {

        try {
            // load BC provider via reflection
            Class<?> bcClass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
            // Loaded by reflection, so BouncyCastle is needed at runtime only when this fallback
            // runs. Provider here is java.security.Provider. addProvider appends it at the end of
            // the list and does nothing if it is already installed.
            Provider bc = (Provider) bcClass.getDeclaredConstructor().newInstance();
            Security.addProvider(bc);

            // create keystore using explicit provider
            KeyStore ks = KeyStore.getInstance("PKCS12", bc);

            // load PKCS#12 file
            try (java.io.InputStream fis = new java.io.FileInputStream(file)) {
                ks.load(fis, password.toCharArray());
            }
            return ks;
        } catch (ClassNotFoundException cex) {
            throw new RuntimeException(
                    "Bouncycastle library is required in class path with this JAVA version to read PKCS#12 client certificate file.",
                    cex);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "failed to load PKCS12 file using BC", ex);
            throw ex;
        }
    }

    /**
     * Needs instance set, for logLevel and appHome. Parent handlers are turned off so records are
     * not also printed by the root console handler. The file is opened in append mode.
     */
    private static void setupLogger() {

        logger.setLevel(instance.logLevel);
        logger.setUseParentHandlers(false);

        Handler logHandler = null;
        try {
            // logs/digicert-jce.log
            String fileName = "digicert-jce.log";
            Path logDirPath = java.nio.file.Paths.get(instance.appHome, "logs");
            java.nio.file.Files.createDirectories(logDirPath);
            Path logFilePath = logDirPath.resolve(fileName);
            String logFileName = logFilePath.toString();

            // create new log file handler
            logHandler = new java.util.logging.FileHandler(logFileName, true);

            // create a text formatter
            java.util.logging.SimpleFormatter formatterTxt = new java.util.logging.SimpleFormatter();
            logHandler.setFormatter(formatterTxt);

            // add handler to this logger
            logger.addHandler(logHandler);

        } catch (Exception ex) {
            // log to console if failed to log to file
            logHandler = new java.util.logging.ConsoleHandler();
            logger.addHandler(logHandler);
            logger.log(Level.WARNING, "failed to setup logging to file, continuing with console", ex);
        }
    }

    /**
     * A null value and a whitespace-only value both count as empty.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
