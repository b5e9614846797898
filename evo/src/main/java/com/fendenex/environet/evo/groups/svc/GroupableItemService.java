/*
 * Builds one flat list of devices, racks and tenants, each converted to a common GroupableItemDto,
 * and records which groups hold each item. getGroupableItems loads all three kinds inside one
 * Hibernate transaction and indexes them by id. It then walks every group's member entities to
 * attach root group ids, parent group ids and group paths, and only after that runs the caller's
 * query on the finished list. expandCollectionListIntoGroupableItems reuses the same converters
 * for items looked up in a caller-supplied collection map, without group data. The per-type
 * setBaseGroupableItemDtoFields overloads hold the field mapping shared by both paths.
 */
package com.fendenex.environet.evo.groups.svc;

import com.fendenex.common.DeviceType;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.groups.data.HibernateGroupDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupableItemDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class GroupableItemService
{
    private final HibernateGroupDao hibernateGroupDao;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final RackService rackService;
    @Lazy
    private final GroupService groupService;
    @Lazy
    private final TenantService tenantService;


    /**
     * Returns every device, rack and tenant as a GroupableItemDto with group membership filled in;
     * items that belong to no group get no group ids added.
     */
    public QueryResult<GroupableItemDto> getGroupableItems(Query query)
    {
        // get the groups, devices, racks, and tenants, and then see where each of the items are in the tree

        List<GroupableItemDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {

            // build the list of all the items
            List<GroupableItemDto> groupableItemDtos = new ArrayList<>();
            // Maps each entity id to the DTO just built, so group members can be matched directly.
            // If a device, rack or tenant share an id, the later put replaces the earlier DTO in
            // the map. Only that later DTO then receives group data, while both stay in the list.
            Map<String, GroupableItemDto> groupableItemIdMap = new HashMap<>();

            // get the devices
            List<DeviceDto> deviceDtos = deviceService.getDevicesInTransaction(null, em);
            for (DeviceDto deviceDto : deviceDtos) {

                // Devices are added first, then racks, then tenants, so the list keeps that order
                // until the query runs.
                GroupableItemDto groupableItemDto = convertDeviceDtoToGroupableItemDto(deviceDto);
                groupableItemDtos.add(groupableItemDto);
                groupableItemIdMap.put(deviceDto.getId(), groupableItemDto);
            }

            // get the racks
            List<RackDto> rackDtos = rackService.getRacksInTransaction(null, em);
            for (RackDto rackDto : rackDtos) {

                GroupableItemDto groupableItemDto = convertRackDtoToGroupableItemDto(rackDto);
                groupableItemDtos.add(groupableItemDto);
                groupableItemIdMap.put(rackDto.getId(), groupableItemDto);
            }

            // get the tenants
            List<TenantDto> tenantDtos = tenantService.getTenantsInTransaction(em);
            for (TenantDto tenantDto : tenantDtos) {

                GroupableItemDto groupableItemDto = convertTenantToGroupableItemDto(tenantDto);
                groupableItemDtos.add(groupableItemDto);
                groupableItemIdMap.put(tenantDto.getId(), groupableItemDto);
            }

            // go through the groups, and set the root and parent group ids and paths for the items in the group
            List<GroupEntity> allGroups = hibernateGroupDao.getAllGroups(em);
            if (CollectionUtils.isNotEmpty(allGroups)) {
                for (GroupEntity groupEntity : allGroups) {
                    // One group's devices, racks and tenants are merged into a single list,
                    // because matching needs only getId; isNotEmpty skips null or empty member
                    // collections.
                    List<BaseEntity> baseEntities = new ArrayList<>();
                    if (CollectionUtils.isNotEmpty(groupEntity.getDevices())) {
                        baseEntities.addAll(groupEntity.getDevices());
                    }
                    if (CollectionUtils.isNotEmpty(groupEntity.getRacks())) {
                        baseEntities.addAll(groupEntity.getRacks());
                    }
                    if (CollectionUtils.isNotEmpty(groupEntity.getTenants())) {
                        baseEntities.addAll(groupEntity.getTenants());
                    }

                    for (BaseEntity baseEntity : baseEntities) {
                        GroupableItemDto groupableItemDto = groupableItemIdMap.get(baseEntity.getId());
                        if (groupableItemDto != null) {
                            // A group without a root group is itself a root, so its own id is
                            // used. For example, an item in group B whose root is A gets root id A
                            // and parent id B, while an item directly in A gets A for both. An
                            // item in several groups gets one root id, one parent id and one path
                            // added per group.
                            groupableItemDto.addRootGroupId(groupEntity.getRootGroup() != null
                                    ? groupEntity.getRootGroup().getId() : groupEntity.getId());
                            groupableItemDto.addParentGroupId(groupEntity.getId());
                            groupableItemDto.addParentGroupPath(groupService.buildGroupPath(groupEntity));
                        }
                    }
                }
            }

            return groupableItemDtos;
        });

        // The caller's query is evaluated against the complete in-memory list after the
        // transaction has ended, so every item is loaded and annotated before any query applies.
        return Query.executeQuery(query, dtos);
    }

    /**
     * Get a list of GroupableItemDto objects from a list of collection ids.
     * @param collectionIds the list of collection ids to expand
     * @param collectionIdMap the collection map for device/rack/tenant lookup
     * @return the list of GroupableItemDto objects
     */
    public List<GroupableItemDto> expandCollectionListIntoGroupableItems(List<String> collectionIds,
                                                                         Map<String, CollectionDto> collectionIdMap) {

        // Each id is resolved through the map, and ids missing from the map are skipped. A
        // collection that holds more than one kind yields a single item, with device taking
        // precedence over rack and rack over tenant; one that holds none yields nothing. A null or
        // empty id list gives an empty list, and collectionIdMap must be non-null whenever ids are
        // given. The returned items carry no group ids or paths.
        List<GroupableItemDto> items = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(collectionIds)) {
            for (String id : collectionIds) {
                CollectionDto collection = collectionIdMap.get(id);
                if (collection != null) {
                    if (collection.getDevice() != null) {
                        items.add(convertDeviceDtoToGroupableItemDto(collection.getDevice()));
                    }
                    else if (collection.getRack() != null) {
                        items.add(convertRackDtoToGroupableItemDto(collection.getRack()));
                    }
                    else if (collection.getTenant() != null) {
                        items.add(convertTenantToGroupableItemDto(collection.getTenant()));
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns null for null input, and otherwise a new DTO filled by the device overload; the rack
     * and tenant converters below follow the same pattern.
     */
    private GroupableItemDto convertDeviceDtoToGroupableItemDto(DeviceDto deviceDto) {

        GroupableItemDto groupableItemDto = null;

        if (deviceDto != null) {
            groupableItemDto = new GroupableItemDto();
            setBaseGroupableItemDtoFields(deviceDto, groupableItemDto);
        }

        return groupableItemDto;
    }

    private GroupableItemDto convertRackDtoToGroupableItemDto(RackDto rackDto) {

        GroupableItemDto groupableItemDto = null;

        if (rackDto != null) {
            groupableItemDto = new GroupableItemDto();
            setBaseGroupableItemDtoFields(rackDto, groupableItemDto);
        }

        return groupableItemDto;
    }

    private GroupableItemDto convertTenantToGroupableItemDto(TenantDto tenantDto) {

        GroupableItemDto groupableItemDto = null;

        if (tenantDto != null) {
            groupableItemDto = new GroupableItemDto();
            setBaseGroupableItemDtoFields(tenantDto, groupableItemDto);
        }

        return groupableItemDto;
    }

    /**
     * Maps a group itself as an item of type GROUP; it sets no device type, model, serial number,
     * IP address or dates.
     */
    void setBaseGroupableItemDtoFields(GroupDto groupDto, GroupableItemDto groupableItemDto) {

        groupableItemDto.setId(groupDto.getId());
        groupableItemDto.setCreatedDateTime(groupDto.getCreatedDateTime());
        groupableItemDto.setType(GroupItemType.GROUP);
        groupableItemDto.setCollectionId(groupDto.getCollectionId());
        groupableItemDto.setName(groupDto.getName());
        groupableItemDto.setPath(groupDto.getPath());
        groupableItemDto.setDescription(groupDto.getDescription());
        groupableItemDto.setLocation(groupDto.getLocation());
        groupableItemDto.setStatus(groupDto.getStatus());
        groupableItemDto.setContact(groupDto.getContact());
    }

    /**
     * Description, model number and serial number come from the display variants of the device
     * fields. The IP address is null when the device has no network configuration.
     */
    void setBaseGroupableItemDtoFields(DeviceDto deviceDto, GroupableItemDto groupableItemDto) {

        groupableItemDto.setId(deviceDto.getId());
        groupableItemDto.setCreatedDateTime(deviceDto.getCreatedDateTime());
        groupableItemDto.setType(GroupItemType.DEVICE);
        groupableItemDto.setCollectionId(deviceDto.getCollectionId());
        groupableItemDto.setName(deviceDto.getName());
        groupableItemDto.setPath(deviceDto.getPath());
        groupableItemDto.setDescription(deviceDto.getDescriptionDisplay());
        groupableItemDto.setDeviceType(deviceDto.getDeviceType());
        groupableItemDto.setLocation(deviceDto.getLocation());
        groupableItemDto.setStatus(deviceDto.getStatus());
        groupableItemDto.setContact(deviceDto.getContact());
        groupableItemDto.setIpAddress(deviceDto.getNetworkConfig() != null ?
                deviceDto.getNetworkConfig().getIpAddress() : null);
        groupableItemDto.setModelNumber(deviceDto.getModelNumberDisplay());
        groupableItemDto.setSerialNumber(deviceDto.getSerialNumberDisplay());
        groupableItemDto.setDateOfInstallation(deviceDto.getDateOfInstallation());
        groupableItemDto.setDateOfManufacture(deviceDto.getDateOfManufacture());
    }

    /**
     * Sets device type RACK so that racks share the device-type field with devices. The rack model
     * and install date fill modelNumber and dateOfInstallation, and no manufacture date or IP
     * address is set.
     */
    void setBaseGroupableItemDtoFields(RackDto rackDto, GroupableItemDto groupableItemDto) {

        groupableItemDto.setId(rackDto.getId());
        groupableItemDto.setCreatedDateTime(rackDto.getCreatedDateTime());
        groupableItemDto.setType(GroupItemType.RACK);
        groupableItemDto.setCollectionId(rackDto.getCollectionId());
        groupableItemDto.setName(rackDto.getName());
        groupableItemDto.setPath(rackDto.getPath());
        groupableItemDto.setDescription(rackDto.getDescription());
        groupableItemDto.setDeviceType(DeviceType.RACK);
        groupableItemDto.setLocation(rackDto.getLocation());
        groupableItemDto.setStatus(rackDto.getStatus());
        groupableItemDto.setContact(rackDto.getContact());
        groupableItemDto.setModelNumber(rackDto.getModel());
        groupableItemDto.setSerialNumber(rackDto.getSerialNumber());
        groupableItemDto.setDateOfInstallation(rackDto.getInstallDate());
    }

    /**
     * Tenants copy only id, creation time, collection id, name, path, status and contact;
     * description, location and device type stay unset.
     */
    void setBaseGroupableItemDtoFields(TenantDto tenantDto, GroupableItemDto groupableItemDto) {

        groupableItemDto.setId(tenantDto.getId());
        groupableItemDto.setCreatedDateTime(tenantDto.getCreatedDateTime());
        groupableItemDto.setType(GroupItemType.TENANT);
        groupableItemDto.setCollectionId(tenantDto.getCollectionId());
        groupableItemDto.setName(tenantDto.getName());
        groupableItemDto.setPath(tenantDto.getPath());
        groupableItemDto.setStatus(tenantDto.getStatus());
        groupableItemDto.setContact(tenantDto.getContact());
    }

    public GroupableItemService(HibernateGroupDao hibernateGroupDao,
                                @Lazy DeviceService deviceService,
                                @Lazy RackService rackService,
                                @Lazy GroupService groupService,
                                @Lazy TenantService tenantService)
    {
        this.hibernateGroupDao = hibernateGroupDao;
        this.deviceService = deviceService;
        this.rackService = rackService;
        this.groupService = groupService;
        this.tenantService = tenantService;
    }
}
