package com.atlassian.event.api;

/** Stand-in for Atlassian's EventPublisher (Atlassian's artifacts are not served). */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
