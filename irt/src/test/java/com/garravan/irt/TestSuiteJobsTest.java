package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The test suite jobs that stand before the licence check of a run. */
@SuppressWarnings("unchecked")
class TestSuiteJobsTest extends JobTestBase {

    /** J13: test suites are created, renamed and deleted; the search shows what is left. */
    @Test
    void j13SuitesAreCreatedUpdatedAndDeleted() {
        String token = signIn();
        Map<String, Object> kept = (Map<String, Object>) call(HttpMethod.POST, "/api/testing-template", token,
            Map.of("title", "J13 nightly", "emailNotification", true)).get("data");
        Map<String, Object> dropped = (Map<String, Object>) call(HttpMethod.POST, "/api/testing-template", token,
            Map.of("title", "J13 weekly")).get("data");
        call(HttpMethod.PUT, "/api/testing-template", token, Map.of("testingTemplateId", kept.get("id"), "title", "J13 nightly orders",
            "emailNotification", true));
        call(HttpMethod.DELETE, "/api/testing-template/delete", token, List.of(dropped.get("id")));

        List<Map<String, Object>> suites = (List<Map<String, Object>>) call(HttpMethod.POST, "/api/testing-template/search", token, Map.of()).get("data");
        assertThat(suites).filteredOn(suite -> String.valueOf(suite.get("title")).startsWith("J13")).singleElement()
            .satisfies(suite -> assertThat(suite).containsEntry("id", kept.get("id")).containsEntry("title", "J13 nightly orders")
                .containsEntry("emailNotification", true));
    }
}
