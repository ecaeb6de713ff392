/*
 * Holds a bean context key array and an interface id, both fixed at construction, plus a
 * txCoordinator flag that starts false and changes only through its setter.
 */
package com.talvazo.ejb.spark;

public class EjbLocator {

    private byte[] beanContextKey;
    private int interfaceId;
    private boolean txCoordinator;

    public EjbLocator(byte[] beanContextKey, int interfaceId) {
        // Keeps the caller's array itself, and the getter returns that same array.
        this.beanContextKey = beanContextKey;
        this.interfaceId = interfaceId;
    }

    public byte[] getBeanContextKey() {
        return beanContextKey;
    }

    public int getInterfaceId() {
        return interfaceId;
    }

    public boolean isTxCoordinator() {
        return txCoordinator;
    }
    
    public void setTxCoordinator(boolean txCoordinator) {
        this.txCoordinator = txCoordinator;
    } 

}
