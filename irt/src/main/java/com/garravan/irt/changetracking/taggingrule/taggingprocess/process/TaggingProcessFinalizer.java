/*
 * Closes a tagging process once its work has ended, marking it COMPLETED or FAILED according to
 * whether an error message was passed in. It first updates the stored tagging rules: each gets its
 * tagged-object count, its result and a finish mark. It then updates the process held by
 * TaggingProcessManager in the shared map. The rule update always runs before the cached process
 * is touched, and both are driven by the headers of the Camel exchange that calls it.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcessStage;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@AllArgsConstructor
class TaggingProcessFinalizer {

    private final TaggingProcessManager taggingProcessManager;
    private final TaggingRuleDao taggingRuleDao;
    private final TagDao tagDao;

    /**
     * REQUIRES_NEW runs the rule updates in a transaction of their own, suspending any transaction
     * already open on the calling thread.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finishTaggingProcessIfRegistered(@Header("requestId") String requestId,
                                                 @Header("taggingRuleIds") List<String> taggingRuleIds,
                                                 @Header("organizationId") String organizationId,
                                                 @Header("errorMessage") String errorMessage) {
        log.debug("#finishTaggingProcessIfRegistered(String requestId, String errorMessage): {}, {}", requestId, errorMessage);
        // A null, empty or whitespace-only error message counts as success, so only a real message
        // marks the process FAILED.
        final TaggingProcessStage saveResultStageTo = StringUtils.isNotBlank(errorMessage) ? TaggingProcessStage.FAILED : TaggingProcessStage.COMPLETED;
        // The stage name, "FAILED" or "COMPLETED", is what gets stored as each rule's result
        // string.
        updateTaggingProcessInfo(taggingRuleIds, saveResultStageTo.name(), organizationId);
        Consumer<TaggingProcess> taggingProcessConsumer = taggingProcess -> {
            taggingProcess.setFinished(true);
            taggingProcess.setEndTime(new Date());
            // Duration is end time minus start time in milliseconds, so the process must already
            // carry a start time.
            taggingProcess.setDuration(taggingProcess.getEndTime().getTime() - taggingProcess.getStartTime().getTime());

            StringBuilder totalErrorMessageBuilder = new StringBuilder();
            taggingProcess.setStage(saveResultStageTo);

            if (taggingProcess.getStage().equals(TaggingProcessStage.FAILED)) {
                // The caller's message is stored with a trailing newline; on success nothing is
                // written to the error message and a progress line is logged instead.
                totalErrorMessageBuilder.append(errorMessage).append("\n");
                taggingProcess.setErrorMessage(totalErrorMessageBuilder.toString());
            } else {
                taggingProcess.logProgress("Tagging successfully completed.");
            }
        };
        // The manager looks the process up by request id and throws if none is cached, then
        // applies this consumer and writes the changed process back.
        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessConsumer);
    }

    private void updateTaggingProcessInfo(List<String> taggingRuleIds, String result, String organizationId) {
        boolean batchMode = false;
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setTaggingRuleIds(taggingRuleIds);
        taggingRuleSearchCriteria.setInitAgents(true);
        // Loads only the listed rules within the given organization; batch mode is off for every
        // DAO call in this method.
        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode);

        List<String> tagIds = taggingRules.stream()
            .map(TaggingRule::getTagId)
            .collect(Collectors.toList());
        // Counts links per tag id; for example, links tagged t1, t1 and t2 give {t1=2, t2=1}, and
        // rules that share a tag each get the same count.
        Map<String, Long> tagIdToTagObjects = tagDao.selectTagToTrackedObjectGroupLinksByTagIds(tagIds, batchMode).stream()
            .collect(Collectors.groupingBy(TagToTrackedObjectGroupLink::getTagId, Collectors.counting()));

        List<TaggingRule> updatedTaggingRules = taggingRules.stream().map(taggingRule -> {
            Long numberOfTaggedObjects = tagIdToTagObjects.get(taggingRule.getTagId());
            // A rule whose tag has no links is absent from the map and is stored with a count of
            // 0.
            if (Optional.ofNullable(numberOfTaggedObjects).isPresent()) {
                taggingRule.getDeserializedAdditionalData().getTaggingProcessInfo().setTaggedObjectsCount(numberOfTaggedObjects);
            } else {
                taggingRule.getDeserializedAdditionalData().getTaggingProcessInfo().setTaggedObjectsCount(0L);
            }
            taggingRule.getDeserializedAdditionalData().getTaggingProcessInfo().setResult(result);
            taggingRule.getDeserializedAdditionalData().getTaggingProcessInfo().finish();
            // The changed additional data is serialized back onto the rule before the update,
            // otherwise the stored rule would not carry the new info.
            taggingRule.serializeAdditionalData();
            return taggingRule;
        }).collect(Collectors.toList());

        updatedTaggingRules.forEach(taggingRule -> taggingRuleDao.update(taggingRule, batchMode));
    }
}
