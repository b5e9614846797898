/*
 * Serializable, mutable holder for the id of a mig update process, returned by the
 * enable-all-segments-and-fields call.
 */
package com.garravan.irt.changetracking.migupdateprocess.api.dto;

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
public class StartMigUpdateProcessResult implements Serializable {

    private String migUpdateProcessId;
}
