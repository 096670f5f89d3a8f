/*
 * Unlike the SDK's, this class holds profile fields instead of an access token and permissions.
 */
package com.facebook.login;

/**
 * Stand-in for the Facebook SDK's LoginResult: the account the sign-in stand-in signed in.
 */
public class LoginResult {

	private final String userId;
	private final String name;
	private final String email;
	private final byte[] picture;

	public LoginResult(String userId, String name, String email, byte[] picture) {
		this.userId = userId;
		this.name = name;
		this.email = email;
		this.picture = picture;
	}

	public String getUserId() { return userId; }

	public String getName() { return name; }

	public String getEmail() { return email; }

	public byte[] getPicture() { return picture; }
}
