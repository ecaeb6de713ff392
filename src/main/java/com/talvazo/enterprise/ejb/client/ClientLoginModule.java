/*
 * Authenticates a user against a remote server through JAAS by building a JNDI initial context
 * from a configured factory class. initialize reads the factory class name and server URI, with
 * module options overriding system properties. login asks the callback handler for name and
 * password, can split a realm prefix off the name, requires the created context to be an
 * AuthContext, and calls its login. commit adds a ClientIdentityPrincipal to the Subject and
 * records the client identity in the shared ClientLoginContext under the server identity, while
 * logout and abort undo those steps. commit and logout read authResult, so they need a successful
 * login first.
 */
package com.talvazo.enterprise.ejb.client;

import com.talvazo.enterprise.ejb.client.auth.AuthContext;
import com.talvazo.enterprise.ejb.client.auth.AuthResult;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * 客户端登录模块，负责客户端用户认证
 * 
 */
public class ClientLoginModule implements LoginModule
{

    /** 对应的Auth工厂类 */
    public static final String AUTH_FACTORY_INITIAL = "com.talvazo.enterprise.auth.factory.initial";
    /** 认证的server地址, 此参数必须指定; auth option 优先于系统属性(-D) */
    public static final String AUTH_SERVER_URI = "com.talvazo.enterprise.server.uri";

    /** Logger */
    private static final Logger log = Logger.getLogger("BES.client");

    private Subject subject;
    private CallbackHandler callbackHandler;

    private String authInitialFactory;
    private String serverUri;// ejb服务器的地址
    private ServerMetaData server; // uri

    /** Should debug information be output */
    private boolean debug;
    private AuthContext authContext;
    private String user;
    private AuthResult authResult;
    private ClientIdentityPrincipal principal;
    // 登录用户名以realmNameSeparator和realmName指定
    private String realmNameSeparator;
    private String realmName;

    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map<String, ?> sharedState, Map<String, ?> moduleOptions) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;

        // The system property is read first and a non-null module option replaces it; a missing,
        // empty or blank factory name makes initialize throw, so login never runs without one.
        authInitialFactory = System.getProperty(AUTH_FACTORY_INITIAL);
        if (moduleOptions.get(AUTH_FACTORY_INITIAL) != null) {
            authInitialFactory = (String) moduleOptions.get(AUTH_FACTORY_INITIAL);
        }
        if (authInitialFactory == null || "".equals(authInitialFactory.trim())) {
            throw new IllegalArgumentException("Should provide "
                    + AUTH_FACTORY_INITIAL + " option!");
        }

        // First check for a "-D" option for the ejb service uri
        serverUri = System.getProperty(AUTH_SERVER_URI);
        // The login configuration option overrides the "-D" property
        if (moduleOptions.get(AUTH_SERVER_URI) != null) {
            serverUri = (String) moduleOptions.get(AUTH_SERVER_URI);
        }

        if (serverUri == null || "".equals(serverUri)) {
            throw new IllegalArgumentException("Should provide "
                    + AUTH_SERVER_URI + " option!");
        }

        // Debug is on only when the option is the string "true" in any case; an absent option
        // gives false.
        this.debug = "true".equalsIgnoreCase((String) moduleOptions.get("debug"));
        if (debug)
            log.log(Level.CONFIG, "Initialized ClientLoginModule: debug=" + debug);

        // Both realm options are optional; a separator makes doLogin split the user name, and a
        // fixed realm name is sent with the credentials.
        if (moduleOptions.containsKey("RealmNameSeparator")) {
            realmNameSeparator = (String) moduleOptions.get("RealmNameSeparator");
        }
        if (moduleOptions.containsKey("RealmName")) {
            realmName = (String) moduleOptions.get("RealmName");
        }
    }

    /**
     * Phase 1 of login
     */
    public boolean login() throws LoginException
    {
        try {
            // Any failure is logged; LoginExceptions pass through unchanged, and other exceptions
            // are wrapped in a LoginException that keeps them as the cause.
            return doLogin();
        } catch (Exception ex) {
            String errMsg = "Failure to login principal " + user + "!";
            log.log(Level.SEVERE, errMsg, ex);
            if (ex instanceof LoginException)
                throw (LoginException) ex;
            LoginException loginEx = new LoginException(errMsg);
            loginEx.initCause(ex);
            throw loginEx;
        }
    }

    private boolean doLogin() throws LoginException
    {
        URI uri = null;
        // If the URI does not parse and has no "://", it is retried with the sparkTCP scheme. The
        // raw serverUri, not this URI, is what goes to the factory as the provider URL.
        try {
            uri = new URI(serverUri);
        } catch (Exception ehe) {
            if (!serverUri.contains("://")) {
                try {

                    uri = new URI("sparkTCP://" + serverUri);
                } catch (URISyntaxException e) {
                    throw new LoginException(
                            "Invalid " + AUTH_SERVER_URI + " " + serverUri);
                }
            }
        }
        server = new ServerMetaData(uri);
        // Query the callback handler for the username and password
        Callback[] callbacks = new Callback[2];
        callbacks[0] = new NameCallback("Username: ");
        // The second argument false asks the handler not to echo the password.
        callbacks[1] = new PasswordCallback("Password: ", false);
        try {
            callbackHandler.handle(callbacks);
        } catch (IOException ioe) {
            throw new LoginException(ioe.getMessage());
        } catch (UnsupportedCallbackException uce) {
            throw new LoginException(uce.getMessage() + " not available to obtain information from user");
        }

        // Get the username and password
        user = ((NameCallback) callbacks[0]).getName();
        char tmpPassword[] = ((PasswordCallback) callbacks[1]).getPassword();
        // A null password becomes an empty array, so building the credential string below cannot
        // fail.
        if (tmpPassword == null)
            tmpPassword = new char[0];

        // 从用户名里解析出realmName, 用以支持多个用户仓的情况
        if (null != realmNameSeparator) {
            // String.split treats the separator as a regular expression. With separator "#",
            // "sales#alice" gives realm "sales" and user "alice", while "a#b#c" yields three parts
            // and leaves both unchanged. The parsed realm overwrites the field, so it outlives
            // this login.
            String[] strings = user.split(realmNameSeparator);
            if (strings.length == 2) {
                realmName = strings[0];
                user = strings[1];
            }
        }

        // 连接服务器端, 进行身份认证
        try {
            // The realm property is added only when the realm name is non-blank.
            Properties props = new Properties();
            props.put(Context.INITIAL_CONTEXT_FACTORY, authInitialFactory);
            props.put(Context.PROVIDER_URL, serverUri);
            props.put(Context.SECURITY_PRINCIPAL, user);
            props.put(Context.SECURITY_CREDENTIALS, new String(tmpPassword));
            // 设置realmName
            if (null != realmName && !"".equals(realmName.trim()))
                props.put("com.talvazo.jndi.authentication.realmName", realmName);

            InitialContextFactory ctxFactory = createInitialContextFactory(authInitialFactory);
            Context ctx = ctxFactory.getInitialContext(props);
            // Only an AuthContext offers login and logout; its AuthResult supplies the client and
            // server identities that commit uses.
            if (!(ctx instanceof AuthContext))
                throw new LoginException("The initial context created by " + authInitialFactory
                        + " is not an AuthContext!");

            authContext = (AuthContext) ctx;
            authResult = authContext.login();
        } catch (Exception nmEx) {
            // This also catches the not-an-AuthContext LoginException above, so every failure here
            // leaves as a new LoginException with the original as its cause.
            LoginException loginEx = new LoginException(
                    "Failure to authencation principal " + user + "!");
            loginEx.initCause(nmEx);
            throw loginEx;
        }
        if (debug)
            log.log(Level.CONFIG, "login " + user);
        return true;
    }

    /**
     * Phase 2 of login
     */
    public boolean commit() throws LoginException
    {
        try {
            // 设置principal, 不需要设置credential
            principal = new ClientIdentityPrincipal(user, authResult.getClientIdentity());
            subject.getPrincipals().add(principal);
            // The shared map keeps one identity per server, so a later commit for the same server
            // replaces the earlier identity.
            ClientLoginContext.setIdentity(authResult.getServerIdentity(),
                    authResult.getClientIdentity());

            if (debug)
                log.log(Level.CONFIG, "commit");
            return true;
        } catch (Exception ex) {
            String errMsg = "Failure to commit principal " + user + "!";
            log.log(Level.SEVERE, errMsg, ex);
            if (ex instanceof LoginException)
                throw (LoginException) ex;
            LoginException loginEx = new LoginException(errMsg);
            loginEx.initCause(ex);
            throw loginEx;
        }
    }

    /**
     * Method to abort the authentication process
     */
    public boolean abort() throws LoginException
    {
        // Undo what login and commit did, then cleanup any state
        if (principal != null)
            logout();
        else
            serverSideLogout();
        // Runs after the undo above; it resets user, result, context and principal but leaves the
        // server and realm fields as they are.
        clear();

        if (debug)
            log.log(Level.CONFIG, "abort");
        return true;
    }

    /**
     * Method to logout the Subject
     */
    public boolean logout() throws LoginException
    {
        try {
            // Local state is removed first, then the server session is ended. abort calls this
            // only when a principal exists, which means commit has set authResult.
            subject.getPrincipals().remove(principal);
            ClientLoginContext.removeIdentity(authResult.getServerIdentity());
            serverSideLogout();
            if (debug)
                log.log(Level.CONFIG, "logout");
            return true;
        } catch (Exception ex) {
            String errMsg = "Failure to logout principal " + user + "!";
            log.log(Level.SEVERE, errMsg, ex);
            if (ex instanceof LoginException)
                throw (LoginException) ex;
            LoginException loginEx = new LoginException(errMsg);
            loginEx.initCause(ex);
            throw loginEx;
        }
    }

    private InitialContextFactory createInitialContextFactory(String initialFactory)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // newInstance needs an accessible no-argument constructor on the factory class; the
        // assignability check turns a wrong class into an InstantiationException before any cast.
        Class factoryClass = loadInitialContextFactory(initialFactory);
        if (!InitialContextFactory.class.isAssignableFrom(factoryClass))
            throw new InstantiationException("The provided facatory class " + initialFactory
                    + " is no an InitialContextFactory implementation!");
        return (InitialContextFactory) factoryClass.newInstance();
    }

    private Class loadInitialContextFactory(String initialFactory) throws ClassNotFoundException
    {
        // The module's own class loader is tried first and the thread context loader second; if
        // both fail, the first ClassNotFoundException is rethrown.
        ClassLoader loader = ClientLoginModule.class.getClassLoader();
        Class factoryClass = null;
        try {
            factoryClass = loader.loadClass(initialFactory);
        } catch (ClassNotFoundException cnfE) {
            // Try the thread context loader
            loader = Thread.currentThread().getContextClassLoader();
            try {
                factoryClass = loader.loadClass(initialFactory);
            } catch (ClassNotFoundException e) {
                throw cnfE;
            }
        }
        return factoryClass;
    }

    private void serverSideLogout() throws LoginException
    {
        try {
            // With no context, as after a failed login, this does nothing; an
            // AuthenticationException from the server becomes a LoginException with that cause.
            if (authContext != null)
                authContext.logout();
        } catch (AuthenticationException authEx) {
            LoginException logEx = new LoginException("Can't logout");
            logEx.initCause(authEx);
            throw logEx;
        }
    }

    private void clear()
    {
        user = null;
        authResult = null;
        authContext = null;
        principal = null;
    }
}
