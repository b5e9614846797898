/*
 * Reads and writes tenant CSV through CommonCsvParser. parseCsv gives the inherited parser a
 * handler taking tenant, header and value, which maps each header, matched without case, to a
 * TenantDto setter. convertToCsv writes the same fixed columns, followed by the caller's
 * custom-field columns. Custom fields only survive a round trip when the same list of names is
 * passed to both methods.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.contacts.jaxrs.dto.ContactDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Tenants in CSV: name, tenant id, address, contact, the paths of their circuits, then one column
 * per custom field.
 */
@Service
public class TenantCsvParser extends CommonCsvParser<TenantDto> {

    static final String NAME = "Name";
    static final String TENANT_ID = "Tenant ID";
    static final String ADDRESS_1 = "Address Line 1";
    static final String ADDRESS_2 = "Address Line 2";
    static final String ADDRESS_3 = "Address Line 3";
    static final String CONTACT = "Contact";
    static final String CIRCUITS = "Circuits";

    public CsvParseResult<TenantDto> parseCsv(String csv, List<String> customFieldNames) throws IOException {
        return parseCsv(TenantDto.class, csv, new String[]{NAME}, (tenant, fieldName, fieldValue) -> {
            // Blank or whitespace-only cells become null and all others are trimmed. For example,
            // "  Acme " is stored as "Acme", while "   " sets the field to null.
            String value = fieldValue == null || fieldValue.trim().isEmpty() ? null : fieldValue.trim();
            if (NAME.equalsIgnoreCase(fieldName)) {
                tenant.setName(value);
            } else if (TENANT_ID.equalsIgnoreCase(fieldName)) {
                tenant.setTenantId(value);
            } else if (ADDRESS_1.equalsIgnoreCase(fieldName)) {
                tenant.setAddressLine1(value);
            } else if (ADDRESS_2.equalsIgnoreCase(fieldName)) {
                tenant.setAddressLine2(value);
            } else if (ADDRESS_3.equalsIgnoreCase(fieldName)) {
                tenant.setAddressLine3(value);
            } else if (CONTACT.equalsIgnoreCase(fieldName) && value != null) {
                ContactDto contact = new ContactDto();
                contact.setName(value);
                tenant.setContact(contact);
            } else if (CIRCUITS.equalsIgnoreCase(fieldName) && value != null) {
                // Each listed path becomes a CircuitDto with only its path set; no id or other
                // field is filled in.
                List<CircuitDto> circuits = new ArrayList<>();
                for (String path : getListValuesFromCsvFieldValue(value)) {
                    CircuitDto circuit = new CircuitDto();
                    circuit.setPath(path);
                    circuits.add(circuit);
                }
                tenant.setCircuits(circuits);
            } else if (customFieldNames != null && customFieldNames.stream().anyMatch(n -> n.equalsIgnoreCase(fieldName)) && value != null) {
                if (tenant.getCustomFields() == null) {
                    tenant.setCustomFields(new LinkedHashMap<>());
                }
                tenant.getCustomFields().put(customFieldNames.stream().filter(n -> n.equalsIgnoreCase(fieldName)).findFirst().get(), value);
            }
        });
    }

    public String convertToCsv(List<TenantDto> tenants, List<String> customFieldNames) throws IOException {
        // The fixed columns come first, in the order parseCsv recognizes them, followed by the
        // custom fields in the given order.
        List<String> headers = new ArrayList<>(Arrays.asList(NAME, TENANT_ID, ADDRESS_1, ADDRESS_2, ADDRESS_3, CONTACT, CIRCUITS));
        List<String> customs = customFieldNames == null ? new ArrayList<>() : customFieldNames;
        headers.addAll(customs);
        List<String[]> rows = new ArrayList<>();
        rows.add(headers.toArray(new String[0]));
        if (tenants != null) {
            for (TenantDto tenant : tenants) {
                // A missing contact yields an empty cell instead of going through getCsvValue.
                List<String> row = new ArrayList<>(Arrays.asList(getCsvValue(tenant.getName()), getCsvValue(tenant.getTenantId()),
                        getCsvValue(tenant.getAddressLine1()), getCsvValue(tenant.getAddressLine2()), getCsvValue(tenant.getAddressLine3()),
                        tenant.getContact() != null ? getCsvValue(tenant.getContact().getName()) : ""));
                List<String> circuitPaths = new ArrayList<>();
                if (tenant.getCircuits() != null) {
                    for (CircuitDto circuit : tenant.getCircuits()) {
                        circuitPaths.add(circuit.getPath());
                    }
                }
                // Circuit paths, null ones included, are joined into one cell with the base
                // class's list encoding.
                row.add(createCsvFieldValueFromList(circuitPaths));
                for (String name : customs) {
                    // A tenant without custom fields still gets empty cells, so each row keeps the
                    // header's column count.
                    row.add(tenant.getCustomFields() != null ? getCsvValue(tenant.getCustomFields().get(name)) : "");
                }
                rows.add(row.toArray(new String[0]));
            }
        }
        return toCsv(rows);
    }
}
