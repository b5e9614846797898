package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.LinkDto;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * A utility class for building out consistent response links to various endpoints
 * on Environet resources.
 *
 */
public class RestLinkBuilder {

	public static class QueryParam {
		private String name;
		private Object[] values;

		public QueryParam(String name, Object... values) {
			this.name = name;
			this.values = values;
		}
	}

	private Class<?> resourceClass;
	private Method resourceMethod;
	private boolean encodeSlashInPath;
	private LinkDto.Relationship rel;

	/**
	 * Creates a RestLinkBuilder using the Class annotation @Path as the start of the uri with
	 * an assumed Relationship of self and slash chars in the path param values encoded
	 * @param resourceClass The actual java class annotated with @Path for the rest resource
	 * @param methodName The exact method name on the resourceClass to use at the end of the uri (ie getInstance, getOrders, getPerson)
	 */
	public RestLinkBuilder(Class<?> resourceClass, String methodName) {
		this(resourceClass, methodName, LinkDto.Relationship.self, true);
	}

	/**
	 *
	 * @param resourceClass The actual java class annotated with @Path for the rest resource
	 * @param methodName The exact method name on the resourceClass to use at the end of the uri (ie getInstance, getOrders, getPerson)
	 * @param rel The Relationship for the link this will generate
	 * @param encodeSlashInPath A boolean value specifying whether or not to encode slash chars in the path param values. If false, then they are not encoded.
	 */
	public RestLinkBuilder(Class<?> resourceClass, String methodName, LinkDto.Relationship rel, boolean encodeSlashInPath) {
		Method[] declaredMethods = resourceClass.getDeclaredMethods();
		for (Method method : declaredMethods) {
			if (method.getName().equals(methodName)) {
				resourceMethod = method;
				break;
			}
		}

		if (resourceMethod == null)
			throw new RuntimeException(String.format("Method %s not found on class %s", methodName, resourceClass.getName()));

		this.resourceClass = resourceClass;
		this.rel = rel;
		this.encodeSlashInPath = encodeSlashInPath;
	}

	/**
	 * Builds the link using the passed in context information of the original
	 * http request and the path param values (if they exist)
	 * @param uriInfo The return value of JAX-RS API's annotation for @Context, UriInfo
	 * @param pathParamValues Any of the values you are expecting to go into the path param.
	 */
	public LinkDto getLink(UriInfo uriInfo, Object... pathParamValues) {
		return getLink(uriInfo, null, pathParamValues);
	}

	/**
	 * Builds the link using the passed in context information of the original
	 * http request, the path param values (if they exist) and the query param values (if they exist)
	 * @param uriInfo The return value of JAX-RS API's annotation for @Context, UriInfo
	 * @param queryParams A list of query params
	 */
	public LinkDto getLink(UriInfo uriInfo, List<QueryParam> queryParams, Object... pathParamValues) {
		UriBuilder newUriBuilder = uriInfo.getBaseUriBuilder().path(resourceClass).path(resourceMethod);

		// throw any query params into the builder
		if (queryParams != null) {
			for (QueryParam queryParam : queryParams) {
				newUriBuilder.queryParam(queryParam.name, queryParam.values);
			}
		}

		URI uri = newUriBuilder.build(injectVersionParam(uriInfo, pathParamValues),
				encodeSlashInPath);
		return new LinkDto(rel, uri.toString());
	}

	/**
	 * Grabs the "v" path param of the current request from the uriInfo (if present) and
	 * inserts it in front of the path param values so that the version makes its way into the path.
	 */
	private Object[] injectVersionParam(UriInfo uriInfo, Object[] pathParamValues) {
		List<Object> builderArgsList = new ArrayList<Object>();
		String versionWildcard = uriInfo.getPathParameters().getFirst("v");
		if (versionWildcard != null)
			builderArgsList.add(versionWildcard);

		builderArgsList.addAll(Arrays.asList(pathParamValues));
		return builderArgsList.toArray();
	}
}
