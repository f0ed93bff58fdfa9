/*
 * Registers the device with the game server by POSTing the device ID, OS details and client
 * version along with the API credentials. The JSON reply must hold a "data" object. Its profile
 * and change_timestamp strings go into the result bundle, and its userId is stored in Globals.
 * UpdateFacebookDataOperation later reads that ID to build its URL, so registration has to
 * complete first. Any parse or lookup failure is rethrown as DataException.
 */
package com.bradevik.bittersam.network.data.operation;

import android.content.Context;
import android.os.Bundle;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.network.config.JSONTag;
import com.bradevik.bittersam.network.config.WSConfig;
import com.bradevik.bittersam.network.data.factory.RequestJSONFactory;
import com.bradevik.bittersam.network.exception.ConnectionException;
import com.bradevik.bittersam.network.exception.DataException;
import com.bradevik.bittersam.network.network.NetworkConnection;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestFactory;
import com.bradevik.bittersam.network.service.RequestService;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterOperation implements RequestService.Operation {

    public static final String PARAM_DEVICE_ID = "com.bradevik.bittersam.extra.operation.device.id";
    public static final String PARAM_ORIGINAL_REQUEST = "com.bradevik.bittersam.extra.operation.original.request";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        final String url = WSConfig.getRegisterURL();
        final NetworkConnection.Method method = NetworkConnection.Method.POST;
        final NetworkConnection connection = new NetworkConnection(context, url);
        connection.setMethod(method);

        final String deviceID = request.getString(PARAM_DEVICE_ID);

        ArrayList<BasicNameValuePair> params = RequestJSONFactory.buildRegisterObject(context, deviceID);

        connection.setParameters(params);

        final NetworkConnection.ConnectionResult result = connection.execute();

        Bundle data = new Bundle();
        try {
            // A body that is not a JSON object fails here and, like every failure in this block,
            // ends up as DataException.
            JSONObject root = new JSONObject(result.body);
            if (root.has(JSONTag.MESSAGE_POST_RESPONCE_ROOT)) {
                JSONObject rootNode = root.getJSONObject(JSONTag.MESSAGE_POST_RESPONCE_ROOT);

                // getString throws when a key is absent, so a reply missing profile,
                // change_timestamp or userId fails the whole operation; because the user ID is
                // stored last, a missing profile or timestamp leaves the stored ID untouched.
                data.putString(BitterSamRequestFactory.BUNDLE_EXTRA_PROFILE, rootNode.getString("profile"));
                data.putString(BitterSamRequestFactory.BUNDLE_EXTRA_CHANGE_TIMESTAMP,
                        rootNode.getString("change_timestamp"));
                Globals.from(context).setUserID(rootNode.getString("userId"));

            } else {
                throw new JSONException("RegisterOperation - missing '" + JSONTag.MESSAGE_POST_RESPONCE_ROOT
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
