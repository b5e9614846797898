package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Test cases to link to a ticket and test cases to unlink from it.
 */
@Data
@NoArgsConstructor
public class LinkTicketWithTestCasesRequest {

    private List<String> selectedTestCaseIdsForAdding;

    private List<String> selectedTestCaseIdsForDeletion;
}
