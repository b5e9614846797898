package com.garravan.irt.devops.landscape.dto.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Links two binary landscapes of a composite landscape: objects flow from the predecessor's target
 * system on to the successor.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class AddBinaryLandscapeLinkRequest {

    private String predecessorLandscapeId;

    private String successorLandscapeId;
}
