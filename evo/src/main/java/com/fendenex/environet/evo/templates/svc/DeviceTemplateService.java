/*
 * Keeps device templates as database rows of summary fields plus a JSON file in FileStore that
 * holds a serialized DeviceDto, which callers exchange as base64 text. Create and import decode
 * that text, run it through version migrators while reading it into a DeviceDto, and validate the
 * device, points, circuits and dashboard before saving. A second create with a name that already
 * exists replaces the stored file instead of adding a row. One ObjectMapper is shared and has its
 * injectable values reset on each read, so reads take the instance lock, which create and update
 * also hold. Entities come back as DTOs without the file content.
 */
package com.fendenex.environet.evo.templates.svc;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;
import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.dashboards.svc.DashboardService;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceTemplateDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.CircuitPointMapper;
import com.fendenex.environet.evo.facilities.svc.CircuitService;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.templates.data.HibernateDeviceTemplateDao;
import com.fendenex.environet.evo.templates.data.entity.DeviceTemplateEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UnknownFormatConversionException;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class DeviceTemplateService {
    /**
     * DAO for the template rows; every call passes the EntityManager of the transaction opened by
     * HibernateTransactionManager around it.
     */
    private final HibernateDeviceTemplateDao hibernateDeviceTemplateDao;
    private final DeviceTemplateJsonMigratorV3 deviceTemplateJsonMigratorV3;
    private final DeviceTemplateJsonMigratorV4 deviceTemplateJsonMigratorV4;
    @Lazy
    private final CircuitService circuitService;
    @Lazy
    private final DashboardService dashboardService;
    @Lazy
    private final DeviceService deviceService;
    @Lazy
    private final PointService pointService;

    /**
     * Version stamped on templates this service writes; getMigrators returns an empty list for it,
     * so such files are read as they are.
     */
    private static final int CURRENT_TEMPLATE_VERSION = 4;
    /**
     * Id under which the list of migrators for one read is offered to deserializers through
     * Jackson injectable values.
     */
    static final String MIGRATORS_KEY = "migrators";
    /**
     * Shared by every template read and write; configured once in init, and its injectable values
     * are replaced on each read.
     */
    private final ObjectMapper jsonTemplateMapper = new ObjectMapper();
    private final SimpleModule module = new SimpleModule();

    /**
     * Runs once after construction, before any template is read or written through the mapper.
     */
    @PostConstruct
    public void init() {
        // Makes JAXB annotations on the DTOs count when mapping JSON property names.
        jsonTemplateMapper.registerModule(new JaxbAnnotationModule());
        // Leaves null properties out of written template files, so absent fields stay absent on
        // the next read.
        jsonTemplateMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        jsonTemplateMapper.enable(SerializationFeature.INDENT_OUTPUT);

        // The modifier is attached before registerModule below, because a SimpleModule installs
        // its modifier when it is registered, and a later change would not reach the mapper.
        module.setDeserializerModifier(new BeanDeserializerModifier() {
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
                // Only DeviceDto gets the wrapping DeviceTemplateDeserializer, which is handed the
                // default deserializer; every other type keeps its own.
                if (beanDesc.getBeanClass() == DeviceDto.class) {
                    return new DeviceTemplateDeserializer(deserializer);
                }

                return deserializer;
            }
        });

        jsonTemplateMapper.registerModule(module);
    }

    /**
     * Builds the ordered chain of migrators for a file written at the given version. Each check is
     * separate, so older files get every later step: version 2 gives [V3, V4], version 3 gives
     * [V4], and versions 4 and up give an empty list.
     */
    List<DeviceTemplateJsonMigrator> getMigrators(int version) {
        List<DeviceTemplateJsonMigrator> migrators = new ArrayList<>();

        // V3 is added first so its changes are in place before V4 runs.
        if (version < 3) {
            migrators.add(deviceTemplateJsonMigratorV3);
        }

        if (version < 4) {
            migrators.add(deviceTemplateJsonMigratorV4);
        }

        return migrators;
    }

    public boolean deviceTemplateExists(String deviceTemplateId) {
        return HibernateTransactionManager.executeAndReturn(em -> hibernateDeviceTemplateDao.existsById(deviceTemplateId, em));
    }

    /**
     * Loads all template rows through the DAO without using the query, converts each to a DTO,
     * then hands the full list to Query.executeQuery, which produces the result.
     */
    public QueryResult<DeviceTemplateDto> getDeviceTemplates(Query query) {
        List<DeviceTemplateDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            DeviceTemplateDto deviceDto;
            List<DeviceTemplateDto> deviceTemplateDtos = new ArrayList<>();
            List<DeviceTemplateEntity> deviceTemplateEntities = hibernateDeviceTemplateDao.find(em);

            // A null or empty result from the DAO gives an empty list rather than an error.
            if (deviceTemplateEntities != null && !deviceTemplateEntities.isEmpty()) {
                for (DeviceTemplateEntity entity : deviceTemplateEntities) {
                    deviceDto = convertToDto(entity);

                    deviceTemplateDtos.add(deviceDto);
                }
            }

            return deviceTemplateDtos;
        });

        return Query.executeQuery(query, dtos);
    }

    public DeviceTemplateDto getDeviceTemplate(String templateId) {
        return HibernateTransactionManager.executeAndReturn(em -> getDeviceTemplateInTransaction(templateId, em));
    }

    public DeviceTemplateDto getDeviceTemplateByName(String templateName) {
        return HibernateTransactionManager.executeAndReturn(em -> getDeviceTemplateByNameInTransaction(templateName, em));
    }

    /**
     * Runs inside the caller's transaction; returns null when no template has that name.
     */
    private DeviceTemplateDto getDeviceTemplateByNameInTransaction(String templateName, EntityManager em) {
        DeviceTemplateDto deviceTemplateDto = null;

        DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findByName(templateName, em);
        if (deviceTemplateEntity != null) {
            deviceTemplateDto = convertToDto(deviceTemplateEntity);
        }

        return deviceTemplateDto;
    }

    /**
     * Get Template DTO from database
     */
    public DeviceTemplateDto getDeviceTemplateInTransaction(String templateId, EntityManager em) {
        // Returns null when the id is unknown, so callers must check before using the result.
        DeviceTemplateDto deviceTemplateDto = null;

        DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId, em);
        if (deviceTemplateEntity != null) {
            deviceTemplateDto = convertToDto(deviceTemplateEntity);
        }

        return deviceTemplateDto;
    }

    /**
     * Each template is created in its own transaction through createDeviceTemplate, so one failure
     * is logged and recorded while the rest are still imported. For three templates where the
     * second fails validation, numberMatched is 3, numberProcessed is 2, and one error message
     * carries the second template's id and name.
     */
    public BatchResultDto importDeviceTemplates(List<DeviceTemplateDto> deviceTemplateDtos) {
        BatchResultDto batchResultDto = new BatchResultDto();
        // A null or empty list returns a result with no counts or errors set.
        if (CollectionUtils.isNotEmpty(deviceTemplateDtos)) {
            batchResultDto.setNumberMatched(deviceTemplateDtos.size());
            for (DeviceTemplateDto deviceTemplateDto : deviceTemplateDtos) {
                try {
                    createDeviceTemplate(deviceTemplateDto);
                    batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
                } catch (Exception e) {
                    EvoLogger.warning("Could not import template file.", e);
                    batchResultDto.addErrorMessage(deviceTemplateDto.getId(), deviceTemplateDto.getName(), e.getLocalizedMessage());
                }
            }
        }

        return batchResultDto;
    }

    public DeviceTemplateDto createDeviceTemplate(DeviceTemplateDto deviceTemplateDto) {
        // Holding the instance lock across the name lookup and the insert keeps two creates of the
        // same name in this service from both taking the insert branch.
        // getDeviceDtoFromTemplateFile locks the same monitor, which is allowed because Java locks
        // are reentrant.
        synchronized (this) {
            return HibernateTransactionManager.executeAndReturn(em -> {
                // Validation decodes, migrates and checks the whole device before anything is
                // saved, and throws InvalidParameterException to stop the transaction.
                validateDeviceTemplate(deviceTemplateDto);
                DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findByName(deviceTemplateDto.getName(), em);
                // A name that already exists takes the else branch below, and the stored template
                // of that name is overwritten.
                if (deviceTemplateEntity == null) {
                    DeviceDto deviceDto;
                    try {
                        byte[] fileBytes = Base64.decodeBase64(deviceTemplateDto.getTemplateBytesAsBase64());
                        deviceDto = getDeviceDtoFromTemplateFile(fileBytes, deviceTemplateDto.getTemplateVersion());
                    } catch (Exception e) {
                        throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_INVALID_FORMAT, e);
                    }

                    // Fills the summary columns (model number, KPI names, circuit and point
                    // counts) from the parsed device, so they match the file being saved.
                    setModelNoKpiCircuitsNoAndPoints(deviceDto, deviceTemplateDto);

                    deviceTemplateEntity = convertToNewEntity(deviceTemplateDto);
                    hibernateDeviceTemplateDao.create(deviceTemplateEntity, em);
                } else {
                    // For an existing name only the file, the template version and the updated
                    // fields change; description, make, counts and the other summary columns keep
                    // their earlier values.
                    String oldPath = deviceTemplateEntity.getFilePath();

                    // The new file is written before the row is pointed at it, and the old file is
                    // deleted only after the update call, so the row never refers to a deleted
                    // file.
                    String newPath = FileStore.saveBase64DeviceTemplate(deviceTemplateDto.getName(), "json", deviceTemplateDto.getTemplateBytesAsBase64());
                    deviceTemplateEntity.setFilePath(newPath);

                    deviceTemplateEntity.setTemplateVersion(deviceTemplateDto.getTemplateVersion());
                    BeanMappingUtils.setDefaultUpdatedFields(deviceTemplateEntity);
                    hibernateDeviceTemplateDao.update(deviceTemplateEntity, em);

                    FileStore.deleteFile(oldPath);
                }

                return convertToDto(deviceTemplateEntity);
            });
        }
    }

    /**
     * Checks the name, loads by id and copies the DTO's summary fields onto the row; the stored
     * file, template version and system-managed flag are left as they are. An unknown id throws
     * GENERAL_RECORD_NOT_FOUND.
     */
    public DeviceTemplateDto updateDeviceTemplate(DeviceTemplateDto deviceTemplateDto) {
        synchronized (this) {
            HibernateTransactionManager.execute(em -> {
                validateDeviceTemplateUpdate(deviceTemplateDto, em);
                DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(deviceTemplateDto.getId(), em);

                if (deviceTemplateEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, deviceTemplateDto.getId());
                } else {
                    convertToExistingEntity(deviceTemplateDto, deviceTemplateEntity);
                    hibernateDeviceTemplateDao.update(deviceTemplateEntity, em);
                }
            });
        }

        // Read back in a new transaction after the lock is released, so the result shows what was
        // committed, including the updated fields.
        return getDeviceTemplate(deviceTemplateDto.getId());
    }

    /**
     * An unknown id does nothing. This method does not take the instance lock.
     */
    public void deleteDeviceTemplate(String templateId) {
        HibernateTransactionManager.execute(em -> {
            DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId, em);
            if (deviceTemplateEntity != null) {
                hibernateDeviceTemplateDao.delete(templateId, em);

                // Delete the asset file after it's removed from the database
                FileStore.deleteFile(deviceTemplateEntity.getFilePath());
            }
        });
    }

    // ** Bulk Operations ** //
    public BatchResultDto deleteDeviceTemplates(Query query) {
        BatchResultDto batchResultDto = new BatchResultDto();

        // perform a query based on the filters passed in
        QueryResult<DeviceTemplateDto> queryResult = getDeviceTemplates(query);

        // numberMatched is the number of templates the query returned, and numberProcessed counts
        // only the deletes that did not throw.
        batchResultDto.setNumberMatched(queryResult.getResults().size());
        // loop and delete
        // and record the errors, if any
        for (DeviceTemplateDto deviceTemplateDto : queryResult.getResults()) {
            try {
                // Each delete runs in its own transaction, so an error on one template is recorded
                // and the loop goes on.
                deleteDeviceTemplate(deviceTemplateDto.getId());
                batchResultDto.setNumberProcessed(batchResultDto.getNumberProcessed() + 1);
            } catch (Exception ex) {
                batchResultDto.addErrorMessage(String.valueOf(deviceTemplateDto.getId()),
                        deviceTemplateDto.getName(), ex.getMessage());
            }
        }

        // return the result
        return batchResultDto;
    }

    /**
     * Builds a template from a live device: the summary fields come from the device, and the file
     * is the device itself serialized with the mapper's settings (JAXB names, no nulls, indented).
     * The template is marked system-managed and stamped with CURRENT_TEMPLATE_VERSION, so no
     * migrators run when it is read back. It then goes through createDeviceTemplate, so it is
     * fully validated and replaces any template with the same name.
     */
    public DeviceTemplateDto createSystemTemplateFromDeviceDto(DeviceDto deviceDto) {
        DeviceTemplateDto deviceTemplateDto = new DeviceTemplateDto();

        deviceTemplateDto.setName(deviceDto.getName());
        deviceTemplateDto.setDescription(deviceDto.getDescription());
        deviceTemplateDto.setMake(deviceDto.getMake());
        deviceTemplateDto.setModel(deviceDto.getModelNumberDisplay());
        setModelNoKpiCircuitsNoAndPoints(deviceDto, deviceTemplateDto);

        // The protocol is copied only when the device has a network config; otherwise it stays
        // unset.
        if (deviceDto.getNetworkConfig() != null) {
            deviceTemplateDto.setNetworkProtocol(deviceDto.getNetworkConfig().getNetworkProtocol());
        }

        byte[] fileBytes;
        try {
            fileBytes = jsonTemplateMapper.writeValueAsBytes(deviceDto);
        } catch (Exception e) {
            // Serialization errors become UnknownFormatConversionException and carry the mapper's
            // message.
            throw new UnknownFormatConversionException("Error marshalling template file. => " + e.getMessage());
        }

        deviceTemplateDto.setTemplateBytesAsBase64(Base64.encodeBase64String(fileBytes));
        deviceTemplateDto.setSystemManaged(true);
        deviceTemplateDto.setTemplateVersion(CURRENT_TEMPLATE_VERSION);

        return createDeviceTemplate(deviceTemplateDto);
    }

    /**
     * Derives the summary columns from the parsed device. KPIs that are absent give null names,
     * and a missing list counts as 0. For example, a device with 3 circuits and a collection of 5
     * output points gets circuitCount 3 and pointsCount 5, while a device with no collection gets
     * pointsCount 0.
     */
    private void setModelNoKpiCircuitsNoAndPoints(DeviceDto deviceDto, DeviceTemplateDto deviceTemplateDto) {
        deviceTemplateDto.setModelNumber(deviceDto.getModelNumberDisplay());
        deviceTemplateDto.setDeviceKpi1(deviceDto.getKpi1() != null ? deviceDto.getKpi1().getName() : null);
        deviceTemplateDto.setDeviceKpi2(deviceDto.getKpi2() != null ? deviceDto.getKpi2().getName() : null);
        deviceTemplateDto.setDeviceKpi3(deviceDto.getKpi3() != null ? deviceDto.getKpi3().getName() : null);
        deviceTemplateDto.setCircuitCount(deviceDto.getCircuits() != null ? deviceDto.getCircuits().size() : 0);
        deviceTemplateDto.setPointsCount(
                deviceDto.getCollection() != null && deviceDto.getCollection().getOutputPoints() != null ?
                        deviceDto.getCollection().getOutputPoints().size() :
                        0);
    }

    /**
     * Get {@link DeviceDto} from the stored template file
     */
    public DeviceDto getDeviceDtoFromTemplateInTransaction(String templateId, EntityManager em) {
        // Returns null when the id is unknown. Otherwise the stored file is read, migrated from
        // the version recorded on the row, and validated.
        DeviceDto deviceDtoFromTemplate = null;

        DeviceTemplateEntity deviceTemplateEntity = hibernateDeviceTemplateDao.findById(templateId, em);

        if (deviceTemplateEntity != null) {
            byte[] fileBytes = FileStore.retrieveFileBytes(deviceTemplateEntity.getFilePath());
            deviceDtoFromTemplate = getDeviceDtoFromTemplateFile(fileBytes, deviceTemplateEntity.getTemplateVersion());
            try {
                validateTemplateDevice(deviceDtoFromTemplate);
            } catch (InvalidParameterException e) {
                throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_INVALID, e,
                        deviceTemplateEntity.getName());
            }
        }

        return deviceDtoFromTemplate;
    }

    /**
     * Checks a create request: the DTO must be present and carry non-blank base64 content that
     * decodes and reads as a valid device. The template name is not checked here.
     */
    private void validateDeviceTemplate(DeviceTemplateDto deviceTemplateDto) {
        if (deviceTemplateDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
        }

        DeviceDto deviceDto;
        if (deviceTemplateDto.getTemplateBytesAsBase64() == null ||
                deviceTemplateDto.getTemplateBytesAsBase64().trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_BASE64_FILE);
        }

        try {
            byte[] fileBytes = Base64.decodeBase64(deviceTemplateDto.getTemplateBytesAsBase64());
            deviceDto = getDeviceDtoFromTemplateFile(fileBytes, deviceTemplateDto.getTemplateVersion());
        } catch (Exception e) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_INVALID_FORMAT, e);
        }

        validateTemplateDevice(deviceDto);
    }

    /**
     * Validation order is the device, then its output points, then each circuit followed by that
     * circuit's points, then the dashboard; the first failure throws. Duplicate checks are kept
     * per list, so output points and each circuit's points are checked separately, and the same
     * point name may appear in two different lists.
     */
    private void validateTemplateDevice(DeviceDto deviceDto) {
        // Device validations
        deviceService.validateDeviceTemplate(deviceDto);

        // Physical Output Points validation
        if (deviceDto.getCollection() != null) {
            validatePoints(deviceDto.getCollection().getOutputPoints());
        }

        // Circuit and its points validation
        if (CollectionUtils.isNotEmpty(deviceDto.getCircuits())) {
            for (CircuitDto circuitDto : deviceDto.getCircuits()) {
                try {
                    circuitService.validateCircuit(circuitDto);
                } catch (InvalidParameterException e) {
                    // Re-thrown with the circuit's name, so the error says which circuit is
                    // invalid.
                    throw new InvalidParameterException(MessageKeys.CIRCUIT_INVALID, e, circuitDto.getName());
                }

                // Gets the circuit's points through CircuitPointMapper, and they are checked as a
                // list of their own.
                CircuitPointMapper circuitPointMapper = new CircuitPointMapper(circuitDto);
                validatePoints(circuitPointMapper.getCircuitPoints());
            }
        }

        // Dashboard validation
        dashboardService.validateDeviceTemplateDashboard(deviceDto.getDashboard());
    }

    /**
     * Within one list, each point needs a non-blank name, must pass PointService validation, must
     * not repeat a name already seen in the list, and, when it has a non-blank SNMP OID, must not
     * repeat an OID already seen. The name check comes before the service check, so a blank name
     * is reported as a missing point name.
     */
    private void validatePoints(List<PointDto> pointDtos) {
        if (CollectionUtils.isEmpty(pointDtos)) {
            return;
        }

        Set<String> pointOids = new HashSet<>();
        Set<String> pointNames = new HashSet<>();
        for (PointDto pointDto : pointDtos) {
            if (StringUtils.isNullOrBlank(pointDto.getName())) {
                throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_POINT_NAME);
            }

            try {
                pointService.validatePoint(pointDto);
            } catch (InvalidParameterException e) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID, e, pointDto.getName());
            }

            // Set.add returns false for a name already seen. For points named "Temp", "Humidity",
            // "Temp", the third point throws the duplicate-name error.
            if (!pointNames.add(pointDto.getName())) {
                throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_DUPLICATE_POINT_NAME, pointDto.getName());
            }

            // Points without an SNMP config or with a blank OID skip the OID check.
            if (pointDto.getSnmpConfig() != null && !StringUtils.isNullOrBlank(pointDto.getSnmpConfig().getOid())) {
                // OIDs are compared after CommonUtils.normalizeOid, so two spellings that
                // normalize to the same text count as duplicates.
                String normalizedOid = CommonUtils.normalizeOid(pointDto.getSnmpConfig().getOid());

                if (!pointOids.add(normalizedOid)) {
                    throw new InvalidParameterException(MessageKeys.POINT_PROXY_DUPLICATE_OID, normalizedOid);
                }
            }
        }
    }

    /**
     * This method is synchronized in order to protect objectMappers capability to set different migrators
     * to the injectable values at the same time. There can be multiple migrators needed for each
     * template, and this method is locking during unmarshalling the device.
     */
    synchronized DeviceDto getDeviceDtoFromTemplateFile(byte[] fileBytes, int templateVersion) {
        try {
            InjectableValues injectableValues = new InjectableValues.Std()
                    .addValue(MIGRATORS_KEY, getMigrators(templateVersion));
            // Injectable values are set on the shared mapper and read right away while the lock is
            // held, so another thread's migrator list cannot be used for this read. Only
            // IOException is converted here; other runtime exceptions pass through to the caller.
            return jsonTemplateMapper.setInjectableValues(injectableValues)
                    .readValue(fileBytes, DeviceDto.class);
        } catch (IOException e) {
            throw new UnknownFormatConversionException("Error unmarshalling template file. => " + e.getMessage());
        }
    }

    /**
     * Requires a non-blank name. The name may already belong to the same id, so saving a template
     * without renaming it is allowed. If template "a" is renamed to a name held by template "b",
     * the ids differ and the update is rejected.
     */
    private void validateDeviceTemplateUpdate(DeviceTemplateDto deviceTemplateDto, EntityManager em) {
        if (deviceTemplateDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NULL_DEFINITION);
        }

        if (StringUtils.isNullOrBlank(deviceTemplateDto.getName())) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_MISSING_NAME);
        }

        DeviceTemplateDto deviceTemplateByName = getDeviceTemplateByNameInTransaction(deviceTemplateDto.getName(), em);
        if (deviceTemplateByName != null && !deviceTemplateByName.getId().equals(deviceTemplateDto.getId())) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_ALREADY_EXISTS);
        }
    }

    /**
     * Returns null for a null DTO and saves no file in that case. Otherwise the base64 content is
     * saved to FileStore first, and the returned path goes onto the new entity.
     */
    private DeviceTemplateEntity convertToNewEntity(DeviceTemplateDto deviceTemplateDto) {
        DeviceTemplateEntity deviceTemplateEntity = null;
        if (deviceTemplateDto != null) {
            String filePath = FileStore
                    .saveBase64DeviceTemplate(deviceTemplateDto.getName(), "json", deviceTemplateDto.getTemplateBytesAsBase64());

            deviceTemplateEntity = new DeviceTemplateEntity();

            // Reuses the update mapping for the summary fields; the version, file path and
            // system-managed flag are set only here, at creation.
            convertToExistingEntity(deviceTemplateDto, deviceTemplateEntity);
            deviceTemplateEntity.setTemplateVersion(deviceTemplateDto.getTemplateVersion());
            deviceTemplateEntity.setFilePath(filePath);
            deviceTemplateEntity.setSystemManaged(deviceTemplateDto.getSystemManaged());

            // Applied last, after the updated fields that convertToExistingEntity sets.
            BeanMappingUtils.setDefaultCreatedFields(deviceTemplateEntity);
        }
        return deviceTemplateEntity;
    }

    /**
     * The optimistic version check runs first, so a stale DTO throws before any field of the
     * entity is changed. Template version, file path and system-managed flag are not copied here.
     */
    private void convertToExistingEntity(DeviceTemplateDto deviceTemplateDto, DeviceTemplateEntity deviceTemplateEntity) {
        OptimisticLockingHelper.validateVersion(deviceTemplateDto, deviceTemplateEntity);

        BeanMappingUtils.setDefaultUpdatedFields(deviceTemplateEntity);

        deviceTemplateEntity.setName(deviceTemplateDto.getName());
        deviceTemplateEntity.setDescription(deviceTemplateDto.getDescription());
        deviceTemplateEntity.setMake(deviceTemplateDto.getMake());
        deviceTemplateEntity.setModel(deviceTemplateDto.getModel());
        deviceTemplateEntity.setModelNumber(deviceTemplateDto.getModelNumber());
        deviceTemplateEntity.setDeviceKpi1(deviceTemplateDto.getDeviceKpi1());
        deviceTemplateEntity.setDeviceKpi2(deviceTemplateDto.getDeviceKpi2());
        deviceTemplateEntity.setDeviceKpi3(deviceTemplateDto.getDeviceKpi3());
        deviceTemplateEntity.setCircuitCount(deviceTemplateDto.getCircuitCount());
        deviceTemplateEntity.setPointsCount(deviceTemplateDto.getPointsCount());
        deviceTemplateEntity.setNetworkProtocol(deviceTemplateDto.getNetworkProtocol());
    }

    /**
     * Returns null for a null entity. The DTO gets the base fields and summary columns but no file
     * content, so templateBytesAsBase64 stays unset.
     */
    public DeviceTemplateDto convertToDto(DeviceTemplateEntity deviceTemplateEntity) {
        DeviceTemplateDto deviceTemplateDto = null;

        if (deviceTemplateEntity != null) {
            deviceTemplateDto = new DeviceTemplateDto();

            BeanMappingUtils.convertBaseEntityToBaseDto(deviceTemplateEntity, deviceTemplateDto);
            deviceTemplateDto.setName(deviceTemplateEntity.getName());
            deviceTemplateDto.setDescription(deviceTemplateEntity.getDescription());
            deviceTemplateDto.setMake(deviceTemplateEntity.getMake());
            deviceTemplateDto.setModel(deviceTemplateEntity.getModel());
            deviceTemplateDto.setModelNumber(deviceTemplateEntity.getModelNumber());
            deviceTemplateDto.setDeviceKpi1(deviceTemplateEntity.getDeviceKpi1());
            deviceTemplateDto.setDeviceKpi2(deviceTemplateEntity.getDeviceKpi2());
            deviceTemplateDto.setDeviceKpi3(deviceTemplateEntity.getDeviceKpi3());
            deviceTemplateDto.setCircuitCount(deviceTemplateEntity.getCircuitCount());
            deviceTemplateDto.setPointsCount(deviceTemplateEntity.getPointsCount());
            deviceTemplateDto.setTemplateVersion(deviceTemplateEntity.getTemplateVersion());
            deviceTemplateDto.setNetworkProtocol(deviceTemplateEntity.getNetworkProtocol());
            deviceTemplateDto.setSystemManaged(deviceTemplateEntity.getSystemManaged());
        }

        return deviceTemplateDto;
    }

    public DeviceTemplateService(HibernateDeviceTemplateDao hibernateDeviceTemplateDao,
                                 DeviceTemplateJsonMigratorV3 deviceTemplateJsonMigratorV3,
                                 DeviceTemplateJsonMigratorV4 deviceTemplateJsonMigratorV4,
                                 @Lazy CircuitService circuitService,
                                 @Lazy DashboardService dashboardService,
                                 @Lazy DeviceService deviceService,
                                 @Lazy PointService pointService) {
        this.hibernateDeviceTemplateDao = hibernateDeviceTemplateDao;
        this.deviceTemplateJsonMigratorV3 = deviceTemplateJsonMigratorV3;
        this.deviceTemplateJsonMigratorV4 = deviceTemplateJsonMigratorV4;
        this.circuitService = circuitService;
        this.dashboardService = dashboardService;
        this.deviceService = deviceService;
        this.pointService = pointService;
    }
}
