/*
 * Immutable holder of one user's id, email, given name and family name, all set once by the
 * constructor.
 */
package ru.qualatix.feedly.model;

public final class Profile {
    public final String id, email, givenName, familyName;

    public Profile(String id, String email, String givenName, String familyName) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }
}
