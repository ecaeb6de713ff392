package com.talvazo.enterprise.appserver.common.util;

import java.io.File;

/**
 * Public constants concerning system properties and the
 * configuration file in which they are set.
 */
public class SystemPropertyConstants {

    /**
     * System property whose value is the root of the
     * entire installation.
     */
    public static final String INSTALL_ROOT_PROPERTY = "com.talvazo.installRoot";

    /**
     * System property whose value is the location of the
     * server instance environment.
     */
    public static final String INSTANCE_ROOT_PROPERTY = "com.talvazo.instanceRoot";
    
    /**
     * System property whose value is the location of the
     * java environment used for the server instance environment.
     */
    public static final String JAVA_ROOT_PROPERTY = "com.talvazo.javaRoot";
    /**
     * This is a separate property key from JAVA_ROOT_PROPERTY.
     */
    public static final String JAVA_ROOT_PROPERTY_SETENV = "com.talvazo.javaRoot.setenv";

    public static final String HOST_NAME_PROPERTY = "com.talvazo.hostName";
    
    /**
     * System property for instance name
    */
    public static final String INSTANCE_NAME = "com.talvazo.instanceName";

    /**
     * System property for runtime type
    */
    public static final String RUNTIME_TYPE_PROPERTY = "com.talvazo.runtimeType";
    
    /**
     * System property for cluster name
    */
    public static final String CLUSTER_NAME_PROPERTY = "com.talvazo.clusterName";
    
    /**
     * System property for the virtual cluster
    */
    public static final String CLUSTER_VIRTUAL_PROPERTY = "com.talvazo.clusterVirtual";
    /**
     * This is the cluster name used when CLUSTER_VIRTUAL_PROPERTY is absent. It is a fixed marker
     * string, not a real cluster.
     */
    public static final String DEFAULT_CLUSTER_VIRTUAL = "com.talvazo.enterprise.alone.instance.virtual.cluster";
    
    /**
     * Directory which contains configuration files.
     */
    public static final String CONFIG_DIR = "conf";

    /**
     * File name containing server's configuration information.
     * Uses server.config if it exists under the install root's config dir,
     * otherwise server.xml.
     */
    public static final String CONFIG_FILENAME =
        new File(System.getProperty(INSTALL_ROOT_PROPERTY) + "/" + CONFIG_DIR + "/" + "server.config").exists()
        ? "server.config" : "server.xml";
    
    /**
     * File name containing server's logger configuration information.
     */
    public static final String LOG_CONFIG_FILENAME =
        "logging.properties";
    
    /**
     * Suffix of file holding a server's (a process' actually) PID.
     */
    public static final String PID_FILE = ".pid";

    /** 
     * Library subdirectory.
     */
    public static final String LIBDIR = "lib";

    /**
     * Work subdirectory.
     */
    public static final String WORK_DIR = "work";

    /**
     * Subdirectory that contains generated client stubs.
     */
    public static final String CLIENT_STUB_DIR = "client-stubs";

    /**
     * Subdirectory of the InstanceRoot that contains the core dump and hprof files
     */
    public static final String DUMP_DIR = "dump";

    /**
     * Subdirectory of the InstanceRoot that contains snapshot file
     */
    public static final String SNAPSHOT_DIR = "snapshot";

    /**
     * Subdirectory of the InstanceRoot that contains the server logs
     */
    public static final String LOGS_DIR = "logs";
    
    /**
     * Monitor subdirectory.
     */
    public static final String MONITOR_DIR = "monitor";
    
    /*
     * subdirectory of the InstanceRoot that contains host info
     */
    public static final String HOST_INFO_DIR = "host-info";

    /**
     * Sub folder under monitor, used to store heap dump info and memory map info
     */
    public static final String HEAP_DIR = "jmap";

    /**
     * Sub folder under monitor, used to store thread dump info
     */
    public static final String STACK_DIR = "jstack";

    /**
     * Subdirectory for the security related stuff
     */
    public static final String SECURITY_DIR = "security";
        
    /**
     * File name containing configuration options for the server in
     * Solaris/Linux.
     */
    public static final String UNIX_SETENV_FILENAME = "setenv.conf";

    /**
     * File name containing configuration options for the server
     * Windows-only.
     */
    public static final String WINDOWS_SETENV_FILENAME = "setenv.bat";

    /**
     * The default logfile.
     */
    public static final String DEFAULT_LOGFILE = "logs/server.log";

    /**
     * System property for the iastool log file.
     */
    public static final String IASTOOL_LOGFILE_PROPERTY =
        "com.talvazo.iastoolLogFile";
    
    /**
     * Default iastool logfile
     */
    public static final String DEFAULT_IASTOOL_LOGFILE = "iastool.log";
    
    /**
     * Standard system property for the keystore location.
     */
    public static final String KEYSTORE_PROPERTY = 
        "javax.net.ssl.keyStore";
    

    /**
     * Standard system property for keystore password.
     */
    public static final String KEYSTORE_PASSWORD_PROPERTY =
        "javax.net.ssl.keyStorePassword";

    /**
     * The keystore path under the security config directory.
     */
    public static final String JKS_KEYSTORE = System.getProperty("file.separator") + CONFIG_DIR + System.getProperty("file.separator") + SECURITY_DIR + System.getProperty("file.separator") + "keystore.jks";

    /**
     * Standard system property for the truststore location.
     */
    public static final String TRUSTSTORE_PROPERTY =
        "javax.net.ssl.trustStore";

    /**
     * Standard system property for truststore password.
     */
    public static final String TRUSTSTORE_PASSWORD_PROPERTY =
        "javax.net.ssl.trustStorePassword";
    
    /**
     * The truststore path under the security config directory.
     */
    public static final String JKS_TRUSTSTORE = System.getProperty("file.separator") + CONFIG_DIR + System.getProperty("file.separator") + SECURITY_DIR + System.getProperty("file.separator") + "cacerts.jks";

    /**
     * DefaultAdminRealm name
     */
    public static final String ADMIN_REALM = "admin-realm";

    /**
     * Default user name for embedded server
     */
    public static final String DEFAULT_ADMIN_USER = "admin";
    
    /**
     * Default password for embedded server
     */
    public static final String DEFAULT_ADMIN_PASSWORD = "<DEFAULT_ADMIN_PASSWORD>";
    
    /**
     * Prefix for a Java Virtual Machine option that sets a system property.
     */
    public static final String JVM_OPTION_PREFIX = "-D";

    /**
     * System property for the verbose mode.
     */
    public static final String VERBOSE_SYSTEM_PROPERTY = "com.talvazo.verboseMode";
    
    /**
     * Opening substring of a system property (as in ${foo} )
     */
    public static final String TOKEN_OPEN = "${";

    /**
     * Closing substring of a system property (as in ${foo} )
     */
    public static final String TOKEN_CLOSE = "}";

    /**
     * This is read once at class load from the running JVM. It is not a fixed "\n".
     */
    public static final String LINE_SEPARATOR =
        System.getProperty("line.separator");

    /**
     * The platform path-list separator, ":" on Unix and ";" on Windows. It is not the file
     * separator.
     */
    public static final String PS = 
        File.pathSeparator;

    public static final String JAVA_NATIVE_SYSPROP_NAME = "java.library.path";

    public static final String NATIVE_LIB_PREFIX = "native-library-path-prefix";

    public static final String NATIVE_LIB_SUFFIX = "native-library-path-suffix";

    public static final String SPARC = "sparc";

    public static final String SPARCV9 = "sparcv9";

    public static final String X86 = "x86";

    public static final String AMD64 = "amd64";

    public static final String BES_HOME_PROP = "bes.home";

    public static final String BES_BASE_PROP = "bes.base";

    public static final String BES_CONFIGURATOR = "com.talvazo.enterprise.ejb.configurator";

    public static final String LOGGING_CONFIG_PROP = "java.util.logging.config.file";

    public static final String LOGGING_MANAGER_PROP = "java.util.logging.manager";

    public static final String LOGGING_MANAGER = "com.talvazo.enterprise.server.logging.BESClassLoaderLogManager";

    public static final String EXIT_ON_INIT_FAILURE = "com.talvazo.enterprise.startup.ExitOnInitFailure";

    public static final String EXIT_ON_INIT_FAILURE_DEFAULT_VALUE = "true";

    public static final String ASYNC_LOGGER = "com.talvazo.enterprise.log.async.logger";

    public static final String ASYNC_LOGGER_DEFAULT_VALUE = "true";

    /**
     * This field is not final, so unlike its neighbours it can be reassigned at runtime, and every
     * reader sees the change.
     */
    public static String LOGGING_NOT_REDIRECT_PROP =
            "com.talvazo.enterprise.log.outAndErrNotRedirect";

    public static final String LOGGING_NOT_REDIRECT_PROP_DEFAULT_VALUE = "false";

    /**
     * Milliseconds are kept. The space separator and missing zone offset mean this is not strict
     * RFC 3339 output.
     */
    public static final String RFC_3339_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Hyphens replace colons in the time part, so the result can be used in file names on Windows.
     */
    public static final String LOG_ROTATE_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";

    public static final String FILE_ROTATION_VALUE = "com.talvazo.file.rotation.value";

    public static final String MAX_HISTORY_FILE = "com.talvazo.max.history.file";

    /**
     * property to get jms address
     */
    public static final String JMS_HOST = "jms_address";

    /**
     * property to get jms port
     */
    public static final String JMS_PORT = "jms_port";

    public static final String MODE_PROP = "com.talvazo.enterprise.server.mode";

    public static final String DMS_HOST_PROP = "com.talvazo.enterprise.dms.host";

    public static final String DMS_PORT_PROP = "com.talvazo.enterprise.dms.port";

    public static final String DMS_GMSSL_PROP = "com.talvazo.enterprise.dms.gmssl";

    public static final String DMS_SECURE_PROP = "com.talvazo.enterprise.dms.secure";

    public static final String DMS_USERNAME_PROP = "com.talvazo.enterprise.dms.username";

    public static final String DMS_PASSWORD_PROP = "com.talvazo.enterprise.dms.password";

    public static final String EJB_LEGACY_PROTOCOL_ONLY = "com.talvazo.enterprise.ejb.legacy.protocol.only";

    /**
     * Scan the string for property expansions and return  new string
     * with any expansions replaced with the property values.
     * Property expansions look like: "${foo}" where "foo" is the property
     * to expand.
     * @param expanded a String to modify for any possible property expansions
     * @return the string with any expansions replaced
     */
    public static String replace(String expanded) {

        // The input must not be null, because indexOf would throw. A string with no "${" is
        // returned as the same instance.
        String result = expanded;

        int pos_start = expanded.indexOf(TOKEN_OPEN);

        if (pos_start >= 0) {     // possible expansions
            
            int pos_end = -1;
            StringBuilder new_name = new StringBuilder();
            
            while (pos_start >= 0) {
                new_name.append(expanded, pos_end + 1, pos_start);
                // Searching from pos_start + 2 skips the "${" itself. A "}" inside the property
                // name is not escaped, so "${a}b}" ends the token after "a".
                pos_end = expanded.indexOf('}', pos_start + 2);

                // If there is an unterminated "${", pos_end is set to pos_start - 1. The final
                // tail copy then starts at pos_start, and the rest of the string is kept verbatim.
                // For example, "x${y" returns "x${y".
                if (pos_end < 0) { // no more complete tokens
                    pos_end = pos_start - 1;        // break out of loop
                    break;
                }

                String propName = expanded.substring(pos_start + 2, pos_end);
                // An empty token "${}" is never looked up. It stays in the output unchanged.
                String expansion = (propName.length() > 0)
                                        ? System.getProperty(propName)
                                        : null;

                if (expansion != null) {
                    new_name.append(expansion);

                } else {    // propName without a value, so leave it alone
                    // The whole "${name}" token, braces included, is copied back for any unset
                    // property. Because of this, replace never drops unresolved references.
                    // "${nope}/a" stays "${nope}/a".
                    new_name.append(expanded, pos_start, pos_end + 1);
                }
                // Scanning resumes after the closing brace, not inside the inserted value. A
                // property value that itself contains "${...}" is therefore not expanded again.
                pos_start = expanded.indexOf(TOKEN_OPEN, pos_end + 1);
            }       // while more ${
            // This appends whatever follows the last processed token. It also appends the
            // unterminated remainder after an early break.
            new_name.append(expanded, pos_end + 1, expanded.length());
            result = new_name.toString();
        }
        return result;
    }       // replace(String)

    /**
     * Determine if a value is of the form that it should be evaluated as a
     * system property.
     * @param value the string to test
     * @return true if the value is system property syntax, otherwise false
     * @exception IllegalArgumentException if value is null
     */
    public static final boolean isSystemPropertySyntax(String value) {
        if (value == null) {
            throw new IllegalArgumentException("null_arg");
        }
        boolean sp = false;
        // Only the outer delimiters are checked. "${a}x${b}" also counts as system property
        // syntax, and so does "${}".
        if (value.startsWith("${") && value.endsWith("}")) {
            sp = true;
        }

        return sp;
    }


}
