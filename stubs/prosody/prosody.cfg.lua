-- XMPP server for the pad's XMPP link (stand-in for the product's own XMPP service), used by the tests and by hand.
-- Loopback only. Everything that changes per start comes from the environment:
--   HC_PROSODY_DIR   directory for data, pid and log (created by the starter)
--   HC_PROSODY_PORT  client port (c2s)
--   HC_XMPP_DOMAIN   the app's XMPP domain (AppPreferences.getXmppDomain, pref hc_xmpp_domain); default below
-- Start:   HC_PROSODY_DIR=/tmp/hcxmpp HC_PROSODY_PORT=15222 prosody --config stubs/prosody/prosody.cfg.lua -F
-- Account: same env, prosodyctl --config stubs/prosody/prosody.cfg.lua register USER DOMAIN PASSWORD

run_as_root = true -- keep the caller's user (CI and test runs may be root); nothing else is touched
pidfile = ENV_HC_PROSODY_DIR .. "/prosody.pid"
data_path = ENV_HC_PROSODY_DIR .. "/data"
log = { { levels = { min = "info" }, to = "file", filename = ENV_HC_PROSODY_DIR .. "/prosody.log" } }
certificates = ENV_HC_PROSODY_DIR -- no certificates: no TLS offered

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_HC_PROSODY_PORT or "5222") }
modules_disabled = { "s2s", "offline" }

-- Smack 4.0 has no SCRAM: SASL PLAIN over a plain socket, passwords kept as given.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }

VirtualHost (ENV_HC_XMPP_DOMAIN or "my.service.example")
