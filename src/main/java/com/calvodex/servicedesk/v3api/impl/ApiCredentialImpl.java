package com.calvodex.servicedesk.v3api.impl;

import com.calvodex.sdpod.v3api.interfaces.ApiCredential;

/**
 * The credential of the signed-in user, made by ApiImpl.getApiCredential when a user is signed in.
 */
public class ApiCredentialImpl implements ApiCredential
{
}
