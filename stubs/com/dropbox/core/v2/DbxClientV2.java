// Stand-in for the Dropbox SDK (its servers and sign-in can't be had here, and the SDK can't be
// pointed at a local service): the client keeps each account's files in a folder on this
// machine, <java.io.tmpdir>/dropbox/<access token>/ (on Android the app's cache folder), which
// com.dropbox.core.android.Auth creates when it hands out the token. Called members only.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

import java.io.File;

public class DbxClientV2 {
    private final DbxRequestConfig config;
    private final String accessToken;

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        if (accessToken == null) throw new IllegalArgumentException("'accessToken' should not be null");
        this.config = config;
        this.accessToken = accessToken;
    }

    public static File accountFolder(String accessToken) {
        return new File(new File(System.getProperty("java.io.tmpdir"), "dropbox"), accessToken);
    }

    // Every request checks the token: one that Auth never handed out has no folder.
    public static File checkedFolder(String accessToken) throws DbxException {
        File folder = accountFolder(accessToken);
        if (!folder.isDirectory()) throw new DbxException("invalid_access_token");
        return folder;
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(accessToken);
    }

    public DbxUserUsersRequests users() {
        return new DbxUserUsersRequests(accessToken);
    }
}
