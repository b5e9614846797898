/*
 * Prepares a Groovy script's text and reports problems in it through MigrationLogger. adjustSyntax
 * rewrites the held text, escaping dollar signs inside double quotes and replacing ResultList
 * constants with string markers. validate compiles the current text with a GroovyShell and logs
 * compile errors and any use of container. Both methods work on the mutable scriptContentAsGroovy
 * field, so calling adjustSyntax before validate makes validation see the rewritten text.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import groovy.lang.GroovyShell;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class SyntaxValidator {

    private static final Logger log = LoggerFactory.getLogger(SyntaxValidator.class);

    private static final String DOLLAR_IN_QUOTES_REGEX = "(.*\".*)(\\$)(.*\".*)";

    private static final String REPLACEMENT_TEMPLATE = String.format(
            "//$1$2$3\n$1%s$3",
            Matcher.quoteReplacement("\\$")
    );

    private static final Pattern CONTAINER_PATTERN = Pattern.compile("container\\.");

    /**
     * Held script text; adjustSyntax replaces it, and the getter exposes whichever version is
     * current.
     */
    @Getter
    private String scriptContentAsGroovy;

    /**
     * Used as the compile unit name and as the subject of every log message.
     */
    private final String fileName;

    private final MigrationLogData migrationLogData;

    /**
     * Escapes dollar signs first; the replacement literal "_!xSi#NiL\$_" inserted below carries
     * its own escaped dollar, so Groovy yields the marker "_!xSi#NiL$_" instead of interpolating.
     */
    public void adjustSyntax() {
        log.debug("adjustSyntax for {}", fileName);

        String scriptContentAsGroovyWithEscapedDollarSign = escapeDollarSigns();
        // An advice is logged only when escaping changed the text, that is, when at least one
        // quoted dollar sign was found.
        if (!this.scriptContentAsGroovy.equals(scriptContentAsGroovyWithEscapedDollarSign)) {
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.ADVICE,
                    MigrationLogStage.MAPPING_CONVERSION,
                    "Dollar sign ($) was escaped. Please check that it was done correctly.",
                    fileName
            );
        }

        // Each plain replace acts on every occurrence, including ones inside comments or strings.
        this.scriptContentAsGroovy = scriptContentAsGroovyWithEscapedDollarSign
                .replace("ResultList.SUPPRESS", "\"_sUpPresSeD_\"")
                .replace("ResultList.CC", "\"__cC_\"")
                .replace("ResultList.XSI_NIL", "\"_!xSi#NiL\\$_\"");
    }

    /**
     * Works line by line. A line holding a dollar inside double quotes is emitted twice: first the
     * original as a // comment, then a copy with each such dollar preceded by a backslash. E.g. s
     * = "a$b" becomes //s = "a$b" followed by s = "a\$b". Lines without such dollars pass through
     * unchanged.
     */
    private String escapeDollarSigns() {
        StringBuilder currentRowBuilder = new StringBuilder();
        StringBuilder rowWithEscapedDollarsBuilder = new StringBuilder();

        StringBuilder scriptBuilder = new StringBuilder();

        boolean hasDollarSigns = false;
        // Quote state toggles on every double quote character, including backslash-escaped ones,
        // and is not reset at line breaks. An odd number of quotes on one line therefore affects
        // the lines after it.
        boolean insideQuotes = false;
        for (int i = 0; i < this.scriptContentAsGroovy.length(); i++) {
            char c = this.scriptContentAsGroovy.charAt(i);

            if (c == '"') {
                insideQuotes = !insideQuotes;
            }
            if (c == '$' && insideQuotes) {
                rowWithEscapedDollarsBuilder.append('\\');
                hasDollarSigns = true;
            }
            currentRowBuilder.append(c);
            rowWithEscapedDollarsBuilder.append(c);

            // The line break belongs to the row, so the commented original already ends with one
            // before the escaped copy is appended.
            if (c == '\n') {
                if (hasDollarSigns) {
                    scriptBuilder
                            .append("//")
                            .append(currentRowBuilder)
                            .append(rowWithEscapedDollarsBuilder);
                } else {
                    scriptBuilder.append(currentRowBuilder);
                }

                currentRowBuilder = new StringBuilder();
                rowWithEscapedDollarsBuilder = new StringBuilder();

                hasDollarSigns = false;
            }
        }

        // last row without a trailing line break
        if (currentRowBuilder.length() > 0) {
            // This row has no line break of its own, so one is inserted between the commented
            // original and the escaped copy.
            if (hasDollarSigns) {
                scriptBuilder
                        .append("//")
                        .append(currentRowBuilder)
                        .append("\n")
                        .append(rowWithEscapedDollarsBuilder);
            } else {
                scriptBuilder.append(currentRowBuilder);
            }
        }

        return scriptBuilder.toString();
    }

    /**
     * Logs at most two manual-action messages: one holding the remaining compile errors, and one
     * if the text contains container. anywhere, including in comments or strings.
     */
    public void validate() {
        log.debug("validate for {}", fileName);

        String compilationErrors = collectCompilationErrors(this.scriptContentAsGroovy, fileName);
        if (StringUtils.isNotEmpty(compilationErrors)) {
            // Each unresolved-class error gets a note appended, e.g. "unable to resolve class Foo"
            // gains the hint about imported archives.
            compilationErrors = compilationErrors.replaceAll(
                    "(unable to resolve class \\S+)",
                    "$1 (it may still be available in CPI if the corresponding imported archive is migrated successfully, please check it)"
            );
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.MANUAL_ACTION_REQUIRED,
                    MigrationLogStage.MAPPING_CONVERSION,
                    compilationErrors,
                    fileName
            );
        }

        Matcher matcher = CONTAINER_PATTERN.matcher(this.scriptContentAsGroovy);
        if (matcher.find()) {
            MigrationLogger.addMessage(
                    migrationLogData,
                    MigrationLogType.MANUAL_ACTION_REQUIRED,
                    MigrationLogStage.MAPPING_CONVERSION,
                    "\"container\" variable is used. It is not supported in CPI. Please fix it manually.",
                    fileName
            );
        }
    }

    /**
     * Parsing only compiles the script and never runs it. Returns null when the script parses, or
     * when every syntax error is an unresolved MappingContext, Output or GlobalContainer class.
     * Otherwise it returns the exception text with its startup failed header removed.
     */
    private String collectCompilationErrors(String sourceCode, String scriptFileName) {
        try {
            GroovyShell groovyShell = new GroovyShell();
            groovyShell.parse(sourceCode, scriptFileName);
            return null;
        } catch (MultipleCompilationErrorsException ex) {
            List<? extends Message> errors = ex.getErrorCollector().getErrors();
            CollectionUtils.filter(
                    errors,
                    error -> {
                        // Errors that are not syntax error messages are always kept.
                        if (!(error instanceof SyntaxErrorMessage)) {
                            return true;
                        }
                        SyntaxErrorMessage syntaxErrorMessage = (SyntaxErrorMessage) error;
                        String errorMessage = syntaxErrorMessage.getCause().getMessage();

                        return !errorMessage.contains("unable to resolve class MappingContext")
                                && !errorMessage.contains("unable to resolve class Output")
                                && !errorMessage.contains("unable to resolve class GlobalContainer");
                    }
            );
            if (errors.isEmpty()) {
                return null;
            } else {
                return ex.getMessage().replace("startup failed:\r\n", "");
            }

        } catch (Exception ex) {
            // Any other failure is logged, and its message is returned as the error text so
            // validate still reports it.
            log.error("Unexpected error while compiling groovy script: ", ex);
            return ExceptionUtils.getMessage(ex);
        }
    }
}
