/*
 * Carries the result of creating a composite landscape: the landscape, its items' technical tags,
 * and object name mappings across its branches. There is no no-argument constructor, so instances
 * come from the builder or the all-fields constructor.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@Builder
@AllArgsConstructor
public class CreateCompositeLandscapeResponse {

    private CompositeLandscape createdCompositeLandscape;

    private List<Tag> createdLandscapeItemTechnicalTags;

    private List<ObjectAcrossTheBranchOfCompositeLandscape> objectNameMappingAcrossTheCompositeLandscape;

}
