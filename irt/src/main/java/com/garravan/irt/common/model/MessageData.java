/*
 * Mutable holder of per-message routing and processing details, such as sender and receiver party
 * and component, interface, step, branch and split or multicast positions, built on
 * AbstractEntity. Lombok generates its accessors and a toString that also prints the superclass
 * fields.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Contains more detailed information about message.
 *
 * @see MessageRun
 * @see TestRunResult
 * @see AbstractEntity
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MessageData extends AbstractEntity {

    private String fromParty;
    private String fromComponent;
    private String toParty;
    private String toComponent;
    private String interfaceName;
    private String interfaceNamespace;
    private String modelStepId;
    private String stepName;
    private Integer childCount;
    private String branchId;
    private String activity;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;
    private String iflowTechnicalName;
    /**
     * Starts as true on every new instance until a setter changes it.
     */
    private Boolean relatesToFirstMpl = true;

    private String message;

    private String partner;
}
