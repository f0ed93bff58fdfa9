package com.bradevik.bittersam.network.service.implementation;

import com.bradevik.bittersam.network.data.operation.DownloadSliceOperation;
import com.bradevik.bittersam.network.data.operation.FetchGameDataOperation;
import com.bradevik.bittersam.network.data.operation.RegisterOperation;
import com.bradevik.bittersam.network.data.operation.UpdateFacebookDataOperation;
import com.bradevik.bittersam.network.data.operation.UpdatePushTokenOperation;
import com.bradevik.bittersam.network.service.RequestService;

/**
 * Maps request types 0 to 4 to their operations; anything else returns null.
 */
public final class BitterSamRequestService extends RequestService {

    @Override
    public Operation getOperationForType(int type) {
        Operation operation = null;

        // A new operation is built for every intent, so no instance is reused across the
        // concurrently handled requests.
        switch (type) {
            case 0:
                operation = new RegisterOperation();
                break;
            case 1:
                operation = new FetchGameDataOperation();
                break;
            case 2:
                operation = new DownloadSliceOperation();
                break;
            case 3:
                operation = new UpdatePushTokenOperation();
                break;
            case 4:
                operation = new UpdateFacebookDataOperation();
                break;
        }

        return operation;
    }

    /**
     * Thread cap for the multi-threaded base service.
     */
    @Override
    protected int getMaximumNumberOfThreads() {
        return 3;
    }
}
