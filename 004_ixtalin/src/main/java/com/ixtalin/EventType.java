package com.ixtalin;

public class EventType {
    private String eventType;
    private String name;
    private String eventTypeIconUrl;
    private Boolean requiresApproval;

    public EventType() {
    }

    public EventType(String eventType, String name) {
        this.eventType = eventType;
        this.name = name;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEventTypeIconUrl() {
        return eventTypeIconUrl;
    }

    public void setEventTypeIconUrl(String eventTypeIconUrl) {
        this.eventTypeIconUrl = eventTypeIconUrl;
    }

    public Boolean getRequiresApproval() {
        return requiresApproval;
    }

    public void setRequiresApproval(Boolean requiresApproval) {
        this.requiresApproval = requiresApproval;
    }

    @Override
    public String toString() {
        return name;
    }
}
