package com.garravan.irt.common.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of the persisted model classes: the id, which equality and hashCode cover, and the JSON
 * mapper the subclasses use to (de)serialize their additional data.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public abstract class AbstractEntity implements Serializable {

    protected static final transient ObjectMapper jsonMapper = new ObjectMapper();

    protected String id;

    /**
     * The name an entity is shown under in audit entries and short infos; entities without a title
     * of their own show their id.
     */
    public String getEntityTitle() {
        return id;
    }
}
