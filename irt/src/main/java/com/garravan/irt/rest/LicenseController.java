/*
 * Exposes the license REST endpoints under /api/license, each scoped to the caller's organization.
 * Every handler first resolves the organization ID through UserService. It then hands the work to
 * LicensePersistenceService and wraps the outcome in a ResponseDto, either as a fixed success
 * message or as the license data. Only the read endpoint also uses LicenseService, to compute
 * validity before the license is returned. The persistence service does all reads and writes; this
 * class holds no state of its own.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.RequestObjectLicenseDto;
import com.garravan.irt.common.model.license.IrtLicense;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.LicensePersistenceService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping(value = "/api/license")
public class LicenseController {

    /**
     * Final fields are filled by the Lombok-generated constructor, which Spring uses for
     * injection.
     */
    private final LicensePersistenceService licensePersistenceService;
    private final LicenseService licenseService;
    private final UserService userService;

    @PostMapping(path = "/request-object-licenses", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured({ "ROLE_IRTAdmin", "ROLE_IRTLicenseRequester" })
    public ResponseDto requestObjectLicenses(@RequestBody List<RequestObjectLicenseDto> requestObjectLicenseDtoList) {
        log.debug("POST /api/license/request-object-licenses. Request body: {}", requestObjectLicenseDtoList);
        // The whole list goes to the persistence service in one call, together with the caller's
        // organization ID.
        licensePersistenceService.requestObjectLicenses(requestObjectLicenseDtoList, userService.retrieveOrganizationId());
        return ResponseDto.create().message("Object Licenses were successfully added");
    }

    @PostMapping(value = "/sync", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto syncLicense(@RequestBody(required = false) String licenseId) {
        log.debug("POST /api/license/sync");
        licensePersistenceService.syncLicense(licenseId, userService.retrieveOrganizationId(), true);
        return ResponseDto.create().message("License has been synchronized");
    }

    @PostMapping(value = "/save-product-license", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto saveProductLicense(@RequestBody ProductLicense productLicense) {
        log.debug("POST /api/license/save-product-license");
        licensePersistenceService.saveProductLicenseByModel(productLicense, userService.retrieveOrganizationId());
        return ResponseDto.create().message("License has been saved");
    }

    @GetMapping(produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLicense() {
        log.debug("GET /api/license");
        // The license is looked up by the caller's organization, not by an ID from the request.
        IrtLicense irtLicense = licensePersistenceService.getIrtLicenseByOrganizationId(
                userService.retrieveOrganizationId(), true, false
        );
        // Validity is computed before stubbing, so validateLicense sees the license ID and secret
        // key as they were loaded.
        irtLicense.setValid(licenseService.validateLicense(irtLicense));
        // Stubbing runs after validation and before the object goes into the response.
        irtLicense.stubLicenseIdAndSecretKey();
        return ResponseDto.create().data(irtLicense);
    }
}
