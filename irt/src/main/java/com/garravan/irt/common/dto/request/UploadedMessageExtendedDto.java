/*
 * Flat upload form holding the fields of both message kinds plus two multipart files, which it
 * turns into one typed upload DTO. getUploadedMessageDto picks the kind from which fields are
 * non-blank, then delegates to one of two builders. Both builders copy the shared orderNumber and
 * direction, then the fields of their own kind. Each builder wraps the uploaded files into
 * ByteArray objects labelled UTF-8.
 */
package com.garravan.irt.common.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.util.ByteArray;

import java.io.IOException;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Getter
@Setter
@ToString
public class UploadedMessageExtendedDto {

    /**
     * number, relatedGroupNumber and testWithAggregator are not copied by either builder, so they
     * are only readable on this form object.
     */
    private Integer number;
    private Direction direction;
    private Integer relatedGroupNumber;
    private boolean testWithAggregator;

    private String orderNumber;

    /**
     * Jackson skips both file fields, so they are not read from or written to JSON by Jackson.
     */
    @JsonIgnore
    protected MultipartFile payload;

    @JsonIgnore
    protected MultipartFile dynamicConfiguration;

    //pro
    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
    private Integer stage;
    private ProcessingType processingType;

    //cpi
    private String modelStepId;
    private Integer childCount;
    private String activity;
    private String branchId;
    private Integer splitIndex;
    private Integer multicastIndex;
    private String garravanSplitIndex;
    private String garravanMulticastIndex;

    /**
     * The routing fields are checked first, so they win over modelStepId: senderParty "A" with
     * modelStepId "X" still yields the pro DTO. stage and processingType alone do not count. If
     * all six routing fields and modelStepId are blank, an IllegalArgumentException is thrown.
     */
    public AbstractUploadedMessageDto getUploadedMessageDto() throws IOException {
        if (StringUtils.isNotBlank(senderParty) ||
            StringUtils.isNotBlank(senderService) ||
            StringUtils.isNotBlank(interfaceName) ||
            StringUtils.isNotBlank(interfaceNamespace) ||
            StringUtils.isNotBlank(receiverParty) ||
            StringUtils.isNotBlank(receiverService)) {
            return getProUploadedMessageDto();
        } else if (StringUtils.isNotBlank(modelStepId)) {
            return getCpiUploadedMessageDto();
        }
        throw new IllegalArgumentException("Couldn't recognize message platform type!");
    }

    /**
     * Only the routing fields, stage, processingType and the shared fields are copied. IOException
     * from reading a file propagates to the caller.
     */
    public ProUploadedMessageDto getProUploadedMessageDto() throws IOException {
        ProUploadedMessageDto uploadedMessageDto = new ProUploadedMessageDto();
        uploadedMessageDto.setSenderParty(senderParty);
        uploadedMessageDto.setSenderService(senderService);
        uploadedMessageDto.setInterfaceName(interfaceName);
        uploadedMessageDto.setInterfaceNamespace(interfaceNamespace);
        uploadedMessageDto.setReceiverParty(receiverParty);
        uploadedMessageDto.setReceiverService(receiverService);
        uploadedMessageDto.setStage(stage);
        uploadedMessageDto.setProcessingType(processingType);
        uploadedMessageDto.setOrderNumber(orderNumber);
        uploadedMessageDto.setDirection(direction);

        // A present but empty payload is still wrapped, with a zero-length byte array; only a null
        // file gives a null payload.
        if (payload != null) {
            ByteArray byteArray = new ByteArray();
            // MultipartFile.getName returns the form parameter name, not the original client file
            // name.
            byteArray.setTitle(payload.getName());
            byteArray.setBytes(payload.getBytes());
            // The encoding is always set to UTF-8; the bytes themselves are not checked or
            // converted.
            byteArray.setEncoding("UTF-8");

            uploadedMessageDto.setPayload(byteArray);
        } else {
            uploadedMessageDto.setPayload(null);
        }

        // Unlike the payload, a zero-length dynamic configuration is treated as absent and stored
        // as null. getBytes is read twice, once for this check and once to store.
        if (dynamicConfiguration != null && dynamicConfiguration.getBytes().length != 0) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(dynamicConfiguration.getName());
            byteArray.setBytes(dynamicConfiguration.getBytes());
            byteArray.setEncoding("UTF-8");

            uploadedMessageDto.setDynamicConfiguration(byteArray);
        } else {
            uploadedMessageDto.setDynamicConfiguration(null);
        }

        return uploadedMessageDto;
    }

    /**
     * Mirrors the pro builder but copies only the CPI step fields and the shared fields, ignoring
     * the routing fields.
     */
    public CpiUploadedMessageDto getCpiUploadedMessageDto() throws IOException {
        CpiUploadedMessageDto uploadedMessageDto = new CpiUploadedMessageDto();
        uploadedMessageDto.setModelStepId(modelStepId);
        uploadedMessageDto.setChildCount(childCount);
        uploadedMessageDto.setBranchId(branchId);
        uploadedMessageDto.setActivity(activity);
        uploadedMessageDto.setSplitIndex(splitIndex);
        uploadedMessageDto.setMulticastIndex(multicastIndex);
        uploadedMessageDto.setGarravanSplitIndex(garravanSplitIndex);
        uploadedMessageDto.setGarravanMulticastIndex(garravanMulticastIndex);
        uploadedMessageDto.setOrderNumber(orderNumber);
        uploadedMessageDto.setDirection(direction);

        if (payload != null) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(payload.getName());
            byteArray.setBytes(payload.getBytes());
            byteArray.setEncoding("UTF-8");

            uploadedMessageDto.setPayload(byteArray);
        } else {
            uploadedMessageDto.setPayload(null);
        }

        // As in the pro builder, an empty dynamic configuration file becomes null, while an empty
        // payload does not.
        if (dynamicConfiguration != null && dynamicConfiguration.getBytes().length != 0) {
            ByteArray byteArray = new ByteArray();
            byteArray.setTitle(dynamicConfiguration.getName());
            byteArray.setBytes(dynamicConfiguration.getBytes());
            byteArray.setEncoding("UTF-8");

            uploadedMessageDto.setDynamicConfiguration(byteArray);
        } else {
            uploadedMessageDto.setDynamicConfiguration(null);
        }

        return uploadedMessageDto;
    }
}
