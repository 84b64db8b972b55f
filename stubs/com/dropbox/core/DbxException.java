// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): the SDK's checked error.
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
