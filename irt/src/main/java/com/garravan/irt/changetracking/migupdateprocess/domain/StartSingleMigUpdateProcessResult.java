/*
 * Serializable, mutable holder for the id under which a single mig update process was registered.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import java.io.Serializable;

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
public class StartSingleMigUpdateProcessResult implements Serializable {

    private String registeredMigUpdatedProcessId;

}
