/*
 * Sends the Facebook token for the current user and applies the returned Facebook profile locally.
 * The URL takes the user ID stored in Globals by RegisterOperation, and the POST body carries the
 * device ID and token with the API credentials. From a reply of the form data.fbData it updates
 * the user data in Globals, marks the user logged in and passes the same fbData object to
 * AnalyticsManager. The returned bundle is always empty; results land only in Globals.
 */
package com.bradevik.bittersam.network.data.operation;

import android.content.Context;
import android.os.Bundle;

import com.bradevik.bittersam.Globals;
import com.bradevik.bittersam.analytics.AnalyticsManager;
import com.bradevik.bittersam.network.config.JSONTag;
import com.bradevik.bittersam.network.config.WSConfig;
import com.bradevik.bittersam.network.data.factory.RequestJSONFactory;
import com.bradevik.bittersam.network.exception.ConnectionException;
import com.bradevik.bittersam.network.exception.DataException;
import com.bradevik.bittersam.network.network.NetworkConnection;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.service.RequestService;
import com.bradevik.bittersam.util.DeviceID;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFacebookDataOperation implements RequestService.Operation {

    public static final String PARAM_DEVICE_ID = "com.bradevik.bittersam.extra.operation.device.id";
    public static final String PARAM_FACEBOOK_TOKEN = "com.bradevik.bittersam.extra.operation.facebook.token";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        // If no user ID has been stored yet, StringBuilder writes it as the text "null" into the
        // path.
        final String url = WSConfig.getUpdateFacebookDataURL(Globals.from(context).getUserID());
        final NetworkConnection.Method method = NetworkConnection.Method.POST;
        final NetworkConnection connection = new NetworkConnection(context, url);
        connection.setMethod(method);

        final String deviceID = request.getString(PARAM_DEVICE_ID);
        final String facebookToken = request.getString(PARAM_FACEBOOK_TOKEN);

        ArrayList<BasicNameValuePair> params = RequestJSONFactory.buildUpdateFacebookDataObject(deviceID,
                facebookToken);

        connection.setParameters(params);
        final NetworkConnection.ConnectionResult result = connection.execute();

        Bundle data = new Bundle();

        try {
            JSONObject root = new JSONObject(result.body);
            if (root.has(JSONTag.MESSAGE_POST_RESPONCE_ROOT)) {
                JSONObject rootNode = root.getJSONObject(JSONTag.MESSAGE_POST_RESPONCE_ROOT);
                // rootNode now points at the nested fbData object, which both the Globals parse
                // and the analytics call receive; a missing fbData fails with JSONException.
                rootNode = rootNode.getJSONObject("fbData");
                Globals.from(context).parseUserDataFromJSON(rootNode);
                // Set only after parsing succeeds; a later failure in the analytics call still
                // surfaces as DataException even though the logged-in state is already set.
                Globals.from(context).setLoggedIn();
                AnalyticsManager.updateUserData(context, DeviceID.getID(context), Globals.from(context).getUserID(),
                        Globals.from(context).getProfileName(), rootNode);
            } else {
                throw new JSONException("UpdateFacebookDataOperation - missing '" + JSONTag.MESSAGE_POST_RESPONCE_ROOT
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
