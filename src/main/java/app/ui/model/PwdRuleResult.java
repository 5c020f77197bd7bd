/*
 * A serializable password-rule result: a status code, a message, a list of rules and a
 * confirm-password string.
 */
package app.ui.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PwdRuleResult implements Serializable {

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * True once the list holds at least one rule; if setRuleArr was passed null, this throws
	 * NullPointerException.
	 */
	public boolean hasNewPwdRule() {
		return ruleArr.size() > 0;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<PwdRuleDto> getRuleArr() {
		return ruleArr;
	}

	public void setRuleArr(ArrayList<PwdRuleDto> ruleArr) {
		this.ruleArr = ruleArr;
	}

	public String getConfirmPwdSame() {
		return confirmPwdSame;
	}

	public void setConfirmPwdSame(String confirmPwdSame) {
		this.confirmPwdSame = confirmPwdSame;
	}

	/**
	 * The defaults of -1 and an empty string mark a result whose status and message were never
	 * set; the output is labeled "FirstPwdRuleArr".
	 */
	public int statusCode = -1; // status code
	public String content = ""; // message content
	public ArrayList<PwdRuleDto> ruleArr = new ArrayList<>(); // password rule
	public String confirmPwdSame;

	@Override
	public String toString() {
		return "FirstPwdRuleArr{" + "statusCode=" + statusCode + ", content='" + content + '\'' + ", ruleArr=" + ruleArr + ", confirmPwdSame='" + confirmPwdSame + '\'' + '}';
	}
}
