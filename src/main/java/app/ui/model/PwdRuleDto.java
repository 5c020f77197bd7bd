/*
 * A serializable pair of a password regular expression and its client prompt, set and read through
 * plain getters and setters.
 */
package app.ui.model;

import java.io.Serializable;

public class PwdRuleDto implements Serializable {

	public String getPwdRegularStr() {
		return pwdRegularStr;
	}

	public void setPwdRegularStr(String pwdRegularStr) {
		this.pwdRegularStr = pwdRegularStr;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String pwdRegularStr; // password rule regular expression
	public String clientName; // password rule in client prompt information

	/**
	 * The output is labeled "FirstPwdRuleDto", so logs show that name rather than the class name.
	 */
	@Override
	public String toString() {
		return "FirstPwdRuleDto{" + "pwdRegularStr='" + pwdRegularStr + '\'' + ", clientName='" + clientName + '\'' + '}';
	}
}
