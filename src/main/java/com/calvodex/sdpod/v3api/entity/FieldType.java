/*
 * Field.getFieldType maps a type name to these constants by upper-casing it, so long gives LONG.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * The value types of fields ("type" in the entity metadata; string when absent).
 */
public enum FieldType
{
	STRING, LONG, BOOLEAN, DOUBLE, DATETIME, PASSWORD, MEMORY, COST
}
