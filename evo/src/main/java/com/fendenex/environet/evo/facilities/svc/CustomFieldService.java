package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.entity.CustomFieldEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

/**
 * Custom field values of assets, racks and tenants: a name-to-value map in the DTOs, one row per
 * field in the entities.
 */
@Service
public class CustomFieldService {

    static final int MAX_VALUE_LENGTH = 2048;

    private final CustomFieldDomainService customFieldDomainService;

    public CustomFieldService(CustomFieldDomainService customFieldDomainService) {
        this.customFieldDomainService = customFieldDomainService;
    }

    /** The fields with the template's values laid over them; a null template changes nothing. */
    public Map<String, String> applyTemplateChangesToCustomFields(Map<String, String> customFields, Map<String, String> template) {
        if (template == null) {
            return customFields;
        }
        Map<String, String> result = customFields == null ? new LinkedHashMap<>() : new LinkedHashMap<>(customFields);
        result.putAll(template);
        return result;
    }

    /** Refuses names outside the type's domain and values that are too long. */
    public void validateCustomFields(Map<String, String> customFields, CustomFieldDomainType domainType) {
        if (customFields == null || customFields.isEmpty()) {
            return;
        }
        List<String> domainNames = customFieldDomainService.getDomainNames(domainType);
        for (Map.Entry<String, String> field : customFields.entrySet()) {
            if (!domainNames.contains(field.getKey())) {
                throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_NAME_NOT_FOUND, field.getKey());
            }
            if (field.getValue() != null && field.getValue().length() > MAX_VALUE_LENGTH) {
                throw new InvalidParameterException(MessageKeys.CUSTOM_FIELD_DOMAIN_VALUE_EXCEEDS_LENGTH, field.getKey());
            }
        }
    }

    /**
     * The entity rows for the DTO's map: existing rows are updated in place, rows whose name is no
     * longer in the map are dropped and new names get new rows.
     */
    public <T extends CustomFieldEntity> List<T> processCustomFields(Map<String, String> customFields, List<T> existing,
                                                                     CustomFieldDomainType domainType, Supplier<T> factory) {
        validateCustomFields(customFields, domainType);
        List<T> result = existing == null ? new ArrayList<>() : existing;
        if (customFields == null) {
            result.clear();
            return result;
        }
        result.removeIf(field -> !customFields.containsKey(field.getName()));
        for (Map.Entry<String, String> entry : customFields.entrySet()) {
            T field = null;
            for (T candidate : result) {
                if (candidate.getName().equals(entry.getKey())) {
                    field = candidate;
                    break;
                }
            }
            if (field == null) {
                field = factory.get();
                field.setName(entry.getKey());
                result.add(field);
            }
            field.setValue(entry.getValue());
        }
        return result;
    }

    public Map<String, String> convertCustomFieldsToDtoMap(List<? extends CustomFieldEntity> customFields) {
        Map<String, String> map = new LinkedHashMap<>();
        if (customFields != null) {
            for (CustomFieldEntity field : customFields) {
                map.put(field.getName(), field.getValue());
            }
        }
        return map;
    }
}
