package com.garravan.irt.common.model;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of the persisted model classes: the id, which equality and hashCode cover, and the JSON
 * mapper the subclasses use to (de)serialize their additional data. An entity has its id from the
 * moment it is created, so rows that point at it can be built before it is inserted; the mapper
 * inserts keep a given id. The JSON mapper reads back what it writes: Optional values, and the
 * computed properties it writes and that have no setter.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public abstract class AbstractEntity implements Serializable {

    protected static final transient ObjectMapper jsonMapper = new ObjectMapper()
        .registerModule(new Jdk8Module())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    protected String id = UUID.randomUUID().toString();

    /**
     * The name an entity is shown under in audit entries and short infos; entities without a title
     * of their own show their id.
     */
    public String getEntityTitle() {
        return id;
    }
}
