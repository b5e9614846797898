/*
 * Applies one tagging rule request as a create or an update through TaggingRuleManagementService
 * inside a transaction, then appends a success line to the report the caller shares. Because it is
 * a separate bean, calls from TaggingRuleDataExchangeService go through Spring's proxy and so get
 * the transaction.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer;

import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaggingRuleUpsertExecutor {

    private static final Logger log = LoggerFactory.getLogger(TaggingRuleUpsertExecutor.class);
    private final TaggingRuleManagementService taggingRuleManagementService;

    @Transactional
    public void processTaggingRuleRequest(
        TaggingRuleDataExchangeService.TYPE_OF_OPERATION operationType,
        TaggingRuleRequest taggingRuleRequest,
        String userTechnicalId,
        String organizationId,
        boolean batchMode,
        StringBuilder resultLog
    ) {
        // The success line is appended only after the service call returns. If the call throws,
        // nothing is appended here and the caller writes the failure line instead. A null
        // operationType throws NullPointerException at the switch.
        switch (operationType) {
            case CREATE_TAGGING_RULE -> {
                taggingRuleManagementService.createTaggingRule(taggingRuleRequest, userTechnicalId, organizationId, batchMode);
                resultLog.append("Created Tagging Rule: ").append(taggingRuleRequest.getTagName()).append("\n");
                log.debug("created tagging rule with name {}", taggingRuleRequest.getTagName());
            }
            case UPDATE_TAGGING_RULE -> {
                // For a matched rule, the request carries the id copied from the stored rule
                // during grouping, which is how the edit identifies which rule to change.
                taggingRuleManagementService.editTaggingRule(taggingRuleRequest, userTechnicalId, organizationId, batchMode);
                resultLog.append("Updated Tagging Rule: ").append(taggingRuleRequest.getTagName()).append("\n");
                log.debug("updated tagging rule with name {}", taggingRuleRequest.getTagName());
            }
        }
    }

    public TaggingRuleUpsertExecutor(final TaggingRuleManagementService taggingRuleManagementService) {
        this.taggingRuleManagementService = taggingRuleManagementService;
    }
}
