/*
 * Implements DynamicPropertyDtoMapper by copying name, value and namespace into a new
 * DynamicProperty. The list method maps each element through the single-element method.
 */
package com.garravan.irt.common.model.util;

import com.garravan.commons.xi.XiMessageData;
import com.garravan.irt.common.model.DynamicProperty;

import java.util.ArrayList;
import java.util.List;

public class DynamicPropertyDtoMapperImpl implements DynamicPropertyDtoMapper {

    @Override
    public DynamicProperty xiMessageDataDynamicPropertyToDynamicProperty(XiMessageData.DynamicProperty xiDynamicProperty) {
        // Null input gives null rather than an empty DynamicProperty.
        if (xiDynamicProperty == null) {
            return null;
        } else {
            DynamicProperty mappedDynamicProperty = new DynamicProperty();
            mappedDynamicProperty.setName(xiDynamicProperty.getName());
            mappedDynamicProperty.setValue(xiDynamicProperty.getValue());
            mappedDynamicProperty.setNamespace(xiDynamicProperty.getNamespace());
            return mappedDynamicProperty;
        }
    }

    @Override
    public List<DynamicProperty> xiMessageDataDynamicPropertiesToDynamicProperties(List<XiMessageData.DynamicProperty> xiDynamicProperties) {
        // A null list gives null, not an empty list. Null elements become null entries, so size
        // and order are kept.
        if (xiDynamicProperties == null) {
            return null;
        } else {
            List<DynamicProperty> list = new ArrayList<>(xiDynamicProperties.size());

            for (XiMessageData.DynamicProperty xiDynamicProperty : xiDynamicProperties) {
                list.add(this.xiMessageDataDynamicPropertyToDynamicProperty(xiDynamicProperty));
            }

            return list;
        }
    }
}
