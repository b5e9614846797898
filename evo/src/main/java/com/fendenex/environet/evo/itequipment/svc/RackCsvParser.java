/*
 * Converts between CSV text and RackDtos on top of CommonCsvParser. Import sends each cell through
 * a callback that matches the header ignoring case, trims the value and sets one field. Site,
 * contact and owner become DTOs carrying only a name, numbers go through Double.valueOf, and the
 * Groups cell goes to parseGroups with the caller's groupPathMap. Export writes the fixed headers,
 * then Groups and the custom field names, then one row per rack, taking group paths from a map
 * keyed by rack id.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Racks in CSV: identity, site, contact and owner, size and capacity, groups (paths joined by
 * ";"), then one column per custom field.
 */
@Service
public class RackCsvParser extends CommonCsvParser<RackDto> {

    /**
     * Header texts, written as they are and matched ignoring case; NAME and SITE form the header
     * array passed to the base parseCsv.
     */
    static final String NAME = "Name";
    static final String SITE = "Site";
    static final String SITE_DETAIL = "Site Detail";
    static final String DESCRIPTION = "Description";
    static final String MAKE = "Make";
    static final String MODEL = "Model";
    static final String SERIAL_NUMBER = "Serial Number";
    static final String ASSET_TAG = "Asset Tag";
    static final String CONTACT = "Contact";
    static final String OWNER = "Owner";
    static final String HEIGHT = "Height";
    static final String WIDTH = "Width";
    static final String DEPTH = "Depth";
    static final String WEIGHT = "Weight";
    static final String WEIGHT_CAPACITY = "Weight Capacity";
    static final String KW_CAPACITY = "Total kW Capacity";
    static final String NOTES = "Notes";
    static final String GROUPS = "Groups";

    public CsvParseResult<RackDto> parseCsv(String csv, List<String> customFieldNames, Map<String, String> groupPathMap) throws IOException {
        return parseCsv(RackDto.class, csv, new String[]{NAME, SITE}, (rack, fieldName, fieldValue) -> {
            // Trimmed, with blank cells turned into null.
            String value = fieldValue == null || fieldValue.trim().isEmpty() ? null : fieldValue.trim();
            if (NAME.equalsIgnoreCase(fieldName)) {
                rack.setName(value);
            } else if (SITE.equalsIgnoreCase(fieldName) && value != null) {
                LocationDto location = new LocationDto();
                location.setName(value);
                rack.setLocation(location);
            } else if (SITE_DETAIL.equalsIgnoreCase(fieldName)) {
                rack.setLocationDetail(value);
            } else if (DESCRIPTION.equalsIgnoreCase(fieldName)) {
                rack.setDescription(value);
            } else if (MAKE.equalsIgnoreCase(fieldName)) {
                rack.setMake(value);
            } else if (MODEL.equalsIgnoreCase(fieldName)) {
                rack.setModel(value);
            } else if (SERIAL_NUMBER.equalsIgnoreCase(fieldName)) {
                rack.setSerialNumber(value);
            } else if (ASSET_TAG.equalsIgnoreCase(fieldName)) {
                rack.setAssetTag(value);
            } else if (CONTACT.equalsIgnoreCase(fieldName) && value != null) {
                // contact() builds a fresh ContactDto holding only the name, and the Owner branch
                // below uses the same helper.
                rack.setContact(contact(value));
            } else if (OWNER.equalsIgnoreCase(fieldName) && value != null) {
                rack.setOwner(contact(value));
            } else if (HEIGHT.equalsIgnoreCase(fieldName)) {
                // A blank cell gives null and text goes through Double.valueOf, so "2000" gives
                // 2000.0 and "2 m" throws NumberFormatException out of the callback.
                rack.setHeight(value == null ? null : Double.valueOf(value));
            } else if (WIDTH.equalsIgnoreCase(fieldName)) {
                rack.setWidth(value == null ? null : Double.valueOf(value));
            } else if (DEPTH.equalsIgnoreCase(fieldName)) {
                rack.setDepth(value == null ? null : Double.valueOf(value));
            } else if (WEIGHT.equalsIgnoreCase(fieldName)) {
                rack.setWeight(value == null ? null : Double.valueOf(value));
            } else if (WEIGHT_CAPACITY.equalsIgnoreCase(fieldName)) {
                rack.setWeightCapacity(value == null ? null : Double.valueOf(value));
            } else if (KW_CAPACITY.equalsIgnoreCase(fieldName)) {
                rack.setTotalKwCapacity(value == null ? null : Double.valueOf(value));
            } else if (NOTES.equalsIgnoreCase(fieldName)) {
                rack.setNotes(value);
            } else if (GROUPS.equalsIgnoreCase(fieldName) && value != null) {
                // The trimmed cell and the caller's groupPathMap go to the inherited parseGroups;
                // a blank cell leaves groupIds untouched.
                rack.setGroupIds(parseGroups(value, groupPathMap));
            } else if (customFieldNames != null && value != null) {
                for (String name : customFieldNames) {
                    if (name.equalsIgnoreCase(fieldName)) {
                        if (rack.getCustomFields() == null) {
                            rack.setCustomFields(new LinkedHashMap<>());
                        }
                        // Keyed by the configured spelling, in a LinkedHashMap created on first
                        // use, so the order follows the columns.
                        rack.getCustomFields().put(name, value);
                    }
                }
            }
        });
    }

    public String convertToCsv(List<RackDto> racks, List<String> customFieldNames, Map<String, List<String>> rackGroupPathMap) throws IOException {
        // GROUPS is the last fixed header because the group cell is appended after the 17 values
        // built below; custom columns follow it.
        List<String> headers = new ArrayList<>(Arrays.asList(NAME, SITE, SITE_DETAIL, DESCRIPTION, MAKE, MODEL, SERIAL_NUMBER, ASSET_TAG,
                CONTACT, OWNER, HEIGHT, WIDTH, DEPTH, WEIGHT, WEIGHT_CAPACITY, KW_CAPACITY, NOTES, GROUPS));
        List<String> customs = customFieldNames == null ? new ArrayList<>() : customFieldNames;
        headers.addAll(customs);
        List<String[]> rows = new ArrayList<>();
        rows.add(headers.toArray(new String[0]));
        if (racks != null) {
            for (RackDto rack : racks) {
                List<String> row = new ArrayList<>(Arrays.asList(getCsvValue(rack.getName()),
                        rack.getLocation() != null ? getCsvValue(rack.getLocation().getName()) : "",
                        getCsvValue(rack.getLocationDetail()), getCsvValue(rack.getDescription()), getCsvValue(rack.getMake()),
                        getCsvValue(rack.getModel()), getCsvValue(rack.getSerialNumber()), getCsvValue(rack.getAssetTag()),
                        rack.getContact() != null ? getCsvValue(rack.getContact().getName()) : "",
                        rack.getOwner() != null ? getCsvValue(rack.getOwner().getName()) : "",
                        getCsvValue(rack.getHeight()), getCsvValue(rack.getWidth()), getCsvValue(rack.getDepth()),
                        getCsvValue(rack.getWeight()), getCsvValue(rack.getWeightCapacity()), getCsvValue(rack.getTotalKwCapacity()),
                        getCsvValue(rack.getNotes())));
                // Group paths are looked up by rack id. A null map or a missing entry gives an
                // empty cell, and paths ["A/B", "C"] give "A/B;C".
                List<String> groupPaths = rackGroupPathMap == null ? null : rackGroupPathMap.get(rack.getId());
                row.add(groupPaths == null ? "" : String.join(";", groupPaths));
                for (String name : customs) {
                    // A rack with no custom field map gets an empty cell in each custom column.
                    row.add(rack.getCustomFields() != null ? getCsvValue(rack.getCustomFields().get(name)) : "");
                }
                rows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(rows);
    }

    /**
     * Builds a name-only ContactDto, used for both the Contact and Owner columns.
     */
    private static ContactDto contact(String name) {
        ContactDto contact = new ContactDto();
        contact.setName(name);
        return contact;
    }
}
