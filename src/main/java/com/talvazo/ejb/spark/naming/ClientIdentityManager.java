/*
 * Caches the client identity a server returns at login, one per pair of AuthenticationInfo and
 * SparkConnection, and logs all of them out on cleanup. login does a lock-free map read, then
 * under the instance lock rechecks, calls doLogin to authenticate over the connection and stores
 * the result through registerClientIdentity. doLogin narrows every failure to one of its declared
 * exceptions. logoutAll sends a logout for each cached entry and only logs failures, and cleanUp
 * runs it before dropping the map reference.
 */
package com.talvazo.ejb.spark.naming;

import com.talvazo.ejb.spark.RecvResponseFailException;
import com.talvazo.ejb.spark.SendRequestFailException;
import com.talvazo.ejb.spark.SparkConnection;
import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.security.auth.login.FailedLoginException;

public class ClientIdentityManager {
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    /**
     * Keys match by IdentityKey.equals, so pairs whose auth and connection are equal by their own
     * equals share one identity.
     */
    private Map<IdentityKey, Object> clientIdentities = Collections.synchronizedMap(new HashMap<>());

    /**
     * Lookup only: returns the cached identity or null and never contacts the server.
     */
    public Object getClientIdentity(AuthenticationInfo auth, SparkConnection conn){
        IdentityKey key = new IdentityKey(auth, conn);
        // Reads the synchronized map outside this object's lock; the locked re-read below gives
        // the answer once a put is visible.
        Object identity = clientIdentities.get(key);
        if(identity != null){
            return identity;
        }

        //not register the client identity.
        synchronized(this){
            identity = clientIdentities.get(key);
            if(identity != null)
                return identity;

            return null;
        }
    }

    /**
     * Replaces any identity already stored for an equal key.
     */
    public synchronized void registerClientIdentity(AuthenticationInfo auth, SparkConnection conn, Object identity){
        IdentityKey key = new IdentityKey(auth, conn);
        clientIdentities.put(key, identity);
    }

    /**
     * The instance lock stays held through doLogin's round trip, so logins for different keys on
     * one manager run one at a time. If doLogin throws, nothing is stored and the next call tries
     * again.
     */
    public Object login(AuthenticationInfo auth, SparkConnection conn) throws SendRequestFailException, RecvResponseFailException, AuthenticationException, FailedLoginException {
        IdentityKey key = new IdentityKey(auth, conn);
        Object identity = clientIdentities.get(key);
        if(identity != null){
            return identity;
        }

        //not register the client identity.
        synchronized(this){
            identity = clientIdentities.get(key);
            if(identity != null)
                return identity;

            identity = doLogin(auth, conn);
            // registerClientIdentity also locks this; Java locks are reentrant, so this nested
            // call does not block.
            registerClientIdentity(auth, conn, identity);
            return identity;
        }
    }

    public Object doLogin(AuthenticationInfo auth, SparkConnection conn) throws SendRequestFailException, RecvResponseFailException, AuthenticationException, FailedLoginException {
        try{
            AuthInvocationRequest authRequest = new AuthInvocationRequest(auth.getRealm(), auth.getUser(), new String(auth.getPassword()));
            InvocationResponse authResponse =  conn.authenticate(authRequest);

            // Only response code 1 counts as success; any other code becomes a
            // FailedLoginException.
            if(authResponse.getResponseCode() != 1){
                FailedLoginException loginEx = new FailedLoginException("This principal " + auth.getUser() + " is not authenticated.");
                // If the result is not a Throwable the cast fails, and the catch below reports
                // that ClassCastException as an AuthenticationException.
                loginEx.initCause((Throwable) authResponse.getResult());

                throw loginEx;

            }else{
                return authResponse.getClientIdentity();
            }

        }catch (Throwable t){
            // The FailedLoginException thrown above also lands here and is rethrown unchanged, as
            // are the two transport exceptions. Anything else, including runtime exceptions and
            // Errors, is wrapped in an AuthenticationException with the original as cause.
            if (t instanceof SendRequestFailException) {
                throw (SendRequestFailException) t;
            } else if (t instanceof RecvResponseFailException) {
                throw (RecvResponseFailException) t;
            } else if (t instanceof FailedLoginException) {
                throw (FailedLoginException) t;
            }

            AuthenticationException authEx = new AuthenticationException("Authentication failured for principal: " + auth.getUser() + "!");
            authEx.initCause(t);

            throw authEx;

        }
    }


    public synchronized void removeClientIdentity(AuthenticationInfo auth, SparkConnection conn) {
        IdentityKey key = new IdentityKey(auth, conn);
        clientIdentities.remove(key);
    }

    public synchronized void logoutAll() {
        // Null after cleanUp, so a second cleanUp call skips the logout loop. Entries stay in the
        // map after they are logged out.
        if(clientIdentities != null){
            Iterator<Map.Entry<IdentityKey, Object>> iter = clientIdentities.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<IdentityKey, Object> entry = iter.next();

                IdentityKey identityKey = entry.getKey();
                AuthenticationInfo auth = identityKey.getAuth();
                Object identity = entry.getValue();
                SparkConnection conn = identityKey.getConn();

                try{
                    LogoutInvocationRequest logoutRequest = new LogoutInvocationRequest(identity);
                    InvocationResponse response = conn.logout(logoutRequest);
                    // A response flagged as an exception or carrying code 3 is logged as a
                    // warning. Like a thrown error below, it does not stop the loop from reaching
                    // the remaining entries.
                    if(response.isException() || 3 == response.getResponseCode()){
                        logger.log(Level.WARNING, String.format("Failure to lougout %s on connection!", auth.getUser(), conn), (Throwable)response.getResult());
                    }
                }catch (Throwable t){
                    logger.log(Level.WARNING, String.format("Failure to lougout %s on connection!", auth.getUser(), conn), t);
                }
            }
        }
    }

    public void cleanUp(){
        logoutAll();
        clientIdentities = null; //for gc
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Null-safe key over both fields. The hash starts at 3 and folds in each field with 97: with
     * both fields null it is 97 * (97 * 3 + 0) + 0 = 28227.
     */
    public static class IdentityKey{
        private final AuthenticationInfo auth;
        private final SparkConnection conn;

        public IdentityKey(AuthenticationInfo auth, SparkConnection conn) {
            this.auth = auth;
            this.conn = conn;
        }

        public AuthenticationInfo getAuth() {
            return auth;
        }

        public SparkConnection getConn() {
            return conn;
        }


        @Override
        public int hashCode() {
            int hash = 3;
            hash = 97 * hash + Objects.hashCode(this.auth);
            hash = 97 * hash + Objects.hashCode(this.conn);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final IdentityKey other = (IdentityKey) obj;
            if (!Objects.equals(this.auth, other.auth)) {
                return false;
            }
            if (!Objects.equals(this.conn, other.conn)) {
                return false;
            }
            return true;
        }

    }

}
