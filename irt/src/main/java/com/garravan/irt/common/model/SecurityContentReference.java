package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.SecurityContentReferenceType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A security content entry (user credentials, keystore entry) that an object refers to by name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SecurityContentReference implements Serializable {

    private String name;

    private SecurityContentReferenceType type;
}
