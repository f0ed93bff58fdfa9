/*
 * Maps request type constants from BitterSamRequestFactory to Operation instances for
 * RequestService, which executes them and reports results. It also sets the worker thread limit
 * handed to the base service.
 */
package com.bradevik.bittersam.network.service.implementation;

import com.bradevik.bittersam.network.data.operation.DownloadSliceOperation;
import com.bradevik.bittersam.network.data.operation.FetchGameDataOperation;
import com.bradevik.bittersam.network.data.operation.RegisterOperation;
import com.bradevik.bittersam.network.data.operation.UpdateFacebookDataOperation;
import com.bradevik.bittersam.network.data.operation.UpdatePushTokenOperation;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestFactory;
import com.bradevik.bittersam.network.service.RequestService;

public final class BitterSamRequestService extends RequestService {

    @Override
    public Operation getOperationForType(int type) {
        // An unmatched type leaves this null; RequestService then ends up sending a data failure
        // for that request.
        Operation operation = null;

        // A new operation is created on every call, so no operation state is carried from one
        // request to the next.
        switch (type) {
            case BitterSamRequestFactory.REQUEST_TYPE_REGISTER:
                operation = new RegisterOperation();
                break;
            case BitterSamRequestFactory.REQUEST_TYPE_FETCH_GAME_DATA:
                operation = new FetchGameDataOperation();
                break;
            case BitterSamRequestFactory.REQUEST_TYPE_DOWNLOAD_SLICE:
                operation = new DownloadSliceOperation();
                break;
            case BitterSamRequestFactory.REQUEST_TYPE_UPDATE_PUSH_TOKEN:
                operation = new UpdatePushTokenOperation();
                break;
            case BitterSamRequestFactory.REQUEST_TYPE_UPDATE_FACEBOOK_DATA:
                operation = new UpdateFacebookDataOperation();
                break;
        }

        return operation;
    }

    @Override
    protected int getMaximumNumberOfThreads() {
        // Returned to MultiThreadedIntentService as its thread limit.
        return 3;
    }
}
