/*
 * Holds one rule for renaming a tracked object's parameter, such as its technical name, base path
 * or queue name, and applies and checks that rule. getTargetName first looks for an exact entry in
 * the custom mappings, then applies the rule type's prefix, postfix or regex change. validate
 * picks a character whitelist from the object and parameter type and returns any problems as
 * newline-terminated lines; an empty string means none were found. getDescription renders the rule
 * as readable text.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ParameterMappingRule implements Serializable {

	/**
	 * Each whitelist is anchored at both ends and accepts "$" plus one digit, so a group
	 * placeholder such as "$1" in a checked value passes.
	 */
	static final Pattern AVAILABLE_SYMBOLS_OF_PACKAGE_TECHNICAL_NAME = Pattern.compile("^([0-9A-Za-z\\.]|\\$\\d)+$");
	static final Pattern AVAILABLE_SYMBOLS_OF_ARTIFACT_TECHNICAL_NAME = Pattern.compile("^([a-zA-Z_]|(\\$\\d))([0-9A-Za-z\\._\\-]|\\$\\d)*(?<!\\.)$");

	/**
	 * The lookbehind rejects a trailing dot: "$1." fails, while "$1.v2" passes.
	 */
	static final Pattern AVAILABLE_SYMBOLS_OF_DISPLAYED_NAME = Pattern.compile("^([a-zA-Z_]|(\\$\\d))([0-9A-Za-z\\._\\-\\s\\|]|(\\$\\d))*(?<!\\.)$");

	static final Pattern AVAILABLE_SYMBOLS_OF_API_PROXY_NAME = Pattern.compile("^([a-zA-Z0-9_]|(\\$\\d))([0-9A-Za-z_\\-]|(\\$\\d))*$");
	static final Pattern AVAILABLE_SYMBOLS_OF_KVM_NAME = Pattern.compile("^([a-zA-Z0-9_]|(\\$\\d))([0-9A-Za-z\\._\\-]|(\\$\\d))*$");
	static final Pattern AVAILABLE_SYMBOLS_OF_URL_PATH = Pattern.compile("^(\\/|\\$\\d)([a-zA-Z0-9\\/\\#\\-\\._~%\\!\\&'\\(\\)\\*\\+,;=@\\?]|\\\\\\$|\\$\\d)*$");
	static final Pattern AVAILABLE_SYMBOLS_OF_QUEUE_NAME = Pattern.compile("^([A-Za-z0-9_]|\\$)+$");

	/**
	 * These are the rule's persisted settings; which of oldValue, newValue, sourceValueRegex and
	 * targetValueTemplate are read depends on ruleType.
	 */
	private TrackedObjectType objectType;
	private ParameterType parameterType;
	private RuleType ruleType;
	private String sourceValueRegex;
	private String targetValueTemplate;

	/**
	 * Compiled from sourceValueRegex on first regex use and reused afterwards; it is left out of
	 * JSON output.
	 */
	@JsonIgnore
	private Pattern sourceValuePattern;

	private String oldValue;
	private String newValue;
	private Map<String, String> customMappings;

	/**
	 * Creates the map on first access, so callers never get null and may add entries to the
	 * returned map.
	 */
	public Map<String, String> getCustomMappings() {
		if (customMappings == null) {
			customMappings = new HashMap<>();
		}
		return customMappings;
	}

	/**
	 * Each factory sets only the fields its rule type reads; customMappings stays null until the
	 * getter creates it.
	 */
	public static ParameterMappingRule createNoActionRule(TrackedObjectType objectType, ParameterType parameterType) {
		return ParameterMappingRule.builder()
			.objectType(objectType)
			.parameterType(parameterType)
			.ruleType(RuleType.NO_ACTION)
			.build();
	}

	public static ParameterMappingRule createAddPrefixRule(TrackedObjectType objectType, ParameterType parameterType, String newValue) {
		return ParameterMappingRule.builder()
			.objectType(objectType)
			.parameterType(parameterType)
			.ruleType(RuleType.ADD_PREFIX)
			.newValue(newValue)
			.build();
	}

	public static ParameterMappingRule createRemovePrefixRule(TrackedObjectType objectType, ParameterType parameterType, String oldValue) {
		return ParameterMappingRule.builder()
			.objectType(objectType)
			.parameterType(parameterType)
			.ruleType(RuleType.REMOVE_PREFIX)
			.oldValue(oldValue)
			.build();
	}

	public static ParameterMappingRule createReplacePrefixRule(TrackedObjectType objectType, ParameterType parameterType, String oldValue, String newValue) {
		return ParameterMappingRule.builder()
			.objectType(objectType)
			.parameterType(parameterType)
			.ruleType(RuleType.REPLACE_PREFIX)
			.oldValue(oldValue)
			.newValue(newValue)
			.build();
	}

	/**
	 * Example: CPI_IFLOW, TECHNICAL_NAME, ADD_PREFIX with newValue "Dev_" gives "For IFlow
	 * technical name add prefix Dev_". A rule without an object type describes as "".
	 */
	public String getDescription() {
		if (objectType == null) {
			return "";
		}
		StringBuilder descriptionBuilder = new StringBuilder("For ");
		if (objectType == TrackedObjectType.CPI_IFLOW) {
			descriptionBuilder.append("IFlow");
		} else {
			descriptionBuilder.append(objectType.getTitle());
		}
		descriptionBuilder.append(" ");
		switch (parameterType) {
			case TECHNICAL_NAME:
				descriptionBuilder.append("technical name");
				break;
			case DISPLAYED_NAME:
				descriptionBuilder.append("displayed name");
				break;
			case SENDER_URL:
				descriptionBuilder.append("sender url");
				break;
			case BASE_PATH:
				descriptionBuilder.append("base path");
				break;
			case QUEUE_NAME:
				descriptionBuilder.append("queue name");
				break;
		}
		descriptionBuilder.append(" ");
		descriptionBuilder.append(ruleType.getText());
		// NO_ACTION appends no value, so the trailing space is skipped for it.
		if (!RuleType.NO_ACTION.equals(ruleType)) {
			descriptionBuilder.append(" ");
		}
		switch (ruleType) {
			case ADD_PREFIX:
			case ADD_POSTFIX:
				descriptionBuilder.append(newValue);
				break;
			case REMOVE_PREFIX:
			case REMOVE_POSTFIX:
				descriptionBuilder.append(oldValue);
				break;
			case REPLACE_PREFIX:
			case REPLACE_POSTFIX:
				descriptionBuilder.append(oldValue);
				descriptionBuilder.append(" to ");
				descriptionBuilder.append(newValue);
				break;
			case REPLACE_BY_REGEX:
				descriptionBuilder.append(sourceValueRegex);
				descriptionBuilder.append(" with replacement ");
				descriptionBuilder.append(targetValueTemplate);
				break;
		}
		return descriptionBuilder.toString();
	}

	/**
	 * A custom mapping for the exact source name wins over the rule type.
	 */
	public String getTargetName(String sourceName) {
		String targetName = getCustomMappings().get(sourceName);
		if (targetName != null) {
			return targetName;
		}
		// A regex rule with a blank pattern or template leaves the name unchanged instead of
		// compiling or applying it.
		if (ruleType.equals(RuleType.REPLACE_BY_REGEX) && (StringUtils.isBlank(sourceValueRegex) || StringUtils.isBlank(targetValueTemplate))) {
			return sourceName;
		}
		switch (ruleType) {
			case ADD_PREFIX:
				// Example: newValue "Dev_" turns "Order" into "Dev_Order".
				return String.format("%s%s", newValue, sourceName);
			case ADD_POSTFIX:
				return String.format("%s%s", sourceName, newValue);
			case REMOVE_PREFIX:
				// Pattern.quote makes oldValue match literally and only at the start. "Dev_Order"
				// with oldValue "Dev_" becomes "Order", and a name without that prefix is returned
				// unchanged.
				return sourceName.replaceAll(String.format("^%s", Pattern.quote(oldValue)), "");
			case REMOVE_POSTFIX:
				return sourceName.replaceAll(String.format("%s$", Pattern.quote(oldValue)), "");
			case REPLACE_PREFIX:
				// newValue is inserted literally, so "$" or "\" in it are kept as they are.
				return sourceName.replaceAll(String.format("^%s", Pattern.quote(oldValue)), Matcher.quoteReplacement(newValue));
			case REPLACE_POSTFIX:
				return sourceName.replaceAll(String.format("%s$", Pattern.quote(oldValue)), Matcher.quoteReplacement(newValue));
			case REPLACE_BY_REGEX:
				if (sourceValuePattern == null) {
					sourceValuePattern = Pattern.compile(sourceValueRegex);
				}
				Matcher matcher = sourceValuePattern.matcher(sourceName);
				if (matcher.find()) {
					// Only the first match is replaced, and "$n" in the template refers to the
					// pattern's groups.
					return matcher.replaceFirst(targetValueTemplate);
				}
				return sourceName;
			// NO_ACTION lands here and returns the name unchanged.
			default:
				return sourceName;
		}
	}

	/**
	 * NO_ACTION and the remove rules get no checks. For add and replace rules, newValue is joined
	 * with "$1" to stand for the rest of the name. For example, postfix "." gives "$1.", which the
	 * trailing-dot rule rejects.
	 */
	public String validate() {
		StringBuilder validationErrors = new StringBuilder();
		Pattern availableSymbolsPattern = getTechnicalNameValidationPatternByType();
		switch (ruleType) {
			case ADD_PREFIX:
			case REPLACE_PREFIX:
				String matchingValue = String.format("%s$1", newValue);
				validatePrefixOrPostfix(validationErrors, availableSymbolsPattern, matchingValue);
				break;
			case ADD_POSTFIX:
			case REPLACE_POSTFIX:
				matchingValue = String.format("$1%s", newValue);
				validatePrefixOrPostfix(validationErrors, availableSymbolsPattern, matchingValue);
				break;
			case REPLACE_BY_REGEX:
				Pattern pattern = validateAndReturnPattern(validationErrors);
				validateTemplate(validationErrors, availableSymbolsPattern);
				validateGroupCountInPatternAndTemplate(validationErrors, pattern);
				break;
		}
		return validationErrors.toString();
	}

	/**
	 * A null result means the object and parameter pair has no character whitelist, so the symbol
	 * checks are skipped.
	 */
	private Pattern getTechnicalNameValidationPatternByType() {
		switch (objectType) {
			case PACKAGE:
				if (ParameterType.TECHNICAL_NAME.equals(parameterType)) {
					return AVAILABLE_SYMBOLS_OF_PACKAGE_TECHNICAL_NAME;
				} else {
					return null;
				}
			case VALUE_MAPPING:
			case CPI_IFLOW:
			case CPI_MESSAGE_MAPPING:
			case SCRIPT_COLLECTION:
			case CPI_FUNCTION_LIBRARIES:
				switch (parameterType) {
					case TECHNICAL_NAME:
						return AVAILABLE_SYMBOLS_OF_ARTIFACT_TECHNICAL_NAME;
					case DISPLAYED_NAME:
						return AVAILABLE_SYMBOLS_OF_DISPLAYED_NAME;
					case SENDER_URL:
						return AVAILABLE_SYMBOLS_OF_URL_PATH;
					case QUEUE_NAME:
						return AVAILABLE_SYMBOLS_OF_QUEUE_NAME;
					default:
						return null;
				}
			case API_PROXY:
				switch (parameterType) {
					case TECHNICAL_NAME:
						return AVAILABLE_SYMBOLS_OF_API_PROXY_NAME;
					case BASE_PATH:
						return AVAILABLE_SYMBOLS_OF_URL_PATH;
					default:
						return null;
				}
			case KEY_VALUE_MAP:
			case ENCRYPTED_KEY_VALUE_MAP:
				if (ParameterType.TECHNICAL_NAME.equals(parameterType)) {
					return AVAILABLE_SYMBOLS_OF_KVM_NAME;
				} else {
					return null;
				}
			default:
				return null;
		}
	}

	/**
	 * Reports a regex that does not compile and returns null. A blank regex also returns null
	 * without an error, and either null skips the group count check.
	 */
	Pattern validateAndReturnPattern(StringBuilder validationErrors) {
		if (StringUtils.isNoneBlank(sourceValueRegex)) {
			try {
				return Pattern.compile(sourceValueRegex);
			} catch (Exception ex) {
				validationErrors.append(String.format("Object name pattern '%s' for %s is not valid: %s%n", sourceValueRegex, objectType, ex.getMessage()));
				return null;
			}
		}
		return null;
	}

	void validateTemplate(StringBuilder validationErrors, Pattern availableSymbolsPattern) {
		// The whitelists are anchored, so find here tests the whole template.
		if (StringUtils.isNoneBlank(targetValueTemplate) && availableSymbolsPattern != null) {
			Matcher matcher = availableSymbolsPattern.matcher(targetValueTemplate);
			if (!matcher.find()) {
				validationErrors.append(String.format("Template '%s' contains not available characters%n", targetValueTemplate));
			}
		}
	}

	/**
	 * groupCount depends only on the pattern, so the dummy input does not matter. Example:
	 * "^Dev_(.*)$" has 1 group, and the template "Prod_$2" gives max 2, which is more than 1, so
	 * an error is reported.
	 */
	void validateGroupCountInPatternAndTemplate(StringBuilder validationErrors, Pattern pattern) {
		if (pattern != null && StringUtils.isNoneBlank(targetValueTemplate)) {
			int patternGroupCount = pattern.matcher("testName").groupCount();

			int maxTemplateGroupNumber = getMaxTemplateGroupNumber();
			if (maxTemplateGroupNumber > patternGroupCount) {
				validationErrors.append(String.format("Template '%s' is not valid: max template group number (%d) is more than max pattern group number (%d)%n", targetValueTemplate, maxTemplateGroupNumber, patternGroupCount));

			}
		}
	}

	/**
	 * Returns -1 when the template has no "$n" reference, so such a template never exceeds the
	 * pattern's group count.
	 */
	int getMaxTemplateGroupNumber() {
		Pattern pattern = Pattern.compile("\\$(\\d+)");
		int maxTemplateGroupNumber = -1;
		Matcher matcher = pattern.matcher(targetValueTemplate);
		while (matcher.find()) {
			int groupNumber = Integer.parseInt(matcher.group(1));
			if (groupNumber > maxTemplateGroupNumber) {
				maxTemplateGroupNumber = groupNumber;
			}
		}
		return maxTemplateGroupNumber;
	}

	private void validatePrefixOrPostfix(StringBuilder validationErrors, Pattern availableSymbolsPattern, String matchingValue) {
		if (availableSymbolsPattern == null) {
			return;
		}
		Matcher matcher = availableSymbolsPattern.matcher(matchingValue);
		if (!matcher.find()) {
			// The message names the rule's position, "Prefix" or "Postfix", and shows newValue
			// without the added "$1".
			validationErrors.append(String.format("%s '%s' contains not available characters%n", ruleType.getRulePositionName(), newValue));
		}
	}
}
