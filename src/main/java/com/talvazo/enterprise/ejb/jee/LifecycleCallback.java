package com.talvazo.enterprise.ejb.jee;

/**
 * A post-construct or pre-destroy entry: the class (null for the component's own class) and
 * the method.
 */
public class LifecycleCallback {

    private final String lifecycleCallbackClass;

    private final String lifecycleCallbackMethod;

    /**
     * Only the method name is kept, so this object does not tell overloads apart.
     */
    public LifecycleCallback(String lifecycleCallbackClass, String lifecycleCallbackMethod) {
        this.lifecycleCallbackClass = lifecycleCallbackClass;
        this.lifecycleCallbackMethod = lifecycleCallbackMethod;
    }

    public String getLifecycleCallbackClass() {
        return lifecycleCallbackClass;
    }

    public String getLifecycleCallbackMethod() {
        return lifecycleCallbackMethod;
    }
}
