package com.garravan.diff.core.comparator.json;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A JSON value with the name of the field that holds it (null for the root and array items).
 */
@Getter
@AllArgsConstructor
public class JsonEntry {

    private final String key;
    private final JsonNode value;
}
