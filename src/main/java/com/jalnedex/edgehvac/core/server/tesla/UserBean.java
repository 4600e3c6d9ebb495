/*
 * Holds a user record with nested profile and auth token beans, and renders all of them as text
 * through toString.
 */
package com.jalnedex.edgehvac.core.server.tesla;

/**
 * 服务数据bean
 */
public class UserBean {
	public int id;
	public String last_login;
	public String username;
	public String email;
	public String date_joined;
	public ProfileBean profile;
	public AuthTokenBean auth_token;

	@Override
	public String toString() {
		// Nested beans print through their own toString and print as null when unset, so the token
		// key appears in full in this text.
		return "UserBean{"
				+ "id=" + id
				+ ", last_login='" + last_login + '\''
				+ ", username='" + username + '\''
				+ ", email='" + email + '\''
				+ ", date_joined='" + date_joined + '\''
				+ ", profile=" + profile
				+ ", auth_token=" + auth_token
				+ '}';
	}

	/**
	 * ProfileBean and AuthTokenBean are non-static inner classes, so each instance needs an
	 * enclosing UserBean.
	 */
	class ProfileBean {
		public int pk;
		public String brand;
		public boolean is_valid;

		@Override
		public String toString() {
			return "ProfileBean{" +
					"pk=" + pk +
					", brand='" + brand + '\'' +
					", is_valid=" + is_valid +
					'}';
		}
	}

	public class AuthTokenBean {
		public String key;

		@Override
		public String toString() {
			return "AuthTokenBean{" +
					"key='" + key + '\'' +
					'}';
		}
	}
}
