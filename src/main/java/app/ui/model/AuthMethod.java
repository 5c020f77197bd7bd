/*
 * A plain holder for one authentication option: display content, a URL and two flags, each filled
 * through its own setter.
 */
package app.ui.model;

public class AuthMethod {
	public String content;
	public String url;
	public boolean needAuth;

	/**
	 * Stays true unless setEnableForgetPassword(false) is called. toString prints this flag but
	 * leaves out needAuth.
	 */
	public boolean enableForgetPassword = true;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}

	public void setEnableForgetPassword(boolean enableForgetPassword) {
		this.enableForgetPassword = enableForgetPassword;
	}

	@Override
	public String toString() {
		return "AuthMethod{" + "content='" + content + '\'' + ", url='" + url + '\'' + ", enableForgetPassword=" + enableForgetPassword + '}';
	}
}
