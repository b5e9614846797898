/*
 * Search criteria for composite landscapes: lists of platforms and ids, an agent id and a set of
 * tag ids. Lombok generates the accessors, builder, constructors, and value-based equals and
 * hashCode.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@Getter
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SearchCompositeLandscapesRequest {

    private List<Platform> platforms;
    private List<String> compositeLandscapeIds;
    private String agentId;
    private Set<String> tagIds;

}
