/*
 * Mutable holder pairing a CpiObjectModel with a downloadTime value, built empty or with both
 * fields at once, with no validation of either.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LoadedCpiObjectResult {

    private CpiObjectModel cpiObjectModel;

    private long downloadTime;
}
