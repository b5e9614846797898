/*
 * Carries the result of updating a composite landscape: the landscape, object name mappings across
 * its branches, and its items' technical tags. There is no no-argument constructor, so instances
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
public class UpdateCompositeLandscapeResponse {

    private CompositeLandscape updatedCompositeLandscape;

    private List<ObjectAcrossTheBranchOfCompositeLandscape> objectNameMappingAcrossTheCompositeLandscape;

    private List<Tag> landscapeItemTechnicalTags;

}
