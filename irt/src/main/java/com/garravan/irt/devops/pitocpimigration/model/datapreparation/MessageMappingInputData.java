/*
 * Collects everything needed to convert one message mapping: the mapping's descriptor and payload
 * bytes, its name metadata, and the external definitions, function libraries, IDocs, RFC messages,
 * WSDL-backed message types and CPI function library entities it depends on. Callers fill the
 * fields through the setters, or by adding to the collections returned by the getters, and then
 * call toResourceConverter. That method unwraps the PayloadEntity holders into raw bytes and hands
 * every collection to a MessageMappingConverter. messageMappingMetadata must be set before that
 * call, since its name is read there.
 */
package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.commons.Utils;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.MessageMappingConverter;
import com.garravan.irt.devops.pitocpimigration.model.mapping.CpiFunctionLibraryEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ExternalDefinitionEntity;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageTypeWithWsdl;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.FileNameFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class MessageMappingInputData extends ResourceConversionInputData {


  /**
   * Supplies the mapping name passed to the converter; it stays null until
   * setMessageMappingMetadata is called.
   */
  private MessageMappingMetadata messageMappingMetadata;
  private byte[] piMessageMappingDescriptor;
  private byte[] piMessageMappingPayload;

  /**
   * The collections start empty rather than null, so a mapping with no dependencies of a kind
   * still hands the converter an empty collection; each setter replaces the whole instance.
   */
  private List<ExternalDefinitionEntity> externalDefinitionPayloads = new ArrayList<>();
  /**
   * Keyed by the function library's ESR object; only the PayloadEntity bytes survive conversion,
   * and the name is dropped.
   */
  private Map<ESRObject, PayloadEntity> functionLibraryEsrObjectToPayloadMap = new HashMap<>();
  private List<PayloadEntity> iDocPayloads = new ArrayList<>();
  /**
   * Keys are RFC message identifiers as strings, and toResourceConverter keeps the same keys.
   */
  private Map<String, PayloadEntity> rfcMessageOidToRfcMessagePayloadMap = new HashMap<>();
  private List<MessageTypeWithWsdl> messageTypeWithWsdlList = new ArrayList<>();
  private List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities = new ArrayList<>();

  @Override
  public ResourceType getType() {
    return ResourceType.MESSAGE_MAPPING;
  }

  /**
   * Builds the converter from the descriptor, the payload, the mapping name and the shared
   * registry, then chains the dependencies onto it. The two PayloadEntity maps are copied into
   * byte-array maps with the same keys, and the IDoc list is reduced to its payload bytes. The
   * remaining lists are passed by reference, unchanged.
   */
  @Override
  public MessageMappingConverter toResourceConverter(
      MigrationLogData migrationLogData,
      SharedArtifactRegistry sharedArtifactRegistry
  ) {

    Map<ESRObject, byte[]> functionLibraryEsrObjectToPayloadByteArrayMap = new HashMap<>();
    // A null or empty source map skips the loop and leaves the new map empty; a null PayloadEntity
    // value in a non-empty map throws NullPointerException at getPayload.
    if (MapUtils.isNotEmpty(functionLibraryEsrObjectToPayloadMap)) {
      for (Map.Entry<ESRObject, PayloadEntity> entry : functionLibraryEsrObjectToPayloadMap.entrySet()) {
        PayloadEntity value = entry.getValue();
        // For example, an entry esrA -> PayloadEntity([1, 2], "lib") becomes esrA -> [1, 2].
        functionLibraryEsrObjectToPayloadByteArrayMap.put(entry.getKey(), value.getPayload());
      }
    }

    Map<String, byte[]> rfcMessageOidToRfcMessagePayloadByteArrayMap = new HashMap<>();
    if (MapUtils.isNotEmpty(rfcMessageOidToRfcMessagePayloadMap)) {
      for (Map.Entry<String, PayloadEntity> entry : rfcMessageOidToRfcMessagePayloadMap.entrySet()) {
        PayloadEntity value = entry.getValue();
        rfcMessageOidToRfcMessagePayloadByteArrayMap.put(entry.getKey(), value.getPayload());
      }
    }

    // Throws NullPointerException if messageMappingMetadata was never set.
    return new MessageMappingConverter(
        piMessageMappingDescriptor,
        piMessageMappingPayload,
        messageMappingMetadata.getPiMessageMappingName(),
        sharedArtifactRegistry
    )
        .withMigrationLogData(migrationLogData)
        .withExternalDefinitions(externalDefinitionPayloads)
        .withFunctionLibraries(functionLibraryEsrObjectToPayloadByteArrayMap)
        .withIDocs(Utils.getValuesList(iDocPayloads, PayloadEntity::getPayload))
        .withRfcMessages(rfcMessageOidToRfcMessagePayloadByteArrayMap)
        .withWsdlPayloads(messageTypeWithWsdlList)
        .withCpiFunctionLibraryEntities(cpiFunctionLibraryEntities);
  }

  /**
   * Pairs the mapping name as read with a form of it made suitable for file names.
   */
  @lombok.Getter
  @lombok.Setter
  @lombok.NoArgsConstructor
  @lombok.AllArgsConstructor
  @lombok.ToString
  public static class MessageMappingMetadata {

    private String piMessageMappingName;
    private String formattedMessageMappingName;

    /**
     * Only this constructor derives the formatted name; the all-args constructor and the setters
     * let the two names be set independently.
     */
    public MessageMappingMetadata(String piMessageMappingName) {
      this.piMessageMappingName = piMessageMappingName;
      this.formattedMessageMappingName = FileNameFormatter.formatStringForFileName(piMessageMappingName);
    }

  }

  /**
   * The getters return the live fields, so changes made through them are what toResourceConverter
   * later reads.
   */
  public MessageMappingMetadata getMessageMappingMetadata() {
    return messageMappingMetadata;
  }

  public byte[] getPiMessageMappingDescriptor() {
    return piMessageMappingDescriptor;
  }

  public byte[] getPiMessageMappingPayload() {
    return piMessageMappingPayload;
  }

  public List<ExternalDefinitionEntity> getExternalDefinitionPayloads() {
    return externalDefinitionPayloads;
  }

  public Map<ESRObject, PayloadEntity> getFunctionLibraryEsrObjectToPayloadMap() {
    return functionLibraryEsrObjectToPayloadMap;
  }

  public List<PayloadEntity> getIDocPayloads() {
    return iDocPayloads;
  }

  public Map<String, PayloadEntity> getRfcMessageOidToRfcMessagePayloadMap() {
    return rfcMessageOidToRfcMessagePayloadMap;
  }

  public List<MessageTypeWithWsdl> getMessageTypeWithWsdlList() {
    return messageTypeWithWsdlList;
  }

  public List<CpiFunctionLibraryEntity> getCpiFunctionLibraryEntities() {
    return cpiFunctionLibraryEntities;
  }

  /**
   * The setters store the given reference without copying it.
   */
  public void setMessageMappingMetadata(final MessageMappingMetadata messageMappingMetadata) {
    this.messageMappingMetadata = messageMappingMetadata;
  }

  public void setPiMessageMappingDescriptor(final byte[] piMessageMappingDescriptor) {
    this.piMessageMappingDescriptor = piMessageMappingDescriptor;
  }

  public void setPiMessageMappingPayload(final byte[] piMessageMappingPayload) {
    this.piMessageMappingPayload = piMessageMappingPayload;
  }

  public void setExternalDefinitionPayloads(final List<ExternalDefinitionEntity> externalDefinitionPayloads) {
    this.externalDefinitionPayloads = externalDefinitionPayloads;
  }

  public void setFunctionLibraryEsrObjectToPayloadMap(final Map<ESRObject, PayloadEntity> functionLibraryEsrObjectToPayloadMap) {
    this.functionLibraryEsrObjectToPayloadMap = functionLibraryEsrObjectToPayloadMap;
  }

  public void setIDocPayloads(final List<PayloadEntity> iDocPayloads) {
    this.iDocPayloads = iDocPayloads;
  }

  public void setRfcMessageOidToRfcMessagePayloadMap(final Map<String, PayloadEntity> rfcMessageOidToRfcMessagePayloadMap) {
    this.rfcMessageOidToRfcMessagePayloadMap = rfcMessageOidToRfcMessagePayloadMap;
  }

  public void setMessageTypeWithWsdlList(final List<MessageTypeWithWsdl> messageTypeWithWsdlList) {
    this.messageTypeWithWsdlList = messageTypeWithWsdlList;
  }

  public void setCpiFunctionLibraryEntities(final List<CpiFunctionLibraryEntity> cpiFunctionLibraryEntities) {
    this.cpiFunctionLibraryEntities = cpiFunctionLibraryEntities;
  }

  /**
   * Arrays.toString prints every byte of the descriptor and the payload, so the result grows with
   * their size.
   */
  public String toString() {
    return "MessageMappingInputData(messageMappingMetadata=" + this.getMessageMappingMetadata() + ", piMessageMappingDescriptor=" + Arrays.toString(
        this.getPiMessageMappingDescriptor()) + ", piMessageMappingPayload=" + Arrays.toString(
        this.getPiMessageMappingPayload()) + ", externalDefinitionPayloads=" + this.getExternalDefinitionPayloads() + ", functionLibraryEsrObjectToPayloadMap=" + this.getFunctionLibraryEsrObjectToPayloadMap() + ", iDocPayloads=" + this.getIDocPayloads() + ", rfcMessageOidToRfcMessagePayloadMap=" + this.getRfcMessageOidToRfcMessagePayloadMap() + ", messageTypeWithWsdlList=" + this.getMessageTypeWithWsdlList() + ", cpiFunctionLibraryEntities=" + this.getCpiFunctionLibraryEntities() + ")";
  }

}
