/*
 * Imports one sheet row as a maintenance contract. addOrUpdateContract maps the chosen columns to
 * trimmed values and looks up any contract of that name. It then checks the required fields,
 * writes the parsed dates and cost into a new or stored row, resolves the vendor through
 * getOrAddVendor, and finally adds or updates. parseDate and parseCost throw the user-facing
 * message for a bad value. Every check runs before the first write, so a refused row writes
 * nothing. The singleton holds no state, so one instance serves all callers.
 */
package com.calvodex.servicedesk.contract.util;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.contract.form.ImportContractForm;

/**
 * Maintenance contracts: adds or updates one contract from an imported sheet row.
 */
public final class ContractUtil
{
	/**
	 * The contract fields a sheet column can be chosen for. The import request names each chosen
	 * field as a parameter whose value is the sheet's header for it.
	 */
	private static final List<String> IMPORT_FIELDS = Arrays.asList("CONTRACTNAME", "CUSTOMCONTRACTID", "VENDORNAME", "FROMDATE", "TODATE", "COST");
	/** Fields a new contract must have; the name finds an existing one. */
	private static final List<String> REQUIRED_FIELDS = Arrays.asList("CONTRACTNAME", "VENDORNAME", "FROMDATE", "TODATE");

	private static final ContractUtil INSTANCE = new ContractUtil();

	private ContractUtil()
	{
	}

	public static ContractUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Adds the row as a contract, or updates the contract of the same name with the row's non-blank
	 * values. The vendor is found by name, and added when there is none. Throws, with the reason for
	 * the user, when a value is missing or invalid; nothing is saved then.
	 */
	public void addOrUpdateContract(HashMap data, ArrayList<String> selectedColumns, HttpServletRequest req, ImportContractForm form) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(req);
		HashMap<String, String> values = new HashMap<String, String>();
		for (String field : selectedColumns) {
			// A field counts only when IMPORT_FIELDS lists it. Its request parameter names the
			// sheet header, and data is keyed by header: with COST=Price and a "Price" cell of "
			// 120.5 ", values gets COST "120.5". Blank and missing cells are left out, so they
			// never overwrite stored values.
			Object value = IMPORT_FIELDS.contains(field) ? data.get(req.getParameter(field)) : null;
			if (value != null && !value.toString().trim().isEmpty()) {
				values.put(field, value.toString().trim());
			}
		}
		String name = values.get("CONTRACTNAME");
		// Without a name nothing is looked up and the contract counts as new, so the check below
		// reports CONTRACTNAME as missing.
		DataObject contractDO = name == null ? null : DataAccessUtil.getInstance().get("MaintenanceContract", new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), name, 0));
		boolean isNew = contractDO == null || contractDO.isEmpty();
		for (String field : REQUIRED_FIELDS) {
			// A new contract needs all four fields, but an update needs only the name, so a row
			// holding just CONTRACTNAME and COST changes only the cost. The first missing field in
			// REQUIRED_FIELDS order is the one reported.
			if (!values.containsKey(field) && (isNew || "CONTRACTNAME".equals(field))) {
				throw new Exception(MessageFormat.format(bnd.getString("sdp.contract.import.required"), field));
			}
		}
		Row row = isNew ? new Row("MaintenanceContract") : contractDO.getFirstRow("MaintenanceContract");
		row.set("CONTRACTNAME", name);
		if (values.containsKey("CUSTOMCONTRACTID")) {
			row.set("CUSTOMCONTRACTID", values.get("CUSTOMCONTRACTID"));
		}
		for (String field : new String[] {"FROMDATE", "TODATE"}) {
			if (values.containsKey(field)) {
				row.set(field, parseDate(values.get(field), field, bnd));
			}
		}
		// Both dates are written to the row before this comparison, so an update that gives only
		// one date is compared with the stored other. For example, a TODATE earlier than the
		// stored FROMDATE is refused. Both values are milliseconds from parseDate.
		if (((Number) row.get("TODATE")).longValue() < ((Number) row.get("FROMDATE")).longValue()) {
			throw new Exception(bnd.getString("sdp.contract.import.toBeforeFrom"));
		}
		if (values.containsKey("COST")) {
			row.set("COST", parseCost(values.get("COST"), bnd));
		}
		// The vendor is resolved only after every value has been checked, so a row refused above
		// never adds a vendor.
		if (values.containsKey("VENDORNAME")) {
			row.set("VENDORID", getOrAddVendor(values.get("VENDORNAME")));
		}
		if (isNew) {
			DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
			newDO.addRow(row);
			DataAccessUtil.getInstance().add(newDO);
		} else {
			contractDO.updateRow(row);
			DataAccessUtil.getInstance().update(contractDO);
		}
	}

	/** A date as yyyy-MM-dd, as midnight UTC in milliseconds. */
	private static Long parseDate(String value, String field, SDResourceBundle bnd) throws Exception
	{
		// A new formatter is made on each call, since SimpleDateFormat keeps parse state and is
		// not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing refuses a month of 13 or a 30th of February instead of rolling them
		// over into the next month.
		format.setLenient(false);
		// In UTC every day adds exactly 86,400,000 ms, whatever the server's own time zone is.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// The pattern check refuses text the parser would otherwise ignore, such as a trailing
			// time, and shapes like single-digit months.
			if (value.matches("\\d{4}-\\d{2}-\\d{2}")) {
				return format.parse(value).getTime();
			}
		} catch (ParseException e) {
			// reported below
		}
		throw new Exception(MessageFormat.format(bnd.getString("sdp.contract.import.invalidDate"), field, value));
	}

	private static Double parseCost(String value, SDResourceBundle bnd) throws Exception
	{
		try {
			double cost = Double.parseDouble(value);
			// Double.parseDouble also accepts forms such as "1e3" (1000.0). NaN fails the >= 0
			// test and infinities fail the explicit check, so both are reported like text that is
			// not a number.
			if (cost >= 0 && !Double.isInfinite(cost)) {
				return cost;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new Exception(MessageFormat.format(bnd.getString("sdp.contract.import.invalidCost"), value));
	}

	private static Long getOrAddVendor(String vendorName) throws Exception
	{
		// A vendor found by name is reused. Otherwise one is added, and VENDORID is read from the
		// data object that add returns.
		DataObject vendorDO = DataAccessUtil.getInstance().get("VendorDefinition", new Criteria(Column.getColumn("VendorDefinition", "NAME"), vendorName, 0));
		if (vendorDO.isEmpty()) {
			Row vendor = new Row("VendorDefinition");
			vendor.set("NAME", vendorName);
			vendorDO.addRow(vendor);
			vendorDO = DataAccessUtil.getInstance().add(vendorDO);
		}
		return (Long) vendorDO.getFirstValue("VendorDefinition", "VENDORID");
	}
}
