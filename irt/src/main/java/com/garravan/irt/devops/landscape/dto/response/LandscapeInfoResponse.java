/*
 * Describes a landscape by id, name and item list, with a flag for composite landscapes.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.LandscapeItem;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LandscapeInfoResponse {

    private String id;

    private String landscapeName;

    private List<LandscapeItem> landscapeItemList;

    /**
     * Lombok drops the "is" prefix here, so it generates isComposite() and setComposite().
     */
    private boolean isComposite;
 }
