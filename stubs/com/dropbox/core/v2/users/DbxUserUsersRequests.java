// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): the account that
// com.dropbox.core.android.Auth recorded in account.properties when it handed out the token.
package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DbxUserUsersRequests {
    private final String accessToken;

    public DbxUserUsersRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public FullAccount getCurrentAccount() throws DbxException {
        Properties account = new Properties();
        try (InputStream in = new FileInputStream(new File(DbxClientV2.checkedFolder(accessToken), "account.properties"))) {
            account.load(in);
        } catch (IOException e) {
            throw new DbxException("account not readable: " + e.getMessage());
        }
        return new FullAccount(new Name(account.getProperty("name")), account.getProperty("email"));
    }
}
