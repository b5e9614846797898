/*
 * Converts circuit records to and from CSV text. On export it writes a header row built from every
 * CircuitField constant, then one row per circuit. Each row holds names, enum names, and a text
 * encoding of where each measurement point's value comes from. On import it checks that the header
 * row has the display name, device and site columns, then maps each cell to a field by its header.
 * Cells fill in the device, rack and phase sub-objects, and point cells become PointDto proxy
 * configurations. Each data row is recorded in a CsvParseResult as either a success or an error
 * with its message, so one bad row doesn't stop the rest.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.svc.CircuitField;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackFeedDto;
import com.fendenex.environet.evo.jaxrs.CsvParseException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.svc.CommonCsvParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Relies on the inherited fromCsv, toCsv and validateHeaderRow for the text layer; the methods
 * here only map cells to and from CircuitDto fields.
 */
@Service
@RequiredArgsConstructor
public class CircuitCsvParser extends CommonCsvParser<CircuitDto> {

    /**
     * Used only in setPointDataValue, to name each point created from an imported cell.
     */
    @Lazy private final CircuitService circuitService;
    /**
     * Queried once per import, to turn proxy point paths into point IDs.
     */
    @Lazy private final PointService pointService;

    /**
     * Export writes this keyword for a DERIVED point, and import matches it in any case to create
     * one, so both directions must use the same spelling for a file to round-trip.
     */
    private static final String CALCULATED_FLAG  = "Calculated";
    /**
     * Export writes this keyword for any value source other than DERIVED, CONSTANT or PROXY;
     * import turns it into a point with enabled set to false.
     */
    private static final String READ_FROM_NONE_FLAG = "Disabled";

    /**
     * Builds the whole CSV text in memory: one header row followed by one row per circuit, in list
     * order. A null or empty list still produces a header-only file.
     */
    public String convertToCsv(List<CircuitDto> circuitDtoList) throws IOException {

        List<String[]> csvRows = new ArrayList<>();
        List<String> headers = getHeaders();
        // Header cells follow CircuitField's declaration order, so getRow must emit its values in
        // that same order for each value to sit under its header.
        csvRows.add(headers.toArray(new String[0]));

        if(circuitDtoList != null && circuitDtoList.size() > 0) {
            for (CircuitDto circuitDto : circuitDtoList) {
                List<String> row = getRow(circuitDto);
                csvRows.add(row.toArray(new String[0]));
            }
        }

        return toCsv(csvRows);
    }

    /**
     * Reads every row, then turns each data row into a CircuitDto. Errors are caught per row, so a
     * bad row is recorded with its message and error flag and parsing moves on; only exceptions
     * thrown before the row loop reach the caller.
     */
    public CsvParseResult<CircuitDto> parseCsv(String csv) throws IOException {
        CsvParseResult<CircuitDto> parseResult = new CsvParseResult<>();
        List<String[]> csvRows = fromCsv(csv);

        // We expect at least the header row
        String[] headerRow = csvRows.get(0);

        // Quick check to make sure this is a circuit import file
        validateHeaderRow(headerRow, new String[] {
                CircuitField.CIRCUIT_DISPLAY_NAME.getHeader(),
                CircuitField.DEVICE.getHeader(),
                CircuitField.SITE.getHeader()
        });

        // Get all available points and their IDs, in case we're given a proxy point path.
        CaseInsensitiveMap<String, String> pointPathToIdMap = pointService.getPointPathToIdMap();
        // Index 0 is the header, so data starts at 1. The path-to-ID map fetched above is reused
        // for every proxy-path cell rather than queried per cell.
        for(int rowNum = 1;rowNum < csvRows.size();rowNum++) {
            // Declared outside the try so the catch can still report the partly filled circuit for
            // the row that failed.
            CircuitDto circuitDto = null;
            try {
                String[] csvRow = csvRows.get(rowNum);

                // Create a new, empty circuit.
                circuitDto = new CircuitDto();
                // The three phase sub-objects are created up front. This lets setPointDataValue
                // assign per-phase points through getPhaseA(), getPhaseB() and getPhaseC() without
                // null checks, whatever order the columns come in.
                circuitDto.setPhaseA(new CircuitDto.CircuitPhaseDto());
                circuitDto.setPhaseB(new CircuitDto.CircuitPhaseDto());
                circuitDto.setPhaseC(new CircuitDto.CircuitPhaseDto());


                // Cells are paired with headers by position. Cells beyond the header are ignored,
                // and a short row leaves its missing trailing fields unset; for example, a 3-cell
                // row under a 10-column header sets only the first three fields. Cells are applied
                // left to right, which affects point naming in setPointDataValue.
                for(int i = 0;i < Math.min(csvRow.length, headerRow.length);i++) {
                    String fieldName = headerRow[i];
                    String fieldValue = csvRow[i];

                    try {
                        setEntityField(circuitDto, fieldName, fieldValue, pointPathToIdMap);
                    }
                    catch(NumberFormatException ex) {
                        // A NumberFormatException that escapes field setting is reported as an
                        // invalid number. The column header is the message parameter, so the user
                        // can see which column failed.
                        throw new InvalidParameterException(MessageKeys.CSV_PARSE_INVALID_NUMBER, ex, fieldName);
                    } catch(InvalidParameterException | CsvParseException ex) {
                        // Pass on any parse exceptions.
                        throw ex;
                    } catch(Exception ex) {
                        // Anything else is wrapped as a generic parse failure naming the column;
                        // the outer catch then turns it into an error row.
                        throw new InvalidParameterException(MessageKeys.CSV_PARSE_UNABLE_TO_PARSE, ex, fieldName);
                    }
                }

                // Add parsed data to results, using 1-based row numbers:
                parseResult.addRow(rowNum + 1, circuitDto, "", false);
            }
            catch(Exception e) {
                parseResult.addRow(rowNum + 1, circuitDto, e.getLocalizedMessage(), true);
                // Logged with the same 1-based number as the result row, so log entries and
                // reported errors line up.
                EvoLogger.warning("Could not import row: " + (rowNum + 1), e);
            }
        }
        return parseResult;
    }

    /**
     * Handles the display name and the columns that fill related objects: device, site, rack, rack
     * site and rack feed. Each branch compares the raw header to the field's header, ignoring
     * case. Any other header falls through to setCircuitDefinedField.
     */
    private void setEntityField(CircuitDto circuitDto, String fieldName, String fieldValue, CaseInsensitiveMap<String, String> pointPathToIdMap) {
        if(fieldName.equalsIgnoreCase(CircuitField.CIRCUIT_DISPLAY_NAME.getHeader())) {
            circuitDto.setName(fieldValue);
        }
        else if(fieldName.equalsIgnoreCase(CircuitField.DEVICE.getHeader())) {
            // Device and site share one DeviceDto, created by whichever of the two columns comes
            // first, so both end up on the same device in either column order.
            if(circuitDto.getDevice() == null) {
                circuitDto.setDevice(new DeviceDto());
            }
            circuitDto.getDevice().setName(fieldValue);
        }
        else if(fieldName.equalsIgnoreCase(CircuitField.SITE.getHeader())) {
            if(circuitDto.getDevice() == null) {
                circuitDto.setDevice(new DeviceDto());
            }
            // The site becomes a fresh LocationDto carrying only its name, so a repeated Site
            // column replaces the earlier one instead of merging with it.
            LocationDto locationDto = new LocationDto();
            locationDto.setName(fieldValue);
            circuitDto.getDevice().setLocation(locationDto);
        }
        else if(fieldName.equalsIgnoreCase(CircuitField.RACK.getHeader())) {
            // Uses the same create-if-null step as the device, so Rack and Rack Site columns fill
            // one RackDto in either order.
            if(circuitDto.getRack() == null) {
                circuitDto.setRack(new RackDto());
            }
            circuitDto.getRack().setName(fieldValue);
        }
        else if(fieldName.equalsIgnoreCase(CircuitField.RACK_SITE.getHeader())) {
            if(circuitDto.getRack() == null) {
                circuitDto.setRack(new RackDto());
            }
            LocationDto rackLocationDto = new LocationDto();
            rackLocationDto.setName(fieldValue);
            circuitDto.getRack().setLocation(rackLocationDto);
        }
        else if(fieldName.equalsIgnoreCase(CircuitField.RACK_FEED.getHeader())) {
            // A rack feed has only one column, so a new RackFeedDto holding just the name is set
            // each time.
            RackFeedDto rackFeedDto = new RackFeedDto();
            rackFeedDto.setName(fieldValue);
            circuitDto.setRackFeed(rackFeedDto);
        }
        else {
            setCircuitDefinedField(circuitDto, fieldName, fieldValue, pointPathToIdMap);
        }
    }

    /**
     * Looks up the column by its header. Headers CircuitField doesn't recognise give null and are
     * skipped silently, as are fields that are neither string-valued nor point-valued. A point
     * cell is read as one of four forms, checked in this order: the Calculated keyword, the
     * Disabled keyword, a number, or a point path.
     */
    private void setCircuitDefinedField(CircuitDto circuitDto, String fieldName, String fieldValue, CaseInsensitiveMap<String, String> pointPathToIdMap) {
        CircuitField field = CircuitField.getCircuitField(fieldName);
        if (field != null && field.isStringValue()) {
            setStringValue(circuitDto, field, fieldValue);
        } else if (field != null && field.isPointDataValue()) {
            // If we have a value, and it's not blank, set the point.
            if (fieldValue != null && !fieldValue.trim().isEmpty()) {
                // Each non-blank cell gets its own new PointDto and ProxyConfig, so nothing is
                // shared between columns or between rows.
                PointDto pointDto = new PointDto();

                // Start with an empty proxy config:
                PointDto.ProxyConfig proxyConfig = new PointDto.ProxyConfig();
                // The proxy config is attached before its fields are filled in; the Disabled
                // branch below sets only the enabled flag and no value source.
                pointDto.setProxyConfig(proxyConfig);

                // Check to see if this is a calculated point, or one that
                // we want to keep disabled. Otherwise, use the given value.
                if(fieldValue.equalsIgnoreCase(CALCULATED_FLAG)) {
                    // Calculated points still have a value source of "derived."
                    proxyConfig.setValueSource(PointValueSource.DERIVED);
                    pointDto.setEnabled(true);
                }
                else if(fieldValue.equalsIgnoreCase(READ_FROM_NONE_FLAG)) {
                    // A disabled point.
                    pointDto.setEnabled(false);
                }
                else {
                    // The keywords are checked first, so "Calculated" or "Disabled" never reaches
                    // the number parse; this parse then decides between a constant and a point
                    // path.
                    try {
                        // A constant value - parse it from the string by try Double
                        double constant = Double.parseDouble(fieldValue);
                        proxyConfig.setValueSource(PointValueSource.CONSTANT);
                        // Stores the re-printed double, not the raw text: "5" becomes "5.0" and
                        // "1e3" becomes "1000.0". Double.parseDouble also ignores surrounding
                        // whitespace and accepts "NaN" and "Infinity", so those cells become
                        // constants too.
                        proxyConfig.setDerivedFormula(String.valueOf(constant));
                        pointDto.setEnabled(true);
                    }
                    catch(NumberFormatException ignored) {
                        // Not a constant, so it must be a proxy point.
                        // It must point to a point that exists.
                        if(!pointPathToIdMap.containsKey(fieldValue)) {
                            // An unknown path fails the whole row. parseCsv rethrows this
                            // InvalidParameterException unchanged, so the row's error is the
                            // path-not-found message carrying the cell text.
                            throw new InvalidParameterException(MessageKeys.POINT_PATH_NOT_FOUND, fieldValue);
                        }
                        else {
                            // Otherwise it points to a proxy point.
                            proxyConfig.setValueSource(PointValueSource.PROXY);
                            // The formula is the point's ID wrapped in braces; for example, a path
                            // mapped to ID 42 is stored as "{42}". The lookup uses the cell text
                            // as it stands, without trimming.
                            proxyConfig.setDerivedFormula("{" + pointPathToIdMap.get(fieldValue) + "}");
                            pointDto.setEnabled(true);
                        }
                    }
                }

                // Reached only for non-blank cells, after the value source and enabled flag are
                // set.
                setPointDataValue(circuitDto, field, pointDto);
            }
        }
    }

    /**
     * Returns one header per CircuitField constant, in declaration order, string and point columns
     * alike.
     */
    private List<String> getHeaders() {
        List<String> headers = new ArrayList<>();
        for(CircuitField circuitField : CircuitField.values()) {
            headers.add(circuitField.getHeader());
        }
        return headers;
    }

    /**
     * Emits a fixed sequence of 67 cells, and their order must match CircuitField.values() for the
     * export headers to line up. Text columns are written directly. Point columns go through
     * getPointDtoField, or getMultiPhasePointDtoField for circuit-level aggregates.
     */
    private List<String> getRow(CircuitDto circuitDto) {
        List<String> row = new ArrayList<>();

        row.add(circuitDto.getName());
        // Site comes before device here, so the header order must list them the same way.
        row.add(circuitDto.getDevice() != null ? circuitDto.getDevice().getLocation().getName() : "");
        row.add(circuitDto.getDevice() != null ? circuitDto.getDevice().getName() : "");
        row.add(circuitDto.getCircuitType().name());
        // Direction is written as "Input" or "Output". On import only "input" in any case sets
        // isInput to true, so "Output" reads back as false.
        row.add(circuitDto.getIsInput() ? "Input" : "Output");
        row.add(circuitDto.getPhase() != null ? circuitDto.getPhase().name() : "");
        row.add(circuitDto.getPositionLabel());
        // This circuit-level value is blank for single-phase circuits. The per-phase cells that
        // follow are written for every circuit, and are blank when the phase sub-object or its
        // point is missing.
        row.add(getMultiPhasePointDtoField(circuitDto.getAmps(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getAmps() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getAmps() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getAmps() : null));
        row.add(getPointDtoField(circuitDto.getAmpsN()));
        row.add(getPointDtoField(circuitDto.getAmpsEarth()));
        row.add(getPointDtoField(circuitDto.getAmpsDemand()));
        row.add(getPointDtoField(circuitDto.getAmpsDemandMax()));
        row.add(getPointDtoField(circuitDto.getAmpsMax()));
        row.add(getPointDtoField(circuitDto.getAmpsAvg()));
        row.add(getPointDtoField(circuitDto.getAmpsUnbalance()));
        row.add(getPointDtoField(circuitDto.getBreakerSize()));
        row.add(getMultiPhasePointDtoField(circuitDto.getLoadPercent(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getLoadPercent() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getLoadPercent() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getLoadPercent() : null));
        row.add(getMultiPhasePointDtoField(circuitDto.getVoltsLn(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getVoltsLn() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getVoltsLn() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getVoltsLn() : null));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getVoltsLl() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getVoltsLl() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getVoltsLl() : null));
        row.add(getPointDtoField(circuitDto.getVoltsLnAvg()));
        row.add(getPointDtoField(circuitDto.getVoltsLlAvg()));
        row.add(getPointDtoField(circuitDto.getVoltsUnbalance()));
        row.add(getMultiPhasePointDtoField(circuitDto.getPf(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getPf() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getPf() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getPf() : null));
        row.add(getMultiPhasePointDtoField(circuitDto.getPhaseAngle(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getPhaseAngle() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getPhaseAngle() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getPhaseAngle() : null));
        row.add(getMultiPhasePointDtoField(circuitDto.getKw(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getKw() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getKw() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getKw() : null));
        row.add(getPointDtoField(circuitDto.getKwDemand()));
        row.add(getPointDtoField(circuitDto.getKwDemandMax()));
        row.add(getPointDtoField(circuitDto.getKwMax()));
        row.add(getMultiPhasePointDtoField(circuitDto.getKwh(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getKwh() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getKwh() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getKwh() : null));
        row.add(getMultiPhasePointDtoField(circuitDto.getKva(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getKva() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getKva() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getKva() : null));
        row.add(getMultiPhasePointDtoField(circuitDto.getKvar(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getKvar() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getKvar() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getKvar() : null));
        row.add(getMultiPhasePointDtoField(circuitDto.getFrequency(), circuitDto.getPhase()));
        row.add(getPointDtoField(circuitDto.getPhaseA() != null ? circuitDto.getPhaseA().getFrequency() : null));
        row.add(getPointDtoField(circuitDto.getPhaseB() != null ? circuitDto.getPhaseB().getFrequency() : null));
        row.add(getPointDtoField(circuitDto.getPhaseC() != null ? circuitDto.getPhaseC().getFrequency() : null));
        // Rack and rack-site cells are blank when no rack is set; rack site is also blank when the
        // rack has no location.
        row.add(circuitDto.getRack() != null ? circuitDto.getRack().getName() : "");
        row.add(circuitDto.getRack() != null && circuitDto.getRack().getLocation() != null ? circuitDto.getRack().getLocation().getName() : "");
        row.add(circuitDto.getRackFeed() != null ? circuitDto.getRackFeed().getName() : "");

        return row;
    }

    /**
     * Encodes a point as the text setCircuitDefinedField reads back. DERIVED becomes "Calculated"
     * and CONSTANT becomes its stored formula, such as "5.0", which parses back as a constant.
     * PROXY becomes the proxy point's path, which import resolves back to an ID, and any other
     * source becomes "Disabled". A null point, or one without a proxy config, gives an empty cell,
     * which import skips.
     */
    private String getPointDtoField(PointDto pointDto) {
        String value = "";
        if (pointDto != null && pointDto.getProxyConfig() != null) {
            switch (pointDto.getProxyConfig().getValueSource()) {
                case DERIVED: value = CALCULATED_FLAG; break;
                case CONSTANT: value = pointDto.getProxyConfig().getDerivedFormula(); break;
                case PROXY: value = pointDto.getProxyConfig().getProxyPoint().getPointPath(); break;
                default: value = READ_FROM_NONE_FLAG; break;
            }
        }
        return value;
    }

    /**
     * Blanks the cell when the circuit's phase is A, B or C; for any other phase, including null,
     * it encodes the point normally. For example, a phase-B circuit exports an empty circuit-level
     * amps cell, while its per-phase amps cells are still encoded.
     */
    private String getMultiPhasePointDtoField(PointDto pointDto, Phase phase) {
        if (phase == Phase.A || phase == Phase.B || phase == Phase.C) {
            return ""; // We do not use point config for any fields on a single phase circuit.
        }

        return getPointDtoField(pointDto);
    }

    /**
     * Circuit type and phase are resolved from the cell text through CommonUtils.enumLookup; a
     * field with no case here leaves the circuit unchanged.
     */
    private void setStringValue(CircuitDto circuitDto, CircuitField field, String value) {
        switch(field) {
            case CIRCUIT_DISPLAY_NAME:
                circuitDto.setName(value);
                break;
            case CIRCUIT_TYPE:
                circuitDto.setCircuitType(CommonUtils.enumLookup(value, CircuitType.class));
                break;
            case DIRECTION:
                // Any value other than "input" in any case, including blank or null, sets the
                // direction to output.
                circuitDto.setIsInput("input".equalsIgnoreCase(value));
                break;
            case PHASE:
                circuitDto.setPhase(CommonUtils.enumLookup(value, Phase.class));
                break;
            case ENCLOSURE_POSITION:
                circuitDto.setPositionLabel(value);
                break;
        }
    }

    /**
     * Names the point, then stores it in the circuit slot for this column; per-phase slots rely on
     * the phase sub-objects parseCsv created before the row. Cells are applied left to right, so
     * the circuit passed to getCircuitPointName holds only the columns to the left of this one.
     */
    private void setPointDataValue(CircuitDto circuitDto, CircuitField field, PointDto pointDto) {
        // If the field maps to an electrical property, name the point after it.
        if (field.getElectricalProperty() != null) {
            pointDto.setName(circuitService.getCircuitPointName(field.getElectricalProperty(), circuitDto));
        }

        // The slot is chosen by field alone, so a later column for the same field replaces the
        // earlier point; fields with no case here are ignored.
        switch (field) {
            case AMPS:
                circuitDto.setAmps(pointDto);
                break;
            case AMPS_A:
                circuitDto.getPhaseA().setAmps(pointDto);
                break;
            case AMPS_B:
                circuitDto.getPhaseB().setAmps(pointDto);
                break;
            case AMPS_C:
                circuitDto.getPhaseC().setAmps(pointDto);
                break;
            case AMPS_N:
                circuitDto.setAmpsN(pointDto);
                break;
            case AMPS_EARTH:
                circuitDto.setAmpsEarth(pointDto);
                break;
            case AMPS_DEMAND:
                circuitDto.setAmpsDemand(pointDto);
                break;
            case AMPS_DEMAND_MAX:
                circuitDto.setAmpsDemandMax(pointDto);
                break;
            case AMPS_MAX:
                circuitDto.setAmpsMax(pointDto);
                break;
            case AMPS_AVG:
                circuitDto.setAmpsAvg(pointDto);
                break;
            case AMPS_UNBALANCE:
                circuitDto.setAmpsUnbalance(pointDto);
                break;
            case BREAKER_SIZE:
                circuitDto.setBreakerSize(pointDto);
                break;
            case LOAD_PERCENT:
                circuitDto.setLoadPercent(pointDto);
                break;
            case LOAD_PERCENT_A:
                circuitDto.getPhaseA().setLoadPercent(pointDto);
                break;
            case LOAD_PERCENT_B:
                circuitDto.getPhaseB().setLoadPercent(pointDto);
                break;
            case LOAD_PERCENT_C:
                circuitDto.getPhaseC().setLoadPercent(pointDto);
                break;
            case VOLTS:
                circuitDto.setVoltsLn(pointDto);
                break;
            case VOLTS_AN:
                circuitDto.getPhaseA().setVoltsLn(pointDto);
                break;
            case VOLTS_BN:
                circuitDto.getPhaseB().setVoltsLn(pointDto);
                break;
            case VOLTS_CN:
                circuitDto.getPhaseC().setVoltsLn(pointDto);
                break;
            case VOLTS_AB:
                circuitDto.getPhaseA().setVoltsLl(pointDto);
                break;
            case VOLTS_BC:
                circuitDto.getPhaseB().setVoltsLl(pointDto);
                break;
            case VOLTS_CA:
                circuitDto.getPhaseC().setVoltsLl(pointDto);
                break;
            case VOLTS_LN_AVG:
                circuitDto.setVoltsLnAvg(pointDto);
                break;
            case VOLTS_LL_AVG:
                circuitDto.setVoltsLlAvg(pointDto);
                break;
            case VOLTS_UNBALANCE:
                circuitDto.setVoltsUnbalance(pointDto);
                break;
            case PF:
                circuitDto.setPf(pointDto);
                break;
            case PF_A:
                circuitDto.getPhaseA().setPf(pointDto);
                break;
            case PF_B:
                circuitDto.getPhaseB().setPf(pointDto);
                break;
            case PF_C:
                circuitDto.getPhaseC().setPf(pointDto);
                break;
            case PHASE_ANGLE:
                circuitDto.setPhaseAngle(pointDto);
                break;
            case PHASE_ANGLE_A:
                circuitDto.getPhaseA().setPhaseAngle(pointDto);
                break;
            case PHASE_ANGLE_B:
                circuitDto.getPhaseB().setPhaseAngle(pointDto);
                break;
            case PHASE_ANGLE_C:
                circuitDto.getPhaseC().setPhaseAngle(pointDto);
                break;
            case KW:
                circuitDto.setKw(pointDto);
                break;
            case KW_A:
                circuitDto.getPhaseA().setKw(pointDto);
                break;
            case KW_B:
                circuitDto.getPhaseB().setKw(pointDto);
                break;
            case KW_C:
                circuitDto.getPhaseC().setKw(pointDto);
                break;
            case KW_DEMAND:
                circuitDto.setKwDemand(pointDto);
                break;
            case KW_DEMAND_MAX:
                circuitDto.setKwDemandMax(pointDto);
                break;
            case KW_MAX:
                circuitDto.setKwMax(pointDto);
                break;
            case KWH:
                circuitDto.setKwh(pointDto);
                break;
            case KWH_A:
                circuitDto.getPhaseA().setKwh(pointDto);
                break;
            case KWH_B:
                circuitDto.getPhaseB().setKwh(pointDto);
                break;
            case KWH_C:
                circuitDto.getPhaseC().setKwh(pointDto);
                break;
            case KVA:
                circuitDto.setKva(pointDto);
                break;
            case KVA_A:
                circuitDto.getPhaseA().setKva(pointDto);
                break;
            case KVA_B:
                circuitDto.getPhaseB().setKva(pointDto);
                break;
            case KVA_C:
                circuitDto.getPhaseC().setKva(pointDto);
                break;
            case KVAR:
                circuitDto.setKvar(pointDto);
                break;
            case KVAR_A:
                circuitDto.getPhaseA().setKvar(pointDto);
                break;
            case KVAR_B:
                circuitDto.getPhaseB().setKvar(pointDto);
                break;
            case KVAR_C:
                circuitDto.getPhaseC().setKvar(pointDto);
                break;
            case FREQUENCY:
                circuitDto.setFrequency(pointDto);
                break;
            case FREQUENCY_A:
                circuitDto.getPhaseA().setFrequency(pointDto);
                break;
            case FREQUENCY_B:
                circuitDto.getPhaseB().setFrequency(pointDto);
                break;
            case FREQUENCY_C:
                circuitDto.getPhaseC().setFrequency(pointDto);
                break;
        }
    }
}
