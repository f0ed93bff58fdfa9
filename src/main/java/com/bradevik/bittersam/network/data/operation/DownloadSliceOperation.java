/*
 * Downloads one file from the game data host and keeps a copy in the app cache directory. The
 * request's URL extra is a path appended to the game data root and fetched with GET. A non-empty
 * body is written to the cache file named by the save-filename extra and also returned in the
 * result bundle under BUNDLE_EXTRA_FULL_BODY. Connection failures raised by execute() pass through
 * unchanged, while an empty body or any write failure is rethrown as DataException.
 */
package com.bradevik.bittersam.network.data.operation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.bradevik.bittersam.log.L;
import com.bradevik.bittersam.network.config.WSConfig;
import com.bradevik.bittersam.network.exception.ConnectionException;
import com.bradevik.bittersam.network.exception.CustomRequestException;
import com.bradevik.bittersam.network.exception.DataException;
import com.bradevik.bittersam.network.network.NetworkConnection;
import com.bradevik.bittersam.network.requestmanager.Request;
import com.bradevik.bittersam.network.requestmanager.implementation.BitterSamRequestFactory;
import com.bradevik.bittersam.network.service.RequestService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class DownloadSliceOperation implements RequestService.Operation {

    public static final String PARAM_WORLD_NUMBER = "com.bradevik.bittersam.extra.operation.download.slice.worldNumber";
    public static final String PARAM_LEVEL_NUMBER = "com.bradevik.bittersam.extra.operation.download.slice.levelNumber";
    public static final String PARAM_URL = "com.bradevik.bittersam.extra.operation.download.slice.url";
    public static final String PARAM_SLICE_TIMESTAMP = "com.bradevik.bittersam.extra.operation.download.slice.timestamp";
    public static final String PARAM_SLICE_NAME = "com.bradevik.bittersam.extra.operation.download.slice.name";
    public static final String PARAM_SAVE_FILENAME = "com.bradevik.bittersam.extra.operation.download.slice.save.filename";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException,
            CustomRequestException {

        String slicePath = request.getString(PARAM_URL);
        String saveFilename = request.getString(PARAM_SAVE_FILENAME);

        // The root is joined to the path with no separator, so a path such as "/slices/w1.json"
        // gives root + "/slices/w1.json"; the default roots end without a slash.
        StringBuilder urlSB = new StringBuilder(WSConfig.getGameDataRootURL());
        urlSB.append(slicePath);
        final String url = urlSB.toString();
        final NetworkConnection.Method method = NetworkConnection.Method.GET;
        final NetworkConnection connection = new NetworkConnection(context, url);
        connection.setMethod(method);
        final NetworkConnection.ConnectionResult result = connection.execute();

        Bundle data = new Bundle();
        try {
            if (!TextUtils.isEmpty(result.body)) {

                L.d(DownloadSliceOperation.class, "going to write: " + saveFilename);

                File cacheFile = new File(context.getCacheDir(), saveFilename);
                // Passing false to FileOutputStream truncates any existing file, so a repeated
                // download replaces the cached copy; the writer uses the platform default charset.
                OutputStreamWriter outStreamWriter = new OutputStreamWriter(new FileOutputStream(cacheFile, false));
                try {
                    outStreamWriter.write(result.body);
                    outStreamWriter.flush();
                } finally {
                    outStreamWriter.close();
                }
                L.d(DownloadSliceOperation.class, "done writing: " + saveFilename);

                data.putString(BitterSamRequestFactory.BUNDLE_EXTRA_FULL_BODY, result.body);
            } else {
                // This exception is caught by the catch below and wrapped, so callers see a
                // DataException for an empty or null body.
                throw new IllegalArgumentException("DownloadSliceOperation - responce body null or empty");
            }
        } catch (Exception e) {
            throw new DataException(e);
        }

        return data;
    }
}
