package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.data.entity.BaseIdentifierEntity;
import com.fendenex.environet.evo.facilities.data.HibernateAlarmClassDao;
import com.fendenex.environet.evo.facilities.data.NiagaraAlarmClassDao;
import com.fendenex.environet.evo.facilities.data.entity.AlarmClassEntity;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service for custom alarm class configuration data.
 * <br>
 */
@Service
public class AlarmClassService
{
    private final HibernateAlarmClassDao hibernateAlarmClassDao;
    private final NiagaraAlarmClassDao niagaraAlarmClassDao;
    /**
     * Lazy on the service fields and the constructor parameters breaks the injection cycle with
     * the point and device services.
     */
    @Lazy
    private final PointService pointService;
    @Lazy
    private final DeviceService deviceService;

    // When an alarm class is deleted, any points using that class will default to this class.
    static final String DEFAULT_ALARM_ID = "defaultAlarmClass";
    private static final String DEFAULT_ALARM_NAME = "Default Alarm Class";

    // When an alarm class is deleted, any device traps using that class will fall back to this class.
    public static final String INFO_ALARM_ID = "Info Alarm Class";
    public static final String INFO_ALARM_NAME = "Info Alarm Class";

    /**
     * Get alarm class configurations based on the query parameters in the uri.
     * @param query the query
     * @return      query result containing a list of alarm class dtos matching query parameters.
     */
    public QueryResult<AlarmClassDto> getAlarmClasses(Query query)
    {
        // The list and total count come from Niagara; the Evo table only adds fields to them.
        QueryResult<AlarmClassDto> alarmClassQueryResult = this.niagaraAlarmClassDao.getAlarmClasses(query);

        // Add the evo dates to the DTOs. It is safe in this context to modify them directly.
        // The BeanMappingUtils.convertBaseEntityToBaseDto() method does not touch the Niagara fields.
        setEvoOnlyFieldsOnList(alarmClassQueryResult.getResults());

        return alarmClassQueryResult;
    }

    /**
     * Get an alarm class based on the ID.
     * @param alarmClassId the ID of the alarm class.
     * @return alarm class dto with the given ID.
     */
    public AlarmClassDto getAlarmClass(String alarmClassId)
    {
        AlarmClassDto alarmClassDto = this.niagaraAlarmClassDao.getAlarmClass(alarmClassId);

        // Add the evo dates to the DTO. It is safe in this context to modify the DTO directly.
        // The BeanMappingUtils.convertBaseEntityToBaseDto() method does not touch the Niagara fields.
        if (alarmClassDto != null)
        {
            setEvoOnlyFields(alarmClassDto);
        }

        return alarmClassDto;
    }

    /**
     * Get an alarm class based on the alarm class name.
     * @param alarmClassName the name of the alarm class.
     * @return alarm class dto with the given class name.
     */
    public AlarmClassDto getAlarmClassByName(String alarmClassName)
    {
        AlarmClassDto alarmClassDto;

        // The service layer is "thread safe" if we are sure only one thread is in it at a time.
        synchronized (this)
        {
            alarmClassDto = HibernateTransactionManager.executeAndReturn(
                (entityManager) -> {

                    AlarmClassEntity existingAlarmClassEntity = this.hibernateAlarmClassDao.findByName(alarmClassName, entityManager);

                    if (existingAlarmClassEntity == null)
                    {
                        // A missing name is reported as an invalid parameter rather than as not
                        // found.
                        throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, alarmClassName);
                    }

                    return convertToDto(existingAlarmClassEntity);
                });
        }

        return alarmClassDto;
    }

    /**
     * Determines if an alarm class exists in the system.
     * @param alarmClassId  the id of the alarm class to check
     * @param em            EntityManager to verify the ID in
     * @return              true if it exists, false if it does NOT exist.
     */
    boolean alarmClassExists(String alarmClassId, EntityManager em)
    {
        AlarmClassEntity alarmClass = this.hibernateAlarmClassDao.findById(alarmClassId, em);
        return alarmClass != null;
    }

    /**
     * Return the default alarm class DTO.
     * @return the default alarm class DTO.
     */
    AlarmClassDto getDefaultAlarmClassDto()
    {
        // Built in memory only; nothing is read from either store.
        AlarmClassDto defaultAlarmClass = new AlarmClassDto();
        defaultAlarmClass.setId(AlarmClassService.DEFAULT_ALARM_ID);
        defaultAlarmClass.setName(AlarmClassService.DEFAULT_ALARM_NAME);
        return defaultAlarmClass;
    }

    /**
     * Return a DTO for the "Info Alarm Class".
     * @return the info alarm class DTO.
     */
    public AlarmClassDto getInfoAlarmClassDto()
    {
        AlarmClassDto defaultAlarmClass = new AlarmClassDto();
        defaultAlarmClass.setId(AlarmClassService.INFO_ALARM_ID);
        defaultAlarmClass.setName(AlarmClassService.INFO_ALARM_NAME);
        return defaultAlarmClass;
    }

    /**
     * Update a single AlarmClass based on the given alarm class id and dto.
     * @param alarmClassDto to update
     * @param alarmClassId  id of the alarm class entry to update.
     * @return the updated alarm class as a DTO.
     */
    public AlarmClassDto updateAlarmClass(AlarmClassDto alarmClassDto, String alarmClassId)
    {
        // Check if id is valid.
        if (alarmClassId == null)
        {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }

        AlarmClassDto updatedAlarmClass;

        // The service layer is "thread safe" if we are sure only one thread is in it at a time.
        synchronized (this)
        {
            updatedAlarmClass = HibernateTransactionManager.executeAndReturn(
                (entityManager) ->
                {
                    // Find the alarm class in the system matching the id.
                    AlarmClassEntity existingAlarmClassEntity = this.hibernateAlarmClassDao.findById(alarmClassId, entityManager);

                    // If not found throw invalid parameter exception.
                    if (existingAlarmClassEntity == null)
                    {
                        throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, alarmClassId);
                    }

                    // Check for the scenario where the alarm class is being renamed to the same name as an existing alarm class.
                    validateCreateUpdate(alarmClassDto, existingAlarmClassEntity, entityManager);

                    // Map the DTO fields to retrieved entity.
                    convertToExistingEntity(alarmClassDto, existingAlarmClassEntity);

                    // Update the Evo-specific fields in the database.
                    this.hibernateAlarmClassDao.update(existingAlarmClassEntity, entityManager);

                    // Update the Niagara alarm class. This has to be the last action in the transaction block. If there are problems
                    // accessing the Niagara database we want to roll back the Evo transaction.
                    return this.niagaraAlarmClassDao.updateAlarmClass(alarmClassDto, alarmClassId);
                });
        }

        // Add the evo dates to the DTO.
        // The BeanMappingUtils.convertBaseEntityToBaseDto() method does not touch the Niagara fields.
        setEvoOnlyFields(updatedAlarmClass);

        return updatedAlarmClass;
    }

    /**
     * Create a new alarm class entity in the database using the values from the given alarm class dto.
     * @param alarmClassDto dto containing information to create the alarm class from.
     * @return the created alarm class as a dto.
     */
    public AlarmClassDto createAlarmClass(AlarmClassDto alarmClassDto)
    {
        if (alarmClassDto == null)
        {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
        }

        AlarmClassDto createdAlarmClassDto;

        // The service layer is "thread safe" if we are sure only one thread is in it at a time.
        synchronized (this)
        {
            createdAlarmClassDto = HibernateTransactionManager.executeAndReturn(
                (entityManager) ->
                {
                    // Check to see if the alarm class already exists. If one exists, this will throw an exception.
                    validateCreateUpdate(alarmClassDto, null, entityManager);

                    AlarmClassEntity alarmClassEntity = convertToNewEntity(alarmClassDto);

                    // Save to the evo database.
                    AlarmClassEntity createdAlarmClassEntity = this.hibernateAlarmClassDao.create(alarmClassEntity, entityManager);
                    BeanMappingUtils.convertBaseEntityToBaseDto(createdAlarmClassEntity, alarmClassDto);

                    // Create the Niagara alarm class. This has to be the last action in the transaction block. If there are problems
                    // creating the Niagara alarm class we want to roll back the Evo transaction.
                    return this.niagaraAlarmClassDao.createAlarmClass(alarmClassDto);
                });
        }

        // Add the evo dates to the DTO.
        // The BeanMappingUtils.convertBaseEntityToBaseDto() method does not touch the Niagara fields.
        setEvoOnlyFields(createdAlarmClassDto);

        return createdAlarmClassDto;
    }

    /**
     * Delete a single AlarmClass based on the given id.
     * @param alarmClassId  id of the alarm class entry to delete.
     */
    public void deleteAlarmClass(final String alarmClassId)
    {
        // Check if id is valid.
        if (alarmClassId == null)
        {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
        }

        // The Default Alarm Class must never be deleted.
        if (AlarmClassService.DEFAULT_ALARM_ID.equalsIgnoreCase(alarmClassId))
        {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_DELETE_DEFAULT, alarmClassId);
        }

        // The Info Alarm Class must never be deleted.
        if (AlarmClassService.INFO_ALARM_ID.equalsIgnoreCase(alarmClassId))
        {
            throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_DELETE_INFO, alarmClassId);
        }

        // In Evo transaction, update all points to the default alarm class and device traps to the info alarm class, then delete.
        // In the same transaction, delete the Niagara alarm class.
        HibernateTransactionManager.execute(
            (entityManager) ->
            {
                // Ensure that we have valid entities before trying to query a table.
                AlarmClassEntity removedClass =  BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, alarmClassId);
                // Transient references carrying only an ID, used as targets for the bulk
                // reassignment without loading rows.
                AlarmClassEntity defaultClass =  BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, DEFAULT_ALARM_ID);
                AlarmClassEntity infoClass    =  BeanMappingUtils.getTransientEntity(AlarmClassEntity.class, INFO_ALARM_ID);

                // Update points in Evo database.
                this.pointService.resetAlarmClassInTransaction(removedClass, defaultClass, entityManager);

                // Update devices in Evo database.
                this.deviceService.resetTrapAlarmClassInTransaction(removedClass, infoClass, entityManager);

                // Delete from the evo DB table.
                this.hibernateAlarmClassDao.delete(alarmClassId, entityManager);

                // Delete from the Niagara DB table. Keep this as the last action. If it throws any exceptions we want to roll back the Evo transaction.
                this.niagaraAlarmClassDao.deleteAlarmClass(alarmClassId);
            });
    }

    /**
     * Delete alarm classes from the system matching the filter in the query parameters.
     * @param  query the Query with the filter that identifies the alarm classes to delete
     * @return       a batch result dto with the status of the delete.
     */
    public BatchResultDto deleteAlarmClasses(Query query)
    {
        BatchResultDto batchResultDto = new BatchResultDto();

        // A filter is required so that a bare request cannot remove every alarm class.
        if ((query == null) || (query.getFilter() == null))
        {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }

        // Get the resulting list from the filter query.
        QueryResult<AlarmClassDto> queryResult = getAlarmClasses(query);

        // Matched counts every hit, while processed counts only successful deletes; failures are
        // recorded per item and the loop carries on.
        batchResultDto.setNumberMatched(queryResult.getTotalCount());

        // Delete every alarm class returned in the query result.
        for (AlarmClassDto alarmClass : queryResult.getResults())
        {
            // Wrap each delete individually so we can capture the status for each one.
            try
            {
                // The proper way to delete a single alarm class. This takes care of all database interactions.
                deleteAlarmClass(alarmClass.getId());

                // Each delete runs in its own transaction, so earlier successes stay committed
                // when a later one fails.
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            }
            catch (Exception exception)
            {
                batchResultDto.addErrorMessage(alarmClass.getId(), alarmClass.getName(), exception.getMessage());
            }
        }

        return batchResultDto;
    }

    /**
     * Convert alarm class entity to alarm class dto. Map only Evo specific fields.
     * @param alarmClassEntity the AlarmClassEntity to map to a Dto
     * @return the alarm class entity as a DB alarm class dto.
     */
    public AlarmClassDto convertToDto(AlarmClassEntity alarmClassEntity)
    {
        AlarmClassDto alarmClassDto = new AlarmClassDto();

        // A null entity yields an empty DTO rather than null.
        if (alarmClassEntity != null)
        {
            BeanMappingUtils.convertBaseEntityToBaseDto(alarmClassEntity, alarmClassDto);
            alarmClassDto.setName(alarmClassEntity.getName());
        }

        return alarmClassDto;
    }

    /**
     * Convert alarm class DTO to a new Evo AlarmClassEntity.
     * @param alarmClassDto the DB alarm class dto.
     * @return the new, bare-bones AlarmClassEntity
     */
    private AlarmClassEntity convertToNewEntity(AlarmClassDto alarmClassDto)
    {
        AlarmClassEntity alarmClassEntity = new AlarmClassEntity();

        // Created fields are set first; the update fields and the name follow through the shared
        // update path.
        BeanMappingUtils.setDefaultCreatedFields(alarmClassEntity);

        convertToExistingEntity(alarmClassDto, alarmClassEntity);

        return alarmClassEntity;
    }

    /**
     * Set only the Evo-specific fields on the incoming DTOs by pulling them from their matching entities.
     * @param alarmClassDtoList the list of alarm class DTOs to set Evo fields on
     */
    private void setEvoOnlyFieldsOnList(List<AlarmClassDto> alarmClassDtoList)
    {
        // Get a list of IDs for our local DB query.
        HibernateTransactionManager.execute(
                (entityManager) ->
                {
                    List<String> ids = alarmClassDtoList.stream().map(BaseDto::getId).collect(Collectors.toList());

                    // Get all the Evo-specific information in one query.
                    List<AlarmClassEntity> alarmClassEntityList = this.hibernateAlarmClassDao.findByIdList(ids, entityManager);

                    // Place the Hibernate entities in a map keyed by their IDs.
                    Map<String, AlarmClassEntity> idToEntityMap = alarmClassEntityList.stream().collect(Collectors.toMap(BaseIdentifierEntity::getId, entity -> entity));

                    // Go through the incoming list of DTOs, get the entity from the map, and convert the important fields.
                    for (AlarmClassDto alarmClassDto : alarmClassDtoList)
                    {
                        AlarmClassEntity matchingEntity = idToEntityMap.get(alarmClassDto.getId());

                        // Sometimes there will not be a matching entity, for example when an alarm class exists in Niagara
                        // but not yet in the Evo database.
                        if (matchingEntity != null)
                        {
                            BeanMappingUtils.convertBaseEntityToBaseDto(matchingEntity, alarmClassDto);
                        }
                    }
                });
    }

    /**
     * Set only the Evo-specific fields on the incoming DTO by pulling them from the matching entity.
     * @param alarmClassDto the DB alarm class dto.
     */
    private void setEvoOnlyFields(AlarmClassDto alarmClassDto)
    {
        HibernateTransactionManager.execute(
            (entityManager) ->
            {
                // Assumes the ID is present in the Evo table; a missing row passes null to the
                // mapper.
                AlarmClassEntity alarmClassEntity = this.hibernateAlarmClassDao.findById(alarmClassDto.getId(), entityManager);
                BeanMappingUtils.convertBaseEntityToBaseDto(alarmClassEntity, alarmClassDto);
            });
    }

    /**
     * Convert incoming AlarmClassDto to the specified AlarmClassEntity.
     * @param alarmClassDto    the DTO to create or update the alarm class from.
     * @param alarmClassEntity the entity populated here
     */
    private void convertToExistingEntity(AlarmClassDto alarmClassDto, AlarmClassEntity alarmClassEntity)
    {
        // Throws when the DTO version does not match the entity, so a stale update never reaches
        // the database.
        OptimisticLockingHelper.validateVersion(alarmClassDto, alarmClassEntity);

        BeanMappingUtils.setDefaultUpdatedFields(alarmClassEntity);

        alarmClassEntity.setName(alarmClassDto.getName());
    }

    /**
     * Validate the given entity and it's field values to see if an update to the
     * database is possible. Used on a new entity creation and existing entity updates.
     * @param alarmClassDto    DTO with values to validate.
     * @param alarmClassEntity existing entity to validate the update against.
     * @param entityManager    Hibernate entity manager from the originating database call
     */
    private void validateCreateUpdate(AlarmClassDto alarmClassDto, AlarmClassEntity alarmClassEntity, EntityManager entityManager)
    {
        // Check to see if the name is valid. Don't bother to check if name is unchanged.
        if (alarmClassEntity == null || !alarmClassDto.getName().equalsIgnoreCase(alarmClassEntity.getName()))
        {
            String alarmClassId = (alarmClassEntity == null) ? alarmClassDto.getId() : alarmClassEntity.getId();

            // The Default Alarm Class name must not be altered.
            if (AlarmClassService.DEFAULT_ALARM_ID.equalsIgnoreCase(alarmClassId))
            {
                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_RENAME_DEFAULT);
            }

            // The Info Alarm Class name must not be altered.
            if (AlarmClassService.INFO_ALARM_ID.equalsIgnoreCase(alarmClassId))
            {
                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_CANT_RENAME_INFO);
            }

            // Check to see if it's a duplicate.
            if (this.hibernateAlarmClassDao.isDuplicateName(alarmClassDto.getName(), alarmClassDto.getId(), entityManager))
            {
                throw new InvalidParameterException(MessageKeys.ALARM_CLASS_ALREADY_EXISTS, alarmClassDto.getName());
            }
        }

        // Need to check that the name is not null or whitespace if we are sending it.
        if ((alarmClassDto.getRecipient() != null) && StringUtils.isNullOrBlank(alarmClassDto.getRecipient().getName()))
        {
            throw new InvalidParameterException(MessageKeys.EMAIL_MISSING_RECIPIENT_NAME);
        }
    }

    /**
     * Constructor for AlarmClassService.
     * @param hibernateAlarmClassDao the data access object for messing around with the Evo alarm class table that doesn't exist in Niagara.
     * @param niagaraAlarmClassDao   the data access object for messing around with the Niagara alarm class table that's part of the alarm server.
     * @param pointService           POINTS service is needed to correctly update points in the Evo database that share Niagara IDs.
     * @param deviceService          DEVICES service is needed to reset device trap alarm classes in the Evo database.
     */
    public AlarmClassService(HibernateAlarmClassDao hibernateAlarmClassDao, NiagaraAlarmClassDao niagaraAlarmClassDao, @Lazy PointService pointService, @Lazy DeviceService deviceService)
    {
        this.hibernateAlarmClassDao = hibernateAlarmClassDao;
        this.niagaraAlarmClassDao = niagaraAlarmClassDao;
        this.pointService = pointService;
        this.deviceService = deviceService;
    }
}
