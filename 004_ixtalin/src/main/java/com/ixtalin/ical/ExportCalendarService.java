package com.ixtalin.ical;

/**
 * Exports timelines as iCalendar feeds through the ICAL builder.
 */
public class ExportCalendarService {

    /**
     * Set by Micronaut through setIcalBuilder, as FrameworkPartsTest checks.
     */
    private ICALBuilderService icalBuilder;

    public ICALBuilderService getIcalBuilder() {
        return icalBuilder;
    }

    public void setIcalBuilder(ICALBuilderService icalBuilder) {
        this.icalBuilder = icalBuilder;
    }
}
