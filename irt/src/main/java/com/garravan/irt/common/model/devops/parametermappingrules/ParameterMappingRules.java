/*
 * Builds and applies per-platform rules that rename integration objects and their parameters
 * (technical names, displayed names, sender URL or base path, queue names) when they are moved to
 * a target. The static factory fills a rules object through chained add calls, and the getTarget
 * methods look up the matching rule and pass the value to ParameterMappingRule.getTargetName. The
 * name maps are keyed by object type, while one URL-path rule and one queue rule are shared by all
 * objects. Any lookup that finds no rule returns the source value unchanged. The landscape-item
 * variants first append or prepend the item's system description, and only for virtual items.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.StringUtils;

import static com.garravan.irt.common.model.devops.parametermappingrules.ParameterType.BASE_PATH;
import static com.garravan.irt.common.model.devops.parametermappingrules.ParameterType.DISPLAYED_NAME;
import static com.garravan.irt.common.model.devops.parametermappingrules.ParameterType.QUEUE_NAME;
import static com.garravan.irt.common.model.devops.parametermappingrules.ParameterType.SENDER_URL;
import static com.garravan.irt.common.model.devops.parametermappingrules.ParameterType.TECHNICAL_NAME;
import static com.garravan.irt.common.model.devops.parametermappingrules.RuleType.NO_ACTION;
import static com.garravan.irt.common.model.devops.parametermappingrules.RuleType.REPLACE_BY_REGEX;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.API_PROXY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_FUNCTION_LIBRARIES;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_MESSAGE_MAPPING;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.KEY_VALUE_MAP;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.PACKAGE;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.SCRIPT_COLLECTION;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.VALUE_MAPPING;

/**
 * Lombok generates the constructors, setters, equals, hashCode and toString; the two map getters
 * below are hand-written and take the place of the generated ones. The all-args constructor can
 * leave the maps null, and the getters cover that case.
 */
@NoArgsConstructor
@AllArgsConstructor
@Data
public class ParameterMappingRules implements Serializable {

    /**
     * The first group is greedy, so the split happens at the last pipe: "A|B|C" gives group 1
     * "A|B" and group 2 "C", and a value with no pipe does not match at all.
     */
    private static final String DEFAULT_SOURCE_NAME_PATTERN = "(.*)\\|(.*)";
    /**
     * The templates use Java regex group references into DEFAULT_SOURCE_NAME_PATTERN. For
     * "Pkg|Dev", $1 is "Pkg" and $2 is "Dev", so this template would read "ZDevPkg" and the
     * displayed-name template below "Z_Dev|Pkg".
     */
    private static final String DEFAULT_TARGET_PACKAGE_TECHNICAL_NAME_TEMPLATE = "Z$2$1";
    private static final String DEFAULT_TARGET_PACKAGE_DISPLAYED_NAME_TEMPLATE = "Z_$2|$1";
    private static final String DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE = "$1_$2";
    private static final String DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE = "$1|$2";
    /**
     * The %s is filled by String.format with the API Management prefix before the template is
     * stored. With prefix "V" the stored template is "V$1_$2"; the $ references are not format
     * specifiers and stay as they are.
     */
    private static final String DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE = "%s$1_$2";
    private static final String DEFAULT_SENDER_URL_TEMPLATE = "/$2$1";
    private static final String DEFAULT_BASE_PATH_TEMPLATE = "$1-$2";
    private static final String DEFAULT_QUEUE_NAME_TEMPLATE = "$2_$1";
    // Matches values containing a {{...}} externalized parameter placeholder
    private static final Pattern EXTERNALIZED_PARAMETERS_PATTERN = Pattern.compile(".*\\{\\{.+}}.*");

    /**
     * Each object type has at most one technical-name rule and one displayed-name rule, because a
     * later add for the same type replaces the earlier map entry.
     */
    private Map<TrackedObjectType, ParameterMappingRule> objectTypeToTechnicalNameMappingRuleMap;
    private Map<TrackedObjectType, ParameterMappingRule> objectTypeToDisplayedNameMappingRuleMap;

    /**
     * One field serves both the CPI sender URL rule and the API Management base path rule, so
     * whichever add method runs last decides the rule.
     */
    private ParameterMappingRule urlPathMappingRule;
    private ParameterMappingRule queueNameMappingRule;

    /**
     * Any platform other than CPI and API_MANAGEMENT gets an empty rules object, so every
     * getTarget call returns its input; only the queue-name methods still cut the value to 20
     * characters.
     */
    public static ParameterMappingRules createDefaultParameterMappingRules(Platform platform, String apiManagementVirtualObjectPrefix, boolean binary) {
        switch (platform) {
            case CPI:
                return createCpiDefaultParameterMappingRules(binary);
            case API_MANAGEMENT:
                return createApiManagementDefaultParameterMappingRules(apiManagementVirtualObjectPrefix, binary);
            default:
                return new ParameterMappingRules();
        }
    }

    /**
     * With binary set, every rule is NO_ACTION and carries no regex. Otherwise the rules are
     * REPLACE_BY_REGEX with the default pattern and templates.
     */
    private static ParameterMappingRules createCpiDefaultParameterMappingRules(boolean binary) {
        if (binary) {
            return new ParameterMappingRules()
                .addTechnicalNameMappingRule(PACKAGE)
                .addDisplayedNameMappingRule(PACKAGE)
                .addTechnicalNameMappingRule(CPI_IFLOW)
                .addDisplayedNameMappingRule(CPI_IFLOW)
                .addTechnicalNameMappingRule(VALUE_MAPPING)
                .addDisplayedNameMappingRule(VALUE_MAPPING)
                .addTechnicalNameMappingRule(SCRIPT_COLLECTION)
                .addDisplayedNameMappingRule(SCRIPT_COLLECTION)
                .addTechnicalNameMappingRule(CPI_MESSAGE_MAPPING)
                .addDisplayedNameMappingRule(CPI_MESSAGE_MAPPING)
                .addTechnicalNameMappingRule(CPI_FUNCTION_LIBRARIES)
                .addDisplayedNameMappingRule(CPI_FUNCTION_LIBRARIES)
                .addSenderUrlMappingRule()
                .addQueueNameMappingRule();
        } else {
            // Only the queue-name rule stays NO_ACTION in the regex variant as well, because no
            // pattern or template is passed to it.
            return new ParameterMappingRules()
                .addTechnicalNameMappingRule(PACKAGE, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_PACKAGE_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(PACKAGE, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_PACKAGE_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(CPI_IFLOW, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(CPI_IFLOW, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(VALUE_MAPPING, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(VALUE_MAPPING, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(SCRIPT_COLLECTION, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(SCRIPT_COLLECTION, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(CPI_MESSAGE_MAPPING, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(CPI_MESSAGE_MAPPING, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addTechnicalNameMappingRule(CPI_FUNCTION_LIBRARIES, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_ARTIFACT_TECHNICAL_NAME_TEMPLATE)
                .addDisplayedNameMappingRule(CPI_FUNCTION_LIBRARIES, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                .addSenderUrlMappingRule(DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_SENDER_URL_TEMPLATE)
                .addQueueNameMappingRule();
        }
    }

    /**
     * Both key value map types get only a technical-name rule, so getTargetDisplayedName returns
     * their names unchanged.
     */
    private static ParameterMappingRules createApiManagementDefaultParameterMappingRules(String apiManagementVirtualObjectPrefix, boolean binary) {
        if (binary) {
            return new ParameterMappingRules()
                    .addTechnicalNameMappingRule(API_PROXY)
                    .addDisplayedNameMappingRule(API_PROXY)
                    .addTechnicalNameMappingRule(ENCRYPTED_KEY_VALUE_MAP)
                    .addTechnicalNameMappingRule(KEY_VALUE_MAP)
                    .addBasePathMappingRule();
        } else {
            // The prefix is formatted into the template once for each of the three technical-name
            // rules, and all three end up with the same template string.
            return new ParameterMappingRules()
                    .addTechnicalNameMappingRule(API_PROXY, DEFAULT_SOURCE_NAME_PATTERN, String.format(DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE, apiManagementVirtualObjectPrefix))
                    .addDisplayedNameMappingRule(API_PROXY, DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_TARGET_DISPLAYED_NAME_TEMPLATE)
                    .addTechnicalNameMappingRule(ENCRYPTED_KEY_VALUE_MAP, DEFAULT_SOURCE_NAME_PATTERN, String.format(DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE, apiManagementVirtualObjectPrefix))
                    .addTechnicalNameMappingRule(KEY_VALUE_MAP, DEFAULT_SOURCE_NAME_PATTERN, String.format(DEFAULT_TARGET_API_MANAGEMENT_OBJECT_TECHNICAL_NAME_TEMPLATE, apiManagementVirtualObjectPrefix))
                    .addBasePathMappingRule(DEFAULT_SOURCE_NAME_PATTERN, DEFAULT_BASE_PATH_TEMPLATE);
        }
    }

    /**
     * The map is created lazily on first access, so the add and validate methods can call put and
     * entrySet without a null check.
     */
    public Map<TrackedObjectType, ParameterMappingRule> getObjectTypeToTechnicalNameMappingRuleMap() {
        if (objectTypeToTechnicalNameMappingRuleMap == null) {
            objectTypeToTechnicalNameMappingRuleMap = new HashMap<>();
        }
        return objectTypeToTechnicalNameMappingRuleMap;
    }

    public Map<TrackedObjectType, ParameterMappingRule> getObjectTypeToDisplayedNameMappingRuleMap() {
        if (objectTypeToDisplayedNameMappingRuleMap == null) {
            objectTypeToDisplayedNameMappingRuleMap = new HashMap<>();
        }
        return objectTypeToDisplayedNameMappingRuleMap;
    }

    /**
     * Each add method returns this so that calls can be chained as in the factories, and put
     * silently replaces any rule already held for the type.
     */
    public ParameterMappingRules addTechnicalNameMappingRule(TrackedObjectType objectType, String sourceNamePattern, String targetNameTemplate) {
        getObjectTypeToTechnicalNameMappingRuleMap().put(
            objectType, ParameterMappingRule.builder()
                .parameterType(TECHNICAL_NAME)
                .ruleType(REPLACE_BY_REGEX)
                .objectType(objectType)
                .sourceValueRegex(sourceNamePattern)
                .targetValueTemplate(targetNameTemplate)
                .build()
        );
        return this;
    }

    public ParameterMappingRules addDisplayedNameMappingRule(TrackedObjectType objectType, String sourceNamePattern, String targetNameTemplate) {
        getObjectTypeToDisplayedNameMappingRuleMap().put(
            objectType, ParameterMappingRule.builder()
                .parameterType(DISPLAYED_NAME)
                .ruleType(REPLACE_BY_REGEX)
                .objectType(objectType)
                .sourceValueRegex(sourceNamePattern)
                .targetValueTemplate(targetNameTemplate)
                .build()
        );
        return this;
    }

    public ParameterMappingRules addTechnicalNameMappingRule(TrackedObjectType objectType) {
        getObjectTypeToTechnicalNameMappingRuleMap().put(
            objectType, ParameterMappingRule.builder()
                .parameterType(TECHNICAL_NAME)
                .ruleType(NO_ACTION)
                .objectType(objectType)
                .build()
        );
        return this;
    }

    public ParameterMappingRules addDisplayedNameMappingRule(TrackedObjectType objectType) {
        getObjectTypeToDisplayedNameMappingRuleMap().put(
            objectType, ParameterMappingRule.builder()
                .parameterType(DISPLAYED_NAME)
                .ruleType(NO_ACTION)
                .objectType(objectType)
                .build()
        );
        return this;
    }

    /**
     * Although this sets the same field as addBasePathMappingRule, it tags the rule as SENDER_URL
     * for CPI_IFLOW.
     */
    public ParameterMappingRules addSenderUrlMappingRule(String sourceUrlPattern, String targetUrlTemplate) {
        urlPathMappingRule = ParameterMappingRule.builder()
            .parameterType(SENDER_URL)
            .ruleType(REPLACE_BY_REGEX)
            .objectType(CPI_IFLOW)
            .sourceValueRegex(sourceUrlPattern)
            .targetValueTemplate(targetUrlTemplate)
            .build();
        return this;
    }

    /**
     * No factory here calls this regex variant; it is reached only through direct calls.
     */
    public ParameterMappingRules addQueueNameMappingRule(String queueNamePattern, String queueNameTemplate) {
        queueNameMappingRule = ParameterMappingRule.builder()
                .parameterType(QUEUE_NAME)
                .ruleType(REPLACE_BY_REGEX)
                .objectType(CPI_IFLOW)
                .sourceValueRegex(queueNamePattern)
                .targetValueTemplate(queueNameTemplate)
                .build();
        return this;
    }

    public ParameterMappingRules addSenderUrlMappingRule() {
        urlPathMappingRule = ParameterMappingRule.builder()
            .parameterType(SENDER_URL)
            .ruleType(NO_ACTION)
            .objectType(CPI_IFLOW)
            .build();
        return this;
    }

    public ParameterMappingRules addQueueNameMappingRule() {
        queueNameMappingRule = ParameterMappingRule.builder()
                .parameterType(QUEUE_NAME)
                .ruleType(NO_ACTION)
                .objectType(CPI_IFLOW)
                .build();
        return this;
    }

    public ParameterMappingRules addBasePathMappingRule(String sourceUrlPattern, String targetUrlTemplate) {
        urlPathMappingRule = ParameterMappingRule.builder()
                .parameterType(BASE_PATH)
                .ruleType(REPLACE_BY_REGEX)
                .objectType(API_PROXY)
                .sourceValueRegex(sourceUrlPattern)
                .targetValueTemplate(targetUrlTemplate)
                .build();
        return this;
    }

    public ParameterMappingRules addBasePathMappingRule() {
        urlPathMappingRule = ParameterMappingRule.builder()
                .parameterType(BASE_PATH)
                .ruleType(NO_ACTION)
                .objectType(API_PROXY)
                .build();
        return this;
    }

    /**
     * The version comes from getVersionIfVersionedFlagIsTrue, so an unversioned object takes the
     * plain path in the three-argument overload.
     */
    public String getTargetTechnicalName(TrackedObject sourceTrackedObject) {
        return getTargetTechnicalName(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getVersionIfVersionedFlagIsTrue(),
                sourceTrackedObject.getObjectType()
        );
    }

    /**
     * A null version skips the API proxy suffix handling and maps the whole name.
     */
    public String getTargetTechnicalName(String sourceTechnicalName, TrackedObjectType objectType) {
        return getTargetTechnicalName(sourceTechnicalName, null,  objectType);
    }

    public String getTargetTechnicalName(String sourceTechnicalName, String version,  TrackedObjectType objectType) {
        ParameterMappingRule parameterMappingRule = getObjectTypeToTechnicalNameMappingRuleMap().get(objectType);
        // For API proxies the version suffix is split off, the rest is mapped, and the suffix is
        // put back afterwards. Example: name "Orders_v1" with version "v1" gives group 1 "Orders"
        // and group 2 "v1"; "Orders" is mapped and "_v1" appended. The version is placed into the
        // regex as given, and if the name does not end in "_" plus the version, the whole name is
        // mapped.
        if (TrackedObjectType.API_PROXY.equals(objectType) && StringUtils.isNotEmpty(version)) {
            Pattern versionPattern = Pattern.compile(String.format("(.*)_(%s$)", version));
            Matcher versionMatcher = versionPattern.matcher(sourceTechnicalName);
            if (versionMatcher.find()) {
                String oldApiManagementObjectName = versionMatcher.group(1);
                String oldVersion = versionMatcher.group(2);
                String newApiManagementObjectName = getTargetName(oldApiManagementObjectName, parameterMappingRule);
                return String.format("%s_%s", newApiManagementObjectName, oldVersion);
            }
        }
        return getTargetName(sourceTechnicalName, parameterMappingRule);
    }

    /**
     * Non-virtual or null landscape items return the name unchanged without looking up any rule.
     * For virtual items, "|" plus the system description is appended so that the default pattern
     * sees it as group 2.
     */
    public String getTargetTechnicalName(String sourceTechnicalName, String version, TrackedObjectType objectType, LandscapeItem landscapeItem) {
        if (landscapeItem != null && landscapeItem.isVirtual()) {
            ParameterMappingRule parameterMappingRule = getObjectTypeToTechnicalNameMappingRuleMap().get(objectType);
            if (TrackedObjectType.API_PROXY.equals(objectType) && StringUtils.isNotEmpty(version)) {
                Pattern versionPattern = Pattern.compile(String.format("(.*)_(%s$)", version));
                Matcher versionMatcher = versionPattern.matcher(sourceTechnicalName);
                if (versionMatcher.find()) {
                    String oldName = versionMatcher.group(1);
                    String oldVersion = versionMatcher.group(2);
                    // The description is appended to the name without its version, so "Orders_v1"
                    // on system "DEV" maps "Orders|DEV" and then adds "_v1" back.
                    String newApiManagementObjectName = getTargetName(String.format("%s|%s", oldName, landscapeItem.getSystemDescription()), parameterMappingRule);
                    return String.format("%s_%s", newApiManagementObjectName, oldVersion);
                }
            }
            // Without a matching version suffix, the whole source name plus "|" and the
            // description goes through the rule.
            return getTargetName(String.format("%s|%s", sourceTechnicalName, landscapeItem.getSystemDescription()), parameterMappingRule);
        }
        return sourceTechnicalName;
    }

    /**
     * An object type with no displayed-name rule gets a null rule here, and getTargetName then
     * returns the name as it is.
     */
    public String getTargetDisplayedName(String sourceDisplayedName, TrackedObjectType objectType) {
        return getTargetName(sourceDisplayedName, getObjectTypeToDisplayedNameMappingRuleMap().get(objectType));
    }

    /**
     * Uses the same "|description" suffix as the technical-name variant, but there is no version
     * handling for displayed names.
     */
    public String getTargetDisplayedName(String sourceDisplayedName, TrackedObjectType objectType, LandscapeItem landscapeItem) {
        if (landscapeItem != null && landscapeItem.isVirtual()) {
            return getTargetName(String.format("%s|%s", sourceDisplayedName, landscapeItem.getSystemDescription()), getObjectTypeToDisplayedNameMappingRuleMap().get(objectType));
        }
        return sourceDisplayedName;
    }

    /**
     * Dots are taken out of the version before it is searched for: "1.0" becomes "10", so
     * "/10/orders" splits into "10" and "/orders". The result is "/10" followed by the mapped
     * "/orders".
     */
    public String getTargetUrlPath(String sourceUrlPath, String version) {
        if (StringUtils.isNotEmpty(version)) {
            version = version.replace(".", "");
            // Since find is used, the match can start anywhere in the path, and the result is
            // built only from the version segment and what follows it.
            Pattern versionPattern = Pattern.compile(String.format("/(%s)(/.*$)", version));
            Matcher versionMatcher = versionPattern.matcher(sourceUrlPath);
            if (versionMatcher.find()) {
                String oldUrlPath = versionMatcher.group(2);
                String oldVersion = versionMatcher.group(1);
                String newUrlPath = getTargetName(oldUrlPath, urlPathMappingRule);
                return String.format("/%s%s", oldVersion, newUrlPath);
            }
        }
        // With no version, or with no version segment in the path, the whole path is mapped by the
        // shared URL-path rule.
        return getTargetName(sourceUrlPath, urlPathMappingRule);
    }

    /**
     * After mapping, the name is cut to its first 20 characters unless it contains a {{...}}
     * placeholder. A 25-character name like "ORDERS_INBOUND_QUEUE_DEV1" becomes
     * "ORDERS_INBOUND_QUEUE".
     */
    public String getTargetQueueName(String sourceQueueName) {
        String fullTargetQueueName = getTargetName(sourceQueueName, queueNameMappingRule);

        Matcher externalizedParametersMatcher = EXTERNALIZED_PARAMETERS_PATTERN.matcher(fullTargetQueueName);
        // matches needs the whole string to fit, and the leading and trailing .* let the
        // placeholder sit anywhere in it.
        if (externalizedParametersMatcher.matches()) {
            return fullTargetQueueName;
        }
        return StringUtils.substring(fullTargetQueueName, 0, 20);
    }

    /**
     * A path with a {{...}} placeholder is returned unchanged, since appending the system
     * description to it would no longer keep the placeholder as the whole value.
     */
    public String getTargetUrlPathUsingLandscapeItem(String sourceUrlPath, LandscapeItem landscapeItem) {

        if (landscapeItem != null && landscapeItem.isVirtual()) {
            Matcher externalizedParametersMatcher = EXTERNALIZED_PARAMETERS_PATTERN.matcher(sourceUrlPath);
            if (externalizedParametersMatcher.matches()) {
                return sourceUrlPath;
            } else {
                return getTargetName(String.format("%s|%s", sourceUrlPath, landscapeItem.getSystemDescription()), urlPathMappingRule);
            }
        }
        return sourceUrlPath;
    }

    /**
     * Unlike the other landscape variants, the description is put in front with "_" as the
     * separator: "DEV" and "orders" become "DEV_orders" before mapping, and the result is then cut
     * to 20 characters.
     */
    public String getTargetQueueNameUsingLandscapeItem(String sourceQueueName, LandscapeItem landscapeItem) {

        if (landscapeItem != null && landscapeItem.isVirtual()) {
            Matcher externalizedParametersMatcher = EXTERNALIZED_PARAMETERS_PATTERN.matcher(sourceQueueName);
            if (externalizedParametersMatcher.matches()) {
                return sourceQueueName;
            } else {
                String targetQueueName = getTargetName(String.format("%s_%s", landscapeItem.getSystemDescription(), sourceQueueName), queueNameMappingRule);
                return StringUtils.substring(targetQueueName, 0, 20);
            }
        }
        return sourceQueueName;
    }

    /**
     * The result joins every rule's validate text in this order: technical-name rules,
     * displayed-name rules, URL-path rule, queue rule. Within each map the order follows HashMap
     * iteration and is not fixed.
     */
    public String validateMappingRules() {
        StringBuilder validationErrors = new StringBuilder();
        validateMappingRules(validationErrors, getObjectTypeToTechnicalNameMappingRuleMap());
        validateMappingRules(validationErrors, getObjectTypeToDisplayedNameMappingRuleMap());
        if (urlPathMappingRule != null) {
            validationErrors.append(urlPathMappingRule.validate());
        }
        if (queueNameMappingRule != null) {
            validationErrors.append(queueNameMappingRule.validate());
        }
        return validationErrors.toString();
    }

    /**
     * Package-private shared step for all lookups: a null rule means no rule for that type or
     * parameter, so the source passes through unchanged.
     */
    String getTargetName(String sourceName, ParameterMappingRule parameterMappingRule) {
        if (parameterMappingRule == null) {
            return sourceName;
        }
        return parameterMappingRule.getTargetName(sourceName);
    }

    /**
     * Every entry's validate result is appended with no separator, so each rule's own text
     * controls how the messages are divided.
     */
    private void validateMappingRules(StringBuilder validationErrors, Map<TrackedObjectType, ParameterMappingRule> objectTypeToNameMappingRuleMap) {
        for (Map.Entry<TrackedObjectType, ParameterMappingRule> entry : objectTypeToNameMappingRuleMap.entrySet()) {
            ParameterMappingRule mappingRule = entry.getValue();
            String mappingRuleValidationErrors = mappingRule.validate();
            validationErrors.append(mappingRuleValidationErrors);
        }
    }
}
