/*
 * Handles naming convention rules for one agent: uploading a rules CSV, serving a sample CSV for
 * the agent's platform, and exporting the stored rules as a CSV. An upload first resolves the
 * agent and the object types its platform supports. It then parses the file into rows limited to
 * those types, deletes the agent's earlier rules, and rejects any rule name that already exists as
 * a tag in the organization. Finally it stores the rules with new tags and uses them to tag
 * tracked objects. The rules CSV text that the link service stores is what the export later reads
 * back.
 */
package com.garravan.irt.devops.namingvalidation.service;

import com.garravan.irt.common.facade.AgentServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRowCreator;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRulesCsvRowsWithCsvFile;
import com.garravan.irt.devops.namingvalidation.dto.NamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.exceptions.CsvException;
import com.opencsv.exceptions.CsvValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean whose collaborators are all injected through the constructor and never
 * reassigned, so one instance can serve concurrent requests.
 */
@Service
public class NamingConventionRulesService {

    private static final Logger log = LoggerFactory.getLogger(NamingConventionRulesService.class);

    /**
     * Deletes an agent's existing rules before new ones are stored.
     */
    private final NamingConventionRulesCleanupService namingConventionRulesCleanUpService;
    /**
     * Persists rules together with their tags, and applies them to tracked objects.
     */
    private final NamingConventionRulesLinkService namingConventionRulesLinkService;
    private final AgentServiceFacade agentServiceFacade;
    private final TagDao tagDao;
    private final NamingConventionRulesDao namingConventionRulesDao;

    /**
     * Runs the whole upload in one transaction. NamingConventionRulesException is unchecked,
     * because retrieveSamplePathPerAgent throws it without declaring it, so under Spring's default
     * rule it rolls back the earlier cleanup; the checked IOException and CsvException do not
     * trigger that rollback by default.
     */
    @Transactional
    public NamingConventionRulesResponse upload(
            MultipartFile file,
            String organizationId,
            String agentId
    ) throws IOException, CsvException, NamingConventionRulesException, ExecutionException, InterruptedException {
        log.debug("start upload of namingConventionRules --");
        // Every lookup and write in the upload uses this same non-batch flag.
        var batchMode = false;
        // A null agent for this id and organization stops the upload before anything is parsed or
        // deleted.
        var agent = Optional.ofNullable(agentServiceFacade.getById(agentId, organizationId, batchMode))
                .orElseThrow(() -> new NamingConventionRulesException("AgentId is missing."));

        // An empty set means the agent's platform has no rule-capable object types, so there is
        // nothing a CSV row could validly target.
        var supportedObjectTypesByAgent = TrackedObjectType.getObjectTypesSupportedForNamingConventionRules(agent.getPlatform());
        if (supportedObjectTypesByAgent.isEmpty()) {
            throw new NamingConventionRulesException("Naming convention rules are not supported for this platform :");
        }

        // The creator holds the supported types, and the same set is read back from it below when
        // tagging.
        var namingConventionRuleCsvRowCreator = new NamingConventionRuleCsvRowCreator(supportedObjectTypesByAgent);
        // Parsing, cleanup, the duplicate-name check and rule creation all finish here before any
        // tracked object is tagged.
        var namingConventionRulesCsvRowsLinkedWithTags = createNamingConventionRulesLinkedWithTags(file, organizationId, agent, namingConventionRuleCsvRowCreator, batchMode);

        var tagTrackedObjects = namingConventionRulesLinkService.tagTrackedObjects(
                namingConventionRulesCsvRowsLinkedWithTags,
                namingConventionRuleCsvRowCreator.getSupportedObjectTypesByPlatform(),
                organizationId,
                agent,
                batchMode
        );
        log.debug("finish upload of namingConventionRules --");
        return tagTrackedObjects;
    }

    /**
     * Returns the persisted rule rows. The order of steps matters: the file is parsed before the
     * old rules are deleted, so a malformed CSV throws while the agent's existing rules are still
     * untouched.
     */
    private List<NamingConventionRuleCsvRow> createNamingConventionRulesLinkedWithTags(
            MultipartFile file,
            String organizationId,
            Agent agent,
            NamingConventionRuleCsvRowCreator namingConventionRuleCsvRowCreator,
            boolean batchMode) throws CsvValidationException, IOException {
        NamingConventionRulesCsvRowsWithCsvFile namingConventionRulesCsvRowsWithCsvFile = namingConventionRuleCsvRowCreator.createNamingConventionRulesCsvRowsWithCsv(
                file,
                agent
        );

        // Clearing old rules comes before the tag-name check, so tags created by a previous upload
        // for this agent are presumably gone and do not count as clashes; a clash thrown below
        // rolls this deletion back.
        namingConventionRulesCleanUpService.cleanupNamingConventionRules(agent.getId(), organizationId, batchMode);

        // Collecting into a set means two rows with the same name produce a single lookup name.
        Set<String> tagNames = namingConventionRulesCsvRowsWithCsvFile.getNamingConventionRulesCsvRows().stream().map(NamingConventionRuleCsvRow::getName).collect(Collectors.toSet());
        var tags = tagDao.selectByNamesAndOrganizationId(tagNames, organizationId, batchMode);
        // Any existing tag with a rule's name aborts the whole upload, and the message lists the
        // clashing tags.
        if (!tags.isEmpty()) {
            log.error("There are already tag names defined with such names :{}", tags);
            throw new NamingConventionRulesException("There are already tag names defined with such names :" + tags);
        }

        return namingConventionRulesLinkService.createNamingConventionRulesWithTags(organizationId, agent.getId(), namingConventionRulesCsvRowsWithCsvFile, batchMode);
    }

    /**
     * Returns the sample CSV for the agent's platform as raw bytes, copied one byte at a time. If
     * the classpath entry is missing, the stream is null and the result is an empty array rather
     * than an error.
     */
    public byte[] createNamingConventionRulesSample(Agent agent) throws IOException {
        var byteArrayOutputStream = new ByteArrayOutputStream();
        // The path is resolved before the stream opens, so an unsupported platform throws here and
        // never reaches the copy loop.
        try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(retrieveSamplePathPerAgent(agent))) {
            if (inputStream != null) {
                int nRead;
                while ((nRead = inputStream.read()) != -1) {
                    byteArrayOutputStream.write(nRead);
                }
            }
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Maps the platform to a classpath CSV location. Platforms other than CPI, PRO and
     * API_MANAGEMENT fall to the default branch and raise an exception naming the agent's system
     * id.
     */
    private String retrieveSamplePathPerAgent(Agent agent) {
        String pathOfSample;
        switch (agent.getPlatform()) {
            case CPI -> pathOfSample = "namingconventionrulesdata/cpi/cpinamingconventionrulessample.csv";
            case PRO -> pathOfSample = "namingconventionrulesdata/pro/pronamingconventionrulessample.csv";
            case API_MANAGEMENT -> pathOfSample = "namingconventionrulesdata/apiMgmt/apimgmtnamingconventionrulessample.csv";
            default -> pathOfSample = "";
        }

        if (StringUtils.isEmpty(pathOfSample)) {
            throw new NamingConventionRulesException("There is no eligible sample for agent " + agent.getSystemId());
        }
        return pathOfSample;
    }

    /**
     * Rebuilds the stored rules for download: it writes a fixed header line, then each stored
     * record rejoined with semicolons, using the platform line separator and encoding the result
     * as UTF-8.
     */
    public byte[] createExistingRulesFile(Agent agent, boolean batchMode) throws IOException, CsvValidationException {
        var namingConventionRules = namingConventionRulesDao.getByAgentId(agent.getId(), batchMode);
        var rulesBuilder = new StringBuilder();
        // The stored text is parsed with ';' as the separator and '|' as the escape character, so
        // '|' sequences in stored fields are consumed during reading.
        try (var reader = new CSVReaderBuilder(new StringReader(namingConventionRules.getRulesCsv()))
                .withCSVParser(
                        new CSVParserBuilder()
                                .withEscapeChar('|')
                                .withSeparator(';')
                                .build()
                )
                .build()) {
            // The header is always written, so an agent whose stored CSV is empty still receives a
            // one-line file.
            var headerRow = "Tag;Object type;Name key 1;Name key 2;Name key 3;Name key 4;Name key 5;Name key 6";
            rulesBuilder.append(headerRow).append(System.lineSeparator());

            String[] csvRecord;
            while ((csvRecord = reader.readNext()) != null) {
                // Fields are rejoined without any quoting, so a field that itself contains ';'
                // comes out as extra columns.
                var csvEntry = String.join(";", csvRecord);
                // Removes every occurrence of the system-id prefix in the line. For example, with
                // system id S1, "S1:OrderTag;IFLOW;Order" becomes "OrderTag;IFLOW;Order".
                csvEntry = csvEntry.replace(agent.getSystemId() + ":", "");
                rulesBuilder.append(csvEntry).append(System.lineSeparator());
            }
        }

        return rulesBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    public NamingConventionRulesService(
            final NamingConventionRulesCleanupService namingConventionRulesCleanUpService,
            final NamingConventionRulesLinkService namingConventionRulesLinkService,
            final AgentServiceFacade agentServiceFacade,
            final TagDao tagDao,
            final NamingConventionRulesDao namingConventionRulesDao
    ) {
        this.namingConventionRulesCleanUpService = namingConventionRulesCleanUpService;
        this.namingConventionRulesLinkService = namingConventionRulesLinkService;
        this.agentServiceFacade = agentServiceFacade;
        this.tagDao = tagDao;
        this.namingConventionRulesDao = namingConventionRulesDao;
    }
}
