/*
 * Turns circuit DTOs into report data set rows for the CIRCUIT category. createDataSet fills the
 * row's descriptive fields, the id and display-name hooks key each row by circuit id and name, and
 * buildEntry fills one selected column for one circuit. Fixed circuit properties become a single
 * text value, while measured quantities are resolved to a PointDto and rendered as a live value.
 * Points not named in the fixed list are looked up through the circuit's collection.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Creates circuit data set entries based on a data set query.
 * 
 */
@Service
public class CircuitDtoBuilder extends DtoBuilder<CircuitDto> {

	/*
	 * ********************************
	 * Injected Properties
	 */

	@Lazy
	private final CircuitService circuitService;

	@Lazy
	private final CollectionService collectionService;
	
	/*
	 * ********************************
	 * Public Methods
	 */

	public CircuitDtoBuilder(@Lazy CircuitService circuitService, @Lazy CollectionService collectionService) {
		// Both services arrive as @Lazy parameters, so Spring hands in proxies that resolve the
		// real beans on first use rather than while this builder is being constructed.
		this.circuitService = circuitService;
		this.collectionService = collectionService;
	}
	

	@Override
	protected DataSetDto createDataSet(CircuitDto circuit) {
	
		// The device and its location are dereferenced without checks, so every circuit passed in
		// must have both; rack and tenant are optional and simply left unset when absent.
		DataSetDto dataSet = new DataSetDto();
		dataSet.setCircuitName(circuit.getName());
		dataSet.setDeviceName(circuit.getDevice().getName());
		dataSet.setSiteName(circuit.getDevice().getLocation().getName());
		dataSet.setPath(circuit.getPath());
		dataSet.setStatus(circuit.getStatus());
		if (circuit.getRack() != null) {
			dataSet.setRackName(circuit.getRack().getName());
		}
		if (circuit.getTenant() != null) {
			TenantDto tenant = circuit.getTenant();
			dataSet.addTenantName(tenant.getName());
			dataSet.addTenantId(tenant.getTenantId());
		}		
		return dataSet;
	}

	protected DataSetQuery.Category getCategory() {
		return DataSetQuery.Category.CIRCUIT;
	}

	@Override
	public String getCategoryId(CircuitDto circuit) {
		return circuit.getId();
	}

	@Override
	public String getDisplayName(CircuitDto circuit) {
		return circuit.getName();
	}
	
	/**
	 * The query argument is ignored; all circuits with details are fetched by passing a null
	 * query, and a null result becomes an empty list so callers never receive null.
	 */
	public List<CircuitDto> getAllInstances(Query dataSetQuery) {
		// Return a list of all registered Circuit objects.
		QueryResult<CircuitDto> results = this.circuitService.getCircuitsWithDetails((Query) null);
		return results != null ? results.getResults() : new ArrayList<>();
	}	
	
	@Override
	protected void buildEntry(DataSetDto.Entry entry, CircuitDto circuit, DataSetQuery.EntrySelector entrySelector) {

		// If no branch below matches and no point is found, values stays null and the entry ends
		// up with null values.
		List<DataSetDto.Entry.Value> values = null;
		String entryName = entrySelector.getEntryName();
		PointDto point = null;
		
		// Read specific known point values from the known properties of the circuit.
		// For device points configured in the enclosure profile, use the
		// CollectionService to retrieve the value.
		if (CategoryEntry.CIRCUIT.NAME.equalsName(entryName)) {
			values = createSingleValueList(circuit.getName());
		} else if (CategoryEntry.CIRCUIT.STATUS.equalsName(entryName) ) {
			// Only the overall part of the status is shown, as a locale-formatted enum label.
			values = createSingleValueList(LocaleService.formatEnum(circuit.getStatus().getOverall()));
		} else if (CategoryEntry.CIRCUIT.CHANNEL.equalsName(entryName)) {
			// Determine the circuit channel from the assigned enclosure layout and the slot position.
			values = createSingleValueList(getCircuitChannelLabel(circuit));
		} else if (CategoryEntry.CIRCUIT.FEED.equalsName(entryName)) {
			// Optional relations (feed, rack, tenant) yield an empty string instead of failing
			// when missing.
			values = createSingleValueList(circuit.getRackFeed() != null ? circuit.getRackFeed().getName() : "");
		} else if (CategoryEntry.CIRCUIT.POLES.equalsName(entryName)) {
			values = createSingleValueList(String.valueOf(circuit.getCircuitType().getPoles()));
		} else if (CategoryEntry.CIRCUIT.RACK.equalsName(entryName)) {
			values = createSingleValueList(circuit.getRack() != null ? circuit.getRack().getPath() : "");
		} else if (CategoryEntry.CIRCUIT.TENANT_NAME.equalsName(entryName)) {
			values = createSingleValueList(circuit.getTenant() != null ? circuit.getTenant().getName() : "");
		} else if (CategoryEntry.CIRCUIT.TENANT_ID.equalsName(entryName)) {
			values = createSingleValueList(circuit.getTenant() != null ? circuit.getTenant().getTenantId() : "");
		} else if (CategoryEntry.CIRCUIT.LOCATION.equalsName(entryName)) {
			values = createSingleValueList(circuit.getDevice().getLocation().getName());
		} else if (CategoryEntry.CIRCUIT.DEVICE.equalsName(entryName)) {
			values = createSingleValueList(circuit.getDevice().getPath());
		} else if (CategoryEntry.CIRCUIT.CIRCUIT_TYPE.equalsName(entryName)) {
			values = createSingleValueList(LocaleService.formatEnum(circuit.getCircuitType()));
		} else if (CategoryEntry.CIRCUIT.PHASE.equalsName(entryName)) {
			values = createSingleValueList(LocaleService.formatEnum(circuit.getPhase()));
		} else if (CategoryEntry.CIRCUIT.DIRECTION.equalsName(entryName)) {
			// getIsInput is a Boolean, so both false and null produce "Output"; only an explicit
			// true gives "Input".
			values = createSingleValueList(Boolean.TRUE.equals(circuit.getIsInput()) ? "Input" : "Output");
		} else if (CategoryEntry.CIRCUIT.AMPS.equalsName(entryName)) {
			point = circuit.getAmps();
		} else if (CategoryEntry.CIRCUIT.VOLTS_LN.equalsName(entryName)) {
			point = circuit.getVoltsLn();
		} else if (CategoryEntry.CIRCUIT.VOLTS_LL.equalsName(entryName)) {
			point = circuit.getVoltsLl();
		} else if (CategoryEntry.CIRCUIT.BREAKER_SIZE.equalsName(entryName)) {
			point = circuit.getBreakerSize();
		}else if (CategoryEntry.CIRCUIT.KW.equalsName(entryName)) {
			point = circuit.getKw();
		}else if (CategoryEntry.CIRCUIT.KWH.equalsName(entryName)) {
			point = circuit.getKwh();
		}else if (CategoryEntry.CIRCUIT.KVA.equalsName(entryName)) {
			point = circuit.getKva();
		} else if (CategoryEntry.CIRCUIT.POWER_FACTOR.equalsName(entryName)) {
			point = circuit.getPf();
		} else if (CategoryEntry.CIRCUIT.LOAD.equalsName(entryName)) {
			point = circuit.getLoadPercent();
		} else if (isValidPointEntry(entrySelector)) {
			// Use the collection service to see if the collection has a point for the refs.
			point = this.collectionService.findPointInCollection(circuit.getCollectionId(), entrySelector.getEntryName());
		}

		// A point is set only in the point-based branches and values only in the others, so
		// exactly one of the two paths applies; a point found through the collection lookup is
		// rendered the same way as the built-in measured points.
		if (point != null) {
			buildLiveValueEntryFromPointDto(entry, point, entrySelector);
		} else {
			entry.setValues(values);
		}
	}

	/**
	 * The device's enclosure layout is a comma-separated list of channel labels indexed by the
	 * circuit's slot position; for example, layout "A1,A2,B1" with position 1 gives "A2".
	 */
	private String getCircuitChannelLabel(CircuitDto circuit) {
		// Compute the circuit channel based on its position and the associated enclosure layout.
		String enclosureLayout = circuit.getDevice().getEnclosureLayout();

		if (!StringUtils.isNullOrBlank(enclosureLayout)) {
			// String.split drops trailing empty strings, so a layout such as "A1,A2," has only two
			// parts and position 2 falls through to the empty label.
			String[] enclosureParts = enclosureLayout.split(",");
			// Negative or out-of-range positions, as well as a blank layout, all return an empty
			// string rather than throwing.
			if (circuit.getPosition() >= 0 && enclosureParts.length > circuit.getPosition()) {
				return enclosureParts[circuit.getPosition()];
			}
		}
		return "";
	}
}
