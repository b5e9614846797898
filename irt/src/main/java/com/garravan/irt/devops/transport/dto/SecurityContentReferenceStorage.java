/*
 * Holds two name-keyed lookups, one for user credentials and one for keystore entries, set
 * together through the all-arguments constructor and read or replaced through accessors.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.integration.cpi.entity.security.KeystoreEntry;
import com.garravan.integration.cpi.entity.security.UserCredentials;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Map;

@AllArgsConstructor
@Getter
@Setter
@ToString
public class SecurityContentReferenceStorage {
    private Map<String, UserCredentials> nameToUserCredentialsMap;
    private Map<String, KeystoreEntry> nameToKeystoreEntryMap;
}
