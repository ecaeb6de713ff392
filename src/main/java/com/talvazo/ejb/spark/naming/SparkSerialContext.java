/*
 * Implements a JNDI Context whose names resolve against a remote naming provider obtained from
 * SparkSerialContextProvider, except names starting with "java:" but not "java:global", which go
 * to a JavaCompContext created on first use. Each operation first prefixes the caller's name with
 * this context's own name through qualifyName, then picks the target by the qualified name. When a
 * lookup or createSubcontext yields a Context, a new SparkSerialContext carrying the full name is
 * returned instead, and it shares this instance's environment table, connection manager, identity
 * manager and auth, so all of them act on one session. It also logs a principal in through the
 * identity manager, trying further connections when the connection descriptor allows failover, and
 * caches the result until logout.
 */
package com.talvazo.ejb.spark.naming;

import com.talvazo.ejb.spark.ConnectionDescriptor;
import com.talvazo.ejb.spark.ConnectionManager;
import com.talvazo.ejb.spark.RecvResponseFailException;
import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.enterprise.ejb.appclient.JavaCompContext;
import com.talvazo.enterprise.ejb.client.JNDIContext;
import com.talvazo.enterprise.ejb.client.auth.AuthContext;
import com.talvazo.enterprise.ejb.client.auth.AuthResult;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Binding;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

public class SparkSerialContext implements AuthContext, Context {

	private final static Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    /**
     * Null after close() or when a constructor is given null; addToEnvironment and getEnvironment
     * then create a fresh table, while removeFromEnvironment just returns null.
     */
    private Hashtable environment;
    /**
     * Prefix joined with "/" to every relative name; the empty string marks the root, whose names
     * pass through unchanged.
     */
    private final String nameInNamespace;
    /**
     * Static, so every SparkSerialContext in the JVM uses the same parser once getNameParser has
     * created it.
     */
    private static NameParser nameParser = null;
    private Context javaCompContext = null;

    private ClientIdentityManager identityManager;
    private AuthenticationInfo auth;
    private ConnectionManager connectionManager;
    /**
     * Cached outcome of login(); non-null means this instance itself logged in, which close() uses
     * to decide whether to log out.
     */
    private AuthResult authResult;
    
    public SparkSerialContext(Hashtable myEnv) {
        // Root context: the empty name makes qualifyName leave names as given.
        this("", myEnv);
    }
    public SparkSerialContext(String myName, Hashtable myEnv) {
        nameInNamespace = myName;
        environment = myEnv;
        // Connection manager and auth stay null here until setConnMgr and setAuth are called;
        // login() rejects a null auth with an AuthenticationException.
        identityManager = new ClientIdentityManager();
    }
    
    /**
     * Used for child contexts: every collaborator is passed by reference, so the child and its
     * parent share one identity manager, connection manager, auth and environment table.
     */
    public SparkSerialContext(String myName, Hashtable myEnv,ConnectionManager connMgr, ClientIdentityManager identityManager,
            AuthenticationInfo auth) {
        nameInNamespace = myName;
        environment = myEnv;
        connectionManager = connMgr;
        this.identityManager = identityManager;
        this.auth = auth;
    }

    public ClientIdentityManager getIdentityManager(){
        return identityManager;
    }
    
	public AuthenticationInfo getAuth() {
		return auth;
	}

	public void setAuth(AuthenticationInfo auth) {
		this.auth = auth;
	}
    public ConnectionManager getConnMgr() {
        return connectionManager;
    }
    public void setConnMgr(ConnectionManager connMgr) {
        this.connectionManager = connMgr;
    }

	/**
	 * The provider is fetched from the environment on every call, and the current identity manager
	 * and auth are set on it each time, so a later setAuth takes effect on the next operation.
	 */
	private SerialContextProvider getSerialProvider() throws NamingException {
        SparkSerialContextProvider provider = SparkSerialContextProvider.getProvider(environment);
        provider.setIdentityManager(identityManager);
        provider.setAuth(auth);
        return provider;
	}
	
    /*
    *  -------------------------------------------------------------------
    *  Object lookup
    */

    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    public Object lookup(String name)  throws NamingException {
        
        if (name.equals("")) {
            // Asking to look up this context itself. Create and return
            // a new instance sharing this context's environment.
        	return new SparkSerialContext(nameInNamespace, environment, connectionManager,identityManager, auth);
        }
        // With nameInNamespace "ejb" and name "Foo", the qualified name is "ejb/Foo".
        name = qualifyName(name);
        
        try {
            // The test runs on the qualified name, so inside a child named "app" the name
            // "java:comp/env" becomes "app/java:comp/env" and goes to the provider.
            if (isJavaNamespace(name) ) {
            	// java: names (except java:global) are resolved by JavaCompContext
            	return getJavaCompContext().lookup(name);
            }else{
                Object obj = null;
                // A NamingException of the provider passes as it is; any other failure is
                // rethrown as a CommunicationException with the original as its cause.
                try{
                    obj  = getSerialProvider().lookup(name);
                }catch(NamingException e){
                    throw e;
                }catch(Exception e){
                    CommunicationException ce = new CommunicationException("fail to get serial context ");
                    ce.initCause(e);
                    throw ce;
                }
                
                // The Context the provider returns is not handed out; a new SparkSerialContext
                // named with the full qualified name is returned, so later calls on it still pass
                // through this class.
                if (obj instanceof Context) {
                    // Object is a Context, continue resolution
                	return new SparkSerialContext(name, environment, connectionManager,identityManager, auth);
                } else {
                    // obj was a sole element of name. Try to return the Object
                    return NamingManager.getObjectInstance(obj, new CompositeName(name),null, environment);
                }
            }        
        } catch (javax.naming.NamingException nnfe) {
        	//such as service not bound exception
            throw nnfe;
        } catch (Exception ex) {
            // Reached for non-naming failures outside the provider call, such as an exception
            // thrown by an object factory in NamingManager.getObjectInstance.
            NamingException nmEx = new NamingException("Failure to lookup " + name+"!");
            nmEx.initCause(ex);
            throw nmEx;
        }
    }

    /*
    *  Object binding
    */

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void bind(String name, Object obj) throws NamingException {
        name = qualifyName(name);
        // The same routing applies to every write operation: java: names except java:global go to
        // the local JavaCompContext, all others go to the provider.
        if (isJavaNamespace(name)){
        	getJavaCompContext().bind(name, obj);
        }else {
            this.getSerialProvider().bind(name, obj);
        }
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        name = qualifyName(name);
        if (isJavaNamespace(name) ){
        	getJavaCompContext().rebind(name, obj);
        } else {
            this.getSerialProvider().rebind(name, obj);
        }
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    public void unbind(String name) throws NamingException {
        name = qualifyName(name);
        if (isJavaNamespace(name) ) {
            getJavaCompContext().unbind(name);
        }else {
            this.getSerialProvider().unbind(name);
        }
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }
    public void rename(String oldName, String newName) throws NamingException {
        oldName = qualifyName(oldName);
        newName = qualifyName(newName);
        // Only oldName picks the target, so newName goes to that same target whatever namespace it
        // names.
        if (isJavaNamespace(oldName) ){
        	getJavaCompContext().rename(oldName, newName);
        }else {
            this.getSerialProvider().rename(oldName, newName);
        }
    }

    /*
    *  Object listing
    */

    public NamingEnumeration<NameClassPair> list(Name name)  throws NamingException {
        return list(name.toString());
    }


    public NamingEnumeration<NameClassPair> list(String name)  throws NamingException {
        
        // Lists nameInNamespace directly, because qualifyName("") would append a slash and give
        // "ejb/" instead of "ejb".
        if (name.equals("")) {
            // Listing this context
            // Perform listing against Spark
            
        	HashMap<String, NameClassPair> bindings = getSerialProvider().list(nameInNamespace);
        	
            return new RepNames(bindings);
        }
        
        // The unqualified name is kept for lookup, which qualifies again; passing the qualified
        // name would give "ejb/ejb/Foo".
        String relativeName = name;
        name = qualifyName(name);
        
        if (isJavaNamespace(name)) {
        	return getJavaCompContext().list(name);
        }else{
            final Object target = lookup(relativeName);
           
            if (target instanceof Context) {
                // The target is a SparkSerialContext named with the full name, so listing it with
                // "" lists exactly that name.
                return ((Context) target).list("");
            }
            final String listName = name;
            // list() itself succeeds for a name bound to a non-context object; the
            // UnsupportedOperationException appears only when the caller first touches the
            // enumeration, unlike listBindings, which throws NotContextException at once.
            return new NamingEnumeration<NameClassPair>() {

                public NameClassPair next() throws NamingException {
                    throw new UnsupportedOperationException(
                    listName + " cannot be listed!");
                }

                public boolean hasMore() throws NamingException {
                    throw new UnsupportedOperationException(
                    listName + " cannot be listed!");
                }

                public void close() throws NamingException {
                    throw new UnsupportedOperationException(
                    listName + " cannot be listed!");
                }

                public boolean hasMoreElements() {
                    throw new UnsupportedOperationException(
                    listName + " cannot be listed!");
                }

                public NameClassPair nextElement() {
                    throw new UnsupportedOperationException(
                    listName + " cannot be listed!");
                }
            };
            
        }
    }

    /*
    *  Object listing
    */

    public NamingEnumeration<Binding> listBindings(Name name)  throws NamingException {
        return listBindings(name.toString());
    }

    public NamingEnumeration<Binding> listBindings(String name)  throws NamingException {
        
        if (name.equals("")) {
            // Listing this context
            // Perform listing against Spark
            
            HashMap<String,NameClassPair> nameClassPairs = getSerialProvider().list(nameInNamespace);
            
            // Each pair becomes a binding that carries this context rather than an object resolved
            // up front.
            HashMap<String,Binding> bindings = toBindings(nameClassPairs,this);
            return new RepBindings(bindings);
            
        } else { 
            // Perform listing against the object bound at 'name'
            
            String relativeName = name;
            name = qualifyName(name);
            
            if (isJavaNamespace(name)) {
            	return getJavaCompContext().listBindings(name);
            }else{
                Object target = lookup(relativeName);
                
                if (target instanceof Context) {
                    return ((Context) target).listBindings("");
                }else {
                    throw new NotContextException(name + " cannot be listed");
                }
            }
        }
    }

    /**
     * A null or empty map yields an empty map; entries are keyed by the pair's name, so a pair
     * repeating an earlier name replaces it.
     */
    private HashMap<String,Binding> toBindings(HashMap<String,NameClassPair> nameClassPairs,Context context) {
        HashMap<String,Binding> bindings = new HashMap<String,Binding>();
        
        if( nameClassPairs !=null && !nameClassPairs.isEmpty() ){
            for(NameClassPair pair: nameClassPairs.values()){
                // The binding receives only the name, the class name and the owning context, not a
                // bound object.
                Binding binding = new JNDIContext.LazyBinding(pair.getName(),pair.getClassName(),context);
                bindings.put(pair.getName(), binding);
            }
        }
        
        return bindings;
    }
    
    /*
    *  Object subcontext and  destroying subcontext
    */

    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    public void destroySubcontext(String name) throws NamingException {
        name = qualifyName(name);
        if (isJavaNamespace(name) ){
        	
        	getJavaCompContext().destroySubcontext(name);
        }else{
            this.getSerialProvider().destroySubcontext(name);
        }
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    public Context createSubcontext(String name) throws NamingException {
        name = qualifyName(name);
        if (isJavaNamespace(name) ){
        	return getJavaCompContext().createSubcontext(name);
        } else {
            // A null result fails the instanceof test and is returned as null; any other Context
            // is replaced by a SparkSerialContext named with the qualified name.
            Context subContext = getSerialProvider().createSubcontext(name);
            
            if( subContext instanceof Context){
                subContext = new SparkSerialContext(name, environment, connectionManager,identityManager, auth);
            }
            
            return subContext;
        }
    }

    /*
    *  Object link lookup
    */

    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name.toString());
    }

    /**
     * Outside the java namespace there is no separate link handling: it is a plain lookup, with
     * the unqualified name kept to avoid a second prefix.
     */
    public Object lookupLink(String name) throws NamingException {
        String relativeName = name;
        name = qualifyName(name);
        if (isJavaNamespace(name) ) {
            return getJavaCompContext().lookupLink(name);
        }else{
            return lookup(relativeName);
        }
    }

    /*
    *  Object name parser
    */
    
    public NameParser getNameParser(Name name) throws NamingException {
        return getNameParser(name.toString());
    }

    /**
     * The name argument is ignored; every call returns the same static parser.
     */
    public NameParser getNameParser(String name) throws NamingException {
        if (nameParser == null) {
            nameParser = new JNDIContext.SimpleNameParser();
        }
        return nameParser;
    }

    /*
    *  Object compose Name
    */
    public Name composeName(Name name, Name prefix) throws NamingException {
        // Cloning keeps the caller's prefix unchanged; prefix "a/b" and name "c" give "a/b/c".
        // This context's own name is not added.
        Name result = (Name)prefix.clone();
        result.addAll(name);
        return result;
    }

    public String composeName(String name, String prefix)
    throws NamingException {
        Name result = composeName(new CompositeName(name), new CompositeName(prefix));
        return result.toString();
    }

    /*
    *  Object environment
    */
    public Object addToEnvironment(String propName, Object propVal)
    throws NamingException {
        if (environment == null) {
            // Hashtable rejects null keys and values, so a null propName or propVal throws
            // NullPointerException; the return value is the previous value for the key, or null.
            environment = new Hashtable(5, (float) 0.75);
        }
        return environment.put(propName, propVal); 
    }

    public Object removeFromEnvironment(String propName)
    throws NamingException {
        if (environment == null) {
            return null;
        }
        return environment.remove(propName);
    }

    public Hashtable<?,?> getEnvironment() throws NamingException {
        if (environment == null) {
            environment = new Hashtable(3, (float) 0.75);
        }
        // The live table is returned rather than a copy, so changes made through it are seen by
        // this context and by children built from the same reference.
        return environment;
    }

    /**
     * Logs out first if this context logged in (a context from lookup shares its parent's
     * identities and leaves them to it), then drops the environment. A later getEnvironment()
     * returns a new empty table.
     */
    public void close() throws NamingException {
        if (authResult != null)
            logout();
        environment = null;
    }

    public String getNameInNamespace() throws NamingException {
        return nameInNamespace;
    }

    /*
    *  Spark Helper methods
    */
    
    private boolean isJavaNamespace(String name) {
        // "java:comp/env/x" goes to JavaCompContext, while "java:global/app/Bean" and anything
        // else beginning with "java:global" go to the provider.
        return name.startsWith("java:") && !name.startsWith("java:global");
    }

    private String qualifyName(String name) {
        // No slash handling takes place: prefix "ejb" with "/x" gives "ejb//x", and with "" gives
        // "ejb/".
        if (!nameInNamespace.equals("")) {
            name =  nameInNamespace + "/" + name;
        }

        return name;
    }
    

    /**
     * Walks the provider's map through an enumeration over its key set, building a fresh
     * NameClassPair from each stored pair's class name.
     */
    static class RepNames implements NamingEnumeration {

        Enumeration keys;
        HashMap<String,NameClassPair> bindings;

        RepNames(HashMap<String,NameClassPair> bindings) {
            this.bindings = bindings;
            // The enumeration reads the map's live key set, so changing the map while iterating
            // makes the underlying iterator throw ConcurrentModificationException.
            this.keys = Collections.enumeration(bindings.keySet());
        }

        public boolean hasMoreElements() {
            return keys.hasMoreElements();
        }

        public boolean hasMore() throws NamingException {
            return this.hasMoreElements();
        }

        public Object nextElement() {

            if (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String className = bindings.get(name).getClassName();
                return new NameClassPair(name,className);
            } else {
                // At the end it returns null rather than throwing NoSuchElementException, so
                // callers must test hasMore first.
                return null;
            }
        }

        public Object next()
        throws NamingException
        {
            return nextElement();
        }

        public void close()
        throws NamingException
        {
            // Callers that close the enumeration, even after reading every element, get an
            // OperationNotSupportedException.
            throw new OperationNotSupportedException("close() not implemented");
        }
    }

    /**
     * Like RepNames, but each step calls getObject on the stored binding and wraps the result in a
     * plain Binding, so any resolution that getObject performs happens during iteration, one
     * element at a time.
     */
    static class RepBindings implements NamingEnumeration {

        private Enumeration keys;
        private HashMap<String,Binding> bindings;

        RepBindings(HashMap<String,Binding> bindings) {
            this.bindings = bindings;
            this.keys = Collections.enumeration(bindings.keySet());
        }

        public boolean hasMoreElements() {
            return keys.hasMoreElements();
        }

        public boolean hasMore() throws NamingException {
            return this.hasMoreElements();
        }

        public Object nextElement() {

            if (hasMoreElements()) {
                String name = (String) keys.nextElement();

                Object realBinding = bindings.get(name).getObject();
                return new Binding(name, realBinding);
            } else {
                return null;
            }
        }

        public Object next() throws NamingException	{
            return nextElement();
        }

        public void close() throws NamingException {
            throw new OperationNotSupportedException("close() not implemented");
        }
    }

    public AuthResult login() throws AuthenticationException {
        // A missing auth is rejected before the cache is read, so a cached result is never
        // returned once auth has been set to null.
        if(auth == null){
            throw new AuthenticationException("Should provide principal and credentials!");
        }
        if(authResult != null)
            return authResult;
        // The unsynchronized check is the fast path; the second check under the lock lets only one
        // thread per instance run authenticate and the others reuse its result.
        synchronized(this) {
            if(authResult != null)
                return authResult;
            authResult = authenticate();
            return authResult;
        }
    }

    private AuthResult authenticate() throws AuthenticationException{
        boolean needRetry = false;
        int loop = 0;
        // With three connections this allows five attempts; the check at the top of the sixth pass
        // throws, with the last retried failure's cause attached.
        int maxLoops = connectionManager.size() + 2;
        Exception prevEx = null;
        SparkConnection prevConn = null;
        while(true){
            if(++loop > maxLoops){
                AuthenticationException authEx = new AuthenticationException(
                        "Authentication failured for princinpal: " + auth.getUser() + "!");
                authEx.initCause(prevEx);
                throw authEx;
            }
            // A connection is chosen again on every pass, so a retry may use a different
            // connection after the previous one has been reported.
            final SparkConnection localConn = connectionManager.select(false);
            // The warning is logged at the start of the retry pass, naming both the failed and the
            // newly chosen connection.
            if(needRetry){
                logger.log(Level.WARNING, String.format(
                        "Failure to authentication princinpal %s use connection %s, retry authentication use connection %s!",
                        auth.getUser(), prevConn, localConn), prevEx);
            }
            try{
                Object identity = identityManager.login(auth, localConn);
                final AuthResult result = new AuthResult();
                result.setClientIdentity(identity);
                result.setServerIdentity(localConn);
                return result;
            }catch(Throwable th){
                if(th instanceof SendRequestFailException || th instanceof RecvResponseFailException){
                    // The failing connection is reported to the manager before the retry decision,
                    // whether or not a retry follows.
                    connectionManager.report(localConn);
                    ConnectionDescriptor descriptor = connectionManager.getDescriptor();
                    // A send failure retries when failover is on; a receive failure retries only
                    // when both failover and heuristicRetry are on.
                    needRetry = th instanceof RecvResponseFailException ?
                        descriptor.failover && descriptor.heuristicRetry : descriptor.failover;
                    if(needRetry){
                        // Only the cause is kept, and it becomes the cause of the final exception
                        // once the attempts run out.
                        prevEx = (Exception)th.getCause();
                        prevConn = localConn;
                        continue;
                    }
                }
                // Authentication errors from the identity manager, and transport errors that may
                // not be retried, leave the loop at once; the latter are wrapped with the failure
                // as the cause.
                if(th instanceof AuthenticationException)
                    throw ((AuthenticationException)th);
                AuthenticationException authEx = new AuthenticationException(
                        "Authentication failured for princinpal: " + auth.getUser() + "!");
                authEx.initCause(th);
                throw authEx;
            }
        }
    }

    public void logout() throws AuthenticationException{
        // Clearing under the same lock that login uses means a concurrent login either sees the
        // old result or starts a new authentication.
        synchronized (this) {
            authResult = null;
        }
        // The identity manager may be shared with parent and child contexts, so logoutAll acts on
        // every identity held in that shared manager, not just this context's.
        identityManager.logoutAll();
    }

    /**
     * Built once, from the environment reference current at first use; later calls reuse that
     * instance through the same double check that login uses.
     */
    private Context getJavaCompContext() throws NamingException {
    	if(this.javaCompContext != null)
    		return javaCompContext;
    	
    	synchronized(this){
	    	if(this.javaCompContext == null){
                this.javaCompContext = new JavaCompContext(this.environment);
	    	}
	        return javaCompContext;
    	}
    }

}
