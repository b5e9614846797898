/*
 * Mutable holder pairing a downloaded byte payload with a downloadTime value, with no checks on
 * either.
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
public class LoadedApiHubObjectResult {

    private byte[] payload;

    private long downloadTime;
}
