/*
 * Model of one version of a CPI integration artifact, kept next to its parent IntegrationObject.
 * Extra data is stored twice: as the JSON string additionalData and as an AdditionalData object
 * that is parsed from it lazily and cached. The string changes only when serializeAdditionalData
 * is called, and setAdditionalData drops the cache so the next read parses again. A version
 * changes when its hash of modification date, deployment date, status and external id changes;
 * updateContent then copies the metadata from a version with the same technical name.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.MessageMappingObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * toString prints only externalId, technicalName and version, plus the superclass output.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class CpiIntegrationObjectData extends IntegrationObjectData {

  public static final String TYPE = "CpiIntegrationObjectData";

  /**
   * FastDateFormat is thread-safe, so one static instance is shared. The millisecond pattern means
   * two dates that differ by one millisecond give different change hashes.
   */
  private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

  @ToString.Include
  private String externalId;
  private String packageName;
  @ToString.Include
  private String technicalName;
  private String displayedName;
  @ToString.Include
  private String version;
  private Date creationDate;
  private String createdBy;
  private Date modificationDate;
  private String modifiedBy;
  private Date deploymentDate;
  private String deployedBy;
  private String status;
  private boolean deployed = false;
  /**
   * The JSON form of AdditionalData, which is the form that gets persisted;
   * deserializedAdditionalData is only a cache of it.
   */
  private String additionalData;
  private CpiObjectModel artifactModel;
  private IntegrationObject integrationObject;

  private String description;

  private Map<SourceOfDataForTestCaseRunning, TestRunningData> testRunningDataMap;

  /**
   * Null means the string has not been parsed yet, or was replaced through setAdditionalData.
   */
  @JsonIgnore
  private AdditionalData deserializedAdditionalData;

  @JsonIgnore
  private TrackedObjectType trackedObjectType;

  @Override
  public String getIntegrationObjectDataType() {
    return TYPE;
  }

  @Override
  public String getTitle() {
    return displayedName;
  }

  /**
   * Replaces the Lombok getter so the map is created on first access, and callers can put entries
   * without checking for null.
   */
  public Map<SourceOfDataForTestCaseRunning, TestRunningData> getTestRunningDataMap() {
    if (testRunningDataMap == null) {
      testRunningDataMap = new HashMap<>();
    }
    return testRunningDataMap;
  }

  /**
   * Technical names of an iFlow chain: the sender iFlow first, then the chained iFlows.
   */
  @JsonIgnore
  public List<String> getIflowChainTechnicalNames() {
    // Reading the extra data here may parse JSON for the first time, which throws
    // DataDeserializationException on malformed input. If there is no sender iFlow, the list holds
    // only the chained names, and it is empty when neither is set.
    List<String> technicalNames = new ArrayList<>();
    if (getDeserializedAdditionalData().getSenderIFlow() != null) {
      technicalNames.add(getDeserializedAdditionalData().getSenderIFlow().getTechnicalName());
    }
    for (CpiObjectShortInfo chainedIFlow : getDeserializedAdditionalData().getChainedIFlows()) {
      technicalNames.add(chainedIFlow.getTechnicalName());
    }
    return technicalNames;
  }

  /**
   * Linear scan that returns the first match, or null when none matches. StringUtils.equals treats
   * two nulls as equal, so a null name matches the first flow whose technicalName is null.
   */
  public static CpiIntegrationObjectData searchByTechnicalName(List<CpiIntegrationObjectData> flows, String technicalName) {
    for (CpiIntegrationObjectData flow : flows) {
      if (StringUtils.equals(flow.technicalName, technicalName)) {
        return flow;
      }
    }
    return null;
  }

  /**
   * The guard compares technical names and throws IllegalArgumentException on a mismatch. Only the
   * four fields hashed by the private buildHash count. If two versions differ only in status
   * ("STARTED" against "ERROR"), the hashes differ and the result is true. A difference only in
   * version or displayedName returns false.
   */
  public boolean isChanged(CpiIntegrationObjectData anotherVersion) {
    if (!StringUtils.equals(technicalName, anotherVersion.technicalName)) {
      throw new IllegalArgumentException("Method argument must have the same external id!");
    }
    String currentVersionHash = buildHash(this);
    String newVersionHash = buildHash(anotherVersion);
    return !StringUtils.equals(currentVersionHash, newVersionHash);
  }

  /**
   * Copies the descriptive and deployment fields only. packageName, additionalData, description,
   * artifactModel and testRunningDataMap keep their current values. integrationObject must be
   * non-null, because its deleted flag is cleared. Returns this so calls can be chained.
   */
  public CpiIntegrationObjectData updateContent(CpiIntegrationObjectData targetVersion) {
    if (!StringUtils.equals(technicalName, targetVersion.technicalName)) {
      throw new IllegalArgumentException("Method argument must have the same external id!");
    }
    this.externalId = targetVersion.externalId;
    this.technicalName = targetVersion.technicalName;
    this.displayedName = targetVersion.displayedName;
    this.version = targetVersion.version;
    this.creationDate = targetVersion.creationDate;
    this.createdBy = targetVersion.createdBy;
    this.modificationDate = targetVersion.modificationDate;
    this.modifiedBy = targetVersion.modifiedBy;
    this.status = targetVersion.status;
    this.deploymentDate = targetVersion.deploymentDate;
    this.deployedBy = targetVersion.deployedBy;
    this.deployed = targetVersion.deployed;
    this.getIntegrationObject().setDeleted(false);
    return this;
  }

  /**
   * After the package name and ids are copied into the cached extra data, serializeAdditionalData
   * writes the cache back to the string. Without that step the change would live only in the cache
   * and be lost on the next setAdditionalData.
   */
  public CpiIntegrationObjectData updatePackageInfo(CpiIntegrationObjectData targetVersion) {
    if (!StringUtils.equals(technicalName, targetVersion.technicalName)) {
      throw new IllegalArgumentException("Method argument must have the same external id!");
    }
    this.packageName = targetVersion.getPackageName();
    this.getDeserializedAdditionalData().setPackageExternalId(targetVersion.getDeserializedAdditionalData().getPackageExternalId());
    this.getDeserializedAdditionalData().setPackageTechnicalName(targetVersion.getDeserializedAdditionalData().getPackageTechnicalName());
    this.serializeAdditionalData();
    return this;
  }

  /**
   * Depends only on technicalName, so every version of the same iFlow gets the same value. This is
   * separate from the change-detection hash used by isChanged.
   */
  public String getHash() {
    return buildHash(this.technicalName);
  }

  public static String buildHash(String iflowTechnicalName) {
    return HashBuilder.init()
        .append(iflowTechnicalName)
        .build();
  }

  /**
   * The checked JsonProcessingException is wrapped in the unchecked DataSerializationException,
   * and the message includes the object's toString.
   */
  public static String serializeAdditionalData(AdditionalData additionalData) {
    try {
      return jsonMapper.writeValueAsString(
          additionalData
      );
    } catch (JsonProcessingException ex) {
      throw new DataSerializationException(
          String.format("Error occurred while serializing additional data %s for CpiIntegrationObjectData model.", additionalData),
          ex
      );
    }
  }

  public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
    try {
      // A null string gives a new empty AdditionalData rather than null, so an object that never
      // had extra data can still be read and edited.
      return serializedAdditionalData != null ? jsonMapper.readValue(
          serializedAdditionalData,
          AdditionalData.class
      ) : new AdditionalData();
    } catch (IOException ex) {
      throw new DataDeserializationException(
          String.format("Error occurred while deserializing additional data %s for CpiIntegrationObjectData model.", serializedAdditionalData),
          ex
      );
    }
  }

  /**
   * Always parses again from the current string and overwrites any cached object, discarding edits
   * that were not serialized.
   */
  public static void deserializeAdditionalData(CpiIntegrationObjectData cpiIntegrationObjectData) {
    cpiIntegrationObjectData.setDeserializedAdditionalData(
        deserializeAdditionalData(cpiIntegrationObjectData.additionalData)
    );
  }

  /**
   * The first call parses, and later calls return the same cached instance. Edits to that instance
   * therefore add up until serializeAdditionalData stores them.
   */
  public AdditionalData getDeserializedAdditionalData() {
    if (deserializedAdditionalData == null) {
      deserializeAdditionalData(this);
    }
    return deserializedAdditionalData;
  }

  /**
   * The cache must be cleared first; otherwise getDeserializedAdditionalData would keep returning
   * the object parsed from the old string.
   */
  public void setAdditionalData(String additionalData) {
    this.deserializedAdditionalData = null;
    this.additionalData = additionalData;
  }

  public void serializeAdditionalData() {
    this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
  }

  /**
   * Reads every value from the argument, whose name hides the version field. Null dates are
   * appended as null instead of being formatted.
   */
  private String buildHash(CpiIntegrationObjectData version) {
    return HashBuilder.init()
        .append(version.modificationDate == null ? null : dateFormat.format(version.modificationDate))
        .append(version.deploymentDate == null ? null : dateFormat.format(version.deploymentDate))
        .append(version.status)
        .append(version.externalId)
        .build();
  }

  /**
   * Extra data stored as JSON in additionalData. Equality covers every field, so two parsed copies
   * of the same JSON are equal.
   */
  @Getter
  @Setter
  @NoArgsConstructor
  @AllArgsConstructor
  @ToString
  @EqualsAndHashCode
  public static class AdditionalData implements Serializable {

    private String trackedObjectId;

    private List<MessageMappingObject> messageMappingObjects;

    private Map<String, List<SenderMetadata>> iflowTechnicalNameToSenderMetadataList;

    private Map<String, String> piReceiverInfoToMessageFlowId;

    private Set<String> sourcePiIntegrationObjectIds;

    private String migratedBy;

    private Date migratedAt;

    private MigrationVendor migrationVendor;

    /**
     * Reported as hasParallelMulticastAndNotUpdatedManuallyYet through its Lombok getter,
     * isHasParallelMulticastAndNotUpdatedManuallyYet.
     */
    private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

    private String packageTechnicalName;

    private String packageExternalId;

    private String designArtifactVersion;

    private List<CpiObjectShortInfo> subsequentIflows;

    private CpiObjectShortInfo senderIFlow;

    private List<CpiObjectShortInfo> chainedIFlows;

    private String migrationProfileType;

    private String iflowTechnicalNamePrefix;

    private String iflowDisplayedNamePrefix;

    /**
     * Nested lookup: iFlow technical name, then PI receiver info, then message flow id; a
     * per-iFlow form of piReceiverInfoToMessageFlowId.
     */
    private Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId;

    /**
     * This getter and the three below create an empty collection on first access. Callers can add
     * to it directly, and it then becomes part of the cached object.
     */
    public Map<String, List<SenderMetadata>> getIflowTechnicalNameToSenderMetadataList() {
      if (iflowTechnicalNameToSenderMetadataList == null) {
        iflowTechnicalNameToSenderMetadataList = new HashMap<>();
      }
      return iflowTechnicalNameToSenderMetadataList;
    }

    public Set<String> getSourcePiIntegrationObjectIds() {
      if (sourcePiIntegrationObjectIds == null) {
        sourcePiIntegrationObjectIds = new HashSet<>();
      }
      return sourcePiIntegrationObjectIds;
    }

    public List<CpiObjectShortInfo> getSubsequentIflows() {
      if (subsequentIflows == null) {
        subsequentIflows = new ArrayList<>();
      }
      return subsequentIflows;
    }

    public List<CpiObjectShortInfo> getChainedIFlows() {
      if (chainedIFlows == null) {
        chainedIFlows = new ArrayList<>();
      }
      return chainedIFlows;
    }
  }

  /**
   * Per-source test run details kept in testRunningDataMap. It can be built with the Lombok
   * builder or set field by field.
   */
  @Getter
  @Setter
  @NoArgsConstructor
  @AllArgsConstructor
  @ToString
  @Builder
  public static class TestRunningData implements Serializable {
    private List<SenderMetadata> senderMetadataList;
    private String testIFlowTechnicalName;
    private String testIFlowPackageTechnicalName;
    private String taskId;
    private String designArtifactVersion;
    private String runtimeArtifactVersion;

    /**
     * Created lazily, because the builder leaves the list null when it is not set.
     */
    public List<SenderMetadata> getSenderMetadataList() {
      if (senderMetadataList == null) {
        senderMetadataList = new ArrayList<>();
      }
      return senderMetadataList;
    }
  }
}
