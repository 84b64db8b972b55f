// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): a pending download of one
// file of the account's folder.
package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class DbxDownloader {
    private final File file;

    public DbxDownloader(File file) {
        this.file = file;
    }

    public void download(OutputStream out) throws DbxException, IOException {
        Files.copy(file.toPath(), out);
    }
}
