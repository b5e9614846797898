package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How a receiver interface of an ICO is projected in a transport: its name, the condition of its
 * rule, the operation mapping it uses, and whether it is ignored or excluded.
 */
@Builder
@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor
@NoArgsConstructor
public class InterfaceProjectionConfig implements Serializable {

    /**
     * Only name takes part in equals and hashCode, as in ReceiverProjectionConfig.
     */
    @EqualsAndHashCode.Include
    private String name;
    private String condition;
    private String mapping;
    private boolean ignored;
    private boolean excluded;
}
