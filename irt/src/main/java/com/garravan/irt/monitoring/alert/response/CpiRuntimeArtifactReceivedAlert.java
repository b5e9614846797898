/*
 * Wraps one deployed runtime artifact that carries error information as a received alert, and
 * copies it into an Alert with CpiAlertMetadata. The artifact-error setter caches a simplified
 * error text and must be called before enrichAlertModel or calculateErrorHash, because neither
 * checks the error information for null. The id and the hash both depend on the deployment time,
 * while the alert time is the time this object was created.
 */
package com.garravan.irt.monitoring.alert.response;

import com.garravan.commons.HashBuilder;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContentErrorInformation;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;

import java.util.Calendar;
import java.util.Date;

public class CpiRuntimeArtifactReceivedAlert extends ReceivedAlert {

    private IntegrationContent cpiRuntimeArtifact;
    private IntegrationContentErrorInformation cpiRuntimeArtifactErrorInformation;
    private String relatedIntegrationObjectId;
    private String integrationPackageTechnicalName;

    private String simplifiedErrorMessage;

    /**
     * The alert time is the creation time, not the deployment time, so two objects for the same
     * deployment differ in alert time and weekday but share an id.
     */
    public CpiRuntimeArtifactReceivedAlert(IntegrationContent cpiRuntimeArtifact) {
        this.cpiRuntimeArtifact = cpiRuntimeArtifact;

        //should be new date on each creation of current entity
        this.alertTime = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setTime(this.alertTime);

        this.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    }

    @Override
    public String getId() {
        // Artifact id plus formatted deployment time: the id stays the same until the artifact is
        // deployed again. A null deployedOn is not handled here.
        return String.format("%s-%s", cpiRuntimeArtifact.getId(), ID_DATE_FORMAT.format(cpiRuntimeArtifact.getDeployedOn()));
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.CPI_RUNTIME_ARTIFACT_ALERT;
    }

    public void setCpiRuntimeArtifactErrorInformation(IntegrationContentErrorInformation cpiRuntimeArtifactErrorInformation) {
        this.cpiRuntimeArtifactErrorInformation = cpiRuntimeArtifactErrorInformation;
        // The argument must not be null, because its message is read right away.
        this.simplifiedErrorMessage = simplifyErrorText(cpiRuntimeArtifactErrorInformation.getErrorMessage());
    }

    @Override
    public void enrichAlertModel(Alert alert) {
        enrichAlertModelCommon(alert);

        alert.setAlertType(AlertType.CPI_SCENARIO_ALERT);

        CpiAlertMetadata cpiAlertMetadata = new CpiAlertMetadata();
        alert.setAlertMetadata(cpiAlertMetadata);
        cpiAlertMetadata.setParentAlert(alert);

        // Copies the type that was just set on the alert, CPI_SCENARIO_ALERT.
        cpiAlertMetadata.setAlertType(alert.getAlertType());
        cpiAlertMetadata.setOrganizationId(alert.getOrganizationId());
        cpiAlertMetadata.setAlertId(alert.getId());
        cpiAlertMetadata.setErrorMessage(cpiRuntimeArtifactErrorInformation.getErrorMessage());
        cpiAlertMetadata.setSimplifiedErrorMessage(simplifiedErrorMessage);
        cpiAlertMetadata.setErrorHash(errorHash);

        // Scenario metadata is always attached here, unlike the message alert, because the
        // artifact is this alert's subject.
        cpiAlertMetadata.setScenarioMetadata(
            new CpiAlertMetadata.ScenarioMetadata(
                cpiRuntimeArtifact.getId(),
                cpiRuntimeArtifact.getVersion(),
                integrationPackageTechnicalName,
                relatedIntegrationObjectId
            )
        );
    }

    public String calculateErrorHash() {
        // Includes who deployed the artifact and deployedOn in milliseconds, so the same artifact
        // failing with the same text after a redeployment gets a new hash. A null simplified text
        // appears as "null".
        String sourceString = String.format("%s;%s;%s;%s;%d",
            this.cpiRuntimeArtifact.getId(),
            this.cpiRuntimeArtifact.getName(),
            this.cpiRuntimeArtifact.getDeployedBy(),
            simplifiedErrorMessage,
            this.cpiRuntimeArtifact.getDeployedOn().getTime()
        );
        return HashBuilder.init()
            .append(sourceString)
            .build();
    }

    public IntegrationContent getCpiRuntimeArtifact() {
        return cpiRuntimeArtifact;
    }

    public IntegrationContentErrorInformation getCpiRuntimeArtifactErrorInformation() {
        return cpiRuntimeArtifactErrorInformation;
    }

    public String getRelatedIntegrationObjectId() {
        return relatedIntegrationObjectId;
    }

    public String getIntegrationPackageTechnicalName() {
        return integrationPackageTechnicalName;
    }

    public String getSimplifiedErrorMessage() {
        return simplifiedErrorMessage;
    }

    public void setRelatedIntegrationObjectId(final String relatedIntegrationObjectId) {
        this.relatedIntegrationObjectId = relatedIntegrationObjectId;
    }

    public void setIntegrationPackageTechnicalName(final String integrationPackageTechnicalName) {
        this.integrationPackageTechnicalName = integrationPackageTechnicalName;
    }
}
