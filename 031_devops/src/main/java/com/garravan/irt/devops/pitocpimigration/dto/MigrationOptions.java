/*
 * Carries how a migration runs: the profile, the retry mode and a JMS queue name. The no-argument
 * constructor keeps LOCAL_PROCESSES and NONE, and the two-argument constructor leaves jmsQueueName
 * null.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MigrationOptions {

    private ProfileType profileType = ProfileType.LOCAL_PROCESSES;
    private RetryType retryType = RetryType.NONE;
    private String jmsQueueName;

    public MigrationOptions(ProfileType profileType, RetryType retryType) {
        this.profileType = profileType;
        this.retryType = retryType;
    }

    public enum RetryType {

        NONE,
        JMS
    }
}
