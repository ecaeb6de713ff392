package com.talvazo.enterprise.ejb.jee;

/**
 * A post-construct or pre-destroy entry: the class (null for the component's own class) and
 * the method.
 */
public class LifecycleCallback {

    private String lifecycleCallbackClass;

    private String lifecycleCallbackMethod;

    public LifecycleCallback() {
    }

    public LifecycleCallback(String lifecycleCallbackClass, String lifecycleCallbackMethod) {
        this.lifecycleCallbackClass = lifecycleCallbackClass;
        this.lifecycleCallbackMethod = lifecycleCallbackMethod;
    }

    public String getLifecycleCallbackClass() {
        return lifecycleCallbackClass;
    }

    public void setLifecycleCallbackClass(String lifecycleCallbackClass) {
        this.lifecycleCallbackClass = lifecycleCallbackClass;
    }

    public String getLifecycleCallbackMethod() {
        return lifecycleCallbackMethod;
    }

    public void setLifecycleCallbackMethod(String lifecycleCallbackMethod) {
        this.lifecycleCallbackMethod = lifecycleCallbackMethod;
    }
}
