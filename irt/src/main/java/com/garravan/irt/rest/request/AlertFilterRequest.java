/*
 * Holds the alert search criteria that a REST request supplies and turns them into an AlertFilter
 * scoped to one organization. Jackson creates an instance and fills it through the setters. The
 * annotations map upper-case JSON keys such as RULE_TITLE onto the fields, while the sort and
 * paging properties bind by their bean names. The caller then invokes toAlertFilter with an
 * organization id, which the request body itself never carries. The values pass across unchanged,
 * with no validation and no defaults beyond Java's own.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.AlertFilter;
import com.garravan.irt.common.dto.filter.SortEntity;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlertFilterRequest {

    /**
     * Sort order and paging inputs carry no JSON annotation, so their keys are the bean names
     * sortEntities, countOfObjectsOnPage and countOfSkippedObjects. Being protected, they can also
     * be set directly by subclasses and by classes in this package. The two counts are primitives,
     * so a request that omits them yields 0, not null.
     */
    protected List<SortEntity> sortEntities;
    protected int countOfObjectsOnPage;
    protected int countOfSkippedObjects;

    /**
     * The JSON key comes from this annotation, not from the field name, so a field can be renamed
     * freely. Changing a key, though, means changing it here and on the matching setter together.
     */
    @JsonProperty("RULE_TITLE")
    private String ruleSubject;
    @JsonProperty("INT_OBJECT")
    private String integrationObject;
    @JsonProperty("MESSAGE_ID")
    private String messageId;
    @JsonProperty("STATUS")
    private String status;
    @JsonProperty("NOTIFICATIONS_STATUS")
    private String notificationsStatus;
    @JsonProperty("ERROR_MESSAGE")
    private String errorMessage;
    @JsonProperty("ALERT_TYPE")
    private String alertType;
    @JsonProperty("GROUP_ID")
    private String groupId;
    @JsonProperty("ID")
    private String alertId;
    @JsonProperty("CORRELATION_ID")
    private String correlationId;
    /**
     * Unlike the int paging counts, this is a wrapper, so an absent DAY_OF_WEEK stays null and can
     * be told apart from any number actually sent.
     */
    @JsonProperty("DAY_OF_WEEK")
    private Integer dayOfWeek;

    public AlertFilterRequest() {
    }

    /**
     * Arguments reach AlertFilter by position: the organization id first, then the paging trio,
     * then the ten text filters and the day of week in declaration order. Many neighbouring
     * arguments are Strings, so a swapped pair would still compile.
     */
    public AlertFilter toAlertFilter(String organizationId) {
        return new AlertFilter(
            organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects, ruleSubject, integrationObject, messageId, status,
            notificationsStatus, errorMessage, alertType, groupId, alertId, correlationId, dayOfWeek
        );
    }

    public List<SortEntity> getSortEntities() {
        return this.sortEntities;
    }

    public int getCountOfObjectsOnPage() {
        return this.countOfObjectsOnPage;
    }

    public int getCountOfSkippedObjects() {
        return this.countOfSkippedObjects;
    }

    public String getRuleSubject() {
        return this.ruleSubject;
    }

    public String getIntegrationObject() {
        return this.integrationObject;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getStatus() {
        return this.status;
    }

    public String getNotificationsStatus() {
        return this.notificationsStatus;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getAlertType() {
        return this.alertType;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getAlertId() {
        return this.alertId;
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    public Integer getDayOfWeek() {
        return this.dayOfWeek;
    }

    public void setSortEntities(final List<SortEntity> sortEntities) {
        this.sortEntities = sortEntities;
    }

    public void setCountOfObjectsOnPage(final int countOfObjectsOnPage) {
        this.countOfObjectsOnPage = countOfObjectsOnPage;
    }

    public void setCountOfSkippedObjects(final int countOfSkippedObjects) {
        this.countOfSkippedObjects = countOfSkippedObjects;
    }

    @JsonProperty("RULE_TITLE")
    public void setRuleSubject(final String ruleSubject) {
        this.ruleSubject = ruleSubject;
    }

    @JsonProperty("INT_OBJECT")
    public void setIntegrationObject(final String integrationObject) {
        this.integrationObject = integrationObject;
    }

    @JsonProperty("MESSAGE_ID")
    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    @JsonProperty("STATUS")
    public void setStatus(final String status) {
        this.status = status;
    }

    @JsonProperty("NOTIFICATIONS_STATUS")
    public void setNotificationsStatus(final String notificationsStatus) {
        this.notificationsStatus = notificationsStatus;
    }

    @JsonProperty("ERROR_MESSAGE")
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @JsonProperty("ALERT_TYPE")
    public void setAlertType(final String alertType) {
        this.alertType = alertType;
    }

    @JsonProperty("GROUP_ID")
    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    @JsonProperty("ID")
    public void setAlertId(final String alertId) {
        this.alertId = alertId;
    }

    @JsonProperty("CORRELATION_ID")
    public void setCorrelationId(final String correlationId) {
        this.correlationId = correlationId;
    }

    @JsonProperty("DAY_OF_WEEK")
    public void setDayOfWeek(final Integer dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    @Override
    public String toString() {
        return "AlertFilterRequest(sortEntities=" + this.getSortEntities() + ", countOfObjectsOnPage=" + this.getCountOfObjectsOnPage() + ", countOfSkippedObjects=" + this.getCountOfSkippedObjects() + ", ruleSubject=" + this.getRuleSubject() + ", integrationObject=" + this.getIntegrationObject() + ", messageId=" + this.getMessageId() + ", status=" + this.getStatus() + ", notificationsStatus=" + this.getNotificationsStatus() + ", errorMessage=" + this.getErrorMessage() + ", alertType=" + this.getAlertType() + ", groupId=" + this.getGroupId() + ", alertId=" + this.getAlertId() + ", correlationId=" + this.getCorrelationId() + ", dayOfWeek=" + this.getDayOfWeek() + ")";
    }
}
