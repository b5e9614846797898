/*
 * Mutable holder for a single scenario processing type, with Lombok getters, setters, toString and
 * no-arg and all-args constructors.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ICOParameters {
    private ProcessingType scenarioProcessingType;
}
