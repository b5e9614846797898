/*
 * Holds one validation failure: the landscape, the tracked object concerned and the error text,
 * with Lombok-generated accessors and constructors.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class TransportConfigurationValidationError {

    private Landscape landscape;

    private TrackedObject trackedObject;

    private String error;
}
