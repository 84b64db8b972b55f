// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): the client settings the
// app builds. Nothing goes over the network, so they are only kept.
package com.dropbox.core;

import com.dropbox.core.http.OkHttp3Requestor;

public class DbxRequestConfig {
    private final String clientIdentifier;
    private final OkHttp3Requestor httpRequestor;

    private DbxRequestConfig(Builder builder) {
        clientIdentifier = builder.clientIdentifier;
        httpRequestor = builder.httpRequestor;
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public static final class Builder {
        private final String clientIdentifier;
        private OkHttp3Requestor httpRequestor;

        private Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        public Builder withHttpRequestor(OkHttp3Requestor httpRequestor) {
            this.httpRequestor = httpRequestor;
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig(this);
        }
    }
}
