package app.service;

import android.os.Handler;

import app.ui.model.IpRuleConfig;

/**
 * Supplies the service with config, heartbeat URL, package name, heartbeat interval and a
 * handler for posting work.
 */
public interface ServiceContext {

    IpRuleConfig getConfig();

    String getHeartbeatUrl();

    String getPackageName();

    Integer getHeartbeatInterval();

    Handler getHandler();
}
