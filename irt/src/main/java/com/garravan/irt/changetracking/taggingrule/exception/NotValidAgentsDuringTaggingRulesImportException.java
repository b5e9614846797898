package com.garravan.irt.changetracking.taggingrule.exception;

/**
 * Used to propagate this exception immediately if something goes wrong during some specific operations on tagging rules.
 */
public class NotValidAgentsDuringTaggingRulesImportException extends RuntimeException {

    /**
     * Not set by the constructor; callers fill it afterwards through the setter.
     */
    private String expectedSystemIds;

    /**
     * Unchecked, so it unwinds an import without needing throws clauses.
     */
    public NotValidAgentsDuringTaggingRulesImportException(String message) {
        super(message);
    }

    public String getExpectedSystemIds() {
        return expectedSystemIds;
    }

    public void setExpectedSystemIds(String expectedSystemIds) {
        this.expectedSystemIds = expectedSystemIds;
    }
}
