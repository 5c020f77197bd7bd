/*
 * Carries one app choice with its icon, name, package, class name and numeric type, all set by the
 * constructor and all printed by toString, including the icon.
 */
package app.ui.model;

import android.graphics.drawable.Drawable;

public class UpMethodEntity {

	/**
	 * Unlike LocalPackageInfo, type has no default of its own, so the constructor argument is its
	 * only source.
	 */
	public int type;
	public Drawable appIcon;
	public String appName;
	public String packageName;
	public String className;

	public UpMethodEntity(int type, Drawable appIcon, String appName, String packageName, String className) {
		this.type = type;
		this.appIcon = appIcon;
		this.appName = appName;
		this.packageName = packageName;
		this.className = className;
	}

	@Override
	public String toString() {
		return "UpMethodEntity{" + "type=" + type + ", appIcon=" + appIcon + ", appName='" + appName
				+ '\'' + ", packageName='" + packageName + '\'' + ", className='" + className + '\'' + '}';
	}
}
