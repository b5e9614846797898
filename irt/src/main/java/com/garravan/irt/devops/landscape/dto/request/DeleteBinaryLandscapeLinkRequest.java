/*
 * Names the predecessor and successor landscape ids of a binary landscape link to delete.
 */
package com.garravan.irt.devops.landscape.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
public class DeleteBinaryLandscapeLinkRequest {

    private String predecessorLandscapeId;
    private String successorLandscapeId;

}
