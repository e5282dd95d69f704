/*
 * Carries the import wizard's operation, set through setOperation by ActionServlet.populate from
 * the request parameter of that name before the action runs; it stays null when the parameter is
 * absent.
 */
package com.calvodex.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The contract import wizard's form: the step to run. The uploaded sheet comes with the request's
 * files, and the column choices are request parameters.
 */
public class ImportContractForm extends ActionForm
{
	private String operation;

	public String getOperation()
	{
		return operation;
	}

	public void setOperation(String operation)
	{
		this.operation = operation;
	}
}
