/*
 * Value object for a user record whose equality and hash rest on userId plus seven identity
 * strings, leaving out createDate, modifiedDate and params. equals and hashCode read exactly the
 * same fields, so equal instances hash alike and can serve as HashMap or HashSet keys.
 */
package jibe.common.data.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class UserDto {

	private long userId;
	private String login;
	private String nickname;
	private String displayName;
	private String email;
	private String msisdn;
	private String ua;
	private String tu;
	private Date createDate;
	private long modifiedDate;

	private Map<String, String> params = new HashMap<String, String>();

	/**
	 * getClass is compared rather than using instanceof, and since the class is final the two
	 * agree. Each string pair counts as equal when both are null or equals holds.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		} else {
			final UserDto other = (UserDto) obj;
			if (this.userId != other.userId) {
				return false;
			} else if (this.displayName != null
					? !(this.displayName.equals(other.displayName))
					: other.displayName != null) {
				return false;
			} else if (this.email != null ? !(this.email.equals(other.email))
					: other.email != null) {
				return false;
			} else if (this.login != null ? !(this.login.equals(other.login))
					: other.login != null) {
				return false;
			} else if (this.msisdn != null ? !(this.msisdn
					.equals(other.msisdn)) : other.msisdn != null) {
				return false;
			} else if (this.nickname != null
					? !(this.nickname.equals(other.nickname))
					: other.nickname != null) {
				return false;
			} else if (this.tu != null ? !(this.tu.equals(other.tu))
					: other.tu != null) {
				return false;
			} else if (this.ua != null ? !(this.ua.equals(other.ua))
					: other.ua != null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final int hashCode() {
		int result = 0;
		// Folds the 64-bit userId into 32 bits by XORing its halves; for example, 5 stays 5
		// because its high half is zero. Each later field first multiplies the running value by
		// 31, and overflow simply wraps.
		result = 31 * result + ((int) (this.userId ^ (this.userId >>> 32)));
		result = 31 * result + ((this.login != null) ? this.login.hashCode() : 0);
		result = 31 * result + ((this.nickname != null) ? this.nickname.hashCode() : 0);
		result = 31 * result + ((this.displayName != null) ? this.displayName.hashCode() : 0);
		result = 31 * result + ((this.email != null) ? this.email.hashCode() : 0);
		result = 31 * result + ((this.msisdn != null) ? this.msisdn.hashCode() : 0);
		result = 31 * result + ((this.ua != null) ? this.ua.hashCode() : 0);
		result = 31 * result + ((this.tu != null) ? this.tu.hashCode() : 0);
		return result;
	}

	@Override
	public final String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UserDto [displayName=");
		builder.append(this.displayName);
		builder.append(", email=");
		builder.append(this.email);
		builder.append(", login=");
		builder.append(this.login);
		builder.append(", msisdn=");
		builder.append(this.msisdn);
		builder.append(", params=");
		builder.append(this.params);
		builder.append(", tu=");
		builder.append(this.tu);
		builder.append(", ua=");
		builder.append(this.ua);
		builder.append(", userId=");
		builder.append(this.userId);
		builder.append(", createDate=");
		builder.append(this.createDate);
		builder.append(", modifiedDate=");
		// A zero modifiedDate prints as the text null, and any other value as a Date. The same raw
		// long is printed again as revision, and nickname is not printed at all.
		builder.append((this.modifiedDate != 0) ? new Date(this.modifiedDate)
				: "null");
		builder.append(", revision=");
		builder.append(this.modifiedDate);
		builder.append("]");

		return builder.toString();
	}

}
