/*
 * MyBatis mapper for alerts and their links to tickets and attachments. Paged reads come in pairs
 * per alert source, one returning a page and one counting matches for the same
 * AlertSearchCriteria. Passing the same criteria object to both keeps the page and the total
 * consistent. Deletion works on id lists, with separate statements for alerts, rule-based alerts,
 * ticket links and attachments.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AlertMapper {

    Alert getById(String id);
    Alert getByIdAndOrganizationId(String id, String organizationId);
    List<Alert> searchByCriteria(AlertSearchCriteria criteria);
    List<Alert> getByTicketId(String ticketId);
    /**
     * Each OnPage call has a matching getCountOf call; fill a response total from the count call,
     * not from the size of the returned page.
     */
    List<Alert> getProAlertsOnPage(AlertSearchCriteria criteria);
    int getCountOfProAlerts(AlertSearchCriteria criteria);
    List<Alert> getCpiAlertsOnPage(AlertSearchCriteria criteria);
    int getCountOfCpiAlerts(AlertSearchCriteria criteria);
    List<Alert> getMetricAlertsOnPage(AlertSearchCriteria criteria);
    int getCountOfMetricAlerts(AlertSearchCriteria criteria);
    List<Alert> getApiManagementAlertsOnPage(AlertSearchCriteria criteria);
    int getCountOfApiManagementAlerts(AlertSearchCriteria criteria);
    
    Alert getTheLatestSimilarAlertThatHasNotifications(
        String consumerId,
        String messageId,
        Date alertTime,
        String subject
    );

    Date getMaxAlertTimeByConsumerIdAndAlertType(
        String consumerId,
        AlertType alertType
    );

    List<String> getAttachmentIdsByAlertId(String alertId);

    List<String> getAttachmentIdsByAlertIds(List<String> alertIds);

    /**
     * Returns only ids, which can then feed the list-based deletes below.
     */
    List<String> selectAlertIdsWhichAreOlderThanDate(
        Date maxAlertDate,
        String organizationId
    );

    int addLinkBetweenAlertAndAttachment(
        String alertId,
        String attachmentId
    );

    int insert(Alert alert);

    int update(Alert alert);

    int deleteByIds(List<String> alertIds);

    int deleteByRuleIds(List<String> ruleIds);

    int deleteLinksOnTicketsByAlertIds(List<String> alertIds);

    int deleteAttachmentsByAlertIds(List<String> alertIds);
}
