// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.entity.partner_directory;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PartnerDirectoryParameter {

    private String contentType;

    private java.util.Date createdTime;

    private String id;

    private java.util.Date modificationDate;

    private String pid;

    private String value;
}
