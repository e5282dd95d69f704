/*
 * Maps a rule condition's key to a Conditions constant and evaluates it on two values: text
 * conditions compare lowercase strings, while GT and LT compare numbers.
 */
package com.calvodex.sdpod.v3api.rule;

import java.math.BigDecimal;
import java.util.Locale;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * The conditions of rules and search criteria, by the key they are written with, and how each one
 * compares a value with the rule's value. Text is compared without regard to case.
 */
public final class Operation
{
	private Operation()
	{
	}

	public enum Conditions
	{
		IS("is"), IS_NOT("is not"), CONTAINS("contains"), NOT_CONTAINS("not contains"), SW("starts with"), EW("ends with"),
		GT("greater than"), LT("lesser than");

		private final String key;

		Conditions(String key)
		{
			this.key = key;
		}

		public String getKey()
		{
			return key;
		}

		/** The condition written with the key; 4001 for an unknown one. */
		public static Conditions forKey(String key) throws SDPAPIException
		{
			// Keys compare without regard to case, so "Is Not" finds IS_NOT; the first constant
			// whose key matches wins.
			for (Conditions condition : values()) {
				if (condition.key.equalsIgnoreCase(key)) {
					return condition;
				}
			}
			throw new SDPAPIException(4001, "condition");
		}

		/** Whether the value meets the condition against the rule's value; a missing value meets only "is not" and "not contains". */
		public boolean matches(Object value, Object ruleValue)
		{
			// With a null side only the negative conditions can pass, and only when exactly one
			// side is null: IS_NOT on (null, "x") is true, and on (null, null) it is false.
			if (value == null || ruleValue == null) {
				return (this == IS_NOT || this == NOT_CONTAINS) && value != ruleValue;
			}
			String text = value.toString().toLowerCase(Locale.ROOT);
			String ruleText = ruleValue.toString().toLowerCase(Locale.ROOT);
			switch (this) {
				case IS: return text.equals(ruleText);
				case IS_NOT: return !text.equals(ruleText);
				case CONTAINS: return text.contains(ruleText);
				case NOT_CONTAINS: return !text.contains(ruleText);
				case SW: return text.startsWith(ruleText);
				case EW: return text.endsWith(ruleText);
				default:
					try {
						// Numeric order, not text order: "10" greater than "9" is true, though
						// "10" sorts first as text; a non-number on either side gives false.
						int order = new BigDecimal(text.trim()).compareTo(new BigDecimal(ruleText.trim()));
						return this == GT ? order > 0 : order < 0;
					} catch (NumberFormatException e) {
						return false;
					}
			}
		}
	}
}
