package com.garravan.irt.common.dto.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * New name and description of a tag.
 */
@Data
@NoArgsConstructor
public class UpdateTagRequest {

    private String id;

    private String name;

    private String description;
}
