/*
 * Sends a new push token for a device to the game server. The device ID is placed in the URL path
 * and the token in the POST body alongside the API credentials. The reply only has to be a JSON
 * object containing a "data" key, whose contents are not read. Success returns an empty bundle,
 * while a malformed reply or a missing key becomes a DataException and connection errors from
 * execute() pass through.
 */
package com.bradevik.bittersam.network.data.operation;

import android.content.Context;
import android.os.Bundle;

import com.bradevik.bittersam.network.config.JSONTag;
import com.bradevik.bittersam.network.config.WSConfig;
import com.bradevik.bittersam.network.data.factory.RequestJSONFactory;
import com.bradevik.bittersam.network.exception.ConnectionException;
import com.bradevik.bittersam.network.exception.DataException;
import com.bradevik.bittersam.network.network.NetworkConnection;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.service.RequestService;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePushTokenOperation implements RequestService.Operation {

    public static final String PARAM_PUSH_TOKEN = "com.bradevik.bittersam.extra.operation.pushToken";
    public static final String PARAM_DEVICE_ID = "com.bradevik.bittersam.extra.operation.device.id";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        final String deviceID = request.getString(PARAM_DEVICE_ID);
        final String pushToken = request.getString(PARAM_PUSH_TOKEN);
        // The device ID must be read before the URL is built, since it forms the path segment:
        // "abc" gives root + "/api/v1/devices/abc/update".
        final String url = WSConfig.getUpdatePushTokenURL(deviceID);

        final NetworkConnection.Method method = NetworkConnection.Method.POST;
        final NetworkConnection connection = new NetworkConnection(context, url);
        connection.setMethod(method);
        final ArrayList<BasicNameValuePair> params = RequestJSONFactory.buildUpdatePushTokenObject(context, pushToken);
        connection.setParameters(params);
        final NetworkConnection.ConnectionResult result = connection.execute();

        Bundle data = new Bundle();
        try {
            JSONObject root = new JSONObject(result.body);
            if (!root.has(JSONTag.MESSAGE_POST_RESPONCE_ROOT)) {
                // Thrown inside the try so the JSONException catch below wraps it into
                // DataException like a parse error.
                throw new JSONException("UpdatePushTokenOperation - missing '" + JSONTag.MESSAGE_POST_RESPONCE_ROOT
                        + "' node in responce: " + root.toString());
            }
        } catch (JSONException e) {
            throw new DataException(e);
        } catch (Exception e) {
            throw new DataException(e);
        }

        return data;
    }
}
