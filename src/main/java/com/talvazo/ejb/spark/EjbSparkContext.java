/*
 * Keeps a per-thread stack of DeploymentContextKey values so nested bean invocations see the
 * innermost context. preInvoke pushes a key and postInvoke pops it, while currentBeanContextKey
 * and isSparkContext read the top of the stack.
 */
package com.talvazo.ejb.spark;

import com.talvazo.enterprise.ejb.DeploymentContext.DeploymentContextKey;

public class EjbSparkContext {

    private static ThreadLocal<ArrayListStack> beanContextStacks = new ThreadLocal<ArrayListStack>();

    public static void preInvoke(DeploymentContextKey key) {
        ArrayListStack beanContextStack = beanContextStacks.get();
        if ( beanContextStack == null ) {
            beanContextStack = new ArrayListStack();
            beanContextStacks.set(beanContextStack);
        }

        beanContextStack.push(key);
    }

    public static boolean isSparkContext() {
        ArrayListStack beanContextStack = beanContextStacks.get();
        if ( beanContextStack != null ) {
            DeploymentContextKey key = (DeploymentContextKey) beanContextStack.peek();
            if ( key != null ) {
                return true;
            }
        }
        return false;
    }

    public static void postInvoke() {
        ArrayListStack beanContextStack = beanContextStacks.get();
        // Needs a matching earlier preInvoke on this thread. The stack is created only there, so
        // on a thread that never called preInvoke the stack is null and this call, like
        // currentBeanContextKey, throws NullPointerException.
        beanContextStack.pop();        
    }

    public static DeploymentContextKey currentBeanContextKey() {
        ArrayListStack beanContextStack = beanContextStacks.get();
        return (DeploymentContextKey) beanContextStack.peek();
    }
 
}
