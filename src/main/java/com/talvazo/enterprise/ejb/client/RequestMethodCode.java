package com.talvazo.enterprise.ejb.client;

/**
 * What an EJB request asks the server to do with the method it names; the code travels in
 * EJBInvocationRequest, so client and server share this enum.
 */
public enum RequestMethodCode {
    /**
     * The codes are what requests carry, so client and server must use the same numbers;
     * renumbering or reusing one breaks calls between them.
     */
    EJB_OBJECT_BUSINESS_METHOD(1),
    EJB_OBJECT_REMOVE(2),
    EJB_HOME_CREATE(3),
    EJB_HOME_FIND(4),
    EJB_HOME_METHOD(5),
    EJB_HOME_REMOVE_BY_HANDLE(6),
    EJB_HOME_REMOVE_BY_PKEY(7);

    private final int code;

    RequestMethodCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant of a code read from a request, null when there is none.
     */
    public static RequestMethodCode valueOf(int code) {
        // This is a linear scan over the constants. An unknown code returns null instead of
        // throwing, so callers must check the result.
        for (RequestMethodCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
