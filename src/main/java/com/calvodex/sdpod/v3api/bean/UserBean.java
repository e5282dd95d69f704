package com.calvodex.sdpod.v3api.bean;

/**
 * A record of the "user" entity, as held by fields that refer to a user (created_by, ...).
 */
public class UserBean extends EntityBeanObject
{
}
