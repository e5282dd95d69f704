/*
 * Renders list-view columns. For a cell it looks up the value of the column's property and stores
 * it as escaped text under VALUE; for a header it looks the display name up in the request's
 * message bundle. Both methods write into the rendered attributes instead of returning anything.
 */
package com.adventnet.servicedesk.common.listview;

import org.apache.commons.lang3.StringEscapeUtils;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The default renderer of list-view columns: a cell shows its value as HTML-escaped text, a header
 * its display name, localized when the name is a key of the message bundle.
 */
public class SDDefaultTransformer
{
	public void renderCell(TransformerContext tableContext) throws Exception
	{
		String name = tableContext.getPropertyName();
		Object value = name == null ? null : tableContext.getAssociatedPropertyValue(name);
		// Because of the escaping, a value "<b>" shows as the text &lt;b&gt; rather than as
		// markup; a missing property name or a null value gives empty text.
		tableContext.getRenderedAttributes().put("VALUE", value == null ? "" : StringEscapeUtils.escapeHtml4(String.valueOf(value)));
	}

	public void renderHeader(TransformerContext transCtx)
	{
		String name = transCtx.getDisplayName();
		java.util.ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(transCtx.getViewContext().getRequest());
		transCtx.getRenderedAttributes().put("VALUE", name != null && bundle.containsKey(name) ? bundle.getString(name) : name);
	}
}
