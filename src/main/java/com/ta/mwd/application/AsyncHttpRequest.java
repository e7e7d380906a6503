/*
 * Sends one MWCContainer as a JSON POST on a background thread and hands the decoded reply
 * container to a callback on the UI thread. doInBackground picks the endpoint from the container's
 * module, serializes it with Gson and runs a blocking call on the shared OkHttpClient from
 * HttpClient. Any exception during the call or while parsing becomes a FAILURE container, which
 * onPostExecute passes on just like a parsed reply. Connectivity is sampled once, when the task is
 * constructed.
 */
package com.ta.mwd.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.ta.mwd.R;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.StatusEnum;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsyncHttpRequest extends AsyncTask<MWCContainer, Void, MWCContainer> {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String TAG = MwcApplication.get().LOG_TAG;
    /**
     * Resources and system services come from the application singleton, so this works without an
     * Activity.
     */
    private final Context context = MwcApplication.get();
    private IAsyncHttpRequest callback = null;
    private String endpoint;
    private boolean isConnected;
    private MWCContainer container;

    /**
     * The callback is invoked unconditionally in onPostExecute, so it must not be null.
     */
    public AsyncHttpRequest(IAsyncHttpRequest callback) {
        this.checkConnection();
        this.callback = callback;
    }

    public MWCContainer getContainer() {
        return container;
    }

    @Override
    protected MWCContainer doInBackground(MWCContainer... msgBody) {
        // Only the first argument is used, so execute needs at least one container.
        MWCContainer cont = msgBody[0];
        // AUTH goes to the auth endpoint and every other module to the default endpoint.
        switch (cont.getModule()) {

            case AUTH:
                this.endpoint = context.getString(R.string.auth_endpoint);
                break;
            default:
                this.endpoint = context.getString(R.string.default_endpoint);
                break;
        }
        OkHttpClient httpClient = HttpClient.getInstance().getClient();
        Gson gson = new Gson();

        String requestJson = gson.toJson(cont);
        Log.i(TAG, "request: " + cont.getModule() + "/" + cont.getOperation());
        RequestBody body = RequestBody.create(JSON, requestJson);
        Request request = new Request.Builder()
                .url(this.endpoint)
                .post(body)
                .build();
        MWCContainer responseContainer = null;
        try {
            // Blocking is acceptable here because doInBackground runs off the main thread.
            Response response = httpClient.newCall(request).execute(); // Synchronous request call
            String responseJson = response.body().string();
            Log.i(TAG, "resp code: " + response.code());
            responseContainer = gson.fromJson(responseJson, MWCContainer.class);
        } catch (Exception e) {
            e.printStackTrace();
            responseContainer = new MWCContainer();
            responseContainer.setResponseStatus(StatusEnum.FAILURE);
            responseContainer.setResponseDevMessage("Exception occurred: " + e.getMessage());
            responseContainer.setResponseUserMessage("Communication with the server failed. Please try again " +
                    "or contact us for assistance: contact@support.example, (555)-010-0100.");
        }
        return responseContainer;
    }

    @Override
    protected void onPostExecute(MWCContainer _container) {
        super.onPostExecute(_container);
        // Runs on the UI thread, so the callback may touch views directly.
        callback.onResponse(_container);
    }

    private void checkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Connected only when an active network exists and is connected or still connecting.
        setConnected(networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

}
