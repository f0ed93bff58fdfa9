/*
 * Fetches the full game data file for one profile with a GET request and returns the raw body
 * under BUNDLE_EXTRA_FULL_BODY without parsing it. Errors from execute() propagate as thrown; a
 * null or empty body becomes a DataException.
 */
package com.bradevik.bittersam.network.data.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bradevik.bittersam.network.config.WSConfig;
import com.bradevik.bittersam.network.exception.ConnectionException;
import com.bradevik.bittersam.network.exception.CustomRequestException;
import com.bradevik.bittersam.network.exception.DataException;
import com.bradevik.bittersam.network.network.NetworkConnection;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestFactory;
import com.bradevik.bittersam.network.service.RequestService;

public class FetchGameDataOperation implements RequestService.Operation {

    public static final String PARAM_PROFILE_NAME = "com.bradevik.bittersam.extra.operation.fetch.game.data.profileName";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        String profileName = request.getString(PARAM_PROFILE_NAME);

        // The profile name is spliced into the file name, so profile "easy" in production resolves
        // to the game data root + "/data/bitter-sam/production-easy-all.json"; a test-server build
        // uses the testing- prefix instead.
        final String url = WSConfig.getGameDataURL(profileName);
        final NetworkConnection.Method method = NetworkConnection.Method.GET;
        final NetworkConnection connection = new NetworkConnection(context, url);
        connection.setMethod(method);
        final NetworkConnection.ConnectionResult result = connection.execute();

        Bundle data = new Bundle();
        try {
            if (!TextUtils.isEmpty(result.body)) {
                data.putString(BitterSamRequestFactory.BUNDLE_EXTRA_FULL_BODY, result.body);
            } else {
                // Thrown inside the try so the catch turns it into DataException.
                throw new IllegalArgumentException("FetchGameDataOperation - responce body null or empty");
            }
        } catch (Exception e) {
            throw new DataException(e);
        }

        return data;
    }
}
