/*
 * Converts imported TaggingRuleDataExchange objects into TaggingRuleRequest objects for one
 * organization. Agent system ids are resolved to internal ids through AgentDao, and missing object
 * scope criteria become a null-object instance. Each mapList call builds a fresh ModelMapper,
 * because the converters capture that call's organizationId and batchMode.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.mapper;

import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ctt.taggingrule.NullObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.dao.daowrapper.AgentDao;
import lombok.RequiredArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.modelmapper.Converter;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TaggingRuleImportMapper {

    private final AgentDao agentDao;

    // Agents unknown to the organization are dropped
    private Converter<List<String>, List<String>> createAgentSystemIdToAgentIdConverter(String organizationId, boolean batchMode) {
        // A null id list yields an empty list. Each system id is looked up within the given
        // organization; lookups returning null are filtered out before taking the entity id. For
        // example, ids [a, b] where only b exists give one agent id.
        return ctx -> ctx.getSource() == null
            ? new ArrayList<>()
            : ctx.getSource().stream()
            .map(systemId -> agentDao.getBySystemIdAndOrganizationId(systemId, organizationId, batchMode))
            .filter(Objects::nonNull)
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());
    }

    /**
     * Replaces null criteria with a NullObjectScopeCriteria, so the request never carries a null
     * value here.
     */
    private Converter<ObjectScopeCriteria, ObjectScopeCriteria> createObjectScopeCriteriaConverter() {
        return ctx -> ctx.getSource() == null
            ? new NullObjectScopeCriteria()
            : ctx.getSource();
    }

    private PropertyMap<TaggingRuleDataExchange, TaggingRuleRequest> createPropertyMap(String organizationId, boolean batchMode) {
        return new PropertyMap<TaggingRuleDataExchange, TaggingRuleRequest>() {
            @Override
            protected void configure() {
                // Built inside configure so it closes over this call's organization and batchMode.
                Converter<List<String>, List<String>> agentSystemIdToAgentIdConverter = createAgentSystemIdToAgentIdConverter(organizationId, batchMode);
                using(agentSystemIdToAgentIdConverter)
                    .map(source.getAgentSystemIds(), destination.getAgentIds());
                using(createObjectScopeCriteriaConverter())
                    .map(source.getObjectScopeCriteria(), destination.getObjectScopeCriteria());
            }
        };
    }

    public List<TaggingRuleRequest> mapList(List<TaggingRuleDataExchange> taggingRuleDataExchanges, String organizationId, boolean batchMode) {
        // Not cached: a shared mapper would keep the first call's organization in its converter
        // and resolve agents against the wrong organization.
        ModelMapper mapper = new ModelMapper();
        mapper.addMappings(createPropertyMap(organizationId, batchMode));

        // Output keeps the input order, one request per exchange object.
        return taggingRuleDataExchanges.stream()
            .map(taggingRuleDataExchange -> mapper.map(taggingRuleDataExchange, TaggingRuleRequest.class))
            .collect(Collectors.toList());
    }
}
