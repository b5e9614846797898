/*
 * Carries only the input data archive name, set by the constructor and read through a getter.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class MigrationResponse {

	private String inputDataArchiveName;

	public MigrationResponse(
			final String inputDataArchiveName
	) {
		this.inputDataArchiveName = inputDataArchiveName;
	}
}
