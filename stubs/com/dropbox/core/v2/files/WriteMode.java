// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): the write mode of an
// upload; the app only overwrites.
package com.dropbox.core.v2.files;

public enum WriteMode {
    OVERWRITE
}
