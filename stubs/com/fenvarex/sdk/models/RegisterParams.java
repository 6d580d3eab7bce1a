// Stand-in for the Fenvarex sign-in SDK's com.fenvarex.sdk.models.RegisterParams: the SDK is not served.
package com.fenvarex.sdk.models;

/**
 * New account details.
 */
public class RegisterParams {
    public final String firstName;
    public final String surname;
    public final String email;
    public final String password;

    public RegisterParams(String firstName, String surname, String email, String password) {
        this.firstName = firstName;
        this.surname = surname;
        this.email = email;
        this.password = password;
    }
}
