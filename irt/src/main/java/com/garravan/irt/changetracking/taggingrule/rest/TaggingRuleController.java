/*
 * Exposes HTTP endpoints under /api/tagging-rule for listing, creating, editing, deleting,
 * testing, exporting and importing tagging rules. Each handler logs the request and resolves the
 * caller's organization id through UserService, plus the user technical id for create, edit and
 * import. It then delegates to one of three services, always with batch mode switched off. The
 * write endpoints are limited by @Secured roles, while the list endpoint returns permission flags
 * alongside the data. The transform endpoint turns an uploaded file into exchange objects with
 * suggested agents, and the import endpoint accepts a list of exchange objects in the request
 * body.
 */
package com.garravan.irt.changetracking.taggingrule.rest;

import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.changetracking.taggingrule.domain.ConditionTestManager;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.SuggestedObject;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.TaggingRuleDataExchangeService;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangesWithSuggestedAgentsResponse;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.service.UserService;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller to manage tagging rules.
 */
@Slf4j
@RestController
@AllArgsConstructor
@RequestMapping("/api/tagging-rule")
public class TaggingRuleController {
    /**
     * Supplies the organization id and the technical user id, looked up again inside each handler
     * rather than cached.
     */
    private final UserService userService;
    /**
     * Handles listing, creating, editing and deleting rules; the suggestion and test endpoints use
     * the condition manager instead.
     */
    private final TaggingRuleManagementService taggingRuleManagementService;
    /**
     * Serves both the suggested-objects lookup and the expression test.
     */
    private final ConditionTestManager conditionTestManager;
    /**
     * Builds export bytes and carries out the file transform and the import.
     */
    private final TaggingRuleDataExchangeService taggingRuleDataExchangeService;
    /**
     * the get mapping for tagging rules
     * @return response dto
     */
    @GetMapping
    public ResponseDto getAllTaggingRules() {
        log.info("GET /api/tagging-rule");
        // Every handler in this controller passes false as the batch-mode argument to its service.
        boolean batchMode = false;
        List<TaggingRule> taggingRules = taggingRuleManagementService.getAllTaggingRulesWithInitializedAgents(
                userService.retrieveOrganizationId(), batchMode
        );
        // True when the caller holds any of the three roles allowed on the create, import and edit
        // endpoints; callers without them still receive the list, only with weaker flags.
        boolean adminOrOperatorOrManager = AuthorizationUtils.isAuthorityGranted(
                "ROLE_IRTAdmin"
        ) || AuthorizationUtils.isAuthorityGranted(
                "ROLE_IRTOperator"
        ) || AuthorizationUtils.isAuthorityGranted(
                "ROLE_IRTManager"
        );
        // Operators are left out here, which matches the roles allowed on the delete endpoint.
        boolean adminOrManager = AuthorizationUtils.isAuthorityGranted(
                "ROLE_IRTAdmin"
        ) || AuthorizationUtils.isAuthorityGranted(
                "ROLE_IRTManager"
        );
        // Example: an operator gets (true, false), an admin or manager gets (true, true), and any
        // other caller gets (false, false).
        UserPermissions userPermissions = UserPermissions.initForTaggingRule(adminOrOperatorOrManager, adminOrManager);
        return ResponseDto.create().userPermissions(userPermissions).data(taggingRules);
    }
    /**
     * the post mapping for tagging rules
     * @return response dto
     */
    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto createTaggingRule(@RequestBody TaggingRuleRequest taggingRuleCreationRequest) {
        log.info("POST /api/tagging-rule/tagging-rule  Request body: ={}", taggingRuleCreationRequest);
        boolean batchMode = false;
        // Any result of the service call is ignored; the reply only echoes the tag name from the
        // request, so a null tag name gives "Tag null was successfully created."
        taggingRuleManagementService.createTaggingRule(
                taggingRuleCreationRequest,
                userService.retrieveCurrentUserTechnicalId(),
                userService.retrieveOrganizationId(),
                batchMode
        );
        return ResponseDto.create().message(String.format("Tag %s was successfully created.", taggingRuleCreationRequest.getTagName()));
    }
    /**
     * the post mapping getting suggested objects
     * @return response dto
     */
    @PostMapping(value = "/get-suggested-objects")
    public ResponseDto retrieveSuggestedObjects(@RequestBody TaggingRuleRequest taggingRuleRequest) {
        log.info("POST /api/tagging-rule/get-suggested-objects  Request body: ={}", taggingRuleRequest);
        boolean batchMode = false;
        // Unlike create and edit, this endpoint has no role restriction, so any caller who reaches
        // the controller can ask for suggestions.
        Set<SuggestedObject> suggestedObjects = conditionTestManager.retrieveSuggestedObjects(
                taggingRuleRequest,
                userService.retrieveOrganizationId(),
                batchMode
        );
        return ResponseDto.create().data(suggestedObjects);
    }
    /**
     * the post mapping to test expressions
     * @return response dto
     */
    @PostMapping("/test-expression")
    public ResponseDto testExpressions(@RequestBody ConditionTestRequest conditionTestRequest) {
        log.info("POST /api/tagging-rule/test-expression Request body: ={}", conditionTestRequest);
        // Whatever the manager returns for the test is passed through unchanged as the response
        // data, with no message; this endpoint also has no role restriction.
        return ResponseDto.create().data(conditionTestManager.testCondition(conditionTestRequest));
    }
    /**
     * the post mapping to export tagging rules
     * @return exported tagging rules as a JSON file
     */
    @PostMapping("/export")
    public byte[] exportTaggingRules(
            @RequestBody List<String> selectedTaggingRulesIds,
            HttpServletResponse httpServletResponse
    ) throws IOException {
        log.info("POST /api/tagging-rule/export Request body: ={}", selectedTaggingRulesIds);
        boolean batchMode = false;
        // The service returns the finished file content; the controller only names the file and
        // sets the headers.
        byte[] taggingRulesExport = taggingRuleDataExchangeService.prepareExport(
                selectedTaggingRulesIds,
                userService.retrieveOrganizationId(),
                batchMode
        );
        // FastDateFormat instances are thread-safe, so the cached one can serve concurrent
        // requests; the pattern gives eight date digits, a dash, then six 24-hour time digits in
        // the server's default time zone.
        String dateTimeString = FastDateFormat.getInstance("yyyyMMdd-HHmmss").format(new Date());
        // The char '-' joins as text because the left operand is already a String, giving a name
        // such as tagging-rules-export-YYYYMMDD-HHMMSS.json.
        String fileNameBuilder = "tagging-rules-export" + '-' + dateTimeString + ".json";
        // Both headers are added before the byte array is returned, so they are in place when
        // Spring writes the bytes as the body.
        httpServletResponse.addHeader("Content-Type", "application/json");
        // The quoted filename in an attachment disposition tells browsers to save the response as
        // a download.
        httpServletResponse.addHeader("Content-Disposition", "attachment; filename=\"" + fileNameBuilder + "\"");
        return taggingRulesExport;
    }

    /**
     * the post mapping to import tagging rules
     * @return response dto
     */
    @PostMapping("/import")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto importTaggingRules(@RequestBody List<TaggingRuleDataExchange> taggingRuleDataExchanges) {
        log.info("POST /api/tagging-rule/import");
        boolean batchMode = false;
        // The service builds the whole user-facing result message, and the controller returns it
        // as is.
        String resultMessage = taggingRuleDataExchangeService.importTaggingRules(
                taggingRuleDataExchanges, userService.retrieveCurrentUserTechnicalId(), userService.retrieveOrganizationId(), batchMode
        );
        return ResponseDto.create().message(resultMessage);
    }

    /**
     * the post mapping to transform to tagging rule data exchanges with suggested agents
     * @return response dto
     */
    @PostMapping("/transform/exchanges-with-suggested-agents")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto transformToTaggingRuleDataExchangesWithSuggestedAgents(@RequestPart("file") MultipartFile payload) throws IOException {
        log.info("POST /api/tagging-rule/transform/data-exchanges-with-suggested-agents");
        boolean batchMode = false;
        // getBytes reads the entire upload into memory and may throw IOException, which propagates
        // out of the handler.
        TaggingRuleDataExchangesWithSuggestedAgentsResponse taggingRuleDataExchangesWithSuggestedAgentsResponse =
                taggingRuleDataExchangeService.transformToTaggingRuleDataExchangesWithSuggestedAgents(
                        payload.getBytes(), userService.retrieveOrganizationId(), batchMode
                );
        return ResponseDto.create().data(taggingRuleDataExchangesWithSuggestedAgentsResponse);
    }
    /**
     * the put mapping to edit tagging rules
     * @return response dto
     */
    @PutMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto editTaggingRule(@RequestBody TaggingRuleRequest taggingRuleUpdateRequest) {
        log.info("PUT /api/tagging-rule  Request body: ={}", taggingRuleUpdateRequest);
        boolean batchMode = false;
        // Unlike creation, the updated rule that the service returns is sent back as data along
        // with the message.
        TaggingRule updatedTaggingRule = taggingRuleManagementService.editTaggingRule(
                taggingRuleUpdateRequest,
                userService.retrieveCurrentUserTechnicalId(),
                userService.retrieveOrganizationId(),
                batchMode
        );
        return ResponseDto.create()
                .message(String.format("Tag %s was successfully updated.", taggingRuleUpdateRequest.getTagName()))
                .data(updatedTaggingRule);
    }

    /**
     * the delete mapping to delete tagging rule
     */
    @DeleteMapping(value = "/{taggingRuleId}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public void deleteTaggingRule(@PathVariable String taggingRuleId) {
        log.info("DELETE /api/tagging-rule/{}", taggingRuleId);
        boolean batchMode = false;
        // The organization id is passed along with the rule id; the method returns void, so the
        // response has no body.
        taggingRuleManagementService.deleteTaggingRule(taggingRuleId, userService.retrieveOrganizationId(), batchMode);
    }
}
