// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): wraps the app's OkHttp
// client. The stand-in keeps its files on this machine, so the client is not used.
package com.dropbox.core.http;

import okhttp3.OkHttpClient;

public class OkHttp3Requestor {
    private final OkHttpClient client;

    public OkHttp3Requestor(OkHttpClient client) {
        this.client = client;
    }
}
