/*
 * Response with test cases recommended for adding and for deletion, each grouped into items
 * pairing an entity title and agent system id with test cases.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.TestCase;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class LookupTestCasesForTicketResponse {

    /**
     * Neither list has a default, so both stay null until set.
     */
    private List<Item> recommendedForAdding;
    private List<Item> recommendedForDeletion;

    @Setter
    @Getter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {

        private String entityTitle;
        private String agentSystemId;
        private List<TestCase> testCases;
    }
}
