/*
 * Deletes a standalone landscape, or every landscape of a composite landscape, inside one
 * transaction, with every DAO call in batch mode. A landscape is removed only when no ticket and
 * no release of the organization refers to it; otherwise an ApplicationException lists the
 * technical ticket ids or the release titles. Removal runs in a fixed order: binary landscape
 * links first, then each landscape item while its tag id is collected, then the collected tags,
 * and last the landscape row.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.ReleaseDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@AllArgsConstructor
public class LandscapeDeletionService {

    private final LandscapeDao landscapeDao;

    private final TicketDao ticketDao;

    private final ReleaseDao releaseDao;

    private final TagDao tagDao;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    /**
     * Refuses a landscape that belongs to a composite, because such a landscape must be removed
     * through deleteCompositeLandscape. The composite is loaded only to put its name in the
     * message.
     */
    @Transactional
    public void deleteLandscape(String id, String organizationId) {
        log.debug("#deleteLandscape(String id, String organizationId): {}, {}", id, organizationId);
        boolean batchMode = true;
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find Landscape by id %s", id));
        }
        if (landscape.getCompositeLandscapeId() != null) {
            CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(landscape.getCompositeLandscapeId(), organizationId, batchMode);
            throw new ApplicationException(String.format("Landscape '%s' is managed by composite landscape '%s' and can't be deleted separately. Please delete the composite landscape fully.", landscape.getName(), compositeLandscape.getName()));
        }
        deleteLandscape(landscape, organizationId, batchMode);
    }

    /**
     * All member landscapes are processed in one transaction. Deletion stops with an exception at
     * the first member that a ticket or release still uses.
     */
    @Transactional
    public void deleteCompositeLandscape(String compositeLandscapeId, String organizationId) {
        log.debug("#deleteCompositeLandscape(String compositeLandscapeId, String organizationId): {}, {}", compositeLandscapeId, organizationId);
        boolean batchMode = true;
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, batchMode);
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            deleteLandscape(landscape, organizationId, batchMode);
        }
    }

    /**
     * Shared by both public methods. It skips the composite check, so composite members can be
     * deleted through this path.
     */
    private void deleteLandscape(Landscape landscape, String organizationId, boolean batchMode) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setLandscapeIds(Collections.singletonList(landscape.getId()));
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        // Tickets are checked before releases, so when both refer to the landscape only the
        // tickets are reported.
        if (CollectionUtils.isNotEmpty(tickets)) {
            String ticketIds = StringUtils.join(Utils.getValuesList(tickets, Ticket::getTechnicalTicketId), ", ");
            throw new ApplicationException(
                String.format(
                    "Landscape %s can't be deleted because it's used in tickets:\n %s",
                    landscape.getName(),
                    ticketIds
                )
            );
        }

        ReleaseSearchCriteria releaseSearchCriteria = new ReleaseSearchCriteria(organizationId);
        releaseSearchCriteria.setLandscapeIds(Collections.singletonList(landscape.getId()));
        List<Release> releases = releaseDao.searchByCriteria(releaseSearchCriteria, batchMode);
        if (CollectionUtils.isNotEmpty(releases)) {
            String releaseNames = StringUtils.join(Utils.getValuesList(releases, Release::getTitle), ", ");
            throw new ApplicationException(
                    String.format(
                            "Landscape %s can't be deleted because it's used in releases:\n %s",
                            landscape.getName(),
                            releaseNames
                    )
            );
        }

        // Links are removed before the items and the landscape row they point to.
        landscapeDao.deleteBinaryLandscapeLinksById(landscape.getId(), batchMode);

        // Tag ids are collected while the items are deleted and removed in one call afterwards.
        // Items without a tag add nothing.
        List<String> landscapeItemTagsToDelete = new ArrayList<>();
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            if (landscapeItem.getTagId() != null) {
                landscapeItemTagsToDelete.add(landscapeItem.getTagId());
            }
            landscapeDao.deleteLandscapeItemById(landscapeItem.getId(), batchMode);
        }

        // Skips the tag call when no item had a tag.
        if (!landscapeItemTagsToDelete.isEmpty()) {
            tagDao.deleteByIds(landscapeItemTagsToDelete, batchMode);
        }

        // The landscape row goes last, after everything that depends on it.
        landscapeDao.deleteById(landscape.getId(), batchMode);
    }
}
