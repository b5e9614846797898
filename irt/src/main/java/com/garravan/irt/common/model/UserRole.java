package com.garravan.irt.common.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A stored user role: its id and its name, which is the external name of
 * {@link com.garravan.irt.common.model.enumeration.UserRole} (e.g. "IRTUser").
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class UserRole extends AbstractEntity {

    private String name;
}
