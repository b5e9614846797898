package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.User;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user or an OAuth client as lists of reviewers, executors and developers show it. The
 * technical id is the user's email or the client's name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo implements Serializable {

    private String id;

    private String name;

    private String technicalId;

    private boolean technical;

    public static UserInfo fromUser(User user) {
        return new UserInfo(user.getId(), user.getName(), user.getEmail(), false);
    }

    /**
     * Named like the technical user of the client, e.g. client "ci" gives "ci technical user".
     */
    public static UserInfo fromIrtOauthClient(IrtOauthClient irtOauthClient) {
        return new UserInfo(
            irtOauthClient.getId(),
            String.format("%s technical user", irtOauthClient.getClientName()),
            irtOauthClient.getClientName(),
            true
        );
    }
}
