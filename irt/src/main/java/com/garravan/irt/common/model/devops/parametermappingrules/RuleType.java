/*
 * Lists the rename actions a mapping rule can take, each with the lowercase text that rule
 * descriptions use.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum RuleType {
	NO_ACTION("no action required"),
	REPLACE_BY_REGEX("replace by regex"),
	ADD_PREFIX("add prefix"),
	REPLACE_PREFIX("replace prefix"),
	REMOVE_PREFIX("remove prefix"),
	ADD_POSTFIX("add postfix"),
	REPLACE_POSTFIX("replace postfix"),
	REMOVE_POSTFIX("remove postfix");

	private final String text;

	/**
	 * Gives the label used in validation messages; NO_ACTION and REPLACE_BY_REGEX get an empty
	 * string.
	 */
	public String getRulePositionName() {
		switch (this) {
			case ADD_PREFIX:
			case REPLACE_PREFIX:
			case REMOVE_PREFIX:
				return "Prefix";
			case ADD_POSTFIX:
			case REPLACE_POSTFIX:
			case REMOVE_POSTFIX:
				return "Postfix";
			default:
				return "";
		}
	}
}
