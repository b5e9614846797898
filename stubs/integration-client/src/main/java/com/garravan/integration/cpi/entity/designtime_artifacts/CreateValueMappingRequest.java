// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class CreateValueMappingRequest {

    private byte[] bundledModel;

    private String description;

    private String id;

    private String name;

    private String packageExternalId;

    private String packageTechnicalName;
}
