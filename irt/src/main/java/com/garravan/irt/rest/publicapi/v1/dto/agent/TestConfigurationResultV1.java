/*
 * Result of running test configurations, grouped per system. Each SystemEntry holds a run id and a
 * list of Test outcomes, each with its own order number. Tests start as UNFINISHED through create
 * and can be cloned and given a new run id for another run.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
public class TestConfigurationResultV1 {

    /**
     * Starts empty rather than null, so entries can be added straight away.
     */
    private List<SystemEntry> entries = new ArrayList<>();

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SystemEntry {
        private String systemId;
        private String testConfigurationRunId;
        private List<Test> tests = new ArrayList<>();
    }

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Test implements Cloneable, Serializable {
        private int order;
        private String testConfigurationRunId;
        private String title;
        private boolean finished;
        private Status status;
        private String errorMsg;

        /**
         * Builds a test that has not run yet: no run id, not finished, status UNFINISHED and no
         * error.
         */
        public static Test create(int order, String title) {
            return new Test(order, null, title, false, Status.UNFINISHED, null);
        }

        /**
         * The groupId argument fills testConfigurationRunId, because the all-args constructor
         * takes fields in declaration order.
         */
        public static Test create(int order, String groupId, String title, boolean finished, Status status, String errorMsg) {
            return new Test(order, groupId, title, finished, status, errorMsg);
        }

        @Override
        public Test clone() {
            return new Test(order, testConfigurationRunId, title, finished, status, errorMsg);
        }

        /**
         * Changes this Test in place and returns it, so it can follow clone() to give the copy a
         * new run id without touching the original.
         */
        public Test resetTestConfigurationRunId(String newTestConfigurationRunId) {
            testConfigurationRunId = newTestConfigurationRunId;
            return this;
        }
    }

    public enum Status {
        SUCCESS,
        ERROR,
        REJECTED,
        UNFINISHED,
        WARNING,
        INFORMATION
    }
}
