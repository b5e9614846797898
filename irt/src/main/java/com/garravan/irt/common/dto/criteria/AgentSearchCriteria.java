package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Platform;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

/**
 * <p>
 * Search criteria for agent searching.
 * <p>
 * Aggregates filters such as platforms, virtual flag, agentIds, agentSystemIds,
 * host, and flags for decentral adapter engines and not-secured agents.
 * Also inherits organizationId via {@link AbstractEntitySearchCriteria}.
 * </p>
 */
@Getter
@Setter
@ToString
public class AgentSearchCriteria extends AbstractEntitySearchCriteria {

    /** Optional list of platforms to filter on. */
    private List<Platform> platforms;
    
    /** Optional filter for virtual/physical agents. */
    private Boolean virtual;
    
    /** Optional list of agent IDs to include in search. */
    private List<String> agentIds;

    /**
     * Optional list of agent system IDs to include in search.
     */
    private List<String> agentSystemIds;

    /** Optional host name filter. */
    private String host;

    /** Whether to include decentral adapter engines in results. */
    private boolean includeDecentralAdapterEngines;

    /** Whether to include agents that are not considered "secured". By default this is true. */
    private boolean includeNotSecuredAgents = true;
    
    /**
     * Leaves every filter unset except includeNotSecuredAgents, which keeps its field default of
     * true.
     */
    public AgentSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Constructs agent search criteria for a given organization.
     *
     * @param organizationId           organization identifier to scope search
     * @param platforms                optional list of platforms to filter by
     * @param virtual                  optional virtual flag filter
     * @param agentIds                 optional list of agent IDs to include
     * @param agentSystemIds           optional list of agent system IDs to include
     * @param host                     optional host name filter
     * @param includeDecentralAdapterEngines whether to include decentral adapter engines
     * @param includeNotSecuredAgents  whether to include non-secured agents
     */
    @Builder(
        builderClassName = "AgentSearchCriteriaBuilder",
        builderMethodName = "hiddenBuilder",
        toBuilder = true
    )
    public AgentSearchCriteria(String organizationId, List<Platform> platforms, Boolean virtual, List<String> agentIds,
            List<String> agentSystemIds, String host, boolean includeDecentralAdapterEngines,
            boolean includeNotSecuredAgents) {
        // Fields are assigned as given, so null lists and a null virtual flag pass through
        // unchanged.
        super(organizationId);
        this.platforms = platforms;
        this.virtual = virtual;
        this.agentIds = agentIds;
        this.agentSystemIds = agentSystemIds;
        this.host = host;
        this.includeDecentralAdapterEngines = includeDecentralAdapterEngines;
        this.includeNotSecuredAgents = includeNotSecuredAgents;
    }

    /**
     * Only public entry to the builder, so callers must always supply an organization ID. Unlike
     * the single-argument constructor, a builder leaves includeNotSecuredAgents false unless it is
     * set explicitly, because the builder passes the primitive default to the all-args
     * constructor.
     */
    public static AgentSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder()
            .organizationId(organizationId);
    }

    /**
     * Shallow copy: the new criteria shares the same list instances as the source, so mutating a
     * list through one is visible through the other. Every field must be listed here by hand, so a
     * field added to the class is silently dropped from copies until it is added.
     */
    public static AgentSearchCriteria copyAgentSearchCriteria(AgentSearchCriteria agentSearchCriteria) {
        AgentSearchCriteria newAgentSearchCriteria = new AgentSearchCriteria(agentSearchCriteria.getOrganizationId());
        newAgentSearchCriteria.setPlatforms(agentSearchCriteria.getPlatforms());
        newAgentSearchCriteria.setVirtual(agentSearchCriteria.getVirtual());
        newAgentSearchCriteria.setAgentIds(agentSearchCriteria.getAgentIds());
        newAgentSearchCriteria.setAgentSystemIds(agentSearchCriteria.getAgentSystemIds());
        newAgentSearchCriteria.setHost(agentSearchCriteria.getHost());
        newAgentSearchCriteria.setIncludeDecentralAdapterEngines(agentSearchCriteria.isIncludeDecentralAdapterEngines());
        newAgentSearchCriteria.setIncludeNotSecuredAgents(agentSearchCriteria.isIncludeNotSecuredAgents());
        return newAgentSearchCriteria;
    }
}
