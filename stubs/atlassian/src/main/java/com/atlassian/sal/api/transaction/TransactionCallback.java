package com.atlassian.sal.api.transaction;

/** Stand-in for SAL's TransactionCallback (Atlassian's artifacts are not served). */
public interface TransactionCallback<T> {
    T doInTransaction();
}
