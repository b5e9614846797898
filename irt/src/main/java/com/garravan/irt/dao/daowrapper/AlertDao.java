/*
 * Wraps AlertMapper calls for alerts, their attachments and their links to tickets, with a
 * batchMode flag on each call that picks the mapper. Calls that take an alert id list go through
 * helpers that use performPartialOperation or
 * applyMethodWithStringCollectionArgumentAndThatReturnInt. Criteria searches and counts share one
 * pattern: copy the criteria, pick either alertIds or ruleIds to feed to performPartialOperation,
 * and set each partial list on the copy before calling the mapper method. Lists returned by the
 * mapper are concatenated, and counts are added up.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AlertDao extends AbstractDao<AlertMapper> {

    public AlertDao(
            AlertMapper mapper,
            @Qualifier("batchAlertMapper") AlertMapper batchMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Each partial list of alert ids handed to the callback is queried on its own, and the
     * attachment ids are appended in that order. A null alertIds gives a size of 0 here.
     */
    public List<String> getAttachmentIdsByAlertIds(List<String> alertIds, boolean batchMode) {
        int numberOfParams = CollectionUtils.size(alertIds);
        List<String> pairOfStringsList = new ArrayList<>();
        performPartialOperation(
                numberOfParams,
                alertIds,
                partialListOfAlertIds -> pairOfStringsList.addAll(getMapperWithCurrentContext(batchMode).getAttachmentIdsByAlertIds(partialListOfAlertIds))
        );
        return pairOfStringsList;
    }

    /**
     * The method reference binds the mapper when this line runs, so batchMode is resolved once,
     * before the helper makes any of its calls.
     */
    public int deleteByIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                alertIds,
                getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public int deleteLinksOnTicketsByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                alertIds,
                getMapperWithCurrentContext(batchMode)::deleteLinksOnTicketsByAlertIds
        );
    }

    public int deleteAttachmentsByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                alertIds,
                getMapperWithCurrentContext(batchMode)::deleteAttachmentsByAlertIds
        );
    }

    /**
     * The search, the page queries and the count queries below all pass a mapper method as a
     * Function, so the way criteria are split lives in the two private helpers, not in each public
     * method.
     */
    public List<Alert> searchByCriteria(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::searchByCriteria
        );
    }

    public List<Alert> getProAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::getProAlertsOnPage
        );
    }

    public int getCountOfProAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::getCountOfProAlerts
        );
    }

    public List<Alert> getCpiAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::getCpiAlertsOnPage
        );
    }

    public int getCountOfCpiAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::getCountOfCpiAlerts
        );
    }

    public List<Alert> getMetricAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::getMetricAlertsOnPage
        );
    }

    public int getCountOfMetricAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::getCountOfMetricAlerts
        );
    }

    public List<Alert> getApiManagementAlertsOnPage(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::getApiManagementAlertsOnPage
        );
    }

    /**
     * Passes all five arguments straight to the mapper; the date bound and the matching rules are
     * defined in the mapper query.
     */
    public Alert getTheLatestSimilarAlertThatHasNotifications(String ruleId, String errorHash, Date leftBoundDate, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTheLatestSimilarAlertThatHasNotifications(ruleId, errorHash, leftBoundDate, organizationId);
    }

    public int getCountOfApiManagementAlerts(AlertSearchCriteria alertSearchCriteria, boolean batchMode) {
        return applyMethodThatReturnCountOfAlerts(
                alertSearchCriteria,
                getMapperWithCurrentContext(batchMode)::getCountOfApiManagementAlerts
        );
    }

    /**
     * Single-value and single-object calls from here down do not split anything and return exactly
     * what the mapper returns.
     */
    public List<Alert> getByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByTicketId(ticketId);
    }

    public Date getMaxAlertTimeByConsumerIdAndAlertType(String consumerId, AlertType alertType, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getMaxAlertTimeByConsumerIdAndAlertType(consumerId, alertType);
    }

    public List<String> getAttachmentIdsByAlertId(String alertId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAttachmentIdsByAlertId(alertId);
    }

    public int insert(Alert alert, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(alert);
    }

    public int update(Alert alert, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(alert);
    }

    /**
     * Collects alerts from every call of method on partial criteria into one list, keeping the
     * order of the calls and any duplicates.
     */
    private List<Alert> applyMethodThatReturnAlerts(
            AlertSearchCriteria alertSearchCriteria,
            Function<AlertSearchCriteria, List<Alert>> method
    ) {
        // The combined size of alertIds and ruleIds goes to performPartialOperation, whichever of
        // the two lists is the one split.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(alertSearchCriteria);
        List<Alert> alerts = new ArrayList<>();
        // All callbacks write into this single copy, so each call of method sees only the latest
        // partial list set on it.
        AlertSearchCriteria partialAlertSearchCriteria = AlertSearchCriteria.copyAlertSearchCriteria(alertSearchCriteria);
        // The size check reads alertIds from the copy, but the list passed on is taken from the
        // original criteria. With more alert ids than MAX_NUMBER_OF_PARAMS, alertIds drives the
        // calls; otherwise ruleIds does, and alertIds stays as copied.
        if (CollectionUtils.size(partialAlertSearchCriteria.getAlertIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    alertSearchCriteria.getAlertIds(),
                    partialListOfAlertIds -> {
                        partialAlertSearchCriteria.setAlertIds(partialListOfAlertIds);
                        alerts.addAll(method.apply(partialAlertSearchCriteria));
                    }
            );
        } else {
            // On this branch only ruleIds is replaced on the copy; a null ruleIds list counts as 0
            // in the size total.
            performPartialOperation(
                    numberOfElementsInAllLists,
                    alertSearchCriteria.getRuleIds(),
                    partialListOfRuleIds -> {
                        partialAlertSearchCriteria.setRuleIds(partialListOfRuleIds);
                        alerts.addAll(method.apply(partialAlertSearchCriteria));
                    }
            );
        }
        return alerts;
    }

    /**
     * Uses the same branch rule as applyMethodThatReturnAlerts, but instead of joining lists it
     * adds up the count returned by each partial call. For example, two partial calls returning 4
     * and 7 give 11.
     */
    private int applyMethodThatReturnCountOfAlerts(
            AlertSearchCriteria alertSearchCriteria,
            Function<AlertSearchCriteria, Integer> method
    ) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(alertSearchCriteria);
        // A MutableInt is used because the lambdas cannot reassign a local int, as captured locals
        // must be effectively final.
        MutableInt countOfAlerts = new MutableInt(0);
        AlertSearchCriteria partialAlertSearchCriteria = AlertSearchCriteria.copyAlertSearchCriteria(alertSearchCriteria);
        if (CollectionUtils.size(partialAlertSearchCriteria.getAlertIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    alertSearchCriteria.getAlertIds(),
                    partialListOfAlertIds -> {
                        partialAlertSearchCriteria.setAlertIds(partialListOfAlertIds);
                        countOfAlerts.add(method.apply(partialAlertSearchCriteria));
                    }
            );
        } else {
            performPartialOperation(
                    numberOfElementsInAllLists,
                    alertSearchCriteria.getRuleIds(),
                    partialListOfRuleIds -> {
                        partialAlertSearchCriteria.setRuleIds(partialListOfRuleIds);
                        countOfAlerts.add(method.apply(partialAlertSearchCriteria));
                    }
            );
        }
        return countOfAlerts.getValue();
    }

    /**
     * Counts only alertIds and ruleIds; other criteria fields do not affect the total.
     */
    private int getNumberOfElementsInAllLists(AlertSearchCriteria alertSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(alertSearchCriteria.getAlertIds());
        numberOfElementsInAllLists += CollectionUtils.size(alertSearchCriteria.getRuleIds());
        return numberOfElementsInAllLists;
    }

}
