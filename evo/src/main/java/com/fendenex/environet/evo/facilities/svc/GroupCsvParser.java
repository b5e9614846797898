/*
 * Converts groups to and from CSV through CommonCsvParser, which does the reading and writing
 * while this class maps the five columns to GroupDto fields. Parsing first stores the Parent Path
 * column in the group's path, then in a second pass appends the name so the path becomes the
 * group's full path. Writing reverses this by cutting the last segment off the path, so a group
 * keeps its path through a round trip as long as its name holds no '/'.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Groups in CSV: path of the parent group (empty for a root group), name, description, site and
 * contact.
 */
@Service
public class GroupCsvParser extends CommonCsvParser<GroupDto> {

    static final String PATH = "Parent Path";
    static final String NAME = "Name";
    static final String DESCRIPTION = "Description";
    static final String SITE = "Site";
    static final String CONTACT = "Contact";
    /**
     * The order of columns in written files; the parsing lambda below compares column names
     * without case.
     */
    private static final String[] HEADERS = {PATH, NAME, DESCRIPTION, SITE, CONTACT};

    /** Each group's path is its own full path ("Board/Room"): the parent path, then the name. */
    public CsvParseResult<GroupDto> parseCsv(String csv) throws IOException {
        CsvParseResult<GroupDto> result = parseCsv(GroupDto.class, csv, new String[]{NAME}, (group, fieldName, fieldValue) -> {
            // Each cell is trimmed, and a blank cell becomes null, so an empty Parent Path marks a
            // root group.
            String value = fieldValue == null || fieldValue.trim().isEmpty() ? null : fieldValue.trim();
            if (PATH.equalsIgnoreCase(fieldName)) {
                group.setPath(value); // the parent path, to which the name is added below
            } else if (NAME.equalsIgnoreCase(fieldName)) {
                group.setName(value);
            } else if (DESCRIPTION.equalsIgnoreCase(fieldName)) {
                group.setDescription(value);
            } else if (SITE.equalsIgnoreCase(fieldName) && value != null) {
                LocationDto location = new LocationDto();
                location.setName(value);
                group.setLocation(location);
            } else if (CONTACT.equalsIgnoreCase(fieldName) && value != null) {
                ContactDto contact = new ContactDto();
                contact.setName(value);
                group.setContact(contact);
            }
        });
        // Done after all fields are set, because Name may come before or after Parent Path in the
        // file: parent "Board" and name "Room" give "Board/Room", and no parent gives "Room". A
        // row without a name keeps the bare parent path.
        for (CsvParseResult.Row<GroupDto> row : result.getRows()) {
            GroupDto group = row.getDto();
            if (group != null && group.getName() != null) {
                group.setPath(group.getPath() == null ? group.getName() : group.getPath() + "/" + group.getName());
            }
        }
        return result;
    }

    public String convertToCsv(List<GroupDto> groups) throws IOException {
        List<String[]> rows = new ArrayList<>();
        rows.add(HEADERS);
        if (groups != null) {
            for (GroupDto group : groups) {
                // The parent path is taken from the full path, so reading the file back rebuilds
                // the same full path.
                rows.add(new String[]{
                        getCsvValue(getParentPath(group.getPath())),
                        getCsvValue(group.getName()),
                        getCsvValue(group.getDescription()),
                        group.getLocation() != null ? getCsvValue(group.getLocation().getName()) : "",
                        group.getContact() != null ? getCsvValue(group.getContact().getName()) : ""});
            }
        }
        return toCsv(rows);
    }

    /** "Board/Room" gives "Board"; a root group's path gives "". */
    private static String getParentPath(String path) {
        // Only the last '/' splits, so "A/B/C" gives "A/B"; a null path also gives "".
        return path == null || path.lastIndexOf('/') < 0 ? "" : path.substring(0, path.lastIndexOf('/'));
    }
}
