/*
 * Reads CurrencyDefinition rows to give the base currency and a vendor's currency. The vendor
 * methods read the vendor's CURRENCYID and fall back to the base currency, so every symbol and
 * info lookup ends in getCurrencyDetails. Each call queries the database again; nothing is cached.
 */
package com.adventnet.servicedesk.utils;

/**
 * The currencies: CurrencyDefinition rows, the base currency among them (ISBASECURRENCY).
 */
public class CurrencyUtil
{
	public String getBaseCurrencySymbol() throws Exception
	{
		// Two queries: first the base currency's id, then its row.
		return (String) getCurrencyDetails(getBaseCurrencyID()).get("CURRENCYSYMBOL");
	}

	/** The base currency (CurrencyDefinition with ISBASECURRENCY). */
	public Long getBaseCurrencyID() throws Exception
	{
		// Matches ISBASECURRENCY equal to true; if several rows are flagged, the first row's id is
		// taken.
		return (Long) DataAccessUtil.getInstance().get("CurrencyDefinition", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CurrencyDefinition", "ISBASECURRENCY"), Boolean.TRUE, 0)).getFirstValue("CurrencyDefinition", "CURRENCYID");
	}

	/** The currency's row (id, name, code, symbol, exchange rate), or null. */
	public com.adventnet.persistence.Row getCurrencyDetails(Long currencyId) throws Exception
	{
		return DataAccessUtil.getInstance().get("CurrencyDefinition", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("CurrencyDefinition", "CURRENCYID"), currencyId, 0)).getRow("CurrencyDefinition");
	}

	/** The currency the vendor trades in: its own, else the base currency. */
	private com.adventnet.persistence.Row getVendorCurrency(Long vendorId) throws Exception
	{
		// A null CURRENCYID means the vendor has no currency of its own.
		Object currencyId = DataAccessUtil.getInstance().get("VendorDefinition", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("VendorDefinition", "VENDORID"), vendorId, 0)).getFirstValue("VendorDefinition", "CURRENCYID");
		// For example, a vendor with CURRENCYID 2 gets row 2, while one with a null CURRENCYID
		// gets the base currency's row, at the cost of one more query.
		return getCurrencyDetails(currencyId != null ? (Long) currencyId : getBaseCurrencyID());
	}

	public String getVendorCurrencySymbol(Long vendorId) throws Exception
	{
		return (String) getVendorCurrency(vendorId).get("CURRENCYSYMBOL");
	}

	/** The vendor's currency: currencyId, currencyName, frequentCurrencyCode, currencySymbol and currencyExchangeRate, as text. */
	public org.json.JSONObject getVendorCurrencyInfo(Long vendorId) throws Exception
	{
		com.adventnet.persistence.Row currency = getVendorCurrency(vendorId);
		// The id and the exchange rate pass through String.valueOf, so a null becomes the text
		// "null". The name, code and symbol are only cast, and org.json's put removes a key whose
		// value is null.
		return new org.json.JSONObject().put("currencyId", String.valueOf(currency.get("CURRENCYID"))).put("currencyName", (String) currency.get("CURRENCYNAME"))
			.put("frequentCurrencyCode", (String) currency.get("CURRENCYCODE")).put("currencySymbol", (String) currency.get("CURRENCYSYMBOL"))
			.put("currencyExchangeRate", String.valueOf(currency.get("EXCHANGERATE")));
	}
}
