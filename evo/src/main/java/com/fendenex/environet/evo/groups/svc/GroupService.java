package com.fendenex.environet.evo.groups.svc;

import static com.fendenex.environet.evo.locale.svc.MessageKeys.*;

import com.fendenex.common.CaseInsensitiveMap;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.contacts.data.entity.ContactEntity;
import com.fendenex.environet.evo.contacts.svc.ContactService;
import com.fendenex.environet.evo.dashboards.jaxrs.dto.DashboardDto;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.data.entity.CircuitEntity;
import com.fendenex.environet.evo.facilities.data.entity.CollectionEntity;
import com.fendenex.environet.evo.facilities.data.entity.DeviceEntity;
import com.fendenex.environet.evo.facilities.data.entity.LocationEntity;
import com.fendenex.environet.evo.facilities.data.entity.TenantEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CachedValuesDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.CachedValueService;
import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.CollectionTagType;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.GroupCsvParser;
import com.fendenex.environet.evo.facilities.svc.KpiTag;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentBuilder;
import com.fendenex.environet.evo.facilities.svc.NiagaraComponentService;
import com.fendenex.environet.evo.facilities.svc.TenantService;
import com.fendenex.environet.evo.groups.data.HibernateGroupDao;
import com.fendenex.environet.evo.groups.data.HibernateGroupViewSetDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.data.entity.GroupViewSetEntity;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemType;
import com.fendenex.environet.evo.itequipment.data.entity.RackEntity;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.itequipment.svc.RackService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.CommonCsvParser;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.TemplateChangesService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class GroupService {
    private final GroupCsvParser groupCsvParser;
    private final HibernateGroupDao hibernateGroupDao;
    private final HibernateGroupViewSetDao hibernateGroupViewSetDao;
    private final NiagaraComponentService niagaraComponentService;
    private final TemplateChangesService templateChangesSvc;
    
    @Lazy
    private final CollectionService collectionService;
    
    @Lazy
    private final ContactService contactService;
    
    @Lazy
    private final DashboardService dashboardService;
    
    @Lazy
    private final DeviceService deviceService;

    @Lazy
    private final GroupableItemService groupableItemService;
    
    @Lazy
    private final LocationService locationService;
    
    @Lazy
    private final RackService rackService;

    @Lazy
    private final TenantService tenantService;
    
    private final CachedValueService cachedValueService = CachedValueService.getInstance();
    
    private static final String ILLEGAL_CHARACTERS = ".*[/;].*";

    /**
     * Checks if a group with specified id exists
     *
     * @param groupId id of the group to find.
     * @return true or false
     */
    public boolean groupExists(String groupId) {
        // Opens a new transaction; use groupExistsInTransaction when one is already open.
        return HibernateTransactionManager.executeAndReturn(em -> groupExistsInTransaction(groupId, em));
    }

    /**
     * This is useful for validations when you have an entity manager within a transaction already.
     *
     * @param groupId id of the group to find
     * @param em      entity manager
     * @return true or false
     */
    public boolean groupExistsInTransaction(String groupId, EntityManager em) {

        return hibernateGroupDao.existsById(groupId, em);
    }

    /**
     * Creates new group
     *
     * @param groupDto fully populated dto.
     * @return newly created dto.
     */
    public GroupDto createGroup(GroupDto groupDto) {
        String groupId;
        // Synchronize the entire creation logic to prevent concurrent issues
        synchronized (this) {
            groupId = HibernateTransactionManager.executeAndReturn(em -> {
                validateCreateUpdate(groupDto, null, em);
                
                //Check to see if this is a root group
                if (isRootGroup(groupDto)) {
                    //Check if this is going to be our new default
                    manageDefaultRootGroup(groupDto, em);
    
                    //update the rootGroupOrder
                    manageRootGroupOrder(groupDto, em);
                }
    
                GroupEntity groupEntity = convertToNewEntity(groupDto);
                hibernateGroupDao.create(groupEntity, em);

                // The created entity holds only a transient parent carrying an id; it is replaced
                // with the managed parent so buildGroupPath can walk up real names when the
                // Niagara component is built.
                if (groupEntity.getParentGroup() != null) {
                    groupEntity.setParentGroup(hibernateGroupDao.findById(groupEntity.getParentGroup().getId(), em));
                }
                niagaraComponentService.createNiagaraComponent(convertToNiagaraComponentDto(groupEntity));
                return groupEntity.getId();
            });
        }
        
        // Re-reads the group in a fresh transaction after the lock is released, so the returned
        // dto reflects committed state including paths and status.
        return getGroup(groupId);
    }

    /**
     * Gets all groups
     *
     * @param query user query to apply to the dto stream.
     * @return paged results
     */
    public QueryResult<GroupDto> getGroups(Query query) {
        List<GroupDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupEntity> groupEntityList = hibernateGroupDao.getAllGroups(em);
            List<GroupDto> groupDtoList = new ArrayList<>();
            if (groupEntityList != null && !groupEntityList.isEmpty()) {
                // Status values are fetched once and shared across all groups rather than looked
                // up per group.
                CachedValuesDto cachedValues = cachedValueService.getCachedValues(
                        CachedValueService.CacheType.COMPONENT_STATUS);
                for (GroupEntity groupEntity : groupEntityList) {
                    groupDtoList.add(
                            convertToDtoUsingCachedValues(groupEntity, false, cachedValues));
                }
            }
            return groupDtoList;
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Gets a group by its id
     * 
     * @param id id of the group to be retrieved
     * @return group if found, else null.
     */
    public GroupDto getGroup(String id) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            GroupDto groupDto = null;
            GroupEntity groupEntity = hibernateGroupDao.findById(id, em);
            if (groupEntity != null) {
                // Load the tree into memory, so everything is available
                if (groupEntity.getRootGroup() != null) {
                    hibernateGroupDao.loadRootGroupTree(groupEntity.getRootGroup().getId(), em);
                }
                groupDto = convertToDto(groupEntity, false);
            }
            
            return groupDto;
        });
    }

    /**
     * Gets the default root group if there is one.
     * 
     * @return default root group if one exists.
     */
    public GroupDto getDefaultRootGroup() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            GroupDto groupDto = null;
            GroupEntity groupEntity = hibernateGroupDao.findDefaultRootGroup(em);
            if (groupEntity != null) {
                groupDto = convertToDto(groupEntity, true);
            }
            
            return groupDto;
        });
    }
    
    /**
     * This updates a group using the following logic:
     * if this is a root group:
     *    if the defaultRootGroup is set to true, and we are a new default, then unset the current default
     *    if the defaultRootGroup is set to false, and we are currently the default, then it is an error;
     *         if there is no default at all, then we become the default.
     *    if the rootGroupOrder is set, then reorder root groups as needed
     *    
     * For all groups:
     *   if this is a not a root group, then reassociate with the parent group given to us
     *   if any group is changed that results in a name or parent change in the hierarchical level below us, then
     *        update all Niagara components below us.
     *    
     * @param groupDto group dto to be updated.
     * @return updated information.
     */
    public GroupDto updateGroup(GroupDto groupDto) {
        // Synchronize the entire update logic to prevent concurrent issues
        synchronized (this) {
            HibernateTransactionManager.execute(em -> {
                GroupEntity groupEntity = hibernateGroupDao.findById(groupDto.getId(), em);
                if (groupEntity == null) {
                    throw new InvalidParameterException(GENERAL_RECORD_NOT_FOUND, groupDto.getId());
                }
                
                validateCreateUpdate(groupDto, groupEntity, em);
                // Evaluated before convertToExistingEntity overwrites the name and parent, because
                // it compares the new dto against the stored values.
                boolean isComponentPatchNeeded = isNiagaraComponentPatchNeeded(groupDto, groupEntity);
                
                if (isRootGroup(groupDto)) {
            
                    //See if the default root has changed
                    if (!Objects.equals(groupEntity.getDefaultRootGroup(), groupDto.getDefaultRootGroup())) {
                        //Check if this is going to be our new default, if not, then ensure we were not the current default
                        manageDefaultRootGroup(groupDto, em);
                    }
                    
                    //update the rootGroupOrder
                    if (!Objects.equals(groupEntity.getRootGroupOrder(), groupDto.getRootGroupOrder())) {
                        manageRootGroupOrder(groupDto, em);
                    }
                }

                convertToExistingEntity(groupDto, groupEntity);
                hibernateGroupDao.update(groupEntity, em);
                // Same reload as in createGroup, so that the Niagara path is built from the
                // persisted ancestor names.
                if (groupEntity.getParentGroup() != null) {
                    groupEntity.setParentGroup(hibernateGroupDao.findById(groupEntity.getParentGroup().getId(), em));
                }
                niagaraComponentService.updateNiagaraComponent(convertToNiagaraComponentDto(groupEntity));
                
                if (isComponentPatchNeeded) {
                    // Descendants are patched after this group's own component is updated, so
                    // their recomputed paths include the new name or parent.
                    patchAssociatedNiagaraComponents(groupEntity);
                }
            });
        }
        
        return getGroup(groupDto.getId());
    }

    /**
     * If dto is null then this is a delete of an existing group and we should make sure any remaining root groups are updated so there is a Default. 
     * 
     * Default root group functionality, the following scenarios are to be handled:
     *    1. A user is deleting the root group set as default, so we need to make a new root group default.
     *       - if there are existing root groups set the first one as the default.
     *       - if this is the last root group, then do nothing.
     * 
     * From UI:
     *    2. We are marking this group as the default, so lets check to see if the existing default needs to be overwritten
     *    3. We are updating an existing group that is not the default and it doesn't need to be overriden
     *    4. We are creating a new board
     *       - if defaultRootGroup is false then set to default if there is no default yet
     *    5. We are updating an existing root group, and it's default and not setting this new one as default, then error
     *    
     **/
    private void manageDefaultRootGroup(GroupDto groupDto, EntityManager em) {
        if (groupDto == null) { //process item number 1
            // Runs after the deleted default row is removed, so the deleted group is not picked
            // again. If no root groups remain, nothing is set.
            GroupEntity rootGroupToBeDefault = hibernateGroupDao.findFirstRootGroup(em);
            if (rootGroupToBeDefault != null) {
                rootGroupToBeDefault.setDefaultRootGroup(true);
                hibernateGroupDao.update(rootGroupToBeDefault, em);
            }
        } else if (Boolean.TRUE.equals(groupDto.getDefaultRootGroup())) { //process item number 2
            GroupEntity currentDefaultRootGroup = hibernateGroupDao.findDefaultRootGroup(em);
            
            // Clears the previous default so at most one root group holds the flag at a time.
            if (currentDefaultRootGroup != null && !currentDefaultRootGroup.getId().equals(groupDto.getId())) {
                currentDefaultRootGroup.setDefaultRootGroup(false);
                hibernateGroupDao.update(currentDefaultRootGroup, em);
            }
        } else { //needed for 3, 4 and 5
            GroupEntity currentDefaultRootGroup = hibernateGroupDao.findDefaultRootGroup(em);
            //If there is no other set to default, this becomes the default
            if (currentDefaultRootGroup == null) {
                // Mutates the dto before it is converted to an entity, so the first root group
                // created (or one saved while no default exists) becomes the default.
                groupDto.setDefaultRootGroup(true);  //#4
            } else if (currentDefaultRootGroup.getId().equals(groupDto.getId())) {
                // The current default cannot clear its own flag; another root has to be marked
                // default instead, which clears this one in the branch above.
                throw new InvalidParameterException(GROUP_DEFAULT_ROOT_GROUP_UNSET);  //#5
            }
            
            // All other processing goes through as no update is needed to the group records based on this being a new or updated group #3/#4
        }
    }
    
    private void manageRootGroupOrder(GroupDto groupDto, EntityManager em) {
        if (groupDto.getRootGroupOrder() != null) {
            List<GroupEntity> rootGroups = hibernateGroupDao.findRootGroups(em);
            
            List<Integer> rootGroupPositions = new ArrayList<>();
            Map<Integer, GroupEntity> existingRootPositionMap = new HashMap<>();
            //Unset orders count down from Integer.MAX_VALUE so they sort to the end of the list
            int nullValue = Integer.MAX_VALUE;
            for (GroupEntity groupEntity : rootGroups) {
                //Skip this record as it's new or changing its location
                if (groupEntity.getId().equals(groupDto.getId())) {
                    continue;
                }
                Integer rootGroupOrder = groupEntity.getRootGroupOrder();
                
                if (rootGroupOrder == null) {
                    // Each unset order gets a distinct sentinel (MAX_VALUE, MAX_VALUE-1, ...) so
                    // it can serve as a unique map key and sorts after every real order. Unset
                    // groups keep their database iteration order among themselves.
                    rootGroupOrder = nullValue--;
                }
                
                rootGroupPositions.add(rootGroupOrder);
                // Keys are the old orders, so two root groups sharing the same stored order
                // collide here and only the later one is kept. The earlier one is then never
                // renumbered by the loop below.
                existingRootPositionMap.put(rootGroupOrder, groupEntity);
            }

            //Sort the items
            rootGroupPositions.sort(Integer::compareTo);
            
            //Insert the group Order we were given in the correct location or the end of the list
            int dtoOrder = Math.min(rootGroupPositions.size(), Math.max(0, groupDto.getRootGroupOrder()));
            rootGroupPositions.add(dtoOrder, null);
            
            // Renumbers every position to its list index, giving 0..n contiguous orders. For
            // example, old orders [2, 5, unset] with a request for 1 become [2, null, 5, MAX],
            // which is written as 0, 1 (this dto), 2, 3.
            for (int i = 0; i < rootGroupPositions.size(); i++) {
                Integer position = rootGroupPositions.get(i);
                
                // Now reset the position numbers for the remaining root groups
                if (position == null) {
                    groupDto.setRootGroupOrder(i);
                } else if (existingRootPositionMap.containsKey(position)) {
                    GroupEntity groupEntity = existingRootPositionMap.get(position);
                    
                    // Only writes rows whose order actually changes, which keeps the number of
                    // updates down when most groups are already in place.
                    if (groupEntity.getRootGroupOrder() == null || i != groupEntity.getRootGroupOrder()) {
                        groupEntity.setRootGroupOrder(i);
                        hibernateGroupDao.update(groupEntity, em);
                    }
                }
            }
        }
    }

    /**
     * Returns true if our component path in Niagara has now changed, which happens when the group has child groups
     * and its name or parent group changes.
     * 
     * You can add items to other groups without impacting the path so no need to update Niagara if we have not changed
     * our tree path.
     * Or there are no other child groups below us that will need to change.
     * 
     * @param groupDto the updated group dto
     * @param groupEntity the existing group entity
     * @return true if you need to call patchAssociatedNiagaraComponents.
     */
    private boolean isNiagaraComponentPatchNeeded(GroupDto groupDto, GroupEntity groupEntity) {
        boolean patchNeeded = false;
        
        // Only groups with children need descendant patching, since only the descendants' paths
        // embed this group's name or position.
        if (groupDto != null && groupEntity != null && CollectionUtils.isNotEmpty(groupEntity.getChildGroups())) {
            if (!groupDto.getName().equals(groupEntity.getName())) {
                patchNeeded = true;
            } else if (groupDto.getParentGroup() != null && !StringUtils.isNullOrBlank(groupDto.getParentGroup().getId()) &&
                    (groupEntity.getParentGroup() == null || !groupDto.getParentGroup().getId().equals(groupEntity.getParentGroup().getId()))) {
                patchNeeded = true;
            }            
        }
        
        return patchNeeded;
    }
    
    /**
     * Finds all the group components below our group and lets Niagara patch them.
     * 
     * @param groupEntity groupEntity that has now changed parent or name which is impacting all components below it.
     */
    private void patchAssociatedNiagaraComponents(GroupEntity groupEntity) {
        List<NiagaraComponentDto> componentsToPatch = new ArrayList<>();
        
        List<GroupEntity> descendantGroupEntities = getGroupEntityDescendants(groupEntity.getChildGroups());
        
        for (GroupEntity descendantGroupEntity : descendantGroupEntities) {
            NiagaraComponentDto niagaraComponentDto = convertToNiagaraComponentDto(descendantGroupEntity);
            // Points are nulled so the patch carries only path and name changes and leaves the
            // descendants' existing inputs and outputs alone.
            niagaraComponentDto.setInputPoints(null);
            niagaraComponentDto.setOutputPoints(null);
            componentsToPatch.add(niagaraComponentDto);
        }

        niagaraComponentService.patchNiagaraComponents(componentsToPatch);
    }

    /**
     * Deletes specified group, if found.
     *
     * @param id id of the group to be deleted.
     */
    public synchronized void deleteGroup(String id) {        
        HibernateTransactionManager.execute(em -> {
            GroupEntity groupEntity = hibernateGroupDao.findById(id, em);
            
            if (groupEntity != null) {
                // Captured before the delete, because these values are needed afterwards to decide
                // whether a new default must be chosen.
                Boolean wasDefaultRootGroup = groupEntity.getDefaultRootGroup();
                // A group with no root reference is itself a root (board).
                boolean isRootGroup = groupEntity.getRootGroup() == null;
           
                //Delete any dashboards associated with group
                DashboardDto dashboardDto = dashboardService.getDashboardForAssociation(
                        DashboardService.DashboardAssociationType.GROUP, groupEntity.getId());
                if (dashboardDto != null) {
                    dashboardService.deleteDashboardInTransaction(dashboardDto.getId(), em);
                }

                GroupViewSetEntity viewSet = hibernateGroupViewSetDao.findByGroupId(id, em);
                if (viewSet != null) {
                    hibernateGroupViewSetDao.delete(viewSet.getId(), em);
                }

                // Next, find all children and delete any associated dashboards and viewsets.
                List<GroupEntity> descendantEntities = getGroupEntityDescendants(groupEntity.getChildGroups());
                if (CollectionUtils.isNotEmpty(descendantEntities)) {
                    for (GroupEntity childGroupEntity : descendantEntities) {
                        // Delete any associated dashboards.
                        DashboardDto childGroupDashboardDto = dashboardService.getDashboardForAssociation(
                                DashboardService.DashboardAssociationType.GROUP, childGroupEntity.getId());
                        if (childGroupDashboardDto != null) {
                            dashboardService.deleteDashboardInTransaction(childGroupDashboardDto.getId(), em);
                        }

                        // Now delete any associated viewsets.
                        GroupViewSetEntity childGroupViewSet = hibernateGroupViewSetDao.findByGroupId(
                                childGroupEntity.getId(), em);
                        if (childGroupViewSet != null) {
                            hibernateGroupViewSetDao.delete(childGroupViewSet.getId(), em);
                        }
                    }
                }

                hibernateGroupDao.delete(id, em);

                //If we were the default and this was a root group then handle setting another root as default
                if (isRootGroup && Boolean.TRUE.equals(wasDefaultRootGroup)) {
                    manageDefaultRootGroup(null, em);
                }

                //Then delete the associated component from Niagara
                deleteNiagaraComponents(groupEntity);
            }
        });
    }
    
    /**
     * Recursively delete the niagara components based on the tree.
     * 
     * @param groupEntity optional groupEntity to operate on
     */
    private void deleteNiagaraComponents(GroupEntity groupEntity) {
        if (groupEntity != null) {
            if (CollectionUtils.isNotEmpty(groupEntity.getChildGroups())) {
                for (GroupEntity childGroupEntity : groupEntity.getChildGroups()) {
                    deleteNiagaraComponents(childGroupEntity);
                }
            }
    
            // Niagara components are keyed by the group's collection id, so every group must have
            // a collection.
            niagaraComponentService.deleteNiagaraComponent(groupEntity.getCollection().getId());
        }
    }

    /**
     * Gets the group items that are associated with a group.
     *
     * @param groupId group id to retrieve the group items of.
     * @param query   user query to apply to the dto stream.
     * @return paged results
     */
    public QueryResult<GroupItemDto> getGroupItems(String groupId, Query query) {
        List<GroupItemDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupItemDto> groupItemDtos = new ArrayList<>();
            GroupEntity groupEntity = hibernateGroupDao.findById(groupId, em);
           
            if (groupEntity != null) {
                CachedValuesDto cachedValues = cachedValueService.getCachedValues(
                        CachedValueService.CacheType.COMPONENT_STATUS,
                        CachedValueService.CacheType.POINT_STATUS,
                        CachedValueService.CacheType.POINT_VALUE,
                        CachedValueService.CacheType.LAST_POLL);
                
                if (CollectionUtils.isNotEmpty(groupEntity.getDevices())) {
                    for (DeviceEntity deviceEntity : groupEntity.getDevices()) {
                        DeviceDto deviceDto = deviceService.convertToDtoUsingCachedValues(deviceEntity, false, cachedValues);
                        groupItemDtos.add(convertDeviceDtoToGroupItemDto(deviceDto));
                    }
                }
    
                if (CollectionUtils.isNotEmpty(groupEntity.getRacks())) {
                    for (RackEntity rackEntity : groupEntity.getRacks()) {
                        RackDto rackDto = rackService.convertToDtoUsingCachedValues(rackEntity, false, cachedValues);
                        groupItemDtos.add(convertRackDtoToGroupItemDto(rackDto));
                    }
                }
    
                if (CollectionUtils.isNotEmpty(groupEntity.getTenants())) {
                    for (TenantEntity tenantEntity : groupEntity.getTenants()) {
                        TenantDto tenantDto = tenantService.convertToDtoUsingCachedValues(tenantEntity, false, cachedValues);
                        groupItemDtos.add(convertTenantDtoToGroupItemDto(tenantDto));
                    }
                }
    
                if (CollectionUtils.isNotEmpty(groupEntity.getChildGroups())) {
                    Map<String, List<String>> groupIdToCollectionIdListMap = new HashMap<>();
                    // Build the map of group id to the collection ids of that group and its descendants.
                    getCollectionIdsFromGroupAndDescendants(groupEntity, groupIdToCollectionIdListMap, null);
                    
                    for (GroupEntity childGroupEntity : groupEntity.getChildGroups()) {
                        // Minimal conversion skips the rollup, which is then set from the map
                        // built above.
                        GroupDto childGroupDto = convertToDtoUsingCachedValues(childGroupEntity, true, cachedValues);
                        childGroupDto.setStatus(ComponentStatusService.getInstance().getRollupStatus(
                                groupIdToCollectionIdListMap.get(childGroupEntity.getId())));
                        groupItemDtos.add(convertGroupDtoToGroupItemDto(childGroupDto));
                    }
                }
            }
            return groupItemDtos;
        });
        return Query.executeQuery(query, dtos);
    }
    
    /**
     * Add the list of items (device, tenant or rack) to the group referenced by groupId
     *
     * @param groupId      parent group
     * @param groupItemDtos items to add into parent group
     */
    public synchronized void  addGroupItemsToGroup(String groupId, List<GroupItemDto> groupItemDtos) {
        // A blank group id or an empty item list does nothing and raises no error.
        if (!StringUtils.isNullOrBlank(groupId) && CollectionUtils.isNotEmpty(groupItemDtos)) {
            HibernateTransactionManager.execute(em -> {
                GroupEntity groupEntity = hibernateGroupDao.findById(groupId, em);
                
                if (groupEntity == null) {
                    throw new InvalidParameterException(GENERAL_RECORD_NOT_FOUND, groupId);
                }
                
                // Remove the groupItems from the tree as they can only be located in one place.
                GroupEntity rootGroupEntity = groupEntity.getRootGroup() == null ? groupEntity : groupEntity.getRootGroup();
                // Items are first removed from every group in the whole board tree, so after this
                // call an item sits in at most one group of the tree. The raw List cast reuses the
                // id helper for the dto list.
                deleteGroupItemsFromTree(BeanMappingUtils.getIdsFromBaseDtoList((List) groupItemDtos), rootGroupEntity, em);
                
                // Now set up the groupEntities prior to saving.
                List <String> existingDeviceIds = BeanMappingUtils.getIdsFromBaseIdentifierEntityList(groupEntity.getDevices());
                List <String> existingRackIds = BeanMappingUtils.getIdsFromBaseIdentifierEntityList(groupEntity.getRacks());
                List <String> existingTenantIds = BeanMappingUtils.getIdsFromBaseIdentifierEntityList(groupEntity.getTenants());
                
                for (GroupItemDto groupItemDto : groupItemDtos) {
                    if (StringUtils.isNullOrBlank(groupItemDto.getId())) {
                        throw new InvalidParameterException(GROUP_ITEM_MISSING_ID);
                    }
                    
                    // GROUP items cannot be added here; child groups are created through
                    // createGroup with a parent.
                    if (groupItemDto.getType() == null || groupItemDto.getType() == GroupItemType.GROUP) {
                        throw new InvalidParameterException(GROUP_ITEM_INVALID_TYPE);
                    } else if (groupItemDto.getType() == GroupItemType.DEVICE) {
                        if (!existingDeviceIds.contains(groupItemDto.getId())) {
                            if (!deviceService.deviceExists(groupItemDto.getId())) {
                                throw new InvalidParameterException(DEVICE_ID_NOT_FOUND, groupItemDto.getId());
                            }
                            
                            // A group loaded with no device list gets a new one before the
                            // transient device reference is added.
                            groupEntity.setDevices(groupEntity.getDevices() == null ? new ArrayList<>() : groupEntity.getDevices());
                            groupEntity.getDevices().add(BeanMappingUtils.getTransientEntity(DeviceEntity.class, groupItemDto.getId()));
                            // Recording the id also drops duplicate ids within the same request.
                            existingDeviceIds.add(groupItemDto.getId());
                        }
                    } else if (groupItemDto.getType() == GroupItemType.TENANT) {
                        if (!existingTenantIds.contains(groupItemDto.getId())) {
                            if (!tenantService.tenantExists(groupItemDto.getId())) {
                                throw new InvalidParameterException(TENANT_ID_NOT_FOUND, groupItemDto.getId());
                            }
                            
                            List<TenantEntity> groupTenants = groupEntity.getTenants() == null ? new ArrayList<>() : groupEntity.getTenants();
                            groupTenants.add(BeanMappingUtils.getTransientEntity(TenantEntity.class, groupItemDto.getId()));
                            groupEntity.setTenants(groupTenants);
                            existingTenantIds.add(groupItemDto.getId());
                        }
                    } else { // must be a rack
                        if (!existingRackIds.contains(groupItemDto.getId())) {
                            if (!rackService.rackExists(groupItemDto.getId())) {
                                throw new InvalidParameterException(RACK_NOT_FOUND, groupItemDto.getId());
                            }
                            
                            // A bare entity with only the id set is attached as a reference; the
                            // rack's existence was checked just above.
                            RackEntity rackEntity = new RackEntity();
                            rackEntity.setId(groupItemDto.getId());
                            groupEntity.setRacks(groupEntity.getRacks() == null ? new ArrayList<>() : groupEntity.getRacks());
                            groupEntity.getRacks().add(rackEntity);
                            existingRackIds.add(groupItemDto.getId());
                        }
                    }
                }
                
                // Now save everything all at once
                hibernateGroupDao.update(groupEntity, em);
            });
        }
    }
    
    /**
     * goes down the group tree searching for any group entities that contain any devices, racks or tenants within 
     * groupItemIdsToRemove and removes them.
     * 
     * @param groupItemIdsToRemove list of ids to search for and remove.
     * @param searchGroupEntity where to start the search for.
     */
    private synchronized void deleteGroupItemsFromTree(List<String> groupItemIdsToRemove, GroupEntity searchGroupEntity, EntityManager em) {
        if (CollectionUtils.isNotEmpty(searchGroupEntity.getDevices()) ||
                CollectionUtils.isNotEmpty(searchGroupEntity.getRacks()) ||
                CollectionUtils.isNotEmpty(searchGroupEntity.getTenants())) {
            
            List<String> remainingGroupItemIdsToRemove = new ArrayList<>(groupItemIdsToRemove);
            boolean isAnyRemoved = false;
            
            for (String idToRemove : groupItemIdsToRemove) {
                boolean isItemRemoved = false;
                
                if (searchGroupEntity.getDevices() != null) {
                    // Checks devices, then racks, then tenants, and stops at the first kind that
                    // removes the id. An id that appears in more than one kind within the same
                    // group is removed from only one of them.
                    isItemRemoved = searchGroupEntity.getDevices().removeIf(c -> c.getId().equals(idToRemove));
                }
                
                if (!isItemRemoved && searchGroupEntity.getRacks() != null) {
                    isItemRemoved = searchGroupEntity.getRacks().removeIf(c -> c.getId().equals(idToRemove));
                }
                
                if (!isItemRemoved && searchGroupEntity.getTenants() != null) {
                    isItemRemoved = searchGroupEntity.getTenants().removeIf(c -> c.getId().equals(idToRemove));
                }
                
                if (isItemRemoved) {
                    isAnyRemoved = true;
                    remainingGroupItemIdsToRemove.remove(idToRemove);
                }
            }
            
            if (isAnyRemoved) {
                hibernateGroupDao.update(searchGroupEntity, em);
                
                // Shrinks the caller's list in place, so the recursive calls and the early-exit
                // check in the parent loop see only the ids that are still unfound. The argument
                // must therefore be a mutable list, and the caller's list is consumed.
                groupItemIdsToRemove.clear();
                groupItemIdsToRemove.addAll(remainingGroupItemIdsToRemove);
            }
        }
        
        // Need to keep checking the children to see what we can find
        if (CollectionUtils.isNotEmpty(groupItemIdsToRemove) && CollectionUtils.isNotEmpty(searchGroupEntity.getChildGroups())) {
            for (GroupEntity childGroupEntity : searchGroupEntity.getChildGroups()) {
                deleteGroupItemsFromTree(groupItemIdsToRemove, childGroupEntity, em);
                
                // Reason we check isEmpty on groupItemIdsToRemove is to speed things up, if we found them all then stop looking
                if (CollectionUtils.isEmpty(groupItemIdsToRemove)) {
                    break;
                }
            }
        }
    }

    /**
     * Delete specified group item from specified group.
     *
     * @param groupId     id of the group.
     * @param groupItemId id of the group item.
     */
    public synchronized void deleteGroupItemFromGroup(String groupId, String groupItemId) {
        HibernateTransactionManager.execute(em -> {
            GroupEntity groupEntity = hibernateGroupDao.findById(groupId, em);
            
            if (groupEntity == null) {
                throw new InvalidParameterException(GENERAL_RECORD_NOT_FOUND, groupId);
            }
            
            boolean groupItemFound = false;
            if (CollectionUtils.isNotEmpty(groupEntity.getDevices())) {
                // Removes the id from the group's devices, racks or tenants only in this group,
                // not elsewhere in the tree.
                groupItemFound = groupEntity.getDevices().removeIf(c -> c.getId().equals(groupItemId));
            }
            
            if (!groupItemFound && CollectionUtils.isNotEmpty(groupEntity.getRacks())) {
                groupEntity.getRacks().removeIf(c -> c.getId().equals(groupItemId));
            }
    
            if (!groupItemFound && CollectionUtils.isNotEmpty(groupEntity.getTenants())) {
                groupEntity.getTenants().removeIf(c -> c.getId().equals(groupItemId));
            }
            
            hibernateGroupDao.update(groupEntity, em);
        });
    }

    /**
     * Check to see if passed in dto and entity are valid for a create or update.
     * 
     * 1. All roots must be in unique boards (top level)
     * 2. No paths can be duplicated at any level in the tree
     * 3. If linking to roots, then both roots and parent fields must be set
     * 4. dtos or entities that don't match this general definition of a root (above), they have no roots in dto and when updating an entity, 
     *    roots do not exist on the entity, then we are creating a new root.
     * 5. If updating a root, then we should not be trying to set a parent group
     * 6. If creating a group based on our logic above that we are linking to a root, it must be hooked into an existing parent in the correct root.
     * 7. If we are a child group, then we can't be the default root. Only root groups can be a default.
     * 8. Parent group must be in the same root tree as the root dto defined.
     * 
     * Effectively we have 2 creation paths, root group or child group
     * 
     */
    private void validateCreateUpdate(GroupDto groupDto, GroupEntity existingGroup, EntityManager em) {
        if (groupDto == null) {
            throw new InvalidParameterException(GROUP_ITEMS_NULL_DEFINITION);
        } 
        
        if (StringUtils.isNullOrBlank(groupDto.getName())) {
            throw new InvalidParameterException(GROUP_MISSING_NAME);
        } 
    
        // Rejects any name containing '/' or ';'. '/' is the separator in group paths built by
        // buildGroupPath and split in importFromCsv, so allowing it would make paths ambiguous.
        if (groupDto.getName().matches(ILLEGAL_CHARACTERS)) {
            throw new InvalidParameterException(GROUP_INVALID_NAME);
        } 
        
        if (groupDto.getLocation() != null && !locationService.locationExists(groupDto.getLocation().getId())) {
            throw new InvalidParameterException(SITE_ID_NOT_FOUND, groupDto.getLocation().getId());
        } 
        
        contactService.validateExists(groupDto.getContact());
        
        boolean isNewGroup = (existingGroup == null);
        boolean rootGroupSet = (groupDto.getRootGroup() != null && !StringUtils.isNullOrBlank(groupDto.getRootGroup().getId()));
        boolean parentGroupSet = (groupDto.getParentGroup() != null && !StringUtils.isNullOrBlank(groupDto.getParentGroup().getId()));
        // A group counts as a root unless both root and parent ids are given. For an update, a dto
        // with only one of them set is therefore treated as a root, and then fails the
        // GROUP_MUST_BE_CHILD check if the stored entity is a child.
        boolean isRootGroup = (!rootGroupSet || !parentGroupSet);

        //Only a root group can be the default
        if (!isRootGroup && Boolean.TRUE.equals(groupDto.getDefaultRootGroup())) {
            throw new InvalidParameterException(GROUP_DEFAULT_ROOT_GROUP_SET);
        }
        
        // XOR: on create, exactly one of root and parent set is rejected, so either both are set
        // (child) or neither is (root).
        if (isNewGroup && (rootGroupSet ^ parentGroupSet)) {
            throw new InvalidParameterException(GROUP_INCORRECT_ROOT_PARENT_SET);
        }
        
        if (isRootGroup) {
            // A stored child group cannot be turned into a root through an update.
            if (!isNewGroup && existingGroup.getRootGroup() != null) {
                throw new InvalidParameterException(GROUP_MUST_BE_CHILD);
            } else if ((isNewGroup || !groupDto.getName().equals(existingGroup.getName()))) {
                //If we're changing the name, then we must not duplicate an existing root group name.
                if (hibernateGroupDao.existsRootByName(groupDto.getName(), em)) {
                    throw new InvalidParameterException(GROUP_BOARD_DUPLICATE_NAME, groupDto.getName());
                }
            }
        } else {
            if (!isNewGroup && existingGroup.getRootGroup() == null) {
                throw new InvalidParameterException(GROUP_MUST_BE_ROOT);
            } else if (!isNewGroup && !groupDto.getRootGroup().getId().equals(existingGroup.getRootGroup().getId())) {
                throw new InvalidParameterException(GROUP_CANNOT_CHANGE_BOARDS);
            } else if ((isNewGroup || !groupDto.getParentGroup().getId().equals(existingGroup.getParentGroup().getId()))) {
                //Lets validate the root and parent exists within that root's tree
                if (!hibernateGroupDao.existsGroupInRootTree(groupDto.getParentGroup().getId(), groupDto.getRootGroup().getId(), em)) {
                    throw new InvalidParameterException(GROUP_PARENT_NOT_FOUND);
                }
            }
        
            if (isNewGroup || !groupDto.getName().equals(existingGroup.getName())) {
                //Lets be sure we are not duping a name when updating the name
                //Note that it's ok to duplicate names across separate trees.
                if (hibernateGroupDao.existsGroupByNameInParent(groupDto.getName(), groupDto.getParentGroup().getId(), em)) {
                    throw new InvalidParameterException(GROUP_DUPLICATE_NAME, groupDto.getName());
                }
            }
        }
    }

    /**
     * Returns true if this group is a root level group.
     * 
     * @param groupDto a partially filled in groupDto to determine if it's a root or child group.
     * @return true if this is a root group, otherwise false
     */
    private boolean isRootGroup(GroupDto groupDto) {
        boolean rootGroupSet = (groupDto.getRootGroup() != null && !StringUtils.isNullOrBlank(groupDto.getRootGroup().getId()));
        boolean parentGroupSet = (groupDto.getParentGroup() != null && !StringUtils.isNullOrBlank(groupDto.getParentGroup().getId()));

        return !rootGroupSet || !parentGroupSet;
    }

    private GroupDto convertToDtoId(GroupEntity groupEntity) {
        GroupDto groupDto = null;

        if (groupEntity != null) {
            groupDto = new GroupDto();

            groupDto.setId(groupEntity.getId());
            groupDto.setName(groupEntity.getName());
        }

        return groupDto;
    }

    /**
     * Converts the group entity to a dto; if getMinimalData is true then it will only return the bare minimum data
     * that is necessary to be seen.
     * This is to reduce the load time when a lot of group items and groups are loaded.
     *
     * @param groupEntity  group entity to convert
     * @param getMinimalData boolean that when if enabled will on do minimal parsing to speed things up
     * @return group dto
     */
    public GroupDto convertToDto(GroupEntity groupEntity, boolean getMinimalData) {
        return convertToDtoUsingCachedValues(groupEntity, getMinimalData, null);
    }
    
    /**
     * The cache key is the entity id alone, so the getMinimalData and cachedValues arguments do
     * not vary the cache entry.
     */
    @Cacheable(value = "memCache", key = "#groupEntity.id")
    public GroupDto convertToDtoUsingCachedValues(GroupEntity groupEntity, boolean getMinimalData, CachedValuesDto cachedValues) {
        if (groupEntity == null) {
            return null;
        }

        GroupDto groupDto = new GroupDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(groupEntity, groupDto);
       
        groupDto.setName(groupEntity.getName());
        groupDto.setDefaultRootGroup(groupEntity.getDefaultRootGroup());
        groupDto.setRootGroupOrder(groupEntity.getRootGroupOrder());

        groupDto.setLocation(locationService.convertToDto(groupEntity.getLocation(), getMinimalData));
        
        // Retrieve the three KPI points for this group's collection.
        if (groupEntity.getCollection() != null) {
            groupDto.setCollectionId(groupEntity.getCollection().getId());

            // KPI points are looked up only when the collection has tagged points; otherwise
            // kpi1..kpi3 stay null.
            if (CollectionUtils.isNotEmpty(groupEntity.getCollection().getTaggedPoints())) {
                Map<String, PointDto> kpiTagPointDtoMap = collectionService.getCollectionTagPointMap(groupEntity.getCollection(), CollectionTagType.KPI, true, cachedValues);
                groupDto.setKpi1(kpiTagPointDtoMap.get(KpiTag.KPI1.name()));
                groupDto.setKpi2(kpiTagPointDtoMap.get(KpiTag.KPI2.name()));
                groupDto.setKpi3(kpiTagPointDtoMap.get(KpiTag.KPI3.name()));
            }
        }
        
        groupDto.setAncestorGroups(getAncestorGroups(groupEntity));
        groupDto.setPath(buildGroupPath(groupEntity));
        groupDto.setDescription(groupEntity.getDescription());
        groupDto.setContact(contactService.convertToDto(groupEntity.getContact()));
        
        if (!getMinimalData) {
            List<String> circuitIds = new ArrayList<>();
            // Full conversion walks the whole subtree: the rollup status covers the group's own
            // collection plus every item and descendant group.
            List<String> collectionIds = getCollectionIdsFromGroupAndDescendants(groupEntity, new HashMap<>(), circuitIds);
            groupDto.setStatus(ComponentStatusService.getInstance().getRollupStatus(collectionIds, cachedValues));

            // Make sure to add the circuits to the collection's list for the uphill side of the circuit		
            collectionIds.addAll(circuitIds);

            //Remove the current collection id for the group if present first, then set the list
            collectionIds.removeIf(string -> string.equals(groupEntity.getCollection().getId()));
            groupDto.setGroupItemCollectionIds(collectionIds);
            
            //Fill in these at the end
            groupDto.setRootGroup(convertToDtoId(groupEntity.getRootGroup()));
            groupDto.setParentGroup(convertToDtoId(groupEntity.getParentGroup()));
        }
        
        return groupDto;
    }
    
    private GroupItemDto convertGroupDtoToGroupItemDto(GroupDto groupDto) {
        GroupItemDto groupItemDto = null;
        if (groupDto != null) {
            groupItemDto = new GroupItemDto();
            groupableItemService.setBaseGroupableItemDtoFields(groupDto, groupItemDto);
    
            groupItemDto.setIsGroup(true);
            groupItemDto.setKpi1(groupDto.getKpi1());
            groupItemDto.setKpi2(groupDto.getKpi2());
            groupItemDto.setKpi3(groupDto.getKpi3());
        }

        return groupItemDto;
    }

    private GroupItemDto convertDeviceDtoToGroupItemDto(DeviceDto deviceDto) {
        GroupItemDto groupItemDto = null;
        if (deviceDto != null) {
            groupItemDto = new GroupItemDto();
            groupableItemService.setBaseGroupableItemDtoFields(deviceDto, groupItemDto);

            groupItemDto.setKpi1(deviceDto.getKpi1());
            groupItemDto.setKpi2(deviceDto.getKpi2());
            groupItemDto.setKpi3(deviceDto.getKpi3());
        }

        return groupItemDto;
    }

    private GroupItemDto convertRackDtoToGroupItemDto(RackDto rackDto) {
        GroupItemDto groupItemDto = null;
        if (rackDto != null) {
            groupItemDto = new GroupItemDto();
            groupableItemService.setBaseGroupableItemDtoFields(rackDto, groupItemDto);

            groupItemDto.setKpi1(rackDto.getKpi1());
            groupItemDto.setKpi2(rackDto.getKpi2());
            groupItemDto.setKpi3(rackDto.getKpi3());
        }

        return groupItemDto;
    }

    private GroupItemDto convertTenantDtoToGroupItemDto(TenantDto tenantDto) {
        GroupItemDto groupItemDto = null;
        if (tenantDto != null) {
            groupItemDto = new GroupItemDto();
            groupableItemService.setBaseGroupableItemDtoFields(tenantDto, groupItemDto);

            groupItemDto.setKpi1(tenantDto.getKpi1());
            groupItemDto.setKpi2(tenantDto.getKpi2());
            groupItemDto.setKpi3(tenantDto.getKpi3());
        }

        return groupItemDto;
    }

    /**
     * Returns list of ancestor groups up to the root group, ordered such that the first group
     * is the root group and the last item is the parent.
     *
     * @param groupEntity group entity
     * @return the list of ancestor groups, or null if there is no parent
     */
    private List<GroupDto> getAncestorGroups(GroupEntity groupEntity) {
        List<GroupDto> ancestorGroups = null;
        if (groupEntity != null && groupEntity.getParentGroup() != null) {
            // Recurses to the root first and then appends, giving root-first order; for root > A >
            // B, calling on B returns [root, A].
            ancestorGroups = getAncestorGroups(groupEntity.getParentGroup());
            
            if (ancestorGroups == null) {
                ancestorGroups = new ArrayList<>();
            }
            ancestorGroups.add(convertToDtoId(groupEntity.getParentGroup()));
        }

        return ancestorGroups;
    }

    /**
     * This returns a flat list of collection Ids for the group and all the group items in it and
     * it's children.
     *
     * @param groupEntity group entity to be checked.
     * @param groupIdToCollectionIdListMap filled with the collection id list of each visited group.
     * @param circuitIds optional list to collect the circuit collection ids of the devices.
     * @return a list of all collection Ids.
     */
    List<String> getCollectionIdsFromGroupAndDescendants(GroupEntity groupEntity, Map<String, List<String>> groupIdToCollectionIdListMap, List<String> circuitIds) {
        List<String> collectionIds = null;
        
        if (groupEntity != null) {
            collectionIds = new ArrayList<>();
            // The map entry is the same list that is filled below, so each group's entry ends up
            // holding its whole subtree.
            groupIdToCollectionIdListMap.put(groupEntity.getId(), collectionIds);
            // Assumes every group, device, rack, tenant and circuit has a collection.
            collectionIds.add(groupEntity.getCollection().getId());

            if (CollectionUtils.isNotEmpty(groupEntity.getDevices())) {
                for (DeviceEntity deviceEntity : groupEntity.getDevices()) {
                    collectionIds.add(deviceEntity.getCollection().getId());

                    //Get the uphill sides of the circuits for the devices added to the groups.
                    List<CircuitEntity> deviceCircuits = deviceEntity.getCircuits();
                    if (deviceCircuits != null && circuitIds != null) {
                        for (CircuitEntity deviceCircuit : deviceCircuits) {
                            circuitIds.add(deviceCircuit.getCollection().getId());
                        }
                    }
                }
            }
    
            if (CollectionUtils.isNotEmpty(groupEntity.getRacks())) {
                for (RackEntity rackEntity : groupEntity.getRacks()) {
                    collectionIds.add(rackEntity.getCollection().getId());
                }
            }
    
            if (CollectionUtils.isNotEmpty(groupEntity.getTenants())) {
                for (TenantEntity tenantEntity : groupEntity.getTenants()) {
                    collectionIds.add(tenantEntity.getCollection().getId());
                }
            }
    
            if (CollectionUtils.isNotEmpty(groupEntity.getChildGroups())) {
                for (GroupEntity childGroupEntity : groupEntity.getChildGroups()) {
                    // Child ids are added to the parent's list as well, so each id appears in
                    // every ancestor's list.
                    collectionIds.addAll(getCollectionIdsFromGroupAndDescendants(childGroupEntity, groupIdToCollectionIdListMap, circuitIds));
                }
            }
        }
        
        return collectionIds;
    }

    /**
     * This returns a flat list of group entity descendants.
     */
    private List<GroupEntity> getGroupEntityDescendants(List<GroupEntity> groupChildren) {
        List<GroupEntity> descendantGroupEntities = new ArrayList<>();
        
        if (CollectionUtils.isNotEmpty(groupChildren)) {
            for (GroupEntity childGroupEntity : groupChildren) {
                descendantGroupEntities.add(childGroupEntity);
                // Pre-order: each child is followed directly by its own descendants.
                descendantGroupEntities.addAll(getGroupEntityDescendants(childGroupEntity.getChildGroups()));
            }        
        }
        
        return descendantGroupEntities;
    }
    
    /**
     * Walk up the tree assembling the group path for the passed in groupEntity.
     * 
     * @param groupEntity component you want to determine the group path on.
     * 
     * @return fully qualified group path for passed in group.
     */
    public String buildGroupPath(GroupEntity groupEntity) {
        String path = "";
        
        List<GroupDto> ancestorGroupDtos = getAncestorGroups(groupEntity);
        if (CollectionUtils.isNotEmpty(ancestorGroupDtos)) {
            for (GroupDto ancestorGroupDto : ancestorGroupDtos) {
                // Separators go only between names, so a root gives "Board" and a grandchild gives
                // "Board/A/B" with no leading or trailing slash.
                if (!StringUtils.isNullOrBlank(path)) {
                    path += "/";
                }
                path += ancestorGroupDto.getName();
            }
        }
        
        if (!StringUtils.isNullOrBlank(path)) {
            path += "/";
        }

        path += groupEntity.getName();
        
        return path;
    }

    private GroupEntity convertToNewEntity(GroupDto groupDto) {
        GroupEntity groupEntity = new GroupEntity();
        groupEntity.setCollection(new CollectionEntity());
        BeanMappingUtils.setDefaultCreatedFields(groupEntity.getCollection());
        // A new group always gets its own collection, linked both ways so it is saved with the
        // group.
        groupEntity.getCollection().setGroup(groupEntity);
        
        if (groupDto.getRootGroup() != null && !StringUtils.isNullOrBlank(groupDto.getRootGroup().getId())) {
            // Only a transient id reference is set for the root; existence was checked in
            // validateCreateUpdate.
            groupEntity.setRootGroup(new GroupEntity());
            groupEntity.getRootGroup().setId(groupDto.getRootGroup().getId());
        }
        
        convertToExistingEntity(groupDto, groupEntity);
        BeanMappingUtils.setDefaultCreatedFields(groupEntity);

        return groupEntity;
    }

    private void convertToExistingEntity(GroupDto groupDto, GroupEntity groupEntity) {
        // Version check comes first so a stale dto fails before any field is changed.
        OptimisticLockingHelper.validateVersion(groupDto, groupEntity);
        BeanMappingUtils.setDefaultUpdatedFields(groupEntity);

        groupEntity.setName(groupDto.getName());
        groupEntity.setDescription(groupDto.getDescription());
        // A missing flag is stored as false, never null.
        groupEntity.setDefaultRootGroup((groupDto.getDefaultRootGroup() != null ? groupDto.getDefaultRootGroup() : false));
        groupEntity.setRootGroupOrder(groupDto.getRootGroupOrder());
        
        /*
         * Lets convert the KPI points to collectionKpiEntities for this Group
         */
        collectionService.convertPointDtosToCollectionKpiEntities(groupEntity.getCollection(), groupDto.getKpi1(), groupDto.getKpi2(), groupDto.getKpi3());

        //Can't update a root's parent, so always get our parent only if we are updating a child group.
        if (groupDto.getParentGroup() != null && StringUtils.isNullOrBlank(groupDto.getParentGroup().getId()) == false) {
            groupEntity.setParentGroup(BeanMappingUtils.getTransientEntity(GroupEntity.class, groupDto.getParentGroup().getId()));
        }
        
        ContactEntity contactEntity = null;
        // Contact and location are always replaced: a null in the dto clears them on the entity.
        if (groupDto.getContact() != null) {
            contactEntity = BeanMappingUtils.getTransientEntity(ContactEntity.class, groupDto.getContact().getId());
        }
        groupEntity.setContact(contactEntity);
        
        LocationEntity locationEntity = null;
        if (groupDto.getLocation() != null) {
            locationEntity = BeanMappingUtils.getTransientEntity(LocationEntity.class, groupDto.getLocation().getId());
        }
        groupEntity.setLocation(locationEntity);
    }
    
    public NiagaraComponentDto convertToNiagaraComponentDto(GroupEntity groupEntity) {
        String groupPath = buildGroupPath(groupEntity);
        
        // Get the collectionDto for the group that we're converting the niagara component
        CollectionDto collectionDto = collectionService.convertToDto(groupEntity.getCollection(), false);
        
        // The group path is used both as the component path argument and as the groupPath
        // attribute.
        return new NiagaraComponentBuilder(collectionDto, groupEntity.getName(), "", groupPath)
                .enabled(true)
                .groupPath(groupPath)
                .build();
    }

    /**
     * Imports groups from the specified Csv
     *
     * @param csv content of the csv, as a String.
     * @return the batch results of the import.
     * @throws IOException if reading the csv fails.
     */
    public BatchResultDto importFromCsv(String csv) throws IOException {
        BatchResultDto batchResults = new BatchResultDto();
        
        // The path lookup is built from all groups before the lock is taken; groups created during
        // the import are added to it as they are made.
        QueryResult<GroupDto> groups = getGroups(null);
        CaseInsensitiveMap<String, GroupDto> pathMapping = new CaseInsensitiveMap<>();
        for (GroupDto foundGroup : groups.getResults()) {
            pathMapping.put(foundGroup.getPath(), foundGroup);
        }
    
        // Synchronize the entire import process to prevent concurrent issues
        synchronized (this) {
            //parse the CSV
            CommonCsvParser.CsvParseResult<GroupDto> parseResult = groupCsvParser.parseCsv(csv);
            batchResults.setNumberMatched(parseResult.getRows().size());
    
            int numProcessed = 0;
            
            //Sort the items so we import boards before groups (eg board1, then board1/group1 and then board1/group1/subgroup1 and so forth) for expected creation success.
            parseResult.getRows().sort(Comparator.comparing(row -> {
                if (row.getDto() != null && row.getDto().getPath() != null) {
                    return row.getDto().getPath();
                } else {
                    return "";
                }
            }));
        
            CaseInsensitiveMap<String, String> contactNameToIdMap = contactService.getContactNameToIdMap();
            CaseInsensitiveMap<String, String> locationNameToIdMap = locationService.getLocationNameToIdMap();

            for (CommonCsvParser.CsvParseResult.Row<GroupDto> row : parseResult.getRows()) {
                GroupDto groupDto = row.getDto();
                boolean deleteLocation = false;
                boolean deleteContact = false;

                try {
                    if (row.failed()) {
                        // Rows that failed to parse are reported and skipped without stopping the
                        // import.
                        batchResults.addErrorMessage(String.valueOf(row.getRowNumber()), LocaleService.formatMessage(GENERAL_ROW_LABEL, row.getRowNumber()), row.getMessage());
                    } else {
                        if (groupDto == null) {
                            throw new InvalidParameterException(CSV_PARSE_UNABLE_TO_PARSE_ROW);
                        } else if (StringUtils.isNullOrBlank(groupDto.getName())) {
                            throw new InvalidParameterException(GROUP_MISSING_NAME);
                        }
                    
                        if (groupDto.getLocation() != null) {
                            if (!StringUtils.isNullOrBlank(groupDto.getLocation().getName())) {
                                //lookup the id
                                locationService.setLocationIdFromNameLookup(groupDto.getLocation(), locationNameToIdMap);
                            } else {
                                // A location given with a blank name means "clear it" for an
                                // existing group.
                                groupDto.setLocation(null);
                                deleteLocation = true;
                            }
                        }

                        contactService.setContactIdFromNameLookup(groupDto.getContact(), contactNameToIdMap);
                        // The same rule applies to contact: present but unnamed clears it.
                        if (groupDto.getContact() != null && StringUtils.isNullOrBlank(groupDto.getContact().getName())) {
                            groupDto.setContact(null);
                            deleteContact = true;
                        }
                    
                        String groupPath = groupDto.getPath();
                        if (pathMapping.containsKey(groupPath)) {
                            GroupDto existingDto = pathMapping.get(groupPath);
                            applyTemplateChanges(existingDto, groupDto, deleteLocation, deleteContact);

                            // Updates the stored dto with template values applied, so fields left
                            // empty in the row keep their existing values.
                            updateGroup(existingDto);
                        } else {
                            String[] hierarchy = groupPath.split("/");
                            // For "a/b/c" the parent path is "a/b"; a single-segment path gives
                            // parent "" and is created as a root.
                            String parentPath = (hierarchy.length > 0) ? String.join("/", Arrays.copyOfRange(hierarchy, 0, hierarchy.length - 1)) : "";
                         
                            GroupDto parent = pathMapping.get(parentPath);
                            // A missing parent is an error only for nested paths; a top-level path
                            // is created as a new board.
                            if (parent == null && hierarchy.length > 1) {  //Parent path does not exist
                                throw new InvalidParameterException(GROUP_PATH_NOT_FOUND, parentPath);
                            } else {
                                groupDto.setParentGroup(parent);
                                
                                GroupDto rootGroup = pathMapping.get(hierarchy[0]);
                                groupDto.setRootGroup(rootGroup);

                                groupDto = createGroup(groupDto);
                                // Stored so that later rows, which sort after this one, can find
                                // it as their parent.
                                pathMapping.put(groupPath, groupDto);
                            }
                        }
                    
                        numProcessed++;
                    }
                } catch (Exception ex) {
                    // Falls back to a generic message when the exception has no text.
                    String errorMessage = (ex.getLocalizedMessage() == null ? LocaleService.formatMessage(GENERAL_UNKNOWN_ERROR) : ex.getLocalizedMessage());
                    batchResults.addErrorMessage(String.valueOf(row.getRowNumber()), LocaleService.formatMessage(GENERAL_ROW_LABEL, row.getRowNumber()), errorMessage);
                    EvoLogger.warning("Error processing CSV: " + ex.getMessage(), ex);
                }
            }

            batchResults.setNumberProcessed(numProcessed);
            batchResults.orderMessagesById();
        }
        
        return batchResults;
    }

    /**
     * Returns all the groups that match the query, exported to a CSV string.
     *
     * @param query query specifying which groups to include.
     * @return csv string with the specified groups.
     * @throws IOException if the conversion fails.
     */
    public String exportToCsv(Query query) throws IOException {
        List<GroupDto> groupList;
        // Synchronize the entire export process to prevent concurrent issues
        synchronized (this) {
            // getGroups opens its own transaction; the lock only keeps the export from reading in
            // the middle of an import or update.
            QueryResult<GroupDto> queryResult = getGroups(query);
            groupList = queryResult.getResults();
        }
        return groupCsvParser.convertToCsv(groupList);
    }

    /**
     * Map all existing group paths to their GroupId
     * @return map of group path to group id
     */
    public Map<String, String> getGroupPathMap() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            //Get all the existing Groups for the group path mappings
            List<GroupEntity> groupEntities = hibernateGroupDao.getAllGroups(em);
            Map<String, String> groupPathMap = new HashMap<>();
            for (GroupEntity foundGroup : groupEntities) {
                groupPathMap.put(buildGroupPath(foundGroup), foundGroup.getId());
            }
            
            return groupPathMap;
        });
    }
    
    /**
     * Maps each device id to the paths of the groups containing it
     * @return list of group paths for every given deviceId
     */
    public Map<String, List<String>> getDeviceIdToGroupPathMap() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupEntity> groupEntities = hibernateGroupDao.findAndLoadDevices(em);
            Map<String, List<String>> groupIdMap = new HashMap<>();
    
            for (GroupEntity groupEntity : groupEntities) {
                String path = buildGroupPath(groupEntity);
                
                for (DeviceEntity deviceEntity : groupEntity.getDevices()) {
                    if (!groupIdMap.containsKey(deviceEntity.getId())) {
                        groupIdMap.put(deviceEntity.getId(), new ArrayList<>());
                    }
                    // A device that belongs to several groups collects one path per group.
                    groupIdMap.get(deviceEntity.getId()).add(path);
                }
            }
            
            return groupIdMap;
        });
    }
    
    /**
     * Maps each rack id to the paths of the groups containing it
     * @return list of group paths for every given rackId
     */
    public Map<String, List<String>> getRackIdToGroupPathMap() {
        return HibernateTransactionManager.executeAndReturn(em -> {
            List<GroupEntity> groupEntities = hibernateGroupDao.findAndLoadRacks(em);
            Map<String, List<String>> groupIdMap = new HashMap<>();
    
            for (GroupEntity groupEntity : groupEntities) {
                String path = buildGroupPath(groupEntity);
        
                for (RackEntity rackEntity : groupEntity.getRacks()) {
                    if (!groupIdMap.containsKey(rackEntity.getId())) {
                        groupIdMap.put(rackEntity.getId(), new ArrayList<>());
                    }
                    groupIdMap.get(rackEntity.getId()).add(path);
                }
            }
    
            return groupIdMap;
        });
    }
    
    /**
     * If a value is set in templateGroup, sets it on the target group.
     *
     * @param targetGroup   the target group.
     * @param templateGroup the template group.
     * @param deleteLocation If true then you want to clear location.
     * @param deleteContact If true then you want to clear contact.
     */
    private void applyTemplateChanges(GroupDto targetGroup, GroupDto templateGroup, boolean deleteLocation, boolean deleteContact) {
        if (targetGroup != null && templateGroup != null) {
            // Sets only values present in the template row, so blank CSV cells leave the target
            // unchanged.
            templateChangesSvc.setValue(templateGroup.getDescription(), targetGroup::setDescription);
        
            if (deleteLocation) {
                targetGroup.setLocation(null);
            } else {
                templateChangesSvc.setValue(templateGroup.getLocation(), targetGroup::setLocation);
            }

            if (deleteContact) {
                targetGroup.setContact(null);
            } else {
                templateChangesSvc.setValue(templateGroup.getContact(), targetGroup::setContact);
            }
        }
    }

    public GroupService(GroupCsvParser groupCsvParser, HibernateGroupDao hibernateGroupDao, 
            HibernateGroupViewSetDao hibernateGroupViewSetDao, NiagaraComponentService niagaraComponentService,
            TemplateChangesService templateChangesSvc, @Lazy CollectionService collectionService,
            @Lazy ContactService contactService, @Lazy DashboardService dashboardService, @Lazy DeviceService deviceService,
            @Lazy GroupableItemService groupableItemService, @Lazy LocationService locationService,
            @Lazy RackService rackService, @Lazy TenantService tenantService) {
        this.groupCsvParser = groupCsvParser;
        this.hibernateGroupDao = hibernateGroupDao;
        this.hibernateGroupViewSetDao = hibernateGroupViewSetDao;
        this.niagaraComponentService = niagaraComponentService;
        this.templateChangesSvc = templateChangesSvc;

        this.collectionService = collectionService;
        this.contactService = contactService;
        this.dashboardService = dashboardService;
        this.deviceService = deviceService;
        this.groupableItemService = groupableItemService;
        this.locationService = locationService;
        this.rackService = rackService;
        this.tenantService = tenantService;
    }
}
