package com.ixtalin.storage.impl;

/**
 * A value kept per thread; each storage names its own ThreadLocal.
 */
public abstract class AbstractThreadLocalStorage<T> {

    /**
     * Each subclass returns its own ThreadLocal, so storages never share values.
     */
    public abstract ThreadLocal<T> getStorage();
}
