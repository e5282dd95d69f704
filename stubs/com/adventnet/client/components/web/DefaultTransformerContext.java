package com.adventnet.client.components.web;

import java.util.HashMap;
import java.util.Map;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the list-view framework's transformer context, filled by the list-view servlet for
 * each header and each cell.
 */
public class DefaultTransformerContext implements TransformerContext
{
	private final ViewContext viewContext;
	private final String propertyName;
	private final DataObject columnConfiguration;
	private String displayName;
	private Map<String, Object> row = new HashMap<>();
	private HashMap<String, Object> renderedAttributes = new HashMap<>();

	public DefaultTransformerContext(ViewContext viewContext, String propertyName, DataObject columnConfiguration, String displayName)
	{
		this.viewContext = viewContext;
		this.propertyName = propertyName;
		this.columnConfiguration = columnConfiguration;
		this.displayName = displayName;
	}

	/** Points the context at the next row, with fresh rendered attributes. */
	public void setRow(Map<String, Object> row)
	{
		this.row = row;
		this.renderedAttributes = new HashMap<>();
	}

	@Override
	public String getPropertyName()
	{
		return propertyName;
	}

	@Override
	public DataObject getColumnConfiguration()
	{
		return columnConfiguration;
	}

	@Override
	public Object getAssociatedPropertyValue(String alias)
	{
		return row.get(alias);
	}

	@Override
	public HashMap getRenderedAttributes()
	{
		return renderedAttributes;
	}

	@Override
	public ViewContext getViewContext()
	{
		return viewContext;
	}

	@Override
	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
}
