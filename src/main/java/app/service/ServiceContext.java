package app.service;

import android.os.Handler;

import app.ui.model.IpRuleConfig;

/**
 * Supplies the service with config, user token, package name, notification id and a handler for
 * posting work.
 */
public interface ServiceContext {

    IpRuleConfig getConfig();

    String getHeartbeatUrl();

    String getPackageName();

    Integer getHeartbeatInterval();

    Handler getHandler();
}
