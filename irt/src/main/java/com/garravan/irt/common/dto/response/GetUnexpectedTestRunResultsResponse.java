/*
 * Wraps a list of flat item records, each naming a test run result and model step plus branch and
 * index data. Neither class has a no-arg constructor, so any code that builds them must pass every
 * field in declaration order.
 */
package com.garravan.irt.common.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Setter
@AllArgsConstructor
public class GetUnexpectedTestRunResultsResponse {

    @Getter
    private List<MessageInterfaceShortDataItem> items;

    /**
     * The Lombok constructor takes all nine fields in declaration order, and the six String
     * parameters can be swapped without a compile error.
     */
    @ToString
    @Getter
    @Setter
    @AllArgsConstructor
    public static class MessageInterfaceShortDataItem {
        private String testRunResultId;
        private String modelStepId;
        private Integer childCount;

        private String branchId;
        private String activity;

        /**
         * These two indexes are boxed Integers and may be null, unlike the String-typed index
         * fields below them.
         */
        private Integer splitIndex;
        private Integer multicastIndex;
        private String garravanSplitIndex;
        private String garravanMulticastIndex;
    }
}
