/*
 * Abstract base for the mapping programs of an operation mapping, read and written by Jackson
 * polymorphically. The JSON property "mappingProgramType" names the concrete subclass, matched
 * against the three string constants below. Each subclass supplies its type name and short name,
 * and both are kept out of JSON. The type field says whether the program applies to the request,
 * response or fault direction.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.garravan.irt.devops.pitocpimigration.model.mapping.AbapProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ArchiveProgramEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "mappingProgramType")
@JsonSubTypes({
    @JsonSubTypes.Type(value = MessageMappingEntity.class, name = MappingProgram.MESSAGE_MAPPING),
    @JsonSubTypes.Type(value = ArchiveProgramEntity.class, name = MappingProgram.ARCHIVE_PROGRAM),
    @JsonSubTypes.Type(value = AbapProgramEntity.class, name = MappingProgram.ABAP_MAPPING),
})
@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public abstract class MappingProgram {

    // Stays REQUEST when an instance is made through the no-arg constructor and no type is set
    // afterwards.
    protected MappingProgram.Type type = MappingProgram.Type.REQUEST;

    @JsonIgnore
    public abstract String getMappingProgramType();

    @JsonIgnore
    public abstract String getShortName();

    public enum Type {
        REQUEST, RESPONSE, FAULT
    }

    public MappingProgram(final MappingProgram.Type type) {
        this.type = type;
    }

    // These strings are the JSON type discriminators, so renaming one stops stored JSON that uses
    // the old value from deserializing.
    public static final String MESSAGE_MAPPING = "MESSAGE_MAPPING";
    public static final String ARCHIVE_PROGRAM = "ARCHIVE_PROGRAM";
    public static final String ABAP_MAPPING = "ABAP_MAPPING";

}
