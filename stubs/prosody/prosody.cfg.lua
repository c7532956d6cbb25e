-- Prosody configuration for the stand-in XMPP server of the app (its real servers cannot be had):
-- chat.service.example (chat) and voip.server.example (voice calls), plain SASL without TLS on
-- 127.0.0.1:5222. Started by stubs/start-servers.sh; accounts are made by the account server
-- (stubs/account-server) with `prosodyctl --config THIS_FILE register USER HOST PASSWORD`.
-- Data and pid go to $CHAT_SERVERS_DIR/prosody (default ${TMPDIR:-/tmp}/chat-servers/prosody),
-- so prosodyctl must see the same CHAT_SERVERS_DIR/TMPDIR as the running server.

local dir = (ENV_CHAT_SERVERS_DIR or ((ENV_TMPDIR or "/tmp") .. "/chat-servers")) .. "/prosody"

run_as_root = true -- CI runs as root
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
certificates = dir .. "/certs" -- none: no TLS
-- logs go to stdout, which the start script appends to prosody.log

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

modules_enabled = { "roster", "saslauth", "disco", "register", "ping", "presence", "offline" }
modules_disabled = { "s2s" }
-- modules/mod_rtpbridge.lua: the stand-in for the voice server's RTP bridge (media proxy)
plugin_paths = { (CFG_CONFIGDIR or ".") .. "/modules" }

VirtualHost "chat.service.example"
VirtualHost "voip.server.example"
	modules_enabled = { "rtpbridge" } -- its disco#info names the bridge, as Smack's Jingle asks

Component "rtpbridge.voip.server.example" "rtpbridge"
