// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.factory;

import com.garravan.integration.common.enums.TypeOfService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EnumMap;

/**
 * Reads the Cloud Foundry service bindings (VCAP_SERVICES) that the cloud connector needs.
 */
public final class CloudConnectorParameters {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private CloudConnectorParameters() {
    }

    /**
     * For each needed service, whether a binding with its label is present.
     */
    public static EnumMap<TypeOfService, Boolean> checkServicesExistence() {
        EnumMap<TypeOfService, Boolean> result = new EnumMap<>(TypeOfService.class);
        JsonNode services = readVcapServices();
        for (TypeOfService typeOfService : TypeOfService.values()) {
            JsonNode bindings = services == null ? null : services.get(typeOfService.getLabel());
            result.put(typeOfService, bindings != null && bindings.size() > 0);
        }
        return result;
    }

    /**
     * Credentials of the first binding of a service, or null.
     */
    public static JsonNode getCredentials(TypeOfService typeOfService) {
        JsonNode services = readVcapServices();
        JsonNode bindings = services == null ? null : services.get(typeOfService.getLabel());
        if (bindings == null || bindings.size() == 0) {
            return null;
        }
        return bindings.get(0).get("credentials");
    }

    private static JsonNode readVcapServices() {
        String vcapServices = System.getenv("VCAP_SERVICES");
        if (vcapServices == null || vcapServices.isEmpty()) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readTree(vcapServices);
        } catch (Exception ex) {
            return null;
        }
    }
}
