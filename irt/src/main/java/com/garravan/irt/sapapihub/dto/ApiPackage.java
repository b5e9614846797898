package com.garravan.irt.sapapihub.dto;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A content package of the API hub. Its technical name is its name; hasSynchronizedObjects tells
 * whether it contains any API that is synchronized.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ApiPackage {

    private String externalId;
    private String technicalName;
    private String displayedName;
    private String version;
    private Date modificationDate;
    private String modifiedBy;
    private boolean hasSynchronizedObjects;

    public String getName() {
        return technicalName;
    }
}
