/*
 * Eagerly built, process-wide holder of one OkHttpClient shared by every AsyncHttpRequest. Its
 * constructor reads a string resource, so the application context must exist when this class is
 * first loaded.
 */
package com.ta.mwd.application;

import android.content.Context;

import com.ta.mwd.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public class HttpClient {
    private final Context context = MwcApplication.get();

    private static final HttpClient instance = new HttpClient();
    private final MediaType mediaType;

    private String endpoint;

    private final OkHttpClient client;

    private HttpClient() {
        this.mediaType = MediaType.parse(context.getString(R.string.http_client_media_type));
        this.client = new OkHttpClient();
    }

    public static HttpClient getInstance(){
        return instance;
    }
    protected OkHttpClient getClient() {
        return this.client;
    }

}
