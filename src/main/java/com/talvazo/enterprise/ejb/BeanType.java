package com.talvazo.enterprise.ejb;

/**
 * The kind of a deployed bean; its name is the bean type sent to clients.
 */
public enum BeanType {
    /**
     * Renaming a constant changes the bean type that clients receive.
     */
    STATELESS, STATEFUL, SINGLETON, BMP_ENTITY;

    public boolean isSession() {
        // Every kind except BMP_ENTITY is a session bean.
        return this != BMP_ENTITY;
    }
}
