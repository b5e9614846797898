// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.response_parser;

import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.integration.cpi.entity.message_processing.PropertyType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the ZIP archive in which CPI hands out a data store entry: the body, and the headers
 * (a properties file).
 */
public final class DataStoreEntryParser {

    private DataStoreEntryParser() {
    }

    public static DataStoreEntryPayload parseDataStoreEntryPayload(byte[] archive) {
        DataStoreEntryPayload payload = new DataStoreEntryPayload();
        payload.setFullArchive(archive);
        List<MessageRunStepProperty> headers = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            boolean any = false;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                zip.transferTo(content);
                String name = entry.getName().toLowerCase();
                if (name.startsWith("headers")) {
                    Properties properties = new Properties();
                    properties.load(new StringReader(content.toString(StandardCharsets.UTF_8)));
                    for (String key : properties.stringPropertyNames()) {
                        MessageRunStepProperty property = new MessageRunStepProperty();
                        property.setName(key);
                        property.setValue(properties.getProperty(key));
                        property.setPropertyType(PropertyType.TRACE_MESSAGE_HEADER);
                        headers.add(property);
                    }
                } else if (name.startsWith("body") || payload.getBody() == null) {
                    payload.setBody(content.toByteArray());
                }
            }
            if (!any) {
                payload.setBody(archive);
            }
        } catch (IOException ex) {
            payload.setBody(archive);
        }
        payload.setHeaders(headers);
        return payload;
    }
}
