package com.garravan.irt.common.model.partnerdirectory;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Partner directory parameters of one partner (pid) to submit to a system. With copyFromSource, a
 * binary parameter without a value gets the stored payload of its source.
 */
@Data
@NoArgsConstructor
public class PartnerDirectoryParameterBatchRequest {

    private String pid;

    private boolean copyFromSource;

    private List<PartnerDirectoryParameterRequest> partnerDirectoryParameterRequests = new ArrayList<>();
}
