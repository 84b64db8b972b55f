// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): an account's name.
package com.dropbox.core.v2.users;

public class Name {
    private final String displayName;

    public Name(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
