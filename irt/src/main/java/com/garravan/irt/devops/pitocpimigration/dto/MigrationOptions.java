/*
 * Carries the per-migration choices: which profile to run, whether failed messages are retried
 * over JMS (and on which queue), and optional sender and point-to-point overrides. Lombok adds the
 * accessors, toString and a constructor taking all six fields in declaration order. The
 * hand-written constructors set only the leading fields.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import java.io.Serializable;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public class MigrationOptions implements Serializable {

    public MigrationOptions(final ProfileType profileType) {
        this.profileType = profileType;
        this.retryType = RetryType.NONE;
    }

    ProfileType profileType = ProfileType.LOCAL_PROCESSES;

    RetryType retryType = RetryType.NONE;

    String jmsQueueName;

    String senderName;

    String senderInterface;

    /**
     * Boxed so that null can mean unset; the check-request enricher fills a null here from the
     * stored options.
     */
    Boolean p2pScenario;

    public MigrationOptions(final ProfileType profileType, final RetryType retryType) {
        this.profileType = profileType;
        this.retryType = retryType;
    }

    public MigrationOptions(final ProfileType profileType, final RetryType retryType, final String jmsQueueName) {
        this.profileType = profileType;
        this.retryType = retryType;
        this.jmsQueueName = jmsQueueName;
    }

    public enum RetryType {
        NONE,
        JMS
    }

}
