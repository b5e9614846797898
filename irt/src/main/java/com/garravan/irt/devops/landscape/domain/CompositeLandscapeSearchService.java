/*
 * Loads composite landscapes by grouping plain landscapes that share a composite landscape id and
 * building one CompositeLandscape per group. Lookup by id validates both ids, runs one DAO search,
 * and yields empty when nothing matches; the throwing variant delegates to it. Search builds
 * criteria from the request, groups the results, drops groups whose model cannot be built, and
 * then applies the agent and tag filters in memory.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.exception.ModelValidationException;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.devops.landscape.dto.request.SearchCompositeLandscapesRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DomainService
@RequiredArgsConstructor
public class CompositeLandscapeSearchService {

    private static final Logger log = LoggerFactory.getLogger(CompositeLandscapeSearchService.class);

    private final LandscapeDao landscapeDao;

    /**
     * Runs the same checks as the optional variant, but a missing landscape becomes an
     * IllegalArgumentException. Null ids still raise ModelValidationException before any query is
     * made.
     */
    public CompositeLandscape getCompositeLandscapeById(String compositeLandscapeId, String organizationId, boolean batchMode) {
        return getCompositeLandscapeByIdAsOptional(compositeLandscapeId, organizationId, batchMode)
            .orElseThrow(() -> new IllegalArgumentException("Couldn't find composite landscape by id " + compositeLandscapeId));
    }

    public Optional<CompositeLandscape> getCompositeLandscapeByIdAsOptional(String compositeLandscapeId, String organizationId, boolean batchMode) {
        log.debug("#getCompositeLandscapeById(String compositeLandscapeId, String organizationId, boolean batchMode): {}, {}, {}", compositeLandscapeId, organizationId, batchMode);

        // Null ids are rejected before the DAO is called.
        if (compositeLandscapeId == null) {
            throw new ModelValidationException("Composite landscape id is not defined");
        }
        if (organizationId == null) {
            throw new ModelValidationException("Organization id is not defined");
        }

        List<Landscape> foundLandscapes = landscapeDao.searchByCriteria(
            LandscapeSearchCriteria
                .builder(organizationId)
                .compositeLandscapeIds(Collections.singletonList(compositeLandscapeId))
                .build(),
            batchMode
        );

        // An empty result means no landscape carries this composite id, and it is reported as
        // empty rather than building a composite from nothing.
        if (foundLandscapes.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(CompositeLandscape.createFromLandscapes(foundLandscapes));
    }

    public List<CompositeLandscape> searchCompositeLandscapes(SearchCompositeLandscapesRequest searchRequest,
                                                              String organizationId,
                                                              boolean batchMode) {
        log.debug("#searchCompositeLandscapes(GetCompositeLandscapesRequest searchRequest, String organizationId, boolean batchMode): {}, {}, {}", searchRequest, organizationId, batchMode);

        if (searchRequest == null) {
            throw new ModelValidationException("Search request is not defined");
        }

        // A null platform list skips this check and is passed to the criteria as is. A list
        // containing PRO is refused outright rather than filtered.
        if (searchRequest.getPlatforms() != null && searchRequest.getPlatforms().contains(Platform.PRO)) {
            throw new ModelValidationException("PRO platform is not supported for current functionality");
        }

        // Composite ids and platforms from the request narrow the DAO query, while the agent and
        // tag filters are applied only after the composites are built.
        LandscapeSearchCriteria landscapeSearchCriteria = LandscapeSearchCriteria
            .builder(organizationId)
            .compositeLandscapeIds(searchRequest.getCompositeLandscapeIds())
            .compositeLandscapeIdIsNotEmpty(true)
            .platforms(
                searchRequest.getPlatforms()
            )
            .build();

        // Only landscapes with a non-empty composite id are requested, which the grouping needs
        // because groupingBy rejects a null key. Each group becomes one composite, and since the
        // map promises no order, the results come back unsorted.
        Map<String/*compositeLandscapeId*/, List<Landscape>> compositeLandscapeIdToLandscapesMap = landscapeDao.searchByCriteria(
            landscapeSearchCriteria,
            batchMode
        )
            .stream()
            .collect(
                Collectors.groupingBy(
                    Landscape::getCompositeLandscapeId,
                    Collectors.mapping(
                        Function.identity(),
                        Collectors.toList()
                    )
                )
            );
        List<CompositeLandscape> compositeLandscapes = new ArrayList<>();
        compositeLandscapeIdToLandscapesMap.forEach((compositeLandscapeId, landscapes) -> {
            // A group whose model cannot be built is logged and skipped, so one bad composite does
            // not fail the whole search.
            try {
                compositeLandscapes.add(
                    CompositeLandscape.createFromLandscapes(
                        landscapes
                    )
                );
            } catch (Exception ex) {
                log.error(String.format("Couldn't create model for composite landscape %s: ", compositeLandscapeId), ex);
            }
        });
        return compositeLandscapes
            .stream()
            .filter(compositeLandscape -> checkFilters(searchRequest, compositeLandscape))
            .collect(Collectors.toList());
    }

    /**
     * Every filter the request sets must pass. A non-blank agent id requires a landscape with that
     * agent, and a non-empty tag set requires at least one shared tag. Example: request tags {a,
     * b} and composite tags {b, c} intersect in {b}, so the composite passes, while composite tags
     * {c} would fail. With neither filter set, every composite passes.
     */
    private boolean checkFilters(SearchCompositeLandscapesRequest searchRequest, CompositeLandscape compositeLandscape) {
        boolean result = true;
        if (StringUtils.isNoneBlank(searchRequest.getAgentId())) {
            result = compositeLandscape.doesContainLandscapeWithCurrentAgent(searchRequest.getAgentId());
        }
        if (CollectionUtils.isNotEmpty(searchRequest.getTagIds())) {
            result &= !SetUtils.intersection(searchRequest.getTagIds(), compositeLandscape.getAllTagIds()).isEmpty();
        }
        return result;
    }

}
