// Part of the Dropbox SDK stand-in (stubs/com/dropbox, see DbxClientV2): the signed-in account.
package com.dropbox.core.v2.users;

public class FullAccount {
    private final Name name;
    private final String email;

    public FullAccount(Name name, String email) {
        this.name = name;
        this.email = email;
    }

    public Name getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
