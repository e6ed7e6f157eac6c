package com.ixtalin.issue.aggregation.renderer;

/**
 * Base of the services that render the issues of a dashboard aggregated by one kind of key.
 */
public abstract class AbstractRendererService {
}
