/*
 * Filled by EntityLocator.getURIParseResult and copied field by field into an APIRequest by
 * APIServlet.newRequest.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * A parsed API path: the entity and record it names, the records above it, the convenience
 * operation (with its parameter, the token after it) and the path's first token.
 */
public class URIParseResult
{
	public Entity entity;
	public Long entityId;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String firstTokenInPath;
	public String reqPath;
}
