/*
 * Collects the inputs for creating test cases by hand: the integration object, an existing
 * template id or a new template title, the test objects, the landscape and any uploaded message
 * packages.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class CreateTestcasesManuallyRequest {

    private String integrationObjectId;

    private String newTemplateTitle;

    private String templateId;

    private List<String> testObjectIds;

    private String testcaseTitle;

    /**
     * Starts as "AUTO", like the partner expression below, and keeps that value unless a caller
     * sets another one.
     */
    private String messageExpr = "AUTO";

    private String partnerExpr = "AUTO";

    private TestCaseType testCaseType;

    private String landscapeId;

    private String archivePath;

    /**
     * A primitive flag, so it is false when not supplied.
     */
    private boolean calculateOrderNumbersForcibly;

    // case when uploading packages
    @ToString.Exclude
    private List<UploadedMessagesPackageDto> messagesPackageDtos;

}
