/*
 * Holds the shared constants for naming-convention rule handling: accepted CSV shapes and
 * delimiters, HTTP header values for CSV downloads, the object types rules may target, log
 * patterns, validation error texts and the paths of sample rule files. Strings holding {} are
 * SLF4J-style log patterns filled from the logger's arguments. Strings holding %d and %s are
 * String.format templates, so the arguments must match each placeholder in count and order.
 * Messages ending in a colon read as prefixes for a value appended after them.
 */
package com.garravan.irt.devops.namingvalidation.constants;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

import static com.garravan.irt.common.model.enumeration.TrackedObjectType.API_PROXY;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CHANNEL;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CPI_IFLOW;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.ICO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.KEY_VALUE_MAP;

public final class NamingConventionRulesConstants {

    /**
     * Private so the holder cannot be instantiated; together with the final class it only exposes
     * static members.
     */
    private NamingConventionRulesConstants() {

    }

    /**
     * Allowed column counts per CSV row; 8 equals the number of fields in
     * HEADERS_OF_EXISTING_RULES_FILE (Tag, Object type and six name keys).
     */
    public static final List<Integer> POSSIBLE_EXPECTED_COUNT_OF_COLUMNS_IN_CSV = Arrays.asList(3, 5, 8);

    public static final String CONTENT_TYPE_CSV = "text/csv";

    public static final String CONTENT_DISPOSITION = "Content-disposition";

    /**
     * UPLOAD_CONTAINS_NOT_ALLOWED_CHARS names these same two characters in its text, so the list
     * and that message must be edited together.
     */
    public static final List<String> NOT_ALLOWED_CHARS = Arrays.asList("^", "$");

    public static final int DELIMITER_VALIDATION_ATTEMPTS = 4;

    public static final String NO_APPROPRIATE_DELIMITER = "No appropriate delimiter found.";

    /**
     * Candidate field separators in list order; the header of the existing-rules file uses ';',
     * the first entry.
     */
    public static final List<Character> SUPPORTED_DELIMITERS = Arrays.asList(';', ',');

    public static final String UPLOAD_CONTAINS_NOT_ALLOWED_CHARS = "upload contains not allowed chars such as ^,$";

    /**
     * Evaluated once when the class is initialized, so it keeps the processor count the JVM
     * reported at that moment and does not follow later changes.
     */
    public static final int availableCores = Runtime.getRuntime().availableProcessors();

    /**
     * Guava ImmutableList, so add or remove calls throw instead of altering the object types seen
     * by every user of this constant.
     */
    public static final ImmutableList<TrackedObjectType> SUPPORTED_OBJECT_TYPES = ImmutableList.of(CHANNEL, ICO, CPI_IFLOW,
            API_PROXY, KEY_VALUE_MAP, ENCRYPTED_KEY_VALUE_MAP);

    public static final String NO_APPROPRIATE_NAME_FOR_TAG_ID = "No name for the tag_id :";

    public static final String TAGGING_COMPLETED_WITH_ERRORS = "Tagging procedure experienced error.";

    public static final String ASYNC_EXCEPTIONS = "Exceptions occurred during async process : {}";

    public static final String NO_TAGS_FOUND = "There were no tags found for tracked Object-- {}.";

    public static final String NO_EXISTING_LANDSCAPES = "There are no existing landscapes connected to this agentId.";

    public static final String TAGGED_OBJECT = "tagged trackedObject name {} tag id -- {}";

    public static final String EXCEPTION_OCCURRED_DURING_TAGGING = "Exception occurred during async listener tagging, object name -- {}";

    /**
     * Starts with a space and a lowercase verb, so it is meant to follow other text, such as a
     * list of objects, rather than stand alone.
     */
    public static final String OBJECT_WITH_GROUP_ID_ALREADY_TAGGED = " are connected with more than one tag.";

    /**
     * Takes one %d for the count of affected objects; the trailing newline lets lines built from
     * the details template be appended below it.
     */
    public static final String MULTIPLE_TAGS_PER_OBJECT_VALIDATION_ERROR_MESSAGE_TEMPLATE = "Current set of naming convention rules leads to inconsistency for %d objects. It's expected to have no more than 1 tag resolved for object:\n";

    /**
     * Needs five arguments in order: a tag count, two strings, a group id and a string placed
     * inside the quoted square brackets; each formatted line ends with a newline.
     */
    public static final String MULTIPLE_TAGS_PER_OBJECT_VALIDATION_ERROR_DETAILS_TEMPLATE = "%d tags were resolved for %s %s (group id: %s): ['%s']\n";

    public static final String EMPTY_CSV = "Empty csv submitted.";

    public static final String NO_TAG_PRESENT = "There is no tag included in current line.";

    public static final String EMPTY_MANDATORY_COLUMNS = "Csv mandatory columns are empty, csvRecord :";

    public static final String INVALID_OBJECT_TYPE_COLUMN_VALUE = "Csv object type column contains invalid value, csvRecord :";

    public static final String WRONG_STRUCTURE_CSV = "Csv structure is different than expected, csvRecord :";

    public static final String TAG_NAME_DOESNT_EXIST = "Tag name doesn't exist in the csv, record :";

    public static final String TAG_TYPE_DOESNT_EXIST = "Tag type doesn't exist in the csv, record :";

    public static final String UNSUPPORTED_PLATFORM = "Naming convention rules are not supported for this platform :";

    public static final String INVALID_REGEX_PARAMS = "Regex params are invalid, recordCsv :";

    public static final String UNSUPPORTED_TRACKED_OBJECT_TYPE = "Object type is not supported for selected platform, type :";

    public static final String TAG_NAME_ALREADY_EXISTS = "There are already tag names defined with such names :";

    public static final String AGENT_ID_MISSING = "AgentId is missing.";

    public static final String UNSUPPORTED_OBJECT_TYPE = "Unsupported object type :";

    /**
     * Four %s placeholders filled in order: object type, source object name, landscape and
     * transport; GROUP_ID_IS_CONNECTED_WITH_MORE_THAN_ONE_TAG uses the same order.
     */
    public static final String TRANSPORT_OBJECT_NAME_VALIDATION_ERROR_MESSAGE = "Object with type %s which is mapped with source object with name %s, is not compliant with naming convention rules. Landscape: %s. Transport: %s";

    public static final String REGEX_PARAM_CONTAINS_LINES_OR_TABS = "Found mismatches in csv structure regex param contains tab or line, group :";

    public static final String GROUP_ID_IS_CONNECTED_WITH_MORE_THAN_ONE_TAG = "Object with type %s which is mapped with source object with name %s has more than one tag assigned pointing to naming convention rules. Landscape: %s. Transport: %s";

    public static final String CPI_SAMPLE_PATH = "namingconventionrulesdata/cpi/cpinamingconventionrulessample.csv";

    public static final String PRO_SAMPLE_PATH = "namingconventionrulesdata/pro/pronamingconventionrulessample.csv";

    public static final String API_MGMT_SAMPLE_PATH = "namingconventionrulesdata/apiMgmt/apimgmtnamingconventionrulessample.csv";

    /**
     * Eight column titles separated by ';', which is one of SUPPORTED_DELIMITERS.
     */
    public static final String HEADERS_OF_EXISTING_RULES_FILE = "Tag;Object type;Name key 1;Name key 2;Name key 3;Name key 4;Name key 5;Name key 6";

    public static final String NO_NAMING_VALIDATION = ":no-naming-validation";
}
