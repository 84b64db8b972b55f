// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): OAuth grants a token at
// once, with no browser and no server. The account is this machine's user; its folder is created
// with the token, and getOAuth2Token hands the token out once, when the app next asks (onResume).
package com.dropbox.core.android;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

public class Auth {
    private static String pendingToken;

    public static synchronized void startOAuth2Authentication(Context context, String appKey) {
        String token = UUID.randomUUID().toString().replace("-", "");
        File folder = DbxClientV2.accountFolder(token);
        String user = System.getProperty("user.name", "");
        if (user.isEmpty()) user = "user";
        Properties account = new Properties();
        account.setProperty("name", user);
        account.setProperty("email", user + "@localhost");
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "account.properties"))) {
            account.store(out, "Dropbox stand-in account of app key " + appKey);
        } catch (IOException e) {
            Log.e("DropboxAuth", e.toString());
            return;
        }
        pendingToken = token;
    }

    public static synchronized String getOAuth2Token() {
        String token = pendingToken;
        pendingToken = null;
        return token;
    }
}
