package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.config.DatasourceInfo;

/** Stand-in for Atlassian's DefaultOfBizConnectionFactory (Atlassian's artifacts are not served). */
public class DefaultOfBizConnectionFactory {
    private static final DefaultOfBizConnectionFactory INSTANCE = new DefaultOfBizConnectionFactory();
    private volatile DatasourceInfo datasourceInfo;

    public static DefaultOfBizConnectionFactory getInstance() {
        return INSTANCE;
    }

    public DatasourceInfo getDatasourceInfo() {
        return datasourceInfo;
    }

    /** Set by the host at start-up. */
    public void setDatasourceInfo(DatasourceInfo datasourceInfo) {
        this.datasourceInfo = datasourceInfo;
    }
}
