package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A fixed resource added to every migrated iFlow that needs it, such as a shared XSLT; the name is
 * its path below src/main/resources.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "payload")
public class StaticResource {

    private final String name;

    private final byte[] payload;
}
