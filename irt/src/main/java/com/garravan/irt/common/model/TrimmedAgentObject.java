package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Id, title and type of the integration object a test case was recorded on.
 */
@Data
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TrimmedAgentObject extends TrimmedData {

    private IntegrationObjectType type;
}
