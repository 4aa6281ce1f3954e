package com.velrodex.sms;

/**
 * Defaults of the XMPP server settings (hc_service_host / hc_service_port).
 */
public class ServerDefaults {
    public static final String HOST = FileUtil.timHost;
    public static final int PORT = FileUtil.xmppPort;
}
