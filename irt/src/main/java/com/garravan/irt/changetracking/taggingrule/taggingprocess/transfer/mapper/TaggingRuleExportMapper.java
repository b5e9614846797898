/*
 * Converts stored TaggingRule entities into TaggingRuleDataExchange objects for export. The
 * constructor builds one ModelMapper and registers its custom mappings once, and every mapList
 * call reuses it. Matching property names copy directly, while agents, object scope criteria and
 * creation date go through the mappings set up here.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.mapper;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.FastDateFormat;
import org.modelmapper.Converter;
import org.modelmapper.ModelMapper;
import org.modelmapper.PropertyMap;

public class TaggingRuleExportMapper {

    /**
     * FastDateFormat is thread-safe, so one static instance serves all calls; it writes second
     * precision with no zone.
     */
    private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private final ModelMapper modelMapper;

    public TaggingRuleExportMapper() {
        modelMapper = new ModelMapper();
        setUpExportMapper();
    }

    private void setUpExportMapper() {
        // A missing creation date stays null instead of failing in the formatter.
        Converter<Date, String> dateToStringConverter = ctx -> ctx.getSource() != null
            ? DATE_FORMATTER.format(ctx.getSource())
            : null;

        // Replaces each Agent entity with its system id, keeping list order.
        Converter<List<Agent>, List<String>> agentToSystemIdConverter = ctx -> ctx.getSource().stream()
            .map(Agent::getSystemId)
            .collect(Collectors.toList());

        modelMapper.addMappings(new PropertyMap<TaggingRule, TaggingRuleDataExchange>() {
            @Override
            protected void configure() {
                using(agentToSystemIdConverter).map(source.getAgents(), destination.getAgentSystemIds());
                // Object scope criteria come from the rule's deserialized additional data, not
                // from a direct property.
                map().setObjectScopeCriteria(source.getDeserializedAdditionalData().getObjectScopeCriteria());
                using(dateToStringConverter).map(source.getCreationDate(), destination.getCreationDate());
            }
        });
    }

    /**
     * Returns one exchange object per rule, in the input order.
     */
    public List<TaggingRuleDataExchange> mapList(List<TaggingRule> taggingRules) {
        return taggingRules.stream()
            .map(this::map)
            .collect(Collectors.toList());
    }

    private TaggingRuleDataExchange map(TaggingRule taggingRule) {
        return modelMapper.map(taggingRule, TaggingRuleDataExchange.class);
    }
}
