/*
 * Per-receiver projection settings: ignore and exclude flags plus interface projection
 * configurations.
 */
package com.garravan.irt.common.model.transport;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Builder
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor
@NoArgsConstructor
public class ReceiverProjectionConfig implements Serializable {

    /**
     * Only the name decides equality and hash code, so configs sharing a name count as equal
     * whatever their flags or lists.
     */
    @EqualsAndHashCode.Include
    private String name;
    private boolean ignored;
    private boolean excluded;
    @Builder.Default
    private List<InterfaceProjectionConfig> interfaceProjectionConfigs = new ArrayList<>();

}
