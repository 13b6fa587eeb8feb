-- Local Prosody module for the app's test XMPP server (Debian's Prosody 0.12 on loopback, see prosody.cfg.lua).
-- Loaded on the MUC component ("conference.<domain>").
--
-- Prosody's room configuration form has no XEP-0045 "muc#roomconfig_allowinvites" field: it lists that field only
-- in disco#info and keeps its own "{http://prosody.im/protocol/muc}roomconfig_allowmemberinvites" in the form.
-- The app (Smack 4.1.9) answers muc#roomconfig_allowinvites when it creates a group, and Smack's Form.setAnswer
-- throws for a field the form lacks. This module adds the standard field to the form and, when submitted, stores it
-- in the same room setting Prosody's own field uses (whether members may invite into a members-only room; owners and
-- admins may always invite, and an invitation grants membership).

local ALLOW_INVITES = "muc#roomconfig_allowinvites";
local ALLOW_MEMBER_INVITES = "{http://prosody.im/protocol/muc}roomconfig_allowmemberinvites";

module:hook("muc-config-form", function(event)
	table.insert(event.form, {
		name = ALLOW_INVITES;
		type = "boolean";
		label = "Allow occupants to invite others";
		value = event.room:get_allow_member_invites() and true or false;
	});
end, 90-4); -- right after Prosody's members-only fields (90-3)

-- Both fields name one setting. Clients such as the app copy every field's current value into their answer and then
-- change the ones they care about, so whichever of the two fields differs from the room's setting wins; when Prosody's
-- field is unanswered the standard one decides. Prosody's own handler then applies the same value, so the order in
-- which the two fields are applied does not matter.
module:hook("muc-config-submitted", function(event)
	local fields = event.fields;
	local wanted = fields[ALLOW_INVITES];
	if wanted == nil then return; end
	local current = event.room:get_allow_member_invites() and true or false;
	if fields[ALLOW_MEMBER_INVITES] == nil or wanted ~= current then
		fields[ALLOW_MEMBER_INVITES] = wanted;
	end
end);

module:hook("muc-config-submitted/" .. ALLOW_INVITES, function(event)
	local value = event.fields[ALLOW_MEMBER_INVITES];
	if value == nil then
		value = event.value;
	end
	if event.room:set_allow_member_invites(value) then
		event.status_codes["104"] = true;
	end
end);
