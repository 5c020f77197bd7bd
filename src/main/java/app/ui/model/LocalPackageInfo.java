/*
 * Holds one app entry for display: its icon, label, package name, class name and a numeric type.
 */
package app.ui.model;

import android.graphics.drawable.Drawable;

public class LocalPackageInfo {

	/**
	 * The -1 default is always replaced, because the only constructor assigns type; toString
	 * prints the Drawable's own toString.
	 */
	public int type = -1;
	public Drawable appIcon;
	public String appName;
	public String packageName;
	public String className;


	public LocalPackageInfo(int type, Drawable appIcon, String appName, String packageName,
							String className) {
		this.type = type;
		this.appIcon = appIcon;
		this.appName = appName;
		this.packageName = packageName;
		this.className = className;
	}

	@Override
	public String toString() {
		return "LocalPackageInfo{" + "type=" + type + ", appIcon=" + appIcon + ", appName='" + appName + '\'' + ", packageName='" + packageName + '\'' + ", className='"
				+ className + '\'' + '}';
	}
}
