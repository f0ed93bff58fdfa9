/*
 * Runs network requests on a worker and reports each result back to the caller. Each intent
 * carries a Request and a ResultReceiver; onHandleIntent asks the subclass for the Operation that
 * matches the request type, executes it, and sends its bundle with code 0. Failures send
 * ERROR_CODE with a bundle whose RESULT_ERROR_KIND tells connection, data and custom errors apart,
 * and connection failures also carry the status code. Subclasses supply getOperationForType and
 * may override onCustomRequestException to fill the custom-failure bundle.
 */
package com.bradevik.bittersam.network.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.network.exception.ConnectionException;
import com.bradevik.bittersam.network.exception.CustomRequestException;
import com.bradevik.bittersam.network.exception.DataException;
import com.bradevik.bittersam.network.requestmanager.Request;

public abstract class RequestService extends MultiThreadedIntentService {

    /**
     * One unit of work per request type: the returned bundle becomes the success payload, and the
     * checked exception thrown selects the failure kind.
     */
    public interface Operation
    {
        public Bundle execute(Context context, Request intentRequest) throws ConnectionException, DataException, CustomRequestException;
    }

    /**
     * If this returns null, execute is called on null inside the try, and the resulting
     * RuntimeException is reported as a data failure.
     */
    public abstract Operation getOperationForType(int requestType);

    public static final String INTENT_EXTRA_REQUEST = "org.kuida.cityutils.extra.request";
    public static final String INTENT_EXTRA_RECEIVER = "org.kuida.cityutils.extra.receiver";

    // keys and error kinds of the failure bundle
    public static final String RESULT_ERROR_KIND = "org.kuida.cityutils.extra.error";
    public static final String RESULT_CONNECTION_STATUS_CODE = "org.kuida.cityutils.extra.connectionErrorStatusCode";
    public static final int ERROR_KIND_CONNECTION = 1;
    public static final int ERROR_KIND_DATA = 2;
    public static final int ERROR_KIND_CUSTOM = 3;

    /**
     * Public so that receivers can compare the result code they get; success uses 0.
     */
    public static final int ERROR_CODE = -1;
    private static final int SUCCESS_CODE = 0;

    private void sendSuccess(ResultReceiver receiverForSend, Bundle data) {
        sendResult(receiverForSend, data, SUCCESS_CODE);
    }

    private void sendConnexionFailure(ResultReceiver receiverForSend, ConnectionException exception) {
        Bundle data = new Bundle();
        data.putInt(RESULT_ERROR_KIND, ERROR_KIND_CONNECTION);
        data.putInt(RESULT_CONNECTION_STATUS_CODE, exception.getStatusCode());
        sendResult(receiverForSend, data, ERROR_CODE);
    }

    private void sendDataFailure(ResultReceiver receiverForSend) {
        Bundle data = new Bundle();
        data.putInt(RESULT_ERROR_KIND, ERROR_KIND_DATA);
        sendResult(receiverForSend, data, ERROR_CODE);
    }

    /**
     * The subclass bundle is kept and the error kind is added to it, so a subclass value stored
     * under RESULT_ERROR_KIND is overwritten.
     */
    private void sendCustomFailure(ResultReceiver receiverForSend, Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        data.putInt(RESULT_ERROR_KIND, ERROR_KIND_CUSTOM);
        sendResult(receiverForSend, data, ERROR_CODE);
    }

    /**
     * A null receiver means the result is only logged; a null bundle is replaced by an empty one,
     * so receivers never get null data.
     */
    private void sendResult(ResultReceiver receiverForSend, Bundle data, int type)
    {
        L.d(RequestService.class, "sendResult : " + (type == SUCCESS_CODE ? "Success" : "Failure"));
        if (receiverForSend != null) {
            receiverForSend.send(type, (data != null) ? data : new Bundle());
        }
    }

    /**
     * Hook for subclasses; the default null leads to a failure bundle that holds only
     * ERROR_KIND_CUSTOM.
     */
    protected Bundle onCustomRequestException(Request intentRequest, CustomRequestException e) {
        return null;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Request request = intent.getParcelableExtra(RequestService.INTENT_EXTRA_REQUEST);
        // The request gets the service's class loader before its type is read or it is passed to
        // the operation.
        request.setClassLoader(getClassLoader());
        ResultReceiver receiverForSend = intent.getParcelableExtra(RequestService.INTENT_EXTRA_RECEIVER);
        // The lookup happens outside the try, so an exception thrown by getOperationForType itself
        // is not turned into a failure result.
        Operation operation = getOperationForType(request.getRequestType());

        try {
            Bundle resultData = operation.execute(this, request);
            sendSuccess(receiverForSend, resultData);

        } catch (ConnectionException e) {
            L.e(RequestService.class, "ConnectionException", e);
            sendConnexionFailure(receiverForSend, e);

        } catch (DataException e) {
            L.e(RequestService.class, "DataException", e);
            sendDataFailure(receiverForSend);

        } catch (CustomRequestException e) {
            L.e(RequestService.class, "Custom Exception", e);
            sendCustomFailure(receiverForSend, onCustomRequestException(request, e));

        } catch (RuntimeException e) {
            // Unexpected runtime errors are reported as ERROR_KIND_DATA, so receivers cannot tell
            // them apart from a DataException.
            L.e(RequestService.class, "RuntimeException", e);
            sendDataFailure(receiverForSend);
        }
    }
}
