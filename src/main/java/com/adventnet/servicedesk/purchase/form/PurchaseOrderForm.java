/*
 * Form bean that carries a purchase order as the page posts it. The header fields are text, the
 * linked request ids are numbers, and the items are parallel arrays that
 * POUtil.updatePurchaseOrder reads by index. Nothing here parses or checks a value; the reader
 * turns blank strings into null and converts numbers and dates.
 */
package com.adventnet.servicedesk.purchase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The purchase order form: the requester (by name), the purchase requests it is raised for, the
 * PO's fields, and its items as parallel lists (a product's componentId or a service's serviceId,
 * name, quantity and unit price). Dates are yyyy-MM-dd; ids and amounts are text.
 */
public class PurchaseOrderForm extends ActionForm
{
	/**
	 * Resolved by the user's first name (getRequesterID), not by id; a blank or unknown name
	 * leaves the PO without a requester.
	 */
	private String reqName;
	/**
	 * The only field typed as numbers rather than text.
	 */
	private Long[] requestIds;
	private String poName;
	/**
	 * Stored trimmed, and a blank value is stored as null.
	 */
	private String poCustomId;
	private String vendorId;
	/**
	 * When blank, the user making the change becomes the owner.
	 */
	private String ownerId;
	/**
	 * Accepted as yyyy-MM-dd or as a string of digits, which is taken as milliseconds unchanged.
	 */
	private String requiredDate;
	private String shipAddressId;
	private String billAddressId;
	/**
	 * Free text kept apart from the address ids; its line breaks become <br/> in the print
	 * preview.
	 */
	private String shippingAddress;
	private String billingAddress;
	private String terms;
	private String remarks;
	private String signingAuthority;
	/**
	 * A percentage: "10" means 10%, and blank counts as 0.
	 */
	private String taxRate;
	/**
	 * When true, tax applies to shipping as well: getTotal multiplies the shipping by 1 +
	 * rate/100.
	 */
	private boolean taxShipping;
	/**
	 * Blank counts as 0.
	 */
	private String shippingCharges;
	/**
	 * When blank, or when the currency has no details, the vendor's currency is used.
	 */
	private String currencyId;
	/**
	 * When blank, the chosen currency's stored EXCHANGERATE is copied onto the PO.
	 */
	private String exchangeRate;
	private String costCenterId;
	private String glCodeId;
	/**
	 * Sets the number of items: entry i of every other item array belongs to item i, and a shorter
	 * array gives null for its missing entries.
	 */
	private String[] itemName;
	/**
	 * A product id, a service id, or neither; both may be blank.
	 */
	private String[] componentId;
	private String[] serviceId;
	/**
	 * Parsed with Long.valueOf, so it must be a whole number, and it must be above 0.
	 */
	private String[] quantity;
	/**
	 * Parsed as a double and must not be negative; 0 is allowed.
	 */
	private String[] price;

	public String getReqName()
	{
		return reqName;
	}

	public void setReqName(String reqName)
	{
		this.reqName = reqName;
	}

	public Long[] getRequestIds()
	{
		return requestIds;
	}

	public void setRequestIds(Long[] requestIds)
	{
		this.requestIds = requestIds;
	}

	public String getPoName()
	{
		return poName;
	}

	public void setPoName(String poName)
	{
		this.poName = poName;
	}

	public String getPoCustomId()
	{
		return poCustomId;
	}

	public void setPoCustomId(String poCustomId)
	{
		this.poCustomId = poCustomId;
	}

	public String getVendorId()
	{
		return vendorId;
	}

	public void setVendorId(String vendorId)
	{
		this.vendorId = vendorId;
	}

	public String getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(String ownerId)
	{
		this.ownerId = ownerId;
	}

	public String getRequiredDate()
	{
		return requiredDate;
	}

	public void setRequiredDate(String requiredDate)
	{
		this.requiredDate = requiredDate;
	}

	public String getShipAddressId()
	{
		return shipAddressId;
	}

	public void setShipAddressId(String shipAddressId)
	{
		this.shipAddressId = shipAddressId;
	}

	public String getBillAddressId()
	{
		return billAddressId;
	}

	public void setBillAddressId(String billAddressId)
	{
		this.billAddressId = billAddressId;
	}

	public String getShippingAddress()
	{
		return shippingAddress;
	}

	public void setShippingAddress(String shippingAddress)
	{
		this.shippingAddress = shippingAddress;
	}

	public String getBillingAddress()
	{
		return billingAddress;
	}

	public void setBillingAddress(String billingAddress)
	{
		this.billingAddress = billingAddress;
	}

	public String getTerms()
	{
		return terms;
	}

	public void setTerms(String terms)
	{
		this.terms = terms;
	}

	public String getRemarks()
	{
		return remarks;
	}

	public void setRemarks(String remarks)
	{
		this.remarks = remarks;
	}

	public String getSigningAuthority()
	{
		return signingAuthority;
	}

	public void setSigningAuthority(String signingAuthority)
	{
		this.signingAuthority = signingAuthority;
	}

	public String getTaxRate()
	{
		return taxRate;
	}

	public void setTaxRate(String taxRate)
	{
		this.taxRate = taxRate;
	}

	public boolean isTaxShipping()
	{
		return taxShipping;
	}

	public void setTaxShipping(boolean taxShipping)
	{
		this.taxShipping = taxShipping;
	}

	public String getShippingCharges()
	{
		return shippingCharges;
	}

	public void setShippingCharges(String shippingCharges)
	{
		this.shippingCharges = shippingCharges;
	}

	public String getCurrencyId()
	{
		return currencyId;
	}

	public void setCurrencyId(String currencyId)
	{
		this.currencyId = currencyId;
	}

	public String getExchangeRate()
	{
		return exchangeRate;
	}

	public void setExchangeRate(String exchangeRate)
	{
		this.exchangeRate = exchangeRate;
	}

	public String getCostCenterId()
	{
		return costCenterId;
	}

	public void setCostCenterId(String costCenterId)
	{
		this.costCenterId = costCenterId;
	}

	public String getGlCodeId()
	{
		return glCodeId;
	}

	public void setGlCodeId(String glCodeId)
	{
		this.glCodeId = glCodeId;
	}

	public String[] getItemName()
	{
		return itemName;
	}

	public void setItemName(String[] itemName)
	{
		this.itemName = itemName;
	}

	public String[] getComponentId()
	{
		return componentId;
	}

	public void setComponentId(String[] componentId)
	{
		this.componentId = componentId;
	}

	public String[] getServiceId()
	{
		return serviceId;
	}

	public void setServiceId(String[] serviceId)
	{
		this.serviceId = serviceId;
	}

	public String[] getQuantity()
	{
		return quantity;
	}

	public void setQuantity(String[] quantity)
	{
		this.quantity = quantity;
	}

	public String[] getPrice()
	{
		return price;
	}

	public void setPrice(String[] price)
	{
		this.price = price;
	}
}
