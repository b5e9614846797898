/*
 * Declares one Spring bean method for each of nine audit event processors. Each method builds its
 * processor around the AuditEntryMapper that Spring resolves for the unqualified parameter when
 * these methods are processed as bean definitions.
 */
package com.garravan.irt.audit;

import com.garravan.irt.audit.processors.AccountCreatedEventProcessor;
import com.garravan.irt.audit.processors.AccountDeactivationEventProcessor;
import com.garravan.irt.audit.processors.AccountDeletionEventProcessor;
import com.garravan.irt.audit.processors.LandscapeUpdatedEventProcessor;
import com.garravan.irt.audit.processors.LogonFailedEventProcessor;
import com.garravan.irt.audit.processors.PasswordUpdatedEventProcessor;
import com.garravan.irt.audit.processors.RolesUpdatedEventProcessor;
import com.garravan.irt.audit.processors.SuccessfulAuthenticationEventProcessor;
import com.garravan.irt.audit.processors.UserLogoutEventProcessor;
import com.garravan.irt.dao.AuditEntryMapper;

import org.springframework.context.annotation.Bean;

/**
 * Holds no state. Every method returns a new processor instance on each call, and the container
 * decides how often it calls them.
 */
public class AuditProcessorsFactory {
    /**
     * Bean names come from the method names, not the return types. Code that looks a processor up
     * by name must use, for example, authenticationAuditService rather than a name derived from
     * SuccessfulAuthenticationEventProcessor.
     */
    @Bean
    public SuccessfulAuthenticationEventProcessor authenticationAuditService(AuditEntryMapper auditEntryMapper) {
        return new SuccessfulAuthenticationEventProcessor(auditEntryMapper);
    }

    @Bean
    public UserLogoutEventProcessor logoutAuditProcessor(AuditEntryMapper auditEntryMapper) {
        return new UserLogoutEventProcessor(auditEntryMapper);
    }

    @Bean
    public RolesUpdatedEventProcessor rolesUpdatedEventProcessor(AuditEntryMapper auditEntryMapper) {
        return new RolesUpdatedEventProcessor(auditEntryMapper);
    }

    /**
     * This bean is registered as failedLoginEventsProcessor although its type is
     * LogonFailedEventProcessor. In the same way, logoutAuditProcessor above differs from
     * UserLogoutEventProcessor.
     */
    @Bean
    public LogonFailedEventProcessor failedLoginEventsProcessor(AuditEntryMapper auditEntryMapper) {
        return new LogonFailedEventProcessor(auditEntryMapper);
    }

    @Bean
    public AccountCreatedEventProcessor accountCreatedEventProcessor(AuditEntryMapper auditEntryMapper) {
        return new AccountCreatedEventProcessor(auditEntryMapper);
    }

    @Bean
    public PasswordUpdatedEventProcessor passwordUpdatedEventProcessor(AuditEntryMapper auditEntryMapper) {
        return new PasswordUpdatedEventProcessor(auditEntryMapper);
    }

    @Bean
    public AccountDeactivationEventProcessor accountDeactivationEventProcessor(AuditEntryMapper auditEntryMapper) {
        return new AccountDeactivationEventProcessor(auditEntryMapper);
    }

    @Bean
    public AccountDeletionEventProcessor accountDeletionEventProcessor(AuditEntryMapper auditEntryMapper) {
        return new AccountDeletionEventProcessor(auditEntryMapper);
    }

    @Bean
    public LandscapeUpdatedEventProcessor landscapeUpdatedEventProcessor(AuditEntryMapper auditEntryMapper) {
        return new LandscapeUpdatedEventProcessor(auditEntryMapper);
    }
}
