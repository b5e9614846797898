package com.fendenex.environet.evo.metadata.jaxrs.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A value offered in the user interface with its display text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DisplayValueMetadataDto {
    private String displayName;
    private String value;
}
