/*
 * Builds the metadata DTOs that describe what a client may query or display: the server time zone
 * and units, the data set enum choices, the entries available for each data set category, common
 * KPI and metadata references across matched devices or tenants, point metadata, and report and
 * reportlet group names. Category metadata is built in layers: built-in entries filtered by system
 * features, then dynamic entries gathered per matched instance and merged by name, then custom
 * field names for racks, assets and tenants. The collaborators are final fields set once by the
 * constructor, and every method works only on locals and returns a fresh DTO.
 */
package com.fendenex.environet.evo.metadata.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.common.CategoryEntry.Entry;
import com.fendenex.common.DeviceManufacturer;
import com.fendenex.common.DeviceModel;
import com.fendenex.common.DeviceType;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.analytics.svc.CircuitDtoBuilder;
import com.fendenex.environet.evo.analytics.svc.DeviceDtoBuilder;
import com.fendenex.environet.evo.analytics.svc.GroupDtoBuilder;
import com.fendenex.environet.evo.analytics.svc.RackDtoBuilder;
import com.fendenex.environet.evo.analytics.svc.TenantDtoBuilder;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainService;
import com.fendenex.environet.evo.facilities.svc.CustomFieldDomainType;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetCategoryMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DataSetMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DevicesMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.DisplayValueMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.PointsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportletsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.ReportsMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemMetadataDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.SystemUnitsDto;
import com.fendenex.environet.evo.metadata.jaxrs.dto.TenantsMetadataDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQuery.Category;
import com.fendenex.environet.evo.query.DataSetQuery.RollUp;
import com.fendenex.environet.evo.query.DataSetQuery.RollUpFunction;
import com.fendenex.environet.evo.query.DataSetQuery.TimeFrame;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.SystemFeatureService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class MetadataService
{

	private final CircuitDtoBuilder circuitDtoBuilder;
	private final CollectionService collectionService;
	private final CustomFieldDomainService customFieldDomainService;
	private final DeviceDtoBuilder deviceDtoBuilder;
	private final DeviceService deviceService;
	private final GroupDtoBuilder groupDtoBuilder;
	private final HibernateReportDao hibernateReportDao;
	private final HibernateReportletDao hibernateReportletDao;
	private final PointMetadataService pointMetadataService;
	private final PointService pointService;
	private final RackDtoBuilder rackDtoBuilder;
	private final SystemFeatureService systemFeatureService;
	private final TenantService tenantService;
	private final TenantDtoBuilder tenantDtoBuilder;

	/**
	 * Reports the JVM default time zone, as returned by Calendar.getInstance(), with a short name
	 * in the user's locale and an offset string of the form sign, hours, minutes.
	 */
	public SystemMetadataDto getSystemMetadata()
	{
		SystemMetadataDto systemMetadataDto = new SystemMetadataDto();

		Date now = new Date();
		TimeZone timeZone = Calendar.getInstance().getTimeZone();
		// The daylight or standard name is chosen by whether the current instant falls in daylight
		// time, so the label changes with the season.
		String timeZoneDisplayName = timeZone.getDisplayName(timeZone.inDaylightTime(now), TimeZone.SHORT, LocaleService.getUserLocale());
		// getOffset for a given instant includes any daylight saving shift in effect at that
		// moment, so the value follows the season as well.
		int rawOffset = timeZone.getOffset(now.getTime());
		// Hours and minutes are derived from the absolute value so that integer division yields
		// positive parts; the sign is kept apart in the modifier. Example: -12600000 ms gives
		// 12600000 / 60000 = 210, and 210 % 60 = 30 minutes; 12600000 / 3600000 = 3 hours; the
		// result is "-0330".
		int rawOffsetAbs = Math.abs(rawOffset);
		int minutes = (rawOffsetAbs / (60 * 1000)) % 60;
		int hours = (rawOffsetAbs / (60 * 60 * 1000)) % 24;
		String modifier = rawOffset >= 0 ? "+" : "-";

		systemMetadataDto.setTimezone(timeZoneDisplayName);
		// Each part is zero-padded to two digits, so an offset of five and a half hours east
		// becomes "+0530" and UTC becomes "+0000".
		systemMetadataDto.setTimezoneOffset(String.format("%s%02d%02d", modifier, hours, minutes));

		return systemMetadataDto;
	}

	public SystemUnitsDto getSystemUnits()
	{
		SystemUnitsDto systemUnitsDto = new SystemUnitsDto();
		// The enum constants are copied into a new ArrayList, so the DTO holds a mutable list in
		// declaration order.
		systemUnitsDto.setUnits(new ArrayList<>(Arrays.asList(SystemUnits.values())));
		return systemUnitsDto;
	}

	/**
	 * Each TimeFrame, RollUp and RollUpFunction constant becomes a pair of its display name and
	 * its constant name, kept in enum declaration order.
	 */
	public DataSetMetadataDto getDataSetMetadata()
	{
		DataSetMetadataDto dataSetMetadataDto = new DataSetMetadataDto();

		List<DisplayValueMetadataDto> timeFrameList = new ArrayList<>();
		for (TimeFrame timeFrame : DataSetQuery.TimeFrame.values())
			timeFrameList.add(new DisplayValueMetadataDto(timeFrame.getDisplayName(), timeFrame.name()));
		dataSetMetadataDto.setTimeFrames(timeFrameList);

		List<DisplayValueMetadataDto> rollUpList = new ArrayList<>();
		for (RollUp rollup : DataSetQuery.RollUp.values())
			rollUpList.add(new DisplayValueMetadataDto(rollup.getDisplayName(), rollup.name()));
		dataSetMetadataDto.setRollUps(rollUpList);

		List<DisplayValueMetadataDto> rollUpFunctionList = new ArrayList<>();
		for (RollUpFunction rollUpFunction : DataSetQuery.RollUpFunction.values())
		{
			rollUpFunctionList.add(new DisplayValueMetadataDto(rollUpFunction.getDisplayName(), rollUpFunction.name()));
		}
		dataSetMetadataDto.setRollUpFunctions(rollUpFunctionList);

		return dataSetMetadataDto;
	}

	/**
	 * The category's built-in entries come first, then dynamic entries from matched instances when
	 * a filter is present, then custom field names for RACK, ASSET or TENANT.
	 */
	public DataSetCategoryMetadataDto getDataSetCategoryMetadata(DataSetQuery dataSetQuery)
	{
		DataSetCategoryMetadataDto dataSetCategoryMetadataDto = new DataSetCategoryMetadataDto();

		Category category = dataSetQuery.getCategory();

		// A missing category and a category whose feature is switched off are rejected alike, with
		// the same InvalidParameterException.
		if (category == null || !this.systemFeatureService.isFeatureEnabled(category.getFeature()))
			throw new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY);

		dataSetCategoryMetadataDto.setCategory(category.name());
		// The display name is derived by title-casing the enum constant name, not taken from a
		// separate label.
		dataSetCategoryMetadataDto.setDisplayName(StringUtils.toTitleCase(category.name()));

		// Add in-built entries for category
		for (Entry entry : CategoryEntry.getCategoryEntries(category))
		{
			// Each built-in entry carries its own feature, so a category can be enabled while some
			// of its entries are still left out.
			if (this.systemFeatureService.isFeatureEnabled(entry.getFeature()))
				dataSetCategoryMetadataDto.addEntry(new DataSetCategoryMetadataDto.Entry(entry));
		}

		// Without a filter no instances are looked up, so the result holds only built-in entries
		// and any custom field entries.
		if (dataSetQuery.getFilter() != null)
		{
			// Load metadata for each instance of this category
			List<DataSetCategoryMetadataDto> dataSetMetadataList = getDynamicDataSetEntryMetadata(dataSetQuery);

			// Build a unique list of dynamic entries across all category instances and add to metadata dto
			List<DataSetCategoryMetadataDto.Entry> entries = MetadataService.getMergedDataSetEntries(dataSetMetadataList);
			// The merged dynamic entries are appended after the built-in ones; entries that only
			// some instances have are flagged as partial matches.
			dataSetCategoryMetadataDto.addEntries(entries);
		}

		// Custom field domain names are appended for these three categories only. ASSET has no
		// dynamic branch in getDynamicDataSetEntryMetadata, so for assets the filter adds nothing
		// and custom fields are its only extra entries.
		if (Category.RACK.equals(category))
			dataSetCategoryMetadataDto.addEntries(convertCustomFieldsToEntries(customFieldDomainService.getDomainNames(CustomFieldDomainType.RACK)));
		else if (Category.ASSET.equals(category))
			dataSetCategoryMetadataDto.addEntries(convertCustomFieldsToEntries(customFieldDomainService.getDomainNames(CustomFieldDomainType.ASSET)));
		else if (Category.TENANT.equals(category))
			dataSetCategoryMetadataDto.addEntries(convertCustomFieldsToEntries(customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT)));

		return dataSetCategoryMetadataDto;
	}

	/**
	 * Dispatches to the builder for the query's category. Any category without a case here, such
	 * as ASSET, yields an empty list, which merges to no entries.
	 */
	private List<DataSetCategoryMetadataDto> getDynamicDataSetEntryMetadata(DataSetQuery dataSetQuery)
	{
		List<DataSetCategoryMetadataDto> dataSetCategoryMetadataDtos = new ArrayList<>();

		switch (dataSetQuery.getCategory())
		{
			case CIRCUIT:
				dataSetCategoryMetadataDtos = getDynamicCircuitMetadata(dataSetQuery);
				break;
			case DEVICE:
				dataSetCategoryMetadataDtos = getDynamicDeviceMetadata(dataSetQuery);
				break;
			case GROUP:
				dataSetCategoryMetadataDtos = getDynamicGroupMetadata(dataSetQuery);
				break;
			case RACK:
				dataSetCategoryMetadataDtos = getDynamicRackMetadata(dataSetQuery);
				break;
			case TENANT:
				dataSetCategoryMetadataDtos = getDynamicTenantMetadata(dataSetQuery);
				break;
			default:
				break;
		}

		return dataSetCategoryMetadataDtos;
	}

	/**
	 * Each circuit matched by the query becomes one DTO, tagged with the category name and the
	 * builder's id for that circuit, and holding the point entries that pointMetadataService
	 * builds for it.
	 */
	private List<DataSetCategoryMetadataDto> getDynamicCircuitMetadata(DataSetQuery dataSetQuery)
	{
		List<DataSetCategoryMetadataDto> dataSetMetadataList = new ArrayList<>();

		List<CircuitDto> circuitDtos = this.circuitDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
		for (CircuitDto circuitDto : circuitDtos)
		{
			DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
			metadataDto.setCategory(Category.CIRCUIT.name());
			metadataDto.setCategoryId(this.circuitDtoBuilder.getCategoryId(circuitDto));
			metadataDto.setEntries(this.pointMetadataService.buildCircuitPointEntryMetadata(circuitDto));
			dataSetMetadataList.add(metadataDto);
		}

		return dataSetMetadataList;
	}

	/**
	 * Same pattern for devices: one DTO per matched device, with its point entries built by
	 * pointMetadataService.
	 */
	private List<DataSetCategoryMetadataDto> getDynamicDeviceMetadata(DataSetQuery dataSetQuery)
	{
		List<DataSetCategoryMetadataDto> dataSetMetadataList = new ArrayList<>();

		List<DeviceDto> deviceDtos = this.deviceDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
		for (DeviceDto deviceDto : deviceDtos)
		{
			DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
			metadataDto.setCategory(Category.DEVICE.name());
			metadataDto.setCategoryId(this.deviceDtoBuilder.getCategoryId(deviceDto));
			metadataDto.setEntries(this.pointMetadataService.buildDevicePointEntryMetadata(deviceDto));
			dataSetMetadataList.add(metadataDto);
		}

		return dataSetMetadataList;
	}

	/**
	 * Same pattern for groups, using the group builder and the group point entry metadata.
	 */
	private List<DataSetCategoryMetadataDto> getDynamicGroupMetadata(DataSetQuery dataSetQuery)
	{
		List<DataSetCategoryMetadataDto> dataSetMetadataList = new ArrayList<>();

		List<GroupDto> groupDtos = this.groupDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
		for (GroupDto groupDto : groupDtos)
		{
			DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
			metadataDto.setCategory(Category.GROUP.name());
			metadataDto.setCategoryId(this.groupDtoBuilder.getCategoryId(groupDto));
			metadataDto.setEntries(this.pointMetadataService.buildGroupPointEntryMetadata(groupDto));
			dataSetMetadataList.add(metadataDto);
		}

		return dataSetMetadataList;
	}

	/**
	 * Same pattern for racks; the rack custom fields are added separately by
	 * getDataSetCategoryMetadata.
	 */
	private List<DataSetCategoryMetadataDto> getDynamicRackMetadata(DataSetQuery dataSetQuery)
	{
		List<DataSetCategoryMetadataDto> dataSetMetadataList = new ArrayList<>();

		List<RackDto> rackDtos = this.rackDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
		for (RackDto rackDto : rackDtos)
		{
			DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
			metadataDto.setCategory(Category.RACK.name());
			metadataDto.setCategoryId(this.rackDtoBuilder.getCategoryId(rackDto));
			metadataDto.setEntries(this.pointMetadataService.buildRackPointEntryMetadata(rackDto));
			dataSetMetadataList.add(metadataDto);
		}

		return dataSetMetadataList;
	}

	/**
	 * Same pattern for tenants; the tenant custom fields are added separately by
	 * getDataSetCategoryMetadata.
	 */
	private List<DataSetCategoryMetadataDto> getDynamicTenantMetadata(DataSetQuery dataSetQuery)
	{
		List<DataSetCategoryMetadataDto> dataSetMetaDataList = new ArrayList<>();

		List<TenantDto> tenantDtos = this.tenantDtoBuilder.getDataSetInstancesByQuery(dataSetQuery);
		for (TenantDto tenantDto : tenantDtos)
		{
			DataSetCategoryMetadataDto metadataDto = new DataSetCategoryMetadataDto();
			metadataDto.setCategory(Category.TENANT.name());
			metadataDto.setCategoryId(this.tenantDtoBuilder.getCategoryId(tenantDto));
			metadataDto.setEntries(this.pointMetadataService.buildTenantPointEntryMetadata(tenantDto));
			dataSetMetaDataList.add(metadataDto);
		}

		return dataSetMetaDataList;
	}

	/**
	 * Keeps the first Entry object seen for each name and counts how often that name occurs across
	 * all instances. An entry whose count is below the number of instances is flagged as a partial
	 * match. A null input list gives an empty result.
	 */
	private static List<DataSetCategoryMetadataDto.Entry> getMergedDataSetEntries(List<DataSetCategoryMetadataDto> dataSetMetadataList)
	{
		List<DataSetCategoryMetadataDto.Entry> entryDtoList = new ArrayList<>();
		HashMap<String, Integer> entryNameMap = new HashMap<>();

		if (dataSetMetadataList != null)
		{
			for (DataSetCategoryMetadataDto metadataDto : dataSetMetadataList)
			{
				if (metadataDto.getEntries() != null)
				{
					for (DataSetCategoryMetadataDto.Entry entryDto : metadataDto.getEntries())
					{
						String name = entryDto.getName();
						// The count rises once per occurrence, so a name listed twice within one
						// instance counts twice toward the total.
						if (entryNameMap.containsKey(name))
							entryNameMap.put(name, (entryNameMap.get(name) + 1));
						else
						{
							entryNameMap.put(name, 1);
							// Only the first occurrence is kept, and it is the same object held by
							// that instance's DTO, so the flag set below also shows on that DTO.
							entryDtoList.add(entryDto);
						}
					}
				}
			}

			for (DataSetCategoryMetadataDto.Entry entryDto : entryDtoList)
			{
				// The size includes instances whose entries are null. Example: with 3 instances,
				// "Power" found in 2 has a count of 2, which is less than 3, so it is flagged; one
				// found in all 3 is not.
				if (entryNameMap.get(entryDto.getName()) < dataSetMetadataList.size())
					entryDto.setPartiallyMatchesFilter(true);
			}

			// Put in alphabetical order
			entryDtoList.sort(Comparator.comparing(DataSetCategoryMetadataDto.Entry::getName));
		}

		return entryDtoList;
	}

	/**
	 * Each custom field name becomes a plain entry, marked non-historical, non-numeric, not a
	 * collection and not a partial match. A null list gives an empty result.
	 */
	private static List<DataSetCategoryMetadataDto.Entry> convertCustomFieldsToEntries(List<String> customFieldNames)
	{
		List<DataSetCategoryMetadataDto.Entry> categoryMetadataEntries = new ArrayList<>();
		if (customFieldNames != null)
		{
			for (String fieldName : customFieldNames)
			{
				DataSetCategoryMetadataDto.Entry entry = new DataSetCategoryMetadataDto.Entry();
				entry.setHistorical(false);
				entry.setNumeric(false);
				entry.setCollection(false);
				entry.setName(fieldName);
				entry.setPartiallyMatchesFilter(false);
				categoryMetadataEntries.add(entry);
			}
		}
		return categoryMetadataEntries;
	}

	/**
	 * The lists of manufacturers (by name), models (by display name) and device types (by name as
	 * both display and value) are always filled. The common references are computed only when a
	 * filter is given.
	 */
	public DevicesMetadataDto getDevicesMetadata(Query query)
	{
		DevicesMetadataDto devicesMetadataDto = new DevicesMetadataDto();

		List<String> manufacturers = new ArrayList<>();
		for (DeviceManufacturer manufacturer : DeviceManufacturer.values())
			manufacturers.add(manufacturer.name());
		devicesMetadataDto.setManufacturers(manufacturers);

		ArrayList<String> models = new ArrayList<>();
		for (DeviceModel model : DeviceModel.values())
			models.add(model.getDisplayName());
		devicesMetadataDto.setModels(models);

		List<DisplayValueMetadataDto> deviceTypes = new ArrayList<>();
		for (DeviceType deviceType : DeviceType.values())
		{
			deviceTypes.add(new DisplayValueMetadataDto(deviceType.name(), deviceType.name()));
		}
		devicesMetadataDto.setDeviceTypes(deviceTypes);

		if (query != null && query.getFilter() != null)
		{
			// Points are fetched one device at a time and pooled, then split back out by each
			// point's own device id below.
			QueryResult<DeviceDto> deviceResults = deviceService.getDevices(query);
			if (CollectionUtils.isNotEmpty(deviceResults.getResults()))
			{
				List<PointDto> pointDtos = new ArrayList<>();
				for (DeviceDto deviceDto : deviceResults.getResults())
				{
					QueryResult<PointDto> pointsByDeviceId = this.pointService.getPointsByDeviceId(deviceDto.getId(), null);
					pointDtos.addAll(pointsByDeviceId.getResults());
				}

				if (CollectionUtils.isNotEmpty(pointDtos))
				{
					// The first map holds every KPI reference per device; the second holds only
					// the names of points with no circuit. A device with none of those points
					// never gets a key in the second map.
					Map<String, Set<String>> deviceIdToPointNamesMap = new HashMap<>();
					Map<String, Set<String>> deviceIdToMetadataPointNamesMap = new HashMap<>();
					for (PointDto pointDto : pointDtos)
					{
						DeviceDto pointDevice = pointDto.getDevice();
						if (!deviceIdToPointNamesMap.containsKey(pointDevice.getId()))
							deviceIdToPointNamesMap.put(pointDevice.getId(), new HashSet<>());
						// The key is the point's own device id, not the id of the loop device that
						// fetched it.
						deviceIdToPointNamesMap.get(pointDevice.getId()).add(this.deviceService.getDeviceKpiReference(pointDto));

						if (pointDto.getCircuit() == null)
						{
							if (!deviceIdToMetadataPointNamesMap.containsKey(pointDevice.getId()))
								deviceIdToMetadataPointNamesMap.put(pointDevice.getId(), new HashSet<>());
							deviceIdToMetadataPointNamesMap.get(pointDevice.getId()).add(pointDto.getName());
						}
					}

					// Intersection across devices: the first set seeds the result and each later
					// set narrows it with retainAll. TreeSet gives sorted output. Example: device
					// A {kW, V} and device B {kW} give [kW]. Map iteration order does not change
					// the result.
					Set<String> commonKpiReferences = new TreeSet<>();
					boolean firstPass = true;
					for (Set<String> pointNames : deviceIdToPointNamesMap.values())
					{
						if (firstPass)
						{
							commonKpiReferences.addAll(pointNames);
						}
						else
						{
							commonKpiReferences.retainAll(pointNames);
						}
						firstPass = false;
					}

					Set<String> commonMetadataReferences = new TreeSet<>();
					firstPass = true;
					// Only devices with at least one circuit-less point take part, so a device
					// without any does not empty this intersection.
					for (Set<String> pointNames : deviceIdToMetadataPointNamesMap.values())
					{
						if (firstPass)
						{
							commonMetadataReferences.addAll(pointNames);
						}
						else
						{
							commonMetadataReferences.retainAll(pointNames);
						}
						firstPass = false;
					}

					devicesMetadataDto.setCommonKpiReferences(new ArrayList<>(commonKpiReferences));
					devicesMetadataDto.setCommonMetadataReferences(new ArrayList<>(commonMetadataReferences));
				}
			}
		}

		return devicesMetadataDto;
	}

	/**
	 * Runs the query with the flag set to false and passes the resulting points to the list
	 * overload.
	 */
	public PointsMetadataDto getPointsMetadata(Query query)
	{
		return getPointsMetadata(pointService.getPoints(query, false).getResults());
	}

	/**
	 * Each point is fed to the DTO in list order, and the DTO accumulates the metadata; an empty
	 * list returns a fresh DTO.
	 */
	public PointsMetadataDto getPointsMetadata(List<PointDto> points)
	{
		PointsMetadataDto pointsMetadataDto = new PointsMetadataDto();

		for (PointDto pointDto : points)
			pointsMetadataDto.feedMetadataFromPoint(pointDto);

		return pointsMetadataDto;
	}

	/**
	 * The group name read runs inside its own transaction. On any Throwable the transaction is
	 * rolled back and the same Throwable is rethrown, so the groups are set only after a
	 * successful commit.
	 */
	public ReportsMetadataDto getReportsMetadata()
	{
		EntityManager em = null;
		ReportsMetadataDto reportsMetadataDto = new ReportsMetadataDto();
		List<String> groups;
		try
		{
			em = HibernateTransactionManager.startTransaction();
			groups = hibernateReportDao.getGroupNames(em);
			HibernateTransactionManager.commitTransaction(em);
		}
		catch (Throwable t)
		{
			HibernateTransactionManager.rollbackTransaction(em);
			throw t;
		}
		reportsMetadataDto.setGroups(groups);
		return reportsMetadataDto;
	}

	/**
	 * Same transaction pattern as getReportsMetadata, reading group names from the reportlet DAO
	 * instead.
	 */
	public ReportletsMetadataDto getReportletsMetadata()
	{
		EntityManager em = null;
		ReportletsMetadataDto reportletsMetadataDto = new ReportletsMetadataDto();
		List<String> groups;
		try
		{
			em = HibernateTransactionManager.startTransaction();
			groups = hibernateReportletDao.getGroupNames(em);
			HibernateTransactionManager.commitTransaction(em);
		}
		catch (Throwable t)
		{
			HibernateTransactionManager.rollbackTransaction(em);
			throw t;
		}
		reportletsMetadataDto.setGroups(groups);
		return reportletsMetadataDto;
	}

	/**
	 * Custom field names are always set. With a query, the common KPI references are the output
	 * point names shared by every matched tenant's collection.
	 */
	public TenantsMetadataDto getTenantsMetadata(Query query)
	{
		TenantsMetadataDto tenantsMetadataDto = new TenantsMetadataDto();
		tenantsMetadataDto.setCustomFields(this.customFieldDomainService.getDomainNames(CustomFieldDomainType.TENANT));

		if (query != null)
		{
			QueryResult<TenantDto> tenants = this.tenantService.getTenants(query);

			// A List is used rather than a set, so the order follows the first tenant's output
			// points and any duplicates among them are kept. Example: [kW, kWh, V] then [V, kW]
			// gives [kW, V]. No matched tenants gives an empty list.
			List<String> commonPointNames = new ArrayList<String>();
			boolean initialPass = true;
			for (TenantDto tenantDto : tenants.getResults())
			{
				CollectionDto tenantCollection = this.collectionService.getCollection(tenantDto.getCollectionId(), true);
				List<String> pointNames = tenantCollection.getOutputPoints().stream().map(PointDto::getName).collect(Collectors.toList());

				if (initialPass)
				{
					commonPointNames.addAll(pointNames);
					initialPass = false;
				}
				else
					commonPointNames.retainAll(pointNames);
			}

			tenantsMetadataDto.setCommonKpiReferences(commonPointNames);
		}

		return tenantsMetadataDto;
	}

	/**
	 * Stores the fourteen collaborators once; the service changes no field after construction.
	 */
	public MetadataService(
			CircuitDtoBuilder circuitDtoBuilder,
			CollectionService collectionService,
			CustomFieldDomainService customFieldDomainService,
			DeviceDtoBuilder deviceDtoBuilder,
			DeviceService deviceService,
			GroupDtoBuilder groupDtoBuilder,
			HibernateReportDao hibernateReportDao,
			HibernateReportletDao hibernateReportletDao,
			PointMetadataService pointMetadataService,
			PointService pointService,
			RackDtoBuilder rackDtoBuilder,
			SystemFeatureService systemFeatureService,
			TenantService tenantService,
			TenantDtoBuilder tenantDtoBuilder)
	{
		this.circuitDtoBuilder = circuitDtoBuilder;
		this.collectionService = collectionService;
		this.customFieldDomainService = customFieldDomainService;
		this.deviceDtoBuilder = deviceDtoBuilder;
		this.deviceService = deviceService;
		this.groupDtoBuilder = groupDtoBuilder;
		this.hibernateReportDao = hibernateReportDao;
		this.hibernateReportletDao = hibernateReportletDao;
		this.pointMetadataService = pointMetadataService;
		this.pointService = pointService;
		this.rackDtoBuilder = rackDtoBuilder;
		this.systemFeatureService = systemFeatureService;
		this.tenantService = tenantService;
		this.tenantDtoBuilder = tenantDtoBuilder;
	}
}
