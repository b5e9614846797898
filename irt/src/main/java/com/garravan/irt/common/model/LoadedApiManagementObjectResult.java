/*
 * Mutable holder pairing an ApiManagementObjectModel with a downloadTime value, filled either at
 * construction or field by field.
 */
package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LoadedApiManagementObjectResult {

    private ApiManagementObjectModel apiManagementObjectModel;

    private long downloadTime;
}
