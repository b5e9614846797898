package com.garravan.irt.common.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user or a technical user (OAuth client) as a choice in lists: its name, technical id (the
 * user's email or the client's name) and whether it is technical.
 */
@Data
@NoArgsConstructor
public class UserShortInfo {

    private String name;

    private String technicalId;

    private boolean technical;
}
