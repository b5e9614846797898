/*
 * Holds the filters for a message run search within one organization: test runs, run status,
 * inbound and external message ids, and the aggregation flag. It is filled either with setters
 * after the one-argument constructor or through builder(organizationId), which starts a Lombok
 * builder with the organization id already set.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.RunStatus;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class MessageRunSearchCriteria extends AbstractEntitySearchCriteria {
    private List<String> testRunIds;
    private RunStatus runStatus;
    private List<String> inboundMessageIds;
    private List<String> externalMessageIds;
    /**
     * Boxed, so that null, no filter, stands apart from true and false; the one-argument
     * constructor and the builder leave it null unless it is set.
     */
    private Boolean testedWithAggregation;

    public MessageRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Named hiddenBuilder so that callers start from builder(organizationId). With toBuilder, the
     * organization id is read back from getOrganizationId, because the superclass holds it.
     */
    @Builder(builderClassName = "MessageRunSearchCriteriaBuilder", builderMethodName = "hiddenBuilder", toBuilder = true)
    public MessageRunSearchCriteria(@Builder.ObtainVia(method = "getOrganizationId") String organizationId,
            List<String> testRunIds, RunStatus runStatus,
            List<String> inboundMessageIds, List<String> externalMessageIds, Boolean testedWithAggregation) {
        super(organizationId);
        this.testRunIds = testRunIds;
        this.runStatus = runStatus;
        this.inboundMessageIds = inboundMessageIds;
        this.externalMessageIds = externalMessageIds;
        this.testedWithAggregation = testedWithAggregation;
    }

    public static MessageRunSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
