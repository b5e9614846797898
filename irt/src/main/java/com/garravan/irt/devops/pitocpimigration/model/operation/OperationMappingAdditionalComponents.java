/*
 * Immutable holder for the optional extra steps of an operation mapping: XML modifier, content
 * modifier, splitter and filter. Instances come from the Lombok builder, and Jackson deserializes
 * through that same builder. Any component left unset stays null, and each getter wraps it in
 * Optional, so callers test for presence instead of null.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Filter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.Splitter;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.XmlModifier;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Optional;

@Builder
@ToString
@EqualsAndHashCode
@JsonDeserialize(builder = OperationMappingAdditionalComponents.OperationMappingAdditionalComponentsBuilder.class)
public class OperationMappingAdditionalComponents {

    private final XmlModifier xmlModifier;
    private final ContentModifier contentModifier;
    private final Splitter splitter;
    private final Filter filter;


    public Optional<XmlModifier> getXmlModifier() {
        return Optional.ofNullable(xmlModifier);
    }

    public Optional<ContentModifier> getContentModifier() {
        return Optional.ofNullable(contentModifier);
    }

    public Optional<Splitter> getSplitter() {
        return Optional.ofNullable(splitter);
    }

    public Optional<Filter> getFilter() {
        return Optional.ofNullable(filter);
    }

    /**
     * The empty prefix is needed because Lombok names builder methods after the fields, such as
     * xmlModifier(...), while Jackson by default looks for withXmlModifier(...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class OperationMappingAdditionalComponentsBuilder { }
}
