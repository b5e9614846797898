/*
 * Jackson deserializer that wraps the default DeviceDto deserializer. The template JSON is read
 * into a tree, passed through each injected migrator in list order, and replayed as a token stream
 * to the wrapped deserializer.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;

import java.io.IOException;
import java.util.List;

/**
 * Reads a device from a template file: runs the migrators injected under
 * DeviceTemplateService.MIGRATORS_KEY over the JSON, oldest first, then reads the result with the
 * default deserializer.
 */
public class DeviceTemplateDeserializer extends JsonDeserializer<DeviceDto> implements ResolvableDeserializer {

    private final JsonDeserializer<?> defaultDeserializer;

    public DeviceTemplateDeserializer(JsonDeserializer<?> defaultDeserializer) {
        this.defaultDeserializer = defaultDeserializer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public DeviceDto deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        TreeNode tree = parser.getCodec().readTree(parser);
        JsonNode node = (JsonNode) tree;
        Object migrators;
        try {
            // A missing injectable value raises JsonMappingException here; it is treated as having
            // no migrators, so the JSON is read unmigrated.
            migrators = context.findInjectableValue(DeviceTemplateService.MIGRATORS_KEY, (BeanProperty) null, null);
        } catch (JsonMappingException e) {
            migrators = null;
        }
        if (migrators instanceof List) {
            // Each migrator receives the previous one's output, so the list order decides the
            // result.
            for (DeviceTemplateJsonMigrator migrator : (List<DeviceTemplateJsonMigrator>) migrators) {
                node = migrator.migrateJson(node);
            }
        }
        JsonParser migrated = node.traverse(parser.getCodec());
        // traverse returns a parser positioned before the first token; nextToken moves it onto
        // START_OBJECT, which the default deserializer expects as its current token.
        migrated.nextToken();
        return (DeviceDto) defaultDeserializer.deserialize(migrated, context);
    }

    @Override
    public void resolve(DeserializationContext context) throws JsonMappingException {
        // Resolution is passed through so the wrapped deserializer can set up its property
        // deserializers before its first use.
        if (defaultDeserializer instanceof ResolvableDeserializer) {
            ((ResolvableDeserializer) defaultDeserializer).resolve(context);
        }
    }
}
