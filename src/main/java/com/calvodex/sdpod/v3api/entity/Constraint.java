package com.calvodex.sdpod.v3api.entity;

/**
 * A constraint on a field's values; the implementation's getFieldConstraints gives them by name.
 */
public class Constraint
{
}
