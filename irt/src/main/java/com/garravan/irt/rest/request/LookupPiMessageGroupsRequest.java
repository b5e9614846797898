/*
 * Holds the parameters of a lookup: an integration object id, a date range and a cap on root
 * messages. They are filled through the setters, for example by JSON binding, and read back
 * through the getters; Lombok's @ToString prints every field.
 */
package com.garravan.irt.rest.request;

import lombok.ToString;

import java.util.Date;

@ToString
public class LookupPiMessageGroupsRequest {

    private String integrationObjectId;
    private Date dateFrom;
    private Date dateTo;
    /**
     * This is a primitive int, so it reads 0 rather than null when it was never set.
     */
    private int maxRootMessagesToFetch;

    public String getIntegrationObjectId() {
        return integrationObjectId;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public int getMaxRootMessagesToFetch() {
        return maxRootMessagesToFetch;
    }

    public void setIntegrationObjectId(final String integrationObjectId) {
        this.integrationObjectId = integrationObjectId;
    }

    public void setDateFrom(final Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setDateTo(final Date dateTo) {
        this.dateTo = dateTo;
    }

    public void setMaxRootMessagesToFetch(final int maxRootMessagesToFetch) {
        this.maxRootMessagesToFetch = maxRootMessagesToFetch;
    }
}
