package app.ui.model;

/**
 * Signed-in account data; rememberMe is false until set afterwards.
 */
public class UserProfile {

	public UserProfile(String accountId, String customerId, String ssoToken, String url, String identityType, String smsCode, long timestamp, String tenantName) {
		this.accountId = accountId;
		this.customerId = customerId;
		this.ssoToken = ssoToken;
		this.url = url;
		this.identityType = identityType;
		this.smsCode = smsCode;
		// Stored as given; the constructor does not check its unit or range.
		this.timestamp = timestamp;
		this.tenantName = tenantName;
	}

	public boolean rememberMe = false;
	public String tenantName;
	public String customerId;
	public String accountId;
	public String identityType;
	public String ssoToken;
	public String url;
	public String smsCode;
	public long timestamp;
}
