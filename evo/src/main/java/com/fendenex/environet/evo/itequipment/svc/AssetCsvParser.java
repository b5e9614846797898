/*
 * Turns CSV text into AssetDtos, and AssetDtos back into CSV, on top of CommonCsvParser. On
 * import, the base parser hands each cell to a callback that matches its header ignoring case and
 * sets one field. Rack site, rack, enclosure and contact become new DTOs that carry only the name.
 * Export writes a header row in a fixed order followed by the custom field names, then one row per
 * asset in the same column order.
 */
package com.fendenex.environet.evo.itequipment.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.AssetDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Assets in CSV: identity, the rack (site and name) and enclosure they sit in, their place, then
 * one column per custom field.
 */
@Service
public class AssetCsvParser extends CommonCsvParser<AssetDto> {

    /**
     * Header texts, written exactly like this on export and matched ignoring case on import; NAME
     * is the only entry of the header array given to the base parseCsv.
     */
    static final String NAME = "Name";
    static final String RACK_SITE = "Rack Site";
    static final String RACK = "Rack";
    static final String ENCLOSURE = "Enclosure";
    static final String ASSET_TYPE = "Asset Type";
    static final String MAKE = "Make";
    static final String MODEL = "Model";
    static final String SERIAL_NUMBER = "Serial Number";
    static final String ASSET_TAG = "Asset Tag";
    static final String CONTACT = "Contact";
    static final String POSITION = "Position";
    static final String ORIENTATION = "Orientation";
    static final String U_HEIGHT = "U Height";
    static final String STATUS = "Status";
    static final String NOTES = "Notes";

    public CsvParseResult<AssetDto> parseCsv(String csv, List<String> customFieldNames) throws IOException {
        return parseCsv(AssetDto.class, csv, new String[]{NAME}, (asset, fieldName, fieldValue) -> {
            // Cells are trimmed and blank ones become null, so "  R12 " gives "R12" and "   "
            // gives null.
            String value = fieldValue == null || fieldValue.trim().isEmpty() ? null : fieldValue.trim();
            if (NAME.equalsIgnoreCase(fieldName)) {
                // Set even when null, so a blank Name cell leaves the name null.
                asset.setName(value);
            } else if (RACK_SITE.equalsIgnoreCase(fieldName) && value != null) {
                LocationDto location = new LocationDto();
                location.setName(value);
                // rack(asset) creates the RackDto on first use, so Rack Site and Rack fill the
                // same object whatever their column order.
                rack(asset).setLocation(location);
            } else if (RACK.equalsIgnoreCase(fieldName) && value != null) {
                rack(asset).setName(value);
            } else if (ENCLOSURE.equalsIgnoreCase(fieldName) && value != null) {
                AssetDto enclosure = new AssetDto();
                enclosure.setName(value);
                asset.setEnclosure(enclosure);
            } else if (ASSET_TYPE.equalsIgnoreCase(fieldName)) {
                asset.setAssetType(value);
            } else if (MAKE.equalsIgnoreCase(fieldName)) {
                asset.setMake(value);
            } else if (MODEL.equalsIgnoreCase(fieldName)) {
                asset.setModel(value);
            } else if (SERIAL_NUMBER.equalsIgnoreCase(fieldName)) {
                asset.setSerialNumber(value);
            } else if (ASSET_TAG.equalsIgnoreCase(fieldName)) {
                asset.setAssetTag(value);
            } else if (CONTACT.equalsIgnoreCase(fieldName) && value != null) {
                ContactDto contact = new ContactDto();
                contact.setName(value);
                asset.setContact(contact);
            } else if (POSITION.equalsIgnoreCase(fieldName)) {
                // A non-number such as "3U" makes Integer.valueOf throw NumberFormatException out
                // of the callback.
                asset.setPosition(value == null ? null : Integer.valueOf(value));
            } else if (ORIENTATION.equalsIgnoreCase(fieldName)) {
                asset.setOrientation(value);
            } else if (U_HEIGHT.equalsIgnoreCase(fieldName) && value != null) {
                // A blank cell keeps uHeight at its default of 0, since the field is an int.
                asset.setUHeight(Integer.parseInt(value));
            } else if (STATUS.equalsIgnoreCase(fieldName)) {
                asset.setStatus(value);
            } else if (NOTES.equalsIgnoreCase(fieldName)) {
                asset.setNotes(value);
            } else if (customFieldNames != null && value != null) {
                for (String name : customFieldNames) {
                    if (name.equalsIgnoreCase(fieldName)) {
                        if (asset.getCustomFields() == null) {
                            // The map is created on the first non-blank custom value, and
                            // LinkedHashMap keeps the columns' order.
                            asset.setCustomFields(new LinkedHashMap<>());
                        }
                        // Stored under the configured spelling: header "floor" with
                        // customFieldNames ["Floor"] gives the key "Floor".
                        asset.getCustomFields().put(name, value);
                    }
                }
            }
        });
    }

    public String convertToCsv(List<AssetDto> assets, List<String> customFieldNames) throws IOException {
        // Sets the column order. The row built below lists its values in exactly this order, so
        // adding a column means changing both.
        List<String> headers = new ArrayList<>(Arrays.asList(NAME, RACK_SITE, RACK, ENCLOSURE, ASSET_TYPE, MAKE, MODEL, SERIAL_NUMBER,
                ASSET_TAG, CONTACT, POSITION, ORIENTATION, U_HEIGHT, STATUS, NOTES));
        // A null custom field list exports no custom columns.
        List<String> customs = customFieldNames == null ? new ArrayList<>() : customFieldNames;
        headers.addAll(customs);
        List<String[]> rows = new ArrayList<>();
        rows.add(headers.toArray(new String[0]));
        if (assets != null) {
            for (AssetDto asset : assets) {
                RackDto rack = asset.getRack();
                // A missing rack, location, enclosure or contact gives an empty cell instead of a
                // NullPointerException.
                List<String> row = new ArrayList<>(Arrays.asList(getCsvValue(asset.getName()),
                        rack != null && rack.getLocation() != null ? getCsvValue(rack.getLocation().getName()) : "",
                        rack != null ? getCsvValue(rack.getName()) : "",
                        asset.getEnclosure() != null ? getCsvValue(asset.getEnclosure().getName()) : "",
                        getCsvValue(asset.getAssetType()), getCsvValue(asset.getMake()), getCsvValue(asset.getModel()),
                        getCsvValue(asset.getSerialNumber()), getCsvValue(asset.getAssetTag()),
                        asset.getContact() != null ? getCsvValue(asset.getContact().getName()) : "",
                        getCsvValue(asset.getPosition()), getCsvValue(asset.getOrientation()), getCsvValue(asset.getUHeight()),
                        getCsvValue(asset.getStatus()), getCsvValue(asset.getNotes())));
                for (String name : customs) {
                    // An asset with no custom field map gets an empty cell in each custom column.
                    row.add(asset.getCustomFields() != null ? getCsvValue(asset.getCustomFields().get(name)) : "");
                }
                rows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(rows);
    }

    private static RackDto rack(AssetDto asset) {
        // Lazy creation shared by the Rack Site and Rack branches.
        if (asset.getRack() == null) {
            asset.setRack(new RackDto());
        }
        return asset.getRack();
    }
}
