package com.talvazo.enterprise.webext.remote;

import org.apache.catalina.Context;
import org.apache.catalina.Loader;

import java.beans.PropertyChangeListener;

/**
 * A Loader that gives the context the server's own class loader (its parent class loader), so
 * the context's classes are the server's classes.
 */
public class ServerClassLoaderLoader implements Loader {

    private Context context;
    private boolean delegate = true;

    public ServerClassLoaderLoader(Context context) {
        this.context = context;
    }

    @Override
    public ClassLoader getClassLoader() {
        // Read on every call, so it follows a later change of the context or of its parent class
        // loader.
        return context.getParentClassLoader();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public boolean getDelegate() {
        return delegate;
    }

    @Override
    public void setDelegate(boolean delegate) {
        this.delegate = delegate;
    }

    /** The server's classes are never reloaded. */
    @Override
    public boolean getReloadable() {
        return false;
    }

    @Override
    public void setReloadable(boolean reloadable) {
    }

    @Override
    public void backgroundProcess() {
    }

    @Override
    public boolean modified() {
        return false;
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }
}
