package com.calvodex.sdpod.v3api.listener;

/**
 * A listener an entity's metadata names under "listeners" (see Entity.getListeners).
 */
public interface EntityListener
{
}
