/*
 * Declares the MapStruct mapping from a Rule to export rule metadata, renaming subject to title
 * and taking labels from the rule's deserialized additional data; other same-named properties map
 * implicitly.
 */
package com.garravan.irt.monitoring.alert.integration.export.mapper;

import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RuleExportMapper {

    RuleExportMapper INSTANCE = Mappers.getMapper(RuleExportMapper.class);

    @Mappings({
        @Mapping(target = "title", source = "subject"),
        @Mapping(target = "labels", source = "deserializedAdditionalData.labels")
    })
    AlertDto.RuleMetadata prepareRuleMetadata(Rule rule);
}
