package com.calvodex.sdpod.v3api.interfaces;

/**
 * The credential of the signed-in user, as the implementation gives it.
 */
public interface ApiCredential
{
}
