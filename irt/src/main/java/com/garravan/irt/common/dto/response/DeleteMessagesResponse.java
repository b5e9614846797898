/*
 * Reports the test run ids whose reports must be rebuilt after messages are deleted.
 */
package com.garravan.irt.common.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Set;

@ToString
public class DeleteMessagesResponse {

    @Getter
    @Setter
    private Set<String> testRunIdsForReportRebuilding;
}
