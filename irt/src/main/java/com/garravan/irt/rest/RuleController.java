/*
 * Serves REST endpoints under /api/rule that create, update, read and delete rules for the
 * caller's organization, plus dry-run endpoints that check a rule's XPath against test XML and try
 * out its email or HTTP integrations. Each handler gets the organization id from UserService and
 * passes it to the services, so lookups and writes are made within that organization. Create and
 * update first create any new email integrations the request carries, add their ids to the
 * request's id list, and then hand the rule and ids to RuleService. The test endpoints build a
 * Rule from the request body and pass it to the evaluator or the integration processor without
 * calling RuleService. Handlers wrap their result in a ResponseDto with status 200, and only the
 * XPath test catches any exceptions.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.request.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.dto.response.RuleEvaluationResponse;
import com.garravan.irt.common.dto.structmapper.RuleStructMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.handler.ExternalIntegrationProcessor;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.ExternalIntegrationService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.supporttool.ConsumerService;
import com.garravan.irt.service.supporttool.RuleService;
import com.garravan.irt.service.supporttool.XPathEvaluator;
import com.garravan.irt.service.supporttool.exception.CpiAttachmentParsingException;
import com.garravan.irt.service.supporttool.exception.XPathEvalException;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/rule")
public class RuleController {

    private static final Logger log = LoggerFactory.getLogger(RuleController.class);

    private final RuleService ruleService;
    private final ConsumerService consumerService;
    private final UserService userService;
    private final ExternalIntegrationService externalIntegrationService;
    private final ExternalIntegrationProcessor externalIntegrationProcessor;
    /**
     * Base URL from the report.url property, passed to XPathEvaluator when the test-rule-message
     * endpoint builds a subject and message.
     */
    private final String serverUrl;

    public RuleController(
        RuleService ruleService,
        ConsumerService consumerService,
        UserService userService,
        ExternalIntegrationService externalIntegrationService,
        ExternalIntegrationProcessor externalIntegrationProcessor,
        @Value("${report.url}") String serverUrl
    ) {
        this.ruleService = ruleService;
        this.consumerService = consumerService;
        this.userService = userService;
        this.externalIntegrationService = externalIntegrationService;
        this.externalIntegrationProcessor = externalIntegrationProcessor;
        this.serverUrl = serverUrl;
    }

    /**
     * Saves a new rule with the existing integrations it selects plus any new email integrations
     * described inline in the request, and returns the mapped Rule object.
     */
    @PostMapping(
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createRule(@RequestBody CreateRuleRequest createRuleRequest) {
        log.info("POST /api/rule {}", createRuleRequest);
        String organizationId = userService.retrieveOrganizationId();
        Rule rule = RuleStructMapper.INSTANCE.transformCreateRuleRequestToRule(createRuleRequest);
        // The request's own list is extended in place: with ids [a] and two new email integrations
        // created as x and y, RuleService receives [a, x, y].
        List<String> externalIntegrationIds = createRuleRequest.getExternalIntegrationIds();
        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : createRuleRequest.getNewEmailExternalIntegrations()) {
            // Each new email integration is created, with the current user's name, before the rule
            // itself, because RuleService needs its id.
            ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
                createExternalIntegrationRequest, organizationId, userService.retrieveCurrentUserName()
            );
            externalIntegrationIds.add(externalIntegration.getId());
        }
        ruleService.createRule(rule, externalIntegrationIds, organizationId);
        log.info("POST /api/rule {} successfully finished", createRuleRequest);
        return ResponseDto.create().message("Rule was successfully created").data(rule);
    }

    /**
     * Same flow as createRule, but maps an UpdateRuleRequest and calls RuleService.updateRule, so
     * new email integrations are created before the rule is updated.
     */
    @PutMapping(
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateRule(@RequestBody UpdateRuleRequest updateRuleRequest) {
        log.info("PUT /api/rule {}", updateRuleRequest);
        String organizationId = userService.retrieveOrganizationId();
        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(updateRuleRequest);
        List<String> externalIntegrationIds = updateRuleRequest.getExternalIntegrationIds();
        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : updateRuleRequest.getNewEmailExternalIntegrations()) {
            ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
                createExternalIntegrationRequest, organizationId, userService.retrieveCurrentUserName()
            );
            externalIntegrationIds.add(externalIntegration.getId());
        }
        ruleService.updateRule(rule, externalIntegrationIds, organizationId);
        log.info("PUT /api/rule successfully finished: {}", rule);
        return ResponseDto.create().message("Rule was successfully updated").data(rule);
    }

    /**
     * Evaluates the rule's XPath against its own test XML and reports whether it matched, with the
     * built subject and message on success or an error text on failure.
     */
    @PostMapping(
        path = "/test-rule-message",
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleMessage(@RequestBody Rule rule) {
        log.info("POST /api/rule/test-rule-message {}", rule);
        RuleEvaluationResponse ruleEvaluationResponse = new RuleEvaluationResponse();
        // The consumer is looked up within the caller's organization, and its agent id is passed
        // to the evaluator when the subject and message are built.
        Consumer consumer = consumerService.getByIdAndOrganizationId(rule.getConsumerId(), userService.retrieveOrganizationId());
        try {
            // A 1000-character expression is accepted and a 1001-character one is rejected; this
            // ApplicationException is not one of the exceptions caught below, so it leaves the
            // method instead of becoming a status=false result.
            if (rule.getXpath().length() > 1000) {
                throw new ApplicationException("XPath expression should be less or equal to 1000 characters");
            }
            XPathEvaluator xPathEvaluator = new XPathEvaluator();
            XPathEvaluator.ConversionResult conversionResult = xPathEvaluator.buildSubjectAndMessage(
                rule, rule.getTestXml(), this.serverUrl, consumer.getAgentId()
            );
            // The status mirrors the evaluation result, so the client can tell a non-matching
            // XPath from one that matched.
            ruleEvaluationResponse.setStatus(conversionResult.isConversionSuccessful());
            if (conversionResult.isConversionSuccessful()) {
                ruleEvaluationResponse.setSubject(conversionResult.getSubject());
                ruleEvaluationResponse.setMessage(conversionResult.getMessage());
            } else {
                ruleEvaluationResponse.setErrorMessage(String.format("Test XML doesn't match by %s", rule.getXpath()));
            }
        } catch (XPathEvalException | CpiAttachmentParsingException e) {
            ruleEvaluationResponse.setStatus(false);
            ruleEvaluationResponse.setErrorMessage(e.getMessage());
        }
        log.info("POST /api/rule/test-rule-message {} successfully finished", ruleEvaluationResponse);
        return ResponseDto.create().data(ruleEvaluationResponse);
    }

    /**
     * Runs a trial send through the rule's email integrations, both the existing ones selected by
     * id and new ones described in the request, and returns one result per integration from the
     * processor.
     */
    @PostMapping(
        path = "/test-email-integration",
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleEmailIntegration(@RequestBody UpdateRuleRequest testEmailIntegrationRequest) throws Exception {
        log.info("POST /api/rule/test-email-integration {}", testEmailIntegrationRequest);
        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(testEmailIntegrationRequest);
        Consumer consumer = consumerService.getByIdAndOrganizationId(rule.getConsumerId(), userService.retrieveOrganizationId());
        // The search is scoped to the consumer's organization, and that consumer was itself found
        // within the caller's organization.
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(
            consumer.getOrganizationId()
        );
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.EMAIL);
        externalIntegrationSearchCriteria.setExternalIntegrationIds(testEmailIntegrationRequest.getExternalIntegrationIds());
        // Only integrations of type EMAIL whose ids the request lists are loaded onto the rule.
        rule.setExternalIntegrations(externalIntegrationService.searchByCriteria(externalIntegrationSearchCriteria));

        for (CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest : testEmailIntegrationRequest.getNewEmailExternalIntegrations()) {
            // New integrations are built with initExternalIntegration, not with the
            // createExternalIntegration call that create and update use.
            ExternalIntegration externalIntegration = externalIntegrationService.initExternalIntegration(
                createExternalIntegrationRequest, consumer.getOrganizationId(), userService.retrieveCurrentUserName()
            );
            // Appends to the list that searchByCriteria returned, so that list must accept
            // additions.
            rule.getExternalIntegrations().add(externalIntegration);
        }

        List<Alert.ExternalIntegrationResult> results = externalIntegrationProcessor.testIntegrations(
            rule, consumer, ExternalIntegrationType.EMAIL
        );
        log.info("POST /api/rule/test-email-integration finished, results: {}", results);
        return ResponseDto.create().data(results);
    }

    /**
     * HTTP counterpart of the email test; unlike it, this one only uses existing integrations
     * selected by id and ignores any new integrations in the request.
     */
    @PostMapping(
        path = "/test-https-integration",
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testRuleHttpsIntegration(@RequestBody UpdateRuleRequest testHttpsIntegrationRequest) throws Exception {
        log.info("POST /api/rule/test-https-integration {}", testHttpsIntegrationRequest);
        Rule rule = RuleStructMapper.INSTANCE.transformUpdateRuleRequestToRule(testHttpsIntegrationRequest);
        Consumer consumer = consumerService.getByIdAndOrganizationId(rule.getConsumerId(), userService.retrieveOrganizationId());
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria = new ExternalIntegrationSearchCriteria(
            consumer.getOrganizationId()
        );
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.HTTP);
        externalIntegrationSearchCriteria.setExternalIntegrationIds(testHttpsIntegrationRequest.getExternalIntegrationIds());
        // Uses the two-argument searchByCriteria overload with false, unlike the single-argument
        // call in the email test.
        rule.setExternalIntegrations(externalIntegrationService.searchByCriteria(externalIntegrationSearchCriteria, false));

        List<Alert.ExternalIntegrationResult> results = externalIntegrationProcessor.testIntegrations(
            rule, consumer, ExternalIntegrationType.HTTP
        );
        log.info("POST /api/rule/test-https-integration finished, results: {}", results);
        return ResponseDto.create().data(results);
    }

    /**
     * Takes the raw request body as a test XML string and returns an XPath expression suggested
     * for it by XPathEvaluator.
     */
    @PostMapping(
        path = "/suggest-xpath-expression",
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createSuggestedXPath(@RequestBody String testXml) {
        // The XML body is left out of the log line, unlike the other handlers, which log their
        // request.
        log.info("POST /api/rule/suggest-xpath-expression");
        XPathEvaluator xPathEvaluator = new XPathEvaluator();
        String suggestedXPathExpression = xPathEvaluator.suggestXPathExpression(testXml);
        log.info("POST /api/rule/suggest-xpath-expression successfully finished: {}", suggestedXPathExpression);
        return ResponseDto.create().data(suggestedXPathExpression);
    }

    @GetMapping(
        path = "/{ruleId}",
        produces = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRuleById(@PathVariable("ruleId") String ruleId) {
        log.info("GET /api/rule/{}", ruleId);
        // The rule is read with the caller's organization id, so ids are resolved within that
        // organization.
        Rule rule = ruleService.getRuleById(ruleId, userService.retrieveOrganizationId());
        log.info("GET /api/rule/{} successfully finished: {}", ruleId, rule);
        return ResponseDto.create().data(rule);
    }

    /**
     * Returns the example test XML documents for a platform, keyed by Rule.TestXmlType.
     */
    @GetMapping(
        path = "/test-xml-examples/{platform}",
        produces = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTestXmlExamples(@PathVariable("platform") Platform platform) {
        // Spring converts the path segment to a Platform constant before this runs; a segment that
        // matches no constant fails conversion and the method is not called.
        log.info("GET /api/rule/test-xml-examples/{}", platform);
        Map<Rule.TestXmlType, String> testXmlExamples = ruleService.getTestXmlExamples(platform);
        // Only the map keys are logged, not the XML bodies.
        log.info("GET /api/rule/test-xml-examples/{} successfully finished: {}", platform, testXmlExamples.keySet());
        return ResponseDto.create().data(testXmlExamples);
    }

    @DeleteMapping(
        path = "/{ruleId}",
        produces = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteRuleById(@PathVariable("ruleId") String ruleId) {
        log.info("DELETE /api/rule/{}", ruleId);
        // Deletion is scoped to the caller's organization in the same way as the lookup in
        // getRuleById.
        ruleService.deleteById(ruleId, userService.retrieveOrganizationId());
        // Logged at debug level, unlike the other completion messages, which use info.
        log.debug("DELETE /api/rule/{} successfully finished", ruleId);
        return ResponseDto.create().message("Rule was successfully deleted");
    }

    @GetMapping(
        path = "/consumer-id/{consumerId}",
        produces = "application/json;charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRulesByConsumerId(@PathVariable("consumerId") String consumerId) {
        log.info("GET /api/rule/consumer-id/{}", consumerId);
        // Lists the rules of one consumer within the caller's organization.
        List<Rule> rules = ruleService.getRulesByConsumerId(consumerId, userService.retrieveOrganizationId());
        log.info("GET /api/rule/consumer-id/{} successfully finished", consumerId);
        return ResponseDto.create().data(rules);
    }

}
