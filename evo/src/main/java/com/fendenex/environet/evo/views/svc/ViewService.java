package com.fendenex.environet.evo.views.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.views.data.HibernateViewDao;
import com.fendenex.environet.evo.views.data.entity.ViewComponentEntity;
import com.fendenex.environet.evo.views.data.entity.ViewEntity;
import com.fendenex.environet.evo.views.data.entity.ViewLegendEntity;
import com.fendenex.environet.evo.views.data.entity.ViewSetEntity;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewComponentDto;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewDto;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewLegendDto;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewSetDto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * A service for dealing with views (and that deals directly with the DAOs)
 *
 *  All JPA entities being passed to the DAOs must be in context of a transaction.
 */
@Service
public class ViewService {

    /**
     * The lock is static and shared by create and update, so within one JVM only one save at a
     * time can move the default flag of any view set. It does not coordinate separate processes.
     */
    private static final Object DEFAULT_VIEW_LOCK = new Object();
    private final HibernateViewDao hibernateViewDao;

    /**
     * Returns a list of all views in a view set
     * @param viewSetDto - the view set
     * @return A paged-list
     */
    public QueryResult<ViewDto> getViewsFromSet (ViewSetDto viewSetDto, Query query) {
        if (viewSetDto == null) {
            throw new InvalidParameterException(MessageKeys.VIEW_SET_NULL_DEFINITION, new Object[0]);
        }

        return Query.executeQuery(query, viewSetDto.getViews());
    }

    /**
     * Returns a view by ID in a view set ("default" returns the default view of the set)
     */
    public ViewDto getViewFromSet(ViewSetDto viewSetDto, String viewId, boolean includeViewComponents) {
        if (viewSetDto == null) {
            throw new InvalidParameterException(MessageKeys.VIEW_SET_NULL_DEFINITION, new Object[0]);
        }

        ViewDto viewDto;

        // The value "default" is matched case-insensitively after trimming, so " Default " also
        // works. In that case includeViewComponents is ignored and the tree and legends are always
        // loaded.
        if ("default".equalsIgnoreCase(viewId.trim())) {
            viewDto = getDefaultView(viewSetDto.getId());
        } else {
            viewDto = getView(viewId, includeViewComponents);
            // Set membership is checked only when the view exists. An unknown id returns null
            // rather than VIEW_DOES_NOT_BELONG.
            if (viewDto != null) {
                validateViewIsInViewSet(viewSetDto, viewId);
            }
        }

        return viewDto;
    }

    /**
     * Creates a view as part of a view set
     */
    public ViewDto createViewInSet(ViewSetDto viewSetDto, ViewDto viewDto) {
        if (viewSetDto == null) {
            throw new InvalidParameterException(MessageKeys.VIEW_SET_NULL_DEFINITION, new Object[0]);
        }

        viewDto.setViewSet(viewSetDto);
        return createView(viewDto);
    }

    /**
     * Updates a view as part of a view set
     */
    public ViewDto updateViewInSet(ViewSetDto viewSetDto, ViewDto viewDto) {
        if (viewSetDto == null) {
            throw new InvalidParameterException(MessageKeys.VIEW_SET_NULL_DEFINITION, new Object[0]);
        }
        // Membership is checked against the views already held by the set DTO, before the DTO is
        // rebound to this set. This prevents moving a view in from another set.
        validateViewIsInViewSet(viewSetDto, viewDto.getId());

        viewDto.setViewSet(viewSetDto);
        return updateView(viewDto);
    }

    /**
     * Deletes a view as part of a view set
     */
    public void deleteViewFromSet(ViewSetDto viewSetDto, String viewId) {
        if (viewSetDto == null) {
            throw new InvalidParameterException(MessageKeys.VIEW_SET_NULL_DEFINITION, new Object[0]);
        }
        validateViewIsInViewSet(viewSetDto, viewId);
        deleteView(viewId);
    }

    /**
     * Helper to convert all views inside a view set
     * The component trees and legends of the views are not included
     */
    public ViewSetDto convertViewSetToDto(ViewSetEntity viewSetEntity) {
        ViewSetDto viewSetDto = null;
        if (viewSetEntity != null) {
            viewSetDto = new ViewSetDto();
            viewSetDto.setId(viewSetEntity.getId());

            List<ViewEntity> viewEntityList = viewSetEntity.getViews();
            // When the entity's view list is null or empty, the DTO's views are not set at all
            // rather than set to an empty list.
            if (viewEntityList != null && !viewEntityList.isEmpty()) {
                List<ViewDto> viewDtoList = new ArrayList<>();
                // convert each view in the view set
                for (ViewEntity viewEntity : viewEntityList) {
                    // Each view is loaded again by id in its own transaction, without its tree or
                    // legends. For a set with N views this makes N lookups.
                    viewDtoList.add(getView(viewEntity.getId(), false));
                }
                viewSetDto.setViews(viewDtoList);
            }
        }

        return viewSetDto;
    }

    /**
     * Creates a view - also creates its tree + legends
     */
    private ViewDto createView(ViewDto viewDto) {
        ViewDto view;
        // The lock covers both the transaction and the re-read below, so the returned DTO reflects
        // this save and not one that another thread made in between.
        synchronized (DEFAULT_VIEW_LOCK) { // serializes changes to the default view flag of a view set
            // Validation, clearing the old default and the insert share one transaction. If any of
            // them throws, none of them is kept.
            ViewEntity entity = HibernateTransactionManager.executeAndReturn(em -> {
                validateView(viewDto, em); //validate the View DTO

                //Create all the components
                ViewEntity viewEntity = convertToNewEntity(viewDto);

                //manage default view flag
                if (Boolean.TRUE.equals(viewDto.getDefaultView())) {
                    // This must run before the new entity is persisted. Otherwise the set would
                    // briefly hold two views flagged as default.
                    manageDefaultView(viewDto, em);
                }

                hibernateViewDao.create(viewEntity, em);
                return viewEntity;
            });

            // This re-read runs after the transaction above has finished, in a transaction of its
            // own, and returns the full tree and legends.
            view = getView(entity.getId(), true);
        }
        return view;
    }


    /**
     * Updates a view - also updates its tree + legends
     */
    private ViewDto updateView(ViewDto viewDto) {
        synchronized (DEFAULT_VIEW_LOCK) { // serializes changes to the default view flag of a view set
            // The lookup, validation, default handling and copy all run in one transaction, so a
            // failed validation leaves the stored view unchanged.
            HibernateTransactionManager.execute(em -> {
                ViewEntity viewEntity = hibernateViewDao.findById(viewDto.getId(), em);
                if (viewEntity == null) {
                    throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND,
                            new Object[]{viewDto.getId()});
                }

                validateView(viewDto, em); //validate the View DTO

                //manage default view flag
                if (Boolean.TRUE.equals(viewDto.getDefaultView())) {
                    manageDefaultView(viewDto, em);
                }

                // Convert the dto into existing entity
                convertToExistingEntity(viewDto, viewEntity);
                hibernateViewDao.update(viewEntity, em);
            });

            // This re-read happens inside the lock and after commit, so the caller gets what was
            // stored, including the rebuilt component tree.
            return getView(viewDto.getId(), true);
        }
    }

    /**
     * Returns a view by a viewId
     * @param id Id of the View
     * @param includeComponents Whether or not the components/legend should be included
     * @return The view (or null if the view doesn't exist)
     */
    private ViewDto getView(String id, boolean includeComponents) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            ViewDto viewDto = null;

            ViewEntity viewEntity = hibernateViewDao.findById(id, em);
            if (viewEntity != null) {
                viewDto = convertToDto(viewEntity, includeComponents);
            }

            return viewDto;
        });
    }

    /**
     * Returns the default view of the view set
     * @param viewSetId - view set to search
     * @return The view (or null if the default view doesn't exist)
     */
    private ViewDto getDefaultView(String viewSetId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            ViewDto viewDto = null;

            ViewEntity viewEntity = hibernateViewDao.findDefaultViewByViewSetId(viewSetId, em);
            if (viewEntity != null) {
                viewDto = convertToDto(viewEntity, true);
            }

            return viewDto;
        });
    }

    /**
     * Deletes a View
     */
    private void deleteView(String id) {
        HibernateTransactionManager.execute(em -> hibernateViewDao.delete(id, em));
    }


    /**
     * Makes sure that the view is part of the view set
     */
    private void validateViewIsInViewSet(ViewSetDto viewSetDto, String viewId) {
        List<ViewDto> viewDtoList = viewSetDto.getViews();
        boolean viewFound = false;
        // Breaking out of the labelled block stops at the first match. When the set has no view
        // list, nothing matches and the exception is thrown.
        outer:
        {
            if (viewDtoList != null) {
                for (ViewDto viewDto : viewDtoList) {
                    if (viewDto.getId().equals(viewId)) {
                        viewFound = true;
                        break outer;
                    }
                }
            }
        }

        if (!viewFound) {
            throw new InvalidParameterException(MessageKeys.VIEW_DOES_NOT_BELONG,
                    new Object[]{viewId, viewSetDto.getId()});
        }
    }


    /**
     * If the DTO being passed in is the default view, then we'll remove the current default view of the set (if that is another view besides the one this DTO represents)
     */
    private void manageDefaultView(ViewDto viewDto, EntityManager em) {
        // This repeats the caller's check, so calling the method for a non-default DTO does
        // nothing.
        if (Boolean.TRUE.equals(viewDto.getDefaultView())) {
            // Only a different view that currently holds the default flag is cleared. Saving the
            // current default again changes nothing here.
            ViewEntity defaultViewEntity = hibernateViewDao.findDefaultViewByViewSetId(viewDto.getViewSet().getId(), em);
            if (defaultViewEntity != null && !defaultViewEntity.getId().equals(viewDto.getId())) {
                //unset the current default
                defaultViewEntity.setDefaultView(false);
                hibernateViewDao.update(defaultViewEntity, em);
            }
        }
    }

    /**
     * Validates the ViewDto
     */
    private void validateView(ViewDto viewDto, EntityManager em) {
        //make sure a name was passed
        if (viewDto.getName() == null || viewDto.getName().trim().isEmpty()) {
            throw new InvalidParameterException(MessageKeys.VIEW_MISSING_NAME, new Object[0]);
        }
        //make sure the type of the component-tree is a "group"
        if (viewDto.getViewComponentTree() != null) {
            // Only the root of the tree is required to be a GROUP. Types of nested components are
            // checked during conversion.
            if (ViewComponentType.GROUP != viewDto.getViewComponentTree().getComponentType()) {
                throw new InvalidParameterException(MessageKeys.VIEW_INVALID_TOP_COMPONENT_TYPE, new Object[0]);
            }
        }

        // make sure the name is unique
        ViewEntity existingViewEntityWithViewName = hibernateViewDao.findByNameAndViewSetId(viewDto.getName().trim(), viewDto.getViewSet().getId(), em);
        // A match with the DTO's own id is allowed, so an update that keeps its name passes.
        if (existingViewEntityWithViewName != null && !existingViewEntityWithViewName.getId().equals(viewDto.getId())) {
            throw new InvalidParameterException(MessageKeys.VIEW_NAME_EXISTS, new Object[]{viewDto.getName()});
        }
    }

    /**
     * Used for creating a new entity, when there is no pre-existing entity matching the passed in
     */
    private ViewEntity convertToNewEntity(ViewDto viewDto) {
        ViewEntity viewEntity = new ViewEntity();
        //if we are creating a view with no tree, create a root element to prevent further errors
        if (viewDto.getViewComponentTree() == null) {
            ViewComponentDto defaultGroup = new ViewComponentDto();
            defaultGroup.setComponentType(ViewComponentType.GROUP);
            defaultGroup.setDisplayName("Default");
            viewDto.setViewComponentTree(defaultGroup);
        }
        // Copying runs first and sets the updated fields. The created fields are applied on top of
        // them afterwards.
        convertToExistingEntity(viewDto, viewEntity);

        //Set the Auditing Stuff
        BeanMappingUtils.setDefaultCreatedFields(viewEntity);

        return viewEntity;
    }

    /**
     * Copies the DTO onto the entity, including the component tree and the legends
     */
    private void convertToExistingEntity(ViewDto viewDto, ViewEntity viewEntity) {

        //Set the Auditing Stuff
        BeanMappingUtils.setDefaultUpdatedFields(viewEntity);

        //did it change under us
        OptimisticLockingHelper.validateVersion(viewDto, viewEntity);

        // A bare set entity carrying only the id is enough to link the view to its set.
        if (viewEntity.getViewSet() == null) {
            viewEntity.setViewSet(new ViewSetEntity());
        }

        viewEntity.getViewSet().setId(viewDto.getViewSet().getId());
        // The name is stored trimmed. Validation has already rejected a null or blank name, so
        // trim cannot fail here.
        viewEntity.setName(viewDto.getName().trim());
        viewEntity.setDefaultView(viewDto.getDefaultView());

        if (viewDto.getViewComponentTree() != null) {
            // The tree is rebuilt from new component entities on every save, and component ids
            // from the DTO are not carried over. A null tree in the DTO leaves the stored tree as
            // it is.
            viewEntity.setViewComponentTree(convertComponentTreeToEntity(viewDto.getViewComponentTree(), null));
        }

        // A null legend list leaves the stored legends untouched. An empty list clears them.
        if (viewDto.getLegends() != null) {
            // The existing list is cleared and refilled in place, so the entity keeps the same
            // collection instance.
            List<ViewLegendEntity> viewLegends = viewEntity.getLegends() != null ? viewEntity.getLegends() : new ArrayList<>();
            viewLegends.clear();

            if (CollectionUtils.isNotEmpty(viewDto.getLegends())){
                viewLegends.addAll(convertLegendsToEntity(viewDto.getLegends()));
                // The list is assigned only when it is non-empty. When an entity had no list and
                // the DTO sends an empty one, the entity's legends stay null.
                viewEntity.setLegends(viewLegends);
            }
        }
    }

    // ----- Java to DTO converters ---- //

    /**
     * Converts the view; the component tree and the legends are only included when includeViewComponents is set
     */
    private ViewDto convertToDto(ViewEntity viewEntity, boolean includeViewComponents) {
        ViewDto viewDto = null;
        if (viewEntity != null) {
            viewDto = new ViewDto();
            BeanMappingUtils.convertBaseEntityToBaseDto(viewEntity, viewDto);

            viewDto.setName(viewEntity.getName());
            viewDto.setDefaultView(viewEntity.getDefaultView());

            if (includeViewComponents) {
                viewDto.setViewComponentTree(convertComponentTreeToDto(viewEntity.getViewComponentTree()));
                viewDto.setLegends(convertLegendsToDto(viewEntity.getLegends()));
            }
        }

        return viewDto;
    }

    /**
     * This will convert the component tree. It calls itself recursively down the branches
     */
    private ViewComponentDto convertComponentTreeToDto(ViewComponentEntity componentEntity) {
        ViewComponentDto componentDto = null;
        if (componentEntity != null) {
            componentDto = new ViewComponentDto();
            componentDto.setId(componentEntity.getId());
            //only the id of the parent group is kept
            if (componentEntity.getGroup() != null) {
                // The parent is reduced to a stub holding only its id. This keeps the DTO tree
                // free of child-to-parent cycles.
                componentDto.setGroup(new ViewComponentDto());
                componentDto.getGroup().setId(componentEntity.getGroup().getId());
            }
            componentDto.setComponentType(componentEntity.getComponentType());
            componentDto.setDisplayName(componentEntity.getDisplayName());
            componentDto.setX(componentEntity.getX());
            componentDto.setY(componentEntity.getY());
            componentDto.setWidth(componentEntity.getWidth());
            componentDto.setHeight(componentEntity.getHeight());
            componentDto.setLabelText(componentEntity.getLabelText());
            componentDto.setLabelTextStyle(componentEntity.getLabelTextStyle());
            componentDto.setLabelHAlign(componentEntity.getLabelHAlign());
            componentDto.setLabelVAlign(componentEntity.getLabelVAlign());
            componentDto.setLabelHPadding(componentEntity.getLabelHPadding());
            componentDto.setLabelVPadding(componentEntity.getLabelVPadding());
            componentDto.setLabelDisplayType(componentEntity.getLabelDisplayType());
            componentDto.setScaleText(componentEntity.getScaleText());
            componentDto.setBgStyle(componentEntity.getBgStyle());
            componentDto.setBgOpacity(componentEntity.getBgOpacity());
            componentDto.setHeatmapResolution(componentEntity.getHeatmapResolution());

            /* ----- Fields For Colors ----- */
            componentDto.setColorScale(componentEntity.getColorScale());

            /* ----- Fields For HyperLink ------ */
            componentDto.setURL(componentEntity.getURL());
            componentDto.setHyperlinkTarget(componentEntity.getHyperlinkTarget());
            componentDto.setHyperlinkUrl(componentEntity.getHyperlinkUrl());

            /* ----- Fields For HeatMap Area ----- */
            componentDto.setAreaVertices(componentEntity.getAreaVertices());

            /* ----- Fields For DataPoint and HeatMap (Data Range) ---- */
            componentDto.setDataRangeMin(componentEntity.getDataRangeMin());
            componentDto.setDataRangeMax(componentEntity.getDataRangeMax());
            componentDto.setDataRangeTimeframe(componentEntity.getDataRangeTimeframe());

            /*  ----- Fields For DataPoint and HeatMap (Data User Entry) ---- */
            componentDto.setDataUserEntryName(componentEntity.getDataUserEntryName());
            componentDto.setDataUserEntryLabel(componentEntity.getDataUserEntryLabel());

            /*  ----- Fields For DataPoint and HeatMap (Data Category)  ---- */
            componentDto.setDataCategory(componentEntity.getDataCategory());
            componentDto.setDataCategoryId(componentEntity.getDataCategoryId());

            // A component with no members gets a null member list, not an empty one.
            if (componentEntity.getGroupMembers() != null && !componentEntity.getGroupMembers().isEmpty()) {
                componentDto.setGroupMembers(new ArrayList<>());
                for (ViewComponentEntity memberEntity : componentEntity.getGroupMembers()) {
                    componentDto.getGroupMembers().add(convertComponentTreeToDto(memberEntity));
                }
            }

        }

        return componentDto;
    }


    /**
     * All legends of the entity convert to DTO
     */
    private List<ViewLegendDto> convertLegendsToDto(List<ViewLegendEntity> viewLegendEntities) {
        List<ViewLegendDto> viewLegendDtos = null;
        // This returns null, not an empty list, when the entity has no legends.
        if (CollectionUtils.isNotEmpty(viewLegendEntities)) {
            viewLegendDtos = new ArrayList<>();

            for (ViewLegendEntity viewLegendEntity : viewLegendEntities) {
                ViewLegendDto viewLegendDto = new ViewLegendDto();
                viewLegendDto.setId(viewLegendEntity.getId());
                viewLegendDto.setName(viewLegendEntity.getName());
                viewLegendDto.setCategory(viewLegendEntity.getCategory());
                viewLegendDto.setEntryName(viewLegendEntity.getEntryName());
                viewLegendDto.setColorScale(viewLegendEntity.getColorScale());
                viewLegendDto.setDataRangeMax(viewLegendEntity.getDataRangeMax());
                viewLegendDto.setDataRangeMin(viewLegendEntity.getDataRangeMin());

                viewLegendDtos.add(viewLegendDto);
            }
            // sort by the name attribute
            viewLegendDtos.sort(Comparator.comparing(ViewLegendDto::getName, Comparator.nullsLast(Comparator.naturalOrder())));
        }
        return viewLegendDtos;
    }

    // ----- DTO to Java converters ---- //

    /**
     * This will convert the component tree. It calls itself recursively down the branches
     */
    private ViewComponentEntity convertComponentTreeToEntity(ViewComponentDto componentDto, ViewComponentEntity groupEntity) {
        ViewComponentEntity componentEntity = null;
        if (componentDto != null) {
            componentEntity = new ViewComponentEntity();
            // Each child keeps a reference to its parent entity, which is passed down through the
            // recursive call.
            componentEntity.setGroup(groupEntity);

            componentEntity.setComponentType(componentDto.getComponentType());
            componentEntity.setDisplayName(componentDto.getDisplayName());
            componentEntity.setX(componentDto.getX());
            componentEntity.setY(componentDto.getY());
            componentEntity.setWidth(componentDto.getWidth());
            componentEntity.setHeight(componentDto.getHeight());

            componentEntity.setLabelText(componentDto.getLabelText());
            componentEntity.setLabelTextStyle(componentDto.getLabelTextStyle());
            componentEntity.setLabelHAlign(componentDto.getLabelHAlign());
            componentEntity.setLabelVAlign(componentDto.getLabelVAlign());
            componentEntity.setLabelHPadding(componentDto.getLabelHPadding());
            componentEntity.setLabelVPadding(componentDto.getLabelVPadding());
            componentEntity.setLabelDisplayType(componentDto.getLabelDisplayType());
            componentEntity.setScaleText(componentDto.getScaleText());
            componentEntity.setBgStyle(componentDto.getBgStyle());
            componentEntity.setBgOpacity(componentDto.getBgOpacity());
            componentEntity.setHeatmapResolution(componentDto.getHeatmapResolution());

            /* ----- Fields For Colors ---- */
            componentEntity.setColorScale(componentDto.getColorScale());

            /* ----- Fields For HyperLink --- */
            componentEntity.setURL(componentDto.getURL());
            componentEntity.setHyperlinkTarget(componentDto.getHyperlinkTarget());
            componentEntity.setHyperlinkUrl(componentDto.getHyperlinkUrl());

            /* ----- Fields For HeatMap Area ---- */
            componentEntity.setAreaVertices(componentDto.getAreaVertices());

            /* ----- Fields For DataPoint and HeatMap (Data Range) ---- */
            componentEntity.setDataRangeMin(componentDto.getDataRangeMin());
            componentEntity.setDataRangeMax(componentDto.getDataRangeMax());
            componentEntity.setDataRangeTimeframe(componentDto.getDataRangeTimeframe());

            /* ----- Fields For DataPoint and HeatMap (Data User Entry) ---- */
            componentEntity.setDataUserEntryName(componentDto.getDataUserEntryName());
            componentEntity.setDataUserEntryLabel(componentDto.getDataUserEntryLabel());

            /*  ----- Fields For DataPoint and HeatMap (Data Category)  ---- */
            componentEntity.setDataCategory(componentDto.getDataCategory());
            componentEntity.setDataCategoryId(componentDto.getDataCategoryId());

            /* ----- Group members of the component ---- */
            if (componentDto.getGroupMembers() != null && !componentDto.getGroupMembers().isEmpty()) {
                // Only GROUP, HEATMAP and HEATMAP_AREA components may have members. Any other type
                // with members fails the whole save.
                if (ViewComponentType.GROUP != componentDto.getComponentType() &&
                        ViewComponentType.HEATMAP != componentDto.getComponentType() &&
                        ViewComponentType.HEATMAP_AREA != componentDto.getComponentType()) {

                    throw new InvalidParameterException(MessageKeys.VIEW_COMPONENT_INCORRECT_TYPE, new Object[0]);
                }

                // Members are added in DTO order, and each one is converted recursively with this
                // component as its parent.
                componentEntity.setGroupMembers(new ArrayList<>());
                for (ViewComponentDto groupMemberDto : componentDto.getGroupMembers()) {
                    componentEntity.getGroupMembers().add(convertComponentTreeToEntity(groupMemberDto, componentEntity));
                }
            }
        }
        return componentEntity;
    }


    /**
     * All legends of the DTO converted to java entities
     */
    private List<ViewLegendEntity> convertLegendsToEntity(List<ViewLegendDto> viewLegendDtos) {
        List<ViewLegendEntity> viewLegendEntities = null;
        // This returns null for a null or empty list. The caller uses it only when the list is
        // non-empty.
        if (CollectionUtils.isNotEmpty(viewLegendDtos)) {
            viewLegendEntities = new ArrayList<>();

            for (ViewLegendDto viewLegendDto : viewLegendDtos) {
                // Legend ids are not copied, so each save creates new legend entities.
                ViewLegendEntity legendEntity = new ViewLegendEntity();

                legendEntity.setName(viewLegendDto.getName());
                legendEntity.setCategory(viewLegendDto.getCategory());
                legendEntity.setEntryName(viewLegendDto.getEntryName());
                legendEntity.setColorScale(viewLegendDto.getColorScale());
                legendEntity.setDataRangeMax(viewLegendDto.getDataRangeMax());
                legendEntity.setDataRangeMin(viewLegendDto.getDataRangeMin());

                viewLegendEntities.add(legendEntity);
            }
        }

        return viewLegendEntities;
    }

    public ViewService(HibernateViewDao hibernateViewDao) {
        this.hibernateViewDao = hibernateViewDao;
    }

}
