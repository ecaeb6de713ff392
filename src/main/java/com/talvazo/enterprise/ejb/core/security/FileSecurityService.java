/*
 * Authenticates users against a properties file and tracks logged-in identities by token. login
 * reads the file, compares the password and stores an Identity under a random UUID token in a map
 * shared by all threads. associate attaches the Identity for a token to the calling thread, and
 * getCallerPrincipal and isCallerInRole then read from it. disassociate detaches it and returns
 * the token, and logout drops the token so that later associate calls fail. The groups listed for
 * a user in the file serve as its roles.
 */
package com.talvazo.enterprise.ejb.core.security;

import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import com.talvazo.enterprise.ejb.loader.SystemInstance;
import com.talvazo.enterprise.ejb.spi.SecurityService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SecurityService over a plain user file, {@code ${com.talvazo.installRoot}/conf/users.properties},
 * one user a line: {@code user=password[,group...]}. The file is read at each login, so edits apply at once.
 * Tokens are random strings kept in memory until logout. The realm of a login is not used: there
 * is one user file.
 */
public class FileSecurityService implements SecurityService {

    public static final String USERS_FILE = "users.properties";

    private static final Principal ANONYMOUS = new UserPrincipal("ANONYMOUS");

    /**
     * Maps each token to its Identity until logout; a ConcurrentHashMap, because logins and
     * lookups come from many threads.
     */
    private final Map<String, Identity> identities = new ConcurrentHashMap<String, Identity>();

    /**
     * The identity attached to each thread; it is set by associate and cleared by disassociate, or
     * by associate with null or an unknown token.
     */
    private final ThreadLocal<Identity> current = new ThreadLocal<Identity>();

    public File getUsersFile() {
        // Without an install-root property the path is relative to the working directory, ".".
        String root = SystemInstance.get().getProperty(SystemPropertyConstants.INSTALL_ROOT_PROPERTY, ".");
        return new File(new File(root, SystemPropertyConstants.CONFIG_DIR), USERS_FILE);
    }

    @Override
    public Object login(String realm, String user, String password) throws SecurityLoginException {
        Properties users = new Properties();
        // The file is read again at each login; if it cannot be read, login fails with
        // FAILED_LOGIN and the IOException as cause.
        try (InputStream in = Files.newInputStream(getUsersFile().toPath())) {
            users.load(in);
        } catch (IOException e) {
            throw new SecurityLoginException("Cannot read the user file " + getUsersFile(), SecurityLoginException.FAILED_LOGIN, e);
        }
        String entry = user == null ? null : users.getProperty(user);
        // A null user, an unknown user and a null password all give the same failure as a wrong
        // password.
        if (entry == null || password == null) {
            throw new SecurityLoginException("Login failed for user " + user, SecurityLoginException.FAILED_LOGIN);
        }
        String[] fields = entry.split(",");
        // For the entry "secret,admin, users" the password is "secret" and the groups are admin
        // and users; the stored password is trimmed but the supplied one is not.
        byte[] expected = fields[0].trim().getBytes(StandardCharsets.UTF_8);
        // Compares the UTF-8 bytes of the stored and the supplied password.
        if (!MessageDigest.isEqual(expected, password.getBytes(StandardCharsets.UTF_8))) {
            throw new SecurityLoginException("Login failed for user " + user, SecurityLoginException.FAILED_LOGIN);
        }
        Set<String> groups = new HashSet<String>();
        // Groups run from the second field on; blank fields are skipped and repeats collapse into
        // the set, so "pw,,admin,admin" gives {admin}.
        for (String group : Arrays.asList(fields).subList(1, fields.length)) {
            if (!group.trim().isEmpty()) {
                groups.add(group.trim());
            }
        }
        // The token is the only handle to the identity, and it stays valid until logout because
        // nothing here expires it.
        String token = UUID.randomUUID().toString();
        identities.put(token, new Identity(token, new UserPrincipal(user), Collections.unmodifiableSet(groups)));
        return token;
    }

    @Override
    public void associate(Object identity) throws SecurityLoginException {
        if (identity == null) {
            // A null identity just clears the thread's association.
            current.remove();
            return;
        }
        // The token is matched by its string form, so any object whose toString is the token also
        // finds the identity.
        Identity found = identities.get(String.valueOf(identity));
        if (found == null) {
            // The previous association is cleared before throwing, so the thread does not keep
            // acting as an earlier user.
            current.remove();
            throw new SecurityLoginException("Unknown or expired identity, log in again", SecurityLoginException.STALE_IDENTITY);
        }
        current.set(found);
    }

    @Override
    public Object disassociate() {
        Identity identity = current.get();
        current.remove();
        // The token is returned so that the caller can re-associate it later; null means no
        // identity was attached.
        return identity == null ? null : identity.token;
    }

    @Override
    public void logout(Object identity) throws SecurityLoginException {
        // A null token and an unknown or already logged-out token both give STALE_IDENTITY.
        if (identity == null || identities.remove(String.valueOf(identity)) == null) {
            throw new SecurityLoginException("Unknown identity " + identity, SecurityLoginException.STALE_IDENTITY);
        }
    }

    @Override
    public Principal getCallerPrincipal() {
        Identity identity = current.get();
        // A thread with no attached identity is ANONYMOUS.
        return identity == null ? ANONYMOUS : identity.principal;
    }

    @Override
    public boolean isCallerInRole(String role) {
        Identity identity = current.get();
        // A role matches only a group name from the user file, case-sensitive; without an attached
        // identity the answer is false.
        return identity != null && identity.groups.contains(role);
    }

    private static final class Identity {

        final String token;

        final Principal principal;

        final Set<String> groups;

        Identity(String token, Principal principal, Set<String> groups) {
            this.token = token;
            this.principal = principal;
            this.groups = groups;
        }
    }

    /**
     * A user's name as a Principal.
     */
    public static final class UserPrincipal implements Principal, Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;

        public UserPrincipal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            // Two principals are equal when their names are equal.
            return obj instanceof UserPrincipal && name.equals(((UserPrincipal) obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
