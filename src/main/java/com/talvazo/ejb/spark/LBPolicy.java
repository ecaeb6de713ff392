package com.talvazo.ejb.spark;

/**
 * Load balancing policies.
 */
public enum LBPolicy {
    /**
     * Round robin load balancing once per EJB session.
     */
    SESSION_ROUND_ROBIN,
    
    /**
     * Round robin load balancing for every request.
     */
    REQUEST_ROUND_ROBIN,
    
    /**
     * Weight based load balancing for every request.
     */
    REQUEST_WEIGHT
}
