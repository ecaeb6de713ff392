/*
 * Marker interface with no methods, used as the type of AuthResult's server identity.
 */
package com.talvazo.enterprise.ejb.client.auth;

public interface ServerIdentity {
}
