/*
 * Builds the landscape summaries a caller shows: each plain landscape and each composite landscape
 * becomes one LandscapeInfoResponse with its id, name, item list and an isComposite flag. Plain
 * landscapes keep their own item list, while a composite's items are gathered from its member
 * landscapes. prepareLandscapeInfos works on the organization given by the user service facade,
 * and getLandscapeInfosByAgentIdAndObjectGroupId narrows both searches to one agent, and
 * composites also to an object group's tags, for an organization the caller passes. In both, plain
 * landscapes come first in the result and composite ones follow.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.landscape.dto.request.SearchCompositeLandscapesRequest;
import com.garravan.irt.devops.landscape.dto.response.LandscapeInfoResponse;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@DomainService
@AllArgsConstructor
public class LandscapeInfoService {

    private final LandscapeService landscapeService;
    private final LandscapeSearchService landscapeSearchService;
    private final UserServiceFacade userServiceFacade;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final TagDao tagDao;

    /**
     * Unfiltered listing for the facade's organization; the result is a fresh mutable list, with
     * plain entries before composite ones.
     */
    public List<LandscapeInfoResponse> prepareLandscapeInfos() {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();

        landscapeInfoResponseList.addAll(prepareLandscapeInfoResponsesForLandscapes());
        landscapeInfoResponseList.addAll(prepareLandscapeInfoResponsesForCompositeLandscapes());

        return landscapeInfoResponseList;
    }

    /**
     * Plain landscapes are filtered by agent only, and the object group id affects only the
     * composite search; the searches run with batch mode false.
     */
    public List<LandscapeInfoResponse> getLandscapeInfosByAgentIdAndObjectGroupId(String agentId, String objectGroupId, String organizationId) {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();

        landscapeInfoResponseList.addAll(
            parseLandscapeInfoResponsesFromLandscapes(
                landscapeSearchService.getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(agentId, organizationId)
            )
        );
        landscapeInfoResponseList.addAll(
            prepareLandscapeInfoResponsesForCompositeLandscapesByAgentIdAndObjectGroupId(agentId, objectGroupId, organizationId, false)
        );

        return landscapeInfoResponseList;
    }

    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForLandscapes() {
        // The two boolean flags are passed as they stand; the organization id is read from the
        // user service facade on every call.
        List<Landscape> landscapes = landscapeSearchService
            .getLandscapes(false, true, userServiceFacade.retrieveOrganizationId());
        return parseLandscapeInfoResponsesFromLandscapes(landscapes);
    }

    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForCompositeLandscapes() {
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest = new SearchCompositeLandscapesRequest();
        // Only CPI and API_MANAGEMENT composites are searched, and the id filter is set to an
        // empty list rather than left unset.
        searchCompositeLandscapesRequest.setPlatforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT));
        searchCompositeLandscapesRequest.setCompositeLandscapeIds(Collections.emptyList());
        // Passes true in the position where the agent-scoped search passes its batchMode flag.
        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(
            searchCompositeLandscapesRequest, userServiceFacade.retrieveOrganizationId(), true);
        return parseLandscapeInfoResponsesFromCompositeLandscapes(compositeLandscapes);
    }

    private List<LandscapeInfoResponse> prepareLandscapeInfoResponsesForCompositeLandscapesByAgentIdAndObjectGroupId(
        String agentId, String objectGroupId, String organizationId, boolean batchMode
    ) {
        // Tag ids come from the tag-to-group links of the single given object group and are
        // collected into a set, so a tag linked twice is sent once.
        SearchCompositeLandscapesRequest searchCompositeLandscapesRequest = SearchCompositeLandscapesRequest.builder()
            .platforms(Arrays.asList(Platform.CPI, Platform.API_MANAGEMENT))
            .agentId(agentId)
            .tagIds(tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(Collections.singletonList(objectGroupId), batchMode)
                .stream()
                .map(TagToTrackedObjectGroupLink::getTagId)
                .collect(Collectors.toSet())
            )
            .build();

        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(
            searchCompositeLandscapesRequest,
            organizationId,
            batchMode
        );
        return parseLandscapeInfoResponsesFromCompositeLandscapes(compositeLandscapes);
    }

    /**
     * Each landscape's own item list is passed into the response as returned by getLandscapeItems.
     */
    private List<LandscapeInfoResponse> parseLandscapeInfoResponsesFromLandscapes(List<Landscape> landscapes) {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        landscapes.forEach(
            landscape -> landscapeInfoResponseList
                .add(
                    LandscapeInfoResponse.builder()
                        .id(landscape.getId())
                        .landscapeName(landscape.getName())
                        .landscapeItemList(landscape.getLandscapeItems())
                        .isComposite(false)
                        .build()
                )
        );
        return landscapeInfoResponseList;
    }

    /**
     * Composite responses take their items from getRelatedLandscapeItems, so the composite must
     * hold at least one landscape.
     */
    private List<LandscapeInfoResponse> parseLandscapeInfoResponsesFromCompositeLandscapes(List<CompositeLandscape> compositeLandscapes) {
        List<LandscapeInfoResponse> landscapeInfoResponseList = new ArrayList<>();
        compositeLandscapes.forEach(
            compositeLandscape -> landscapeInfoResponseList
                .add(
                    LandscapeInfoResponse.builder()
                        .id(compositeLandscape.getId())
                        .landscapeName(compositeLandscape.getName())
                        .landscapeItemList(getRelatedLandscapeItems(compositeLandscape.getLandscapes()))
                        .isComposite(true)
                        .build()
                )
        );
        return landscapeInfoResponseList;
    }

    // source item of the first landscape followed by the first target item of every landscape
    private List<LandscapeItem> getRelatedLandscapeItems(List<Landscape> landscapes) {
        // Example: members L1 (source A, first target B) and L2 (source C, first target D) give
        // [A, B, D]; C is left out. An empty member list makes get(0) throw
        // IndexOutOfBoundsException.
        List<LandscapeItem> landscapeItems = new ArrayList<>();
        landscapeItems.add(landscapes.get(0).getSourceLandscapeItem());
        landscapeItems.addAll(
            landscapes.stream().map(Landscape::getFirstTargetLandscapeItem).collect(Collectors.toList())
        );
        return landscapeItems;
    }

}
