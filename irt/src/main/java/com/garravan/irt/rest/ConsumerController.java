/*
 * Serves REST endpoints under /api/consumer for listing, reading, creating, updating and deleting
 * consumers, for testing a consumer condition against an agent, and for triggering an alert check
 * on one consumer. Each handler passes the organization id from UserService to ConsumerService
 * along with its own input, then wraps the result or a message in ResponseDto. Create, update,
 * delete and the condition test require ROLE_IRTAdmin through @Secured. The two list endpoints
 * instead report whether that role is granted through the editable flag, and the single read and
 * the alert check carry no role annotation.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CreateConsumerRequest;
import com.garravan.irt.common.dto.request.TestConsumerConditionRequest;
import com.garravan.irt.common.dto.request.UpdateConsumerRequest;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.supporttool.ConsumerService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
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
@RequestMapping("/api/consumer")
public class ConsumerController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(ConsumerController.class);

    private final ConsumerService consumerService;
    private final UserService userService;

    @GetMapping(produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllConsumersWithAgentInfo() {
        log.info("GET /api/consumer");
        List<Consumer> consumers = consumerService.getAllWithAgentInfo(userService.retrieveOrganizationId());
        log.info("GET /api/consumer successfully finished: {}", consumers);
        // editable reflects only the admin role, which is the role the write endpoints require. It
        // therefore tells the client whether those write calls would pass their @Secured check.
        return ResponseDto.create()
            .data(consumers)
            .editable(AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin"));
    }

    @GetMapping(path = "/{id}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConsumerById(@PathVariable("id") String id) {
        log.info("GET /api/consumer/{}", id);
        // The lookup uses both the path id and the organization id. Unlike the two list endpoints,
        // no editable flag is added here.
        Consumer consumer = consumerService.getByIdAndOrganizationId(id, userService.retrieveOrganizationId());
        log.info("GET /api/consumer/{} successfully finished", id);
        return ResponseDto.create().data(consumer);
    }

    @PostMapping(produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured("ROLE_IRTAdmin")
    public ResponseDto createConsumer(@RequestBody CreateConsumerRequest createConsumerRequest) throws LicenseException {
        log.info("POST /api/consumer {}", createConsumerRequest);
        // A LicenseException thrown by the service is not caught here; it leaves the handler, as
        // the throws clause declares.
        Consumer consumer = consumerService.createConsumer(createConsumerRequest, userService.retrieveOrganizationId());
        log.info("POST /api/consumer {} successfully finished: {}", createConsumerRequest, consumer);
        // The message uses the consumer name and agent system id from the request, not values read
        // back from the created consumer. That consumer is returned separately as data.
        return ResponseDto.create()
            .message(String.format(
                "Consumer %s was successfully created for agent %s",
                createConsumerRequest.getConsumerName(),
                createConsumerRequest.getAgentSystemId()
            ))
            .data(consumer);
    }

    @PutMapping(produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured("ROLE_IRTAdmin")
    public ResponseDto updateConsumer(@RequestBody UpdateConsumerRequest updateConsumerRequest) {
        log.info("PUT /api/consumer {}", updateConsumerRequest);
        Consumer consumer = consumerService.updateConsumer(updateConsumerRequest, userService.retrieveOrganizationId());
        log.info("PUT /api/consumer {} successfully finished: {}", updateConsumerRequest, consumer);
        // The name in the message comes from the request body, so it shows what the client sent.
        return ResponseDto.create()
            .message(String.format("Consumer %s was successfully updated", updateConsumerRequest.getConsumerName()))
            .data(consumer);
    }

    @DeleteMapping(path = "/{consumerId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured("ROLE_IRTAdmin")
    public ResponseDto deleteConsumerById(@PathVariable("consumerId") String consumerId) {
        log.info("DELETE /api/consumer/{}", consumerId);
        // Nothing is read back from the call; the success message is returned whenever deleteById
        // completes without throwing.
        consumerService.deleteById(consumerId, userService.retrieveOrganizationId());
        log.info("DELETE /api/consumer/{} successfully finished", consumerId);
        return ResponseDto.create()
            .message("Consumer was successfully deleted");
    }

    @PostMapping(path = "/test-condition", consumes = "application/json;charset=UTF-8", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured("ROLE_IRTAdmin")
    public ResponseDto testConsumerCondition(@RequestBody TestConsumerConditionRequest testConsumerConditionRequest) {
        log.debug("POST /api/consumer/test-condition. Request body: {}", testConsumerConditionRequest);
        // Only the condition and the agent id are taken from the request body. The call returns
        // nothing, so success here means only that it finished without an exception.
        consumerService.testConsumerCondition(testConsumerConditionRequest.getCondition(), testConsumerConditionRequest.getAgentId(), userService.retrieveOrganizationId());
        log.debug("POST /api/consumer/test-condition successfully finished");
        return ResponseDto.create()
            .message("Test request completed successfully");
    }

    @GetMapping(path = "/agent-system-id/{agentSystemId}", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getConsumersByAgentSystemId(@PathVariable("agentSystemId") String agentSystemId) {
        log.info("GET /api/consumer/agent-system-id/{}", agentSystemId);
        List<Consumer> consumers = consumerService.getByAgentSystemId(agentSystemId, userService.retrieveOrganizationId());
        log.info("GET /api/consumer/agent-system-id/{}  successfully finished: {}", agentSystemId, consumers);
        // Uses the same editable rule as the full list, applied here to the consumers looked up by
        // agent system id within the organization.
        return ResponseDto.create()
            .data(consumers)
            .editable(AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin"));
    }

    @GetMapping(path = "/{consumerId}/check-alerts", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto checkAndPollAlertsByConsumer(@PathVariable("consumerId") String consumerId) throws LicenseException {
        log.info("GET /api/consumer/{}/alert-polling", consumerId);
        int foundAlertsCount = consumerService.checkAndPollAlertsByConsumer(consumerId, userService.retrieveOrganizationId());
        // A count of zero gets the short message. Any other count goes into the longer one; for
        // example, 4 gives "4 alerts were found on the chosen consumer. ...". The count is
        // returned synchronously, while the message says that email and webhook handling run
        // asynchronously when configured.
        if (foundAlertsCount == 0) {
            return ResponseDto.create()
                .message("New alerts were not found");
        }
        return ResponseDto.create()
            .message(
                String.format(
                    "%d alerts were found on the chosen consumer. " +
                        "They will checked and registered if needs, " +
                        "external integration part (email sending, webhook triggering) will be processed asynchronously if it's configured",
                    foundAlertsCount
                )
            );
    }


    /**
     * Both fields are final, so this constructor is the only place they are set.
     */
    public ConsumerController(final ConsumerService consumerService, final UserService userService) {
        this.consumerService = consumerService;
        this.userService = userService;
    }
}
