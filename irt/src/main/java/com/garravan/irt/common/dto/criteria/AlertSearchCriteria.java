/*
 * Holds the filter values for an alert search scoped to one organization, whose id goes to the
 * AbstractEntitySearchCriteria constructor. Callers create it with that id and fill the other
 * fields through the Lombok setters. Any field left unset stays null, or false for
 * initAttachments. copyAlertSearchCriteria builds a second instance field by field. Reassigning a
 * field on the copy leaves the original alone, but the lists, dates and filter object are shared,
 * so changing their contents shows in both.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.AlertFilter;
import com.garravan.irt.common.model.supporttool.AlertReprocessingState;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.NotificationsStatus;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Setter
@Getter
@ToString
public class AlertSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> alertIds;

    private List<String> ruleIds;

    private List<AlertType> alertTypes;

    private String correlationId;

    private AlertReprocessingState reprocessingState;

    private Date startDate;

    private Date endDate;

    private List<Integer> dayOfWeeks;

    private String errorHash;

    private NotificationsStatus notificationsStatus;

    private String testRunId;

    private String testRunResultId;

    private boolean initAttachments;

    private String consumerId;

    private AlertFilter alertFilter;

    public AlertSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Starts from the one-argument constructor and then passes each of the fifteen declared fields
     * through its setter. A field added to this class must also be added here, or copies will drop
     * it. A null argument fails with a NullPointerException at getOrganizationId.
     */
    public static AlertSearchCriteria copyAlertSearchCriteria(AlertSearchCriteria oldAlertSearchCriteria) {
        AlertSearchCriteria newAlertSearchCriteria = new AlertSearchCriteria(oldAlertSearchCriteria.getOrganizationId());
        newAlertSearchCriteria.setAlertIds(oldAlertSearchCriteria.getAlertIds());
        newAlertSearchCriteria.setRuleIds(oldAlertSearchCriteria.getRuleIds());
        newAlertSearchCriteria.setAlertTypes(oldAlertSearchCriteria.getAlertTypes());
        newAlertSearchCriteria.setCorrelationId(oldAlertSearchCriteria.getCorrelationId());
        newAlertSearchCriteria.setReprocessingState(oldAlertSearchCriteria.getReprocessingState());
        // Date is mutable and the same instance is handed over, so calling setTime on the copy's
        // start or end date also moves the original's bound.
        newAlertSearchCriteria.setStartDate(oldAlertSearchCriteria.getStartDate());
        newAlertSearchCriteria.setEndDate(oldAlertSearchCriteria.getEndDate());
        newAlertSearchCriteria.setDayOfWeeks(oldAlertSearchCriteria.getDayOfWeeks());
        newAlertSearchCriteria.setErrorHash(oldAlertSearchCriteria.getErrorHash());
        newAlertSearchCriteria.setNotificationsStatus(oldAlertSearchCriteria.getNotificationsStatus());
        newAlertSearchCriteria.setTestRunId(oldAlertSearchCriteria.getTestRunId());
        newAlertSearchCriteria.setTestRunResultId(oldAlertSearchCriteria.getTestRunResultId());
        newAlertSearchCriteria.setInitAttachments(oldAlertSearchCriteria.isInitAttachments());
        newAlertSearchCriteria.setConsumerId(oldAlertSearchCriteria.getConsumerId());
        newAlertSearchCriteria.setAlertFilter(oldAlertSearchCriteria.getAlertFilter());
        return newAlertSearchCriteria;
    }
}
