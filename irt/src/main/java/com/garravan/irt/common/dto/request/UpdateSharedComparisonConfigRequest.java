package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A shared comparison configuration to update: its id and, as on creation, its settings.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class UpdateSharedComparisonConfigRequest extends CreateSharedComparisonConfigRequest {

    private String id;
}
