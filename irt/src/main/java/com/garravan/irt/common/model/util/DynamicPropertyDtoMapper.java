/*
 * Declares MapStruct conversions from XiMessageData dynamic properties to the model's
 * DynamicProperty, for one element and for a list. INSTANCE comes from Mappers.getMapper, which
 * loads the class named after this interface with an Impl suffix.
 */
package com.garravan.irt.common.model.util;

import com.garravan.commons.xi.XiMessageData;
import com.garravan.irt.common.model.DynamicProperty;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface DynamicPropertyDtoMapper {

    DynamicPropertyDtoMapper INSTANCE = Mappers.getMapper(DynamicPropertyDtoMapper.class);

    DynamicProperty xiMessageDataDynamicPropertyToDynamicProperty(XiMessageData.DynamicProperty xiDynamicProperty);

    List<DynamicProperty> xiMessageDataDynamicPropertiesToDynamicProperties(List<XiMessageData.DynamicProperty> xiDynamicProperties);

}
