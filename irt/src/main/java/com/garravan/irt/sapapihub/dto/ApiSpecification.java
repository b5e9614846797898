package com.garravan.irt.sapapihub.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An API of an API hub package, with the tracked object type that matches its kind (REST, OData,
 * OData V4 or SOAP).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ApiSpecification {

    private String externalId;
    private String technicalName;
    private String displayedName;
    private String version;
    private Date modificationDate;
    private String createdBy;
    private String modifiedBy;
    private TrackedObjectType trackedObjectType;
}
