package com.adventnet.client.components.web;

import java.util.HashMap;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the list-view framework's transformer context: what a transformer sees of one
 * column, for its header or for one row's cell, and the attributes it renders (VALUE).
 */
public interface TransformerContext
{
	/** The column's property name (its alias in the view's query); null when it has none. */
	String getPropertyName();

	/** The column's configuration: one ACColumnConfiguration row (COLUMNALIAS, ISHEADERVISIBLE, ...). */
	DataObject getColumnConfiguration();

	/** The current row's value of the query column with that alias. */
	Object getAssociatedPropertyValue(String alias);

	/** What the transformer renders; VALUE is the cell's or the header's content. */
	HashMap getRenderedAttributes();

	ViewContext getViewContext();

	String getDisplayName();
}
