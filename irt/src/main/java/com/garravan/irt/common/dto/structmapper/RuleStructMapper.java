/*
 * Declares MapStruct mappings that turn create and update rule requests into Rule objects, with
 * one shared instance from Mappers.getMapper; properties map by matching names.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.model.supporttool.Rule;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface RuleStructMapper {

    RuleStructMapper INSTANCE = Mappers.getMapper(RuleStructMapper.class);

    Rule transformCreateRuleRequestToRule(CreateRuleRequest createRuleRequest);

    Rule transformUpdateRuleRequestToRule(UpdateRuleRequest updateRuleRequest);

}
