/*
 * Manages views per group. It finds or creates the group's GroupViewSetEntity inside
 * executeAndReturn, converts its view set to a DTO, and hands that DTO to ViewService for listing,
 * reading and changing views. Only createView may create the set, and doing so requires the group
 * to exist. Reads on a group without a set return an empty result or null. Update and delete pass
 * a null set on to ViewService.
 */
package com.fendenex.environet.evo.groups.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.groups.data.HibernateGroupViewSetDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.data.entity.GroupViewSetEntity;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.views.data.entity.ViewSetEntity;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewDto;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewSetDto;
import com.fendenex.environet.evo.views.svc.ViewService;

import java.util.ArrayList;

import org.springframework.stereotype.Service;

/**
 * The views of a group, kept in the group's view set (created with the group's first view).
 */
@Service
public class GroupViewService {

    private final HibernateGroupViewSetDao hibernateGroupViewSetDao;
    private final ViewService viewService;

    public GroupViewService(HibernateGroupViewSetDao hibernateGroupViewSetDao, ViewService viewService) {
        this.hibernateGroupViewSetDao = hibernateGroupViewSetDao;
        this.viewService = viewService;
    }

    public QueryResult<ViewDto> getViews(String groupId, Query query) {
        ViewSetDto viewSet = getViewSet(groupId, false);
        if (viewSet == null) {
            // A group with no view set yet gets an empty list run through the same query, so
            // callers receive the same kind of result.
            return Query.executeQuery(query, new ArrayList<ViewDto>());
        }
        return viewService.getViewsFromSet(viewSet, query);
    }

    /** The view, or null when the group or the view does not exist. */
    public ViewDto getView(String groupId, String viewId, boolean includeViewComponents) {
        ViewSetDto viewSet = getViewSet(groupId, false);
        return viewSet == null ? null : viewService.getViewFromSet(viewSet, viewId, includeViewComponents);
    }

    public ViewDto createView(String groupId, ViewDto viewDto) {
        // Passing create=true makes a group's first view create its view set. An unknown group id
        // raises InvalidParameterException at this point.
        return viewService.createViewInSet(getViewSet(groupId, true), viewDto);
    }

    public ViewDto updateView(String groupId, ViewDto viewDto) {
        // No set is created here, so for a group without views, ViewService receives null.
        return viewService.updateViewInSet(getViewSet(groupId, false), viewDto);
    }

    public void deleteView(String groupId, String viewId) {
        viewService.deleteViewFromSet(getViewSet(groupId, false), viewId);
    }

    private ViewSetDto getViewSet(String groupId, boolean create) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            GroupViewSetEntity groupViewSet = hibernateGroupViewSetDao.findByGroupId(groupId, em);
            if (groupViewSet == null && create) {
                // The group is looked up only when a set must be created, so the read paths never
                // check that the group exists.
                GroupEntity group = em.find(GroupEntity.class, groupId);
                if (group == null) {
                    throw new InvalidParameterException(MessageKeys.GROUP_ID_NOT_FOUND, groupId);
                }
                groupViewSet = new GroupViewSetEntity();
                groupViewSet.setGroup(group);
                ViewSetEntity viewSet = new ViewSetEntity();
                // The new view set starts with an empty views list, so both the conversion and
                // adding the first view see a list rather than null.
                viewSet.setViews(new ArrayList<>());
                groupViewSet.setViewSet(viewSet);
                em.persist(groupViewSet);
            }
            return groupViewSet == null ? null : viewService.convertViewSetToDto(groupViewSet.getViewSet());
        });
    }
}
