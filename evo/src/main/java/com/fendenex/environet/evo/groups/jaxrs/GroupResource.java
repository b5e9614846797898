/*
 * Serves the versioned groups API: it creates, reads, updates and deletes groups, imports and
 * exports groups as CSV, manages a group's items, and lists its points and views. Each handler
 * checks its input, hands the work to GroupService, PointService or GroupViewService, and then
 * adds a self link to every DTO it returns. Links come from RestLinkBuilder fields, each bound to
 * the resource method the link should reach. List endpoints turn the request's query parameters
 * into a Query before calling a service. The three services arrive through the constructor, and
 * the link builders are created once per instance and shared by all requests.
 */
package com.fendenex.environet.evo.groups.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.DeviceResource;
import com.fendenex.environet.evo.facilities.jaxrs.PointResource;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.groups.svc.GroupViewService;
import com.fendenex.environet.evo.itequipment.jaxrs.RackResource;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewDto;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Controller;

/**
 * JAX-RS Resource for /groups
 *
 */
@Path("/{v: v\\d+}/groups")
@Controller
public class GroupResource
{
    /**
     * Set only by the constructor; every handler reaches persistence through these three services.
     */
    private final GroupService groupService;
    private final PointService pointService;
    private final GroupViewService groupViewService;

    /**
     * Links to getGroup are used for group self links, and also for group items whose type is
     * neither DEVICE nor RACK.
     */
    private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(GroupResource.class, "getGroup");
    private final RestLinkBuilder deviceRestLinkBuilder = new RestLinkBuilder(DeviceResource.class, "getDevice");
    private final RestLinkBuilder rackRestLinkBuilder = new RestLinkBuilder(RackResource.class, "getRack");
    /**
     * getView has two path parameters, so callers pass the group ID first and the view ID second.
     */
    private final RestLinkBuilder viewLinkBuilder = new RestLinkBuilder(GroupResource.class, "getView");
    private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder(PointResource.class, "getPoint");

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response createGroup(@Valid GroupDto groupDto, @Context UriInfo uriInfo)
    {
        // A null DTO is rejected with an invalid-parameter error before the service is called.
        if (groupDto == null)
        {
            throw new InvalidParameterException(MessageKeys.GROUP_NULL_DTO);
        }
        GroupDto createdGroupDto = groupService.createGroup(groupDto);
        // The link uses the ID from the created DTO, not the request body. Its href is reused as
        // the Location header of the 201 Created response.
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdGroupDto.getId());
        createdGroupDto.addLink(selfLinkDto);
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdGroupDto).build();
    }

    /**
     * @param groupId
     *            - Group ID
     * @return Returns GroupDto. HTTP 404 if not found.
     */
    @GET
    @Path("/{group-id}")
    @Produces("application/json")
    public GroupDto getGroup(@PathParam("group-id") String groupId, @Context UriInfo uriInfo)
    {
        // The service signals absence with null, which is turned into an EntityNotFoundException.
        GroupDto groupDto = groupService.getGroup(groupId);
        if (groupDto == null)
        {
            throw new EntityNotFoundException("A group with the ID '" + groupId + "' was not found.");
        }
        groupDto.addLink(restLinkBuilder.getLink(uriInfo, groupDto.getId()));
        return groupDto;
    }

    /**
     * @return Returns GroupDto, or null if there is no default root group.
     */
    @GET
    @Path("/default")
    @Produces("application/json")
    public GroupDto getDefaultRootGroup(@Context UriInfo uriInfo)
    {
        // The literal /default template is more specific than /{group-id}, so GET
        // .../groups/default is routed here. Absence is not an error here, unlike getGroup.
        GroupDto groupDto = groupService.getDefaultRootGroup();
        // The link is added only when a group exists, so a null result is returned untouched.
        if (groupDto != null)
        {
            groupDto.addLink(restLinkBuilder.getLink(uriInfo, groupDto.getId()));
        }
        return groupDto;
    }

    /**
     * @return Returns paged list of Groups.
     */
    @GET
    @Produces("application/json")
    public QueryResult<GroupDto> getGroups(@Context UriInfo uriInfo)
    {
        // Query parameters are collapsed to a single value per key before the Query is built; the
        // other list endpoints below do the same.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<GroupDto> queryResult = groupService.getGroups(query);
        // Only the DTOs in the returned page get links.
        for (GroupDto groupDto : queryResult.getResults())
        {
            groupDto.addLink(restLinkBuilder.getLink(uriInfo, groupDto.getId()));
        }
        return queryResult;
    }

    /**
     * This shares its path with createGroup; JAX-RS picks this method when the request
     * Content-Type is text/csv.
     */
    @POST
    @Consumes("text/csv")
    @Produces("application/json")
    public BatchResultDto createGroupsFromCsv(String csv) throws IOException
    {
        // Only null is rejected; an empty string is passed on to the service.
        if (csv == null)
        {
            throw new InvalidParameterException(MessageKeys.GROUP_NULL_CSV);
        }
        return groupService.importFromCsv(csv);
    }

    /**
     * This shares its GET path with getGroups and is chosen when the client accepts text/csv. The
     * same query parameters filter the export.
     */
    @GET
    @Produces("text/csv")
    public Response getGroupsAsCsv(@Context UriInfo uriInfo) throws IOException
    {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        String entity = groupService.exportToCsv(query);
        // The file name is a localized message plus ".csv", so it follows the message bundle and
        // is written into the header unquoted.
        String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_GROUPS) + ".csv";
        return Response.ok(entity).header("Content-Disposition", "attachment; filename=" + fileName).build();
    }

    /**
     * Update the group.
     *
     * @param groupId
     *            - Group ID
     * @param groupDto
     *            - Group
     * @return Returns GroupDto. HTTP 404 if not found.
     */
    @PUT
    @Path("/{group-id}")
    @Consumes("application/json")
    @Produces("application/json")
    public GroupDto updateGroup(@PathParam("group-id") String groupId, @Valid GroupDto groupDto, @Context UriInfo uriInfo)
    {
        // Existence is checked first, so an unknown ID yields not-found even when the body is also
        // null or mismatched.
        if (!groupService.groupExists(groupId))
        {
            throw new EntityNotFoundException("A group with the ID '" + groupId + "' was not found.");
        }
        // If groupDto is null.
        if (groupDto == null)
        {
            throw new InvalidParameterException(MessageKeys.GROUP_NULL_DTO);
        }
        // If groupId and groupDto ID do not match.
        if (!groupId.equals(groupDto.getId()))
        {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }
        GroupDto updatedGroupDto = groupService.updateGroup(groupDto);
        // The link uses the ID of the DTO the service returned.
        updatedGroupDto.addLink(restLinkBuilder.getLink(uriInfo, updatedGroupDto.getId()));
        return updatedGroupDto;
    }

    /**
     * Delete group.
     *
     * @param groupId
     *            - Group ID
     */
    @DELETE
    @Path("/{group-id}")
    public void deleteGroup(@PathParam("group-id") String groupId)
    {
        // The explicit check turns a missing group into not-found before delete is attempted.
        // Because the method is void, success is returned as 204 No Content.
        if (!groupService.groupExists(groupId))
        {
            throw new EntityNotFoundException("A group with the ID '" + groupId + "' was not found.");
        }
        groupService.deleteGroup(groupId);
    }

    @GET
    @Produces("application/json")
    @Path("/{group-id}/group-items")
    public QueryResult<GroupItemDto> getGroupItems(@PathParam("group-id") String groupId, @Context UriInfo uriInfo)
    {
        // The group ID is not checked here; what an unknown group returns is up to the service.
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<GroupItemDto> queryResult = groupService.getGroupItems(groupId, query);
        for (GroupItemDto groupItemDto : queryResult.getResults())
        {
            // The link target depends on the item type: a DEVICE item links to getDevice, a RACK
            // item to getRack, and any other type falls through to getGroup.
            switch (groupItemDto.getType())
            {
                case DEVICE:
                    groupItemDto.addLink(deviceRestLinkBuilder.getLink(uriInfo, groupItemDto.getId()));
                    break;
                case RACK:
                    groupItemDto.addLink(rackRestLinkBuilder.getLink(uriInfo, groupItemDto.getId()));
                    break;
                default:
                    groupItemDto.addLink(restLinkBuilder.getLink(uriInfo, groupItemDto.getId()));
            }
        }
        return queryResult;
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    @Path("/{group-id}/group-items")
    public Response addGroupItemsToGroup(@PathParam("group-id") String groupId, List<GroupItemDto> groupItemDtos, @Context UriInfo uriInfo)
    {
        // CollectionUtils.isEmpty rejects both a missing list and an empty one.
        if (CollectionUtils.isEmpty(groupItemDtos))
        {
            throw new InvalidParameterException(MessageKeys.GROUP_ITEMS_NULL_DEFINITION);
        }
        groupService.addGroupItemsToGroup(groupId, groupItemDtos);
        // Success returns 204 with no body, not the updated item list.
        return Response.noContent().build();
    }

    @DELETE
    @Path("/{group-id}/group-items/{group-item-id}")
    public void deleteGroupItemsFromGroup(@PathParam("group-id") String groupId, @PathParam("group-item-id") String groupItemId)
    {
        // No existence check is made, so how a missing group or item is handled is left to the
        // service.
        groupService.deleteGroupItemFromGroup(groupId, groupItemId);
    }

    /**
     * @return Returns paged list of Points in the group.
     */
    @GET
    @Path("/{group-id}/points")
    @Produces("application/json")
    public QueryResult<PointDto> getPoints(@PathParam("group-id") String groupId, @Context UriInfo uriInfo)
    {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        // Points come from PointService rather than GroupService, and each one links to
        // PointResource.getPoint.
        QueryResult<PointDto> queryResult = pointService.getPointsByGroupId(groupId, query);
        for (PointDto pointDto : queryResult.getResults())
        {
            pointDto.addLink(pointRestLinkBuilder.getLink(uriInfo, pointDto.getId()));
        }
        return queryResult;
    }

    @GET
    @Path("/{group-id}/views")
    @Produces("application/json")
    public QueryResult<ViewDto> getViews(@PathParam("group-id") String groupId, @Context UriInfo uriInfo)
    {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        QueryResult<ViewDto> queryResult = groupViewService.getViews(groupId, query);
        for (ViewDto viewDto : queryResult.getResults())
        {
            // The link uses the group ID from the path, not any group reference inside the view.
            viewDto.addLink(viewLinkBuilder.getLink(uriInfo, groupId, viewDto.getId()));
        }
        return queryResult;
    }

    /**
     * The literal /default/views template outranks /{group-id}/views in JAX-RS matching, so this
     * method handles the default root group.
     */
    @GET
    @Path("/default/views")
    @Produces("application/json")
    public QueryResult<ViewDto> getDefaultRootGroupViews(@Context UriInfo uriInfo)
    {
        Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
        GroupDto groupDto = groupService.getDefaultRootGroup();
        // If there is no default root group this stays null, and a null return from a JAX-RS
        // method is sent as 204 No Content.
        QueryResult<ViewDto> queryResult = null;
        if (groupDto != null)
        {
            queryResult = groupViewService.getViews(groupDto.getId(), query);
            for (ViewDto viewDto : queryResult.getResults())
            {
                viewDto.addLink(viewLinkBuilder.getLink(uriInfo, groupDto.getId(), viewDto.getId()));
            }
        }
        return queryResult;
    }

    @POST
    @Path("/{group-id}/views")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createView(@PathParam("group-id") String groupId, @Valid ViewDto viewDto, @Context UriInfo uriInfo)
    {
        // A null view body is rejected before the service is called.
        if (viewDto == null)
        {
            throw new InvalidParameterException(MessageKeys.VIEW_NULL_DEFINITION);
        }
        ViewDto createdViewDto = groupViewService.createView(groupId, viewDto);
        // The self link combines the path group ID with the ID the service assigned, and also
        // becomes the Location header of the 201 response.
        LinkDto selfLinkDto = viewLinkBuilder.getLink(uriInfo, groupId, createdViewDto.getId());
        createdViewDto.addLink(selfLinkDto);
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdViewDto).build();
    }

    @GET
    @Path("/{group-id}/views/{view-id}")
    @Produces("application/json")
    public ViewDto getView(@PathParam("group-id") String groupId, @PathParam("view-id") String viewIdString, @Context UriInfo uriInfo)
    {
        // The third argument is true here and false in deleteView; a null result becomes
        // not-found.
        ViewDto viewDto = groupViewService.getView(groupId, viewIdString, true);
        if (viewDto == null)
        {
            // The message echoes the raw path value, not a parsed ID.
            throw new EntityNotFoundException("A view with the ID '" + viewIdString + "' was not found.");
        }
        viewDto.addLink(viewLinkBuilder.getLink(uriInfo, groupId, viewDto.getId()));
        return viewDto;
    }

    @PUT
    @Path("/{group-id}/views/{view-id}")
    @Consumes("application/json")
    @Produces("application/json")
    public ViewDto updateView(@PathParam("group-id") String groupId, @PathParam("view-id") String viewId, @Valid ViewDto viewDto, @Context
            UriInfo uriInfo)
    {
        if (viewDto == null)
        {
            throw new InvalidParameterException(MessageKeys.VIEW_NULL_DEFINITION);
        }
        // The path view ID must match the body; the service receives only the group ID and the DTO.
        if (!viewId.equals(viewDto.getId()))
        {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }
        // The view ID reaches the service only inside the DTO, which is why the mismatch check
        // above must run first.
        ViewDto updatedViewDto = groupViewService.updateView(groupId, viewDto);
        updatedViewDto.addLink(viewLinkBuilder.getLink(uriInfo, groupId, updatedViewDto.getId()));
        return updatedViewDto;
    }

    @DELETE
    @Path("/{group-id}/views/{view-id}")
    public void deleteView(@PathParam("group-id") String groupId, @PathParam("view-id") String viewId)
    {
        // The view is looked up first so that a missing view yields not-found instead of reaching
        // deleteView.
        ViewDto viewDto = groupViewService.getView(groupId, ""+viewId, false);
        if (viewDto == null)
        {
            throw new EntityNotFoundException("A view with the ID '" + viewId + "' was not found.");
        }
        groupViewService.deleteView(groupId, viewId);
    }

    public GroupResource(GroupService groupService, PointService pointService, GroupViewService groupViewService)
    {
        this.groupService = groupService;
        this.pointService = pointService;
        this.groupViewService = groupViewService;
    }
}
