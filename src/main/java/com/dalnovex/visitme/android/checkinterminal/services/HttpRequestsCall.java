package com.dalnovex.visitme.android.checkinterminal.services;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A call to the backend web service. The answer is a map whose "json" entry holds the server's
 * reply; ServerException is thrown only when the call cannot be made at all.
 */
public interface HttpRequestsCall {

    HashMap<String, Object> callServer(String serviceUrl, JSONObject json, String method, Context targetContext) throws ServerException;

    HashMap<String, Object> callServer(String serviceUrl, JSONObject json, String method, Context targetContext, String contentType) throws ServerException;

    HashMap<String, Object> callServer(String serviceUrl, JSONObject json, String method, Context targetContext, String contentType, int timeOut) throws ServerException;
}
