/*
 * Creates a technical Tag with scope LANDSCAPE_ENVIRONMENT for one landscape item, naming it from
 * the system description and id plus a source or target suffix, and stamping it as created by
 * SYSTEM at the current time.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.tag.TagScope;

import java.util.Date;

public class LandscapeItemTechnicalTagFactory {

    /**
     * Placeholders take the system description then the system id, e.g. "Dev" and "S1" give
     * "<Dev,S1>:source".
     */
    private static final String SOURCE_ITEM_TECHNICAL_TAG_TEMPLATE = "<%s,%s>:source";
    private static final String TARGET_ITEM_TECHNICAL_TAG_TEMPLATE = "<%s,%s>:target";

    /**
     * The source flag only picks which name template is used; every other field is the same for
     * both kinds.
     */
    public static Tag createLandscapeItemTechnicalTag(String systemDescription, String systemId, String organizationId, boolean source) {
        return Tag.builder()
            .organizationId(organizationId)
            .technical(true)
            .tagScope(TagScope.LANDSCAPE_ENVIRONMENT)
            .name(
                source ? String.format(
                    SOURCE_ITEM_TECHNICAL_TAG_TEMPLATE,
                    systemDescription,
                    systemId
                ) :
                    String.format(
                        TARGET_ITEM_TECHNICAL_TAG_TEMPLATE,
                        systemDescription,
                        systemId
                    )
            )
            .createdBy("SYSTEM")
            .creationDate(new Date())
            .description("Landscape-item technical tag")
            .build();
    }

}
