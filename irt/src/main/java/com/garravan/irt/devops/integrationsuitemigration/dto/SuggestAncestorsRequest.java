/*
 * Request carrying the tracked object names for which ancestors are to be suggested.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import lombok.Getter;
import lombok.ToString;

import java.util.List;

@Getter
@ToString
public class SuggestAncestorsRequest {

    private List<String> trackedObjectNames;
}
