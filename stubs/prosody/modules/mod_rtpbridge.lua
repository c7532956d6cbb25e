-- Stand-in for the RTP bridge (media proxy) of the app's voice XMPP server, which cannot be had.
-- Smack 3.2.1's BridgedTransportManager (used by the app's JabberVoipAccess) looks for a disco#info
-- identity named "rtpbridge..." on the voice host, then sends IQs in the namespace
-- http://www.jivesoftware.com/protocol/rtpbridge to rtpbridge.<voice host>:
--   get <rtpbridge sid='S'><candidate/></rtpbridge>     -> <candidate ip porta portb pass name/>
--   set <rtpbridge sid='S'><relay .../></rtpbridge>      (when the call is established)
--   set <rtpbridge sid='S'><publicip/></rtpbridge>       -> <publicip ip/>
-- Loaded on the voice host it only adds that identity; loaded as the component it answers the IQs
-- with a candidate on this machine (127.0.0.1, two ports it picks per session id). It relays no
-- media: the app's media sessions (stubs' AndroidMediaManager) send no audio.

local st = require "util.stanza";
local xmlns = "http://www.jivesoftware.com/protocol/rtpbridge";

if module:get_host_type() ~= "component" then
	module:add_identity("proxy", "rtpbridge", "rtpbridge");
	return;
end

local next_port = 20000;
local sessions = {}; -- sid -> { porta, portb, pass }

local function answer(event)
	local stanza = event.stanza;
	local request = stanza.tags[1];
	local sid = request.attr.sid or "";
	local reply = st.reply(stanza):tag("rtpbridge", { xmlns = xmlns, sid = sid });
	if request:get_child("publicip") then
		reply:tag("publicip", { ip = "127.0.0.1" });
	else
		local s = sessions[sid];
		if not s then
			s = { porta = next_port, portb = next_port + 2, pass = sid };
			next_port = next_port + 4;
			if next_port > 29996 then next_port = 20000; end
			sessions[sid] = s;
		end
		reply:tag("candidate", { name = "voicechannel", ip = "127.0.0.1", pass = s.pass,
			porta = tostring(s.porta), portb = tostring(s.portb) });
	end
	module:log("debug", "rtpbridge %s for sid %s", request.tags[1] and request.tags[1].name or "?", sid);
	event.origin.send(reply);
	return true;
end

module:hook("iq-get/host/"..xmlns..":rtpbridge", answer);
module:hook("iq-set/host/"..xmlns..":rtpbridge", answer);
