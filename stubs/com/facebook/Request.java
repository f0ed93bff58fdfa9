package com.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK's Graph API request, for a service that can't be had here.
 * Nothing is sent: executing it only logs the request and gives an empty Response.
 */
public class Request {

	private final String mGraphPath;
	private final HttpMethod mMethod;
	private GraphObject mGraphObject = null;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		mGraphPath = graphPath;
		mMethod = httpMethod;
	}

	public void setGraphObject(GraphObject graphObject) {
		mGraphObject = graphObject;
	}

	public Response executeAndWait() {
		Log.d("FacebookRequest", mMethod + " " + mGraphPath + " " + mGraphObject + " (not sent)");
		return new Response();
	}
}
