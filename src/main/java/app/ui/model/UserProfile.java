package app.ui.model;

/**
 * The SMS verification dialog's state, kept across a restart of the dialog; closed is false until
 * the dialog is closed or the login succeeds.
 */
public class UserProfile {

	public UserProfile(String phoneNumber, String customerId, String ssoToken, String url, String identityType, String smsCode, long secondsLeft, String tenantName) {
		this.phoneNumber = phoneNumber;
		this.customerId = customerId;
		this.ssoToken = ssoToken;
		this.url = url;
		this.identityType = identityType;
		this.smsCode = smsCode;
		// Stored as given; the constructor does not check its unit or range.
		this.secondsLeft = secondsLeft;
		this.tenantName = tenantName;
	}

	public boolean closed = false;
	public String tenantName;
	public String customerId;
	public String phoneNumber;
	public String identityType;
	public String ssoToken;
	public String url;
	public String smsCode;
	public long secondsLeft;
}
