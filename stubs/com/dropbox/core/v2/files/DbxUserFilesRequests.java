// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): file requests on the
// account's folder; "/name" is the file name in it.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;

public class DbxUserFilesRequests {
    private final String accessToken;

    public DbxUserFilesRequests(String accessToken) {
        this.accessToken = accessToken;
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(accessToken, path);
    }

    public DbxDownloader download(String path) throws DbxException {
        File file = new File(DbxClientV2.checkedFolder(accessToken), path);
        if (!file.isFile()) throw new DbxException("path/not_found/: " + path);
        return new DbxDownloader(file);
    }
}
