/*
 * Carries an error message and six usage counts. Lombok generates the setters, while the
 * constructor and getters are written out by hand. There is no no-arg constructor, so an instance
 * exists only after all seven values are passed; each count keeps its value until a setter
 * replaces it.
 */
package com.garravan.irt.common.dto.response;

import lombok.Setter;

@Setter
public class LicenceDto {

    private String errorMessage;
    private int actualInboundMessagesCount;
    private int actualTestObjectsCount;
    private int actualSupportRulesCount;
    private int actualTicketsCount;
    private int actualAgentsCount;
    private int actualUsersCount;

    /**
     * The six count parameters are all int and positional, so passing them out of order compiles
     * and silently stores each value under the wrong field.
     */
    public LicenceDto(
        String errorMessage,
        int actualInboundMessagesCount,
        int actualTestObjectsCount,
        int actualSupportRulesCount,
        int actualTicketsCount,
        int actualAgentsCount,
        int actualUsersCount
    ) {
        this.errorMessage = errorMessage;
        this.actualInboundMessagesCount = actualInboundMessagesCount;
        this.actualTestObjectsCount = actualTestObjectsCount;
        this.actualSupportRulesCount = actualSupportRulesCount;
        this.actualTicketsCount = actualTicketsCount;
        this.actualAgentsCount = actualAgentsCount;
        this.actualUsersCount = actualUsersCount;
    }

    /**
     * Each getter returns its field unchanged, and no count is checked or computed here.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public int getActualInboundMessagesCount() {
        return actualInboundMessagesCount;
    }

    public int getActualTestObjectsCount() {
        return actualTestObjectsCount;
    }

    public int getActualSupportRulesCount() {
        return actualSupportRulesCount;
    }

    public int getActualTicketsCount() {
        return actualTicketsCount;
    }

    public int getActualAgentsCount() {
        return actualAgentsCount;
    }

    public int getActualUsersCount() {
        return actualUsersCount;
    }
}
