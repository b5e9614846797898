/*
 * Carries an object's name, the tracked object group it belongs to, and a flag for whether the
 * object exists.
 */
package com.garravan.irt.devops.transport.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportConfigurationObjectMetadata {
    private String objectName;

    private String trackedObjectGroupId;

    private boolean exists;
}
