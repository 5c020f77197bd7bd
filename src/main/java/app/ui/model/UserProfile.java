package app.ui.model;

/**
 * Signed-in account data; rememberMe is false until set afterwards.
 */
public class UserProfile {

	public UserProfile(String accountId, String token, String phone, String email, String nickname, String avatarUrl, long timestamp, String region) {
		this.accountId = accountId;
		this.token = token;
		this.phone = phone;
		this.email = email;
		this.nickname = nickname;
		this.avatarUrl = avatarUrl;
		// Stored as given; the constructor does not check its unit or range.
		this.timestamp = timestamp;
		this.region = region;
	}

	public boolean rememberMe = false;
	public String region;
	public String token;
	public String accountId;
	public String nickname;
	public String phone;
	public String email;
	public String avatarUrl;
	public long timestamp;
}
