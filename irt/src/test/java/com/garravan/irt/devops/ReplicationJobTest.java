package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * J59: replication is started for a binary CPI landscape from the service; the landscape's access
 * check passes and the replication stops at its licence check. All the service does after that
 * check is private to it, so nothing behind the check can be reached on its own.
 */
class ReplicationJobTest extends JobTestBase {

    @Autowired
    private LandscapeDao landscapeDao;

    @Test
    void j59ReplicationOfALandscapeStopsAtTheLicenceCheck() {
        Landscape landscape = new Landscape();
        landscape.setName("replication-" + UUID.randomUUID());
        landscape.setOrganizationId(ORGANIZATION);
        landscape.setPlatform(Platform.CPI);
        landscape.setBinary(true);
        landscape.setLandscapeItems(List.of(new LandscapeItem(), new LandscapeItem()));
        landscapeDao.insert(landscape, false);
        String token = signIn();

        assertThat(exchange(HttpMethod.POST, "/api/replication/start", token, Map.of("landscapeId", "unknown", "trackedObjectIds", List.of("o1")),
            String.class).getBody()).contains("unknown");
        assertThat(exchange(HttpMethod.POST, "/api/replication/start", token, Map.of("landscapeId", landscape.getId(), "trackedObjectIds",
            List.of("o1")), String.class).getBody()).contains("LicenseException", "Cannot find License");
    }
}
