-- The app's XMPP server for tests: Debian's Prosody 0.12, configured to run on loopback only.
-- It stands in for the production XMPP service the app reaches through SettingsStore.getXmppUrl()/getXmppDomain()
-- (Smack 4.1.9 client: STARTTLS required, SCRAM-SHA-1, roster, presence, receipts, chat states, stream management,
-- offline messages, XEP-0045 members-only persistent rooms at conference.<domain>).
--
-- This file is a template: stubs/xmpp/xmpp.sh copies it into the run directory and replaces
--   @DOMAIN@   the XMPP domain (service name) the back-end stand-in hands out as "xmpp_domain" (default localhost)
--   @RUN@      the run directory (data, pid, log, certificate), e.g. /tmp/anchor-xmpp
--   @PLUGINS@  the directory holding this file and the local module mod_muc_allowinvites_field.lua
--   @LOGLEVEL@ the lowest log level written to @RUN@/prosody.log (info, or debug)
-- Nothing under /etc is read or written and no system service is used.

local domain = "@DOMAIN@"
local run = "@RUN@"

-- Runs as whoever starts it (root in CI), entirely from the run directory.
run_as_root = true
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
plugin_paths = { "@PLUGINS@" }
log = {
	{ levels = { min = "@LOGLEVEL@" }; to = "file"; filename = run .. "/prosody.log" };
}

-- Client connections only, on loopback, port 5222 (the port the app uses), STARTTLS required.
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
c2s_direct_tls_ports = { }
allow_unencrypted_plain_auth = false

-- Passwords stored as SCRAM hashes: the server offers SCRAM-SHA-1 (and PLAIN, over TLS only).
authentication = "internal_hashed"
storage = "internal"

modules_enabled = {
	"roster";   -- roster with subscribe/unsubscribe (the app uses accept_all and explicit subscriptions)
	"saslauth"; -- SASL (SCRAM-SHA-1)
	"tls";      -- STARTTLS
	"disco";    -- service discovery (Smack asks for features, MUC discovery)
	"smacks";   -- XEP-0198 stream management and resumption (built into Prosody 0.12)
	"offline";  -- messages to offline users are stored and delivered with a XEP-0203 delay stamp
	"ping";     -- XEP-0199 answers to Smack's PingManager
	"posix";    -- pid file, background running
}
-- Server-to-server federation is not wanted on a test machine.
modules_disabled = { "s2s"; "s2s_auth_certs" }

-- No rate limiting: tests send bursts.
limits = { }

VirtualHost (domain)
	ssl = {
		certificate = run .. "/certs/" .. domain .. ".crt";
		key = run .. "/certs/" .. domain .. ".key";
	}

-- Group chats. Any local user may create rooms (restrict_room_creation off), rooms may be persistent and
-- members-only; an invitation into a members-only room grants membership (Prosody's members_only.lib.lua).
-- mod_muc_allowinvites_field adds the "muc#roomconfig_allowinvites" field the app answers in the config form.
Component ("conference." .. domain) "muc"
	modules_enabled = { "muc_allowinvites_field" }
	restrict_room_creation = false
	muc_room_allow_persistent = true
