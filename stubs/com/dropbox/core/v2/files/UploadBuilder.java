// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): one upload into the
// account's folder.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadBuilder {
    private final String accessToken;
    private final String path;
    private WriteMode mode;

    UploadBuilder(String accessToken, String path) {
        this.accessToken = accessToken;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * Returns no FileMetadata and, unlike Dropbox, makes no missing parent folders.
     */
    public void uploadAndFinish(InputStream in) throws DbxException, IOException {
        File file = new File(DbxClientV2.checkedFolder(accessToken), path);
        if (mode != WriteMode.OVERWRITE && file.exists()) throw new DbxException("path/conflict/file/: " + path);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
