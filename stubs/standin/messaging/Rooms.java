// Stand-in for the messaging server: its group chats and rooms (the MUC service conference.<domain>).
package standin.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.messaging.MessagingServer.attribute;
import static standin.messaging.MessagingServer.bare;
import static standin.messaging.MessagingServer.error;
import static standin.messaging.MessagingServer.field;
import static standin.messaging.MessagingServer.resource;
import static standin.messaging.MessagingServer.result;

/**
 * Rooms live while the server runs; the creator is owner, whoever joins or is invited becomes a member.
 * A room configured through MUCOwner is persistent (a "room" to the client, not a group chat): it
 * is listed by disco#items, any member may read its configuration, and its members are told when
 * it changes.
 */
final class Rooms {

    /**
     * Keeps every room in a map keyed by its bare jid; each room holds its affiliation sets, its
     * occupants (a session with a nick and its last presence children), its message log and its
     * muted set. Presence joins, updates or leaves a room, message relays chat or answers the
     * custom log and mute commands, and iq answers disco, admin and owner queries. Every departure
     * goes through leave, and affiliation changes in a persistent room end in changed.
     */
    private static final String NS_MUC = "http://jabber.org/protocol/muc";
    private static final String NS_USER = NS_MUC + "#user";
    private static final String NS_ADMIN = NS_MUC + "#admin";
    private static final String NS_OWNER = NS_MUC + "#owner";
    private static final String[] CONFIG = {"roomname", "roomowners", "roomadmins", "members", "photo"};

    private final MessagingServer server;
    private final String service;
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();

    Rooms(MessagingServer server, String service) {
        this.server = server;
        this.service = service;
    }

    boolean owns(String jid) {
        String b = bare(jid);
        return b.equals(service) || b.endsWith("@" + service);
    }

    //------------------------------------------------------------------ presence: join, change, leave

    void presence(Session s, Xml p) {
        String to = p.attr("to");
        String type = p.attr("type");
        String nick = resource(to);
        Room r = rooms.get(bare(to));
        Occupant me = r == null ? null : r.occupant(s);
        if ("unavailable".equals(type)) {
            Xml user = p.child("x", NS_USER);
            boolean permanent = user != null && user.child("item") != null && "none".equals(user.child("item").attr("affiliation"));
            List<String> before = r == null ? null : r.all();
            if (me != null)
                leave(r, me, permanent, null, null, null);
            else if (r != null && permanent)
                r.setAffiliation(s.bare(), "none");
            if (permanent && r != null)
                changed(r, before);
            return;
        }
        if (type != null && !type.equals("available"))
            return;
        if (nick == null || nick.isEmpty()) {
            s.send(error(p, "400", "modify", "jid-malformed"));
            return;
        }
        // A first presence creates a room that is usable at once, though status 201 is still sent;
        // a standard MUC service keeps a new room locked until its owner submits or accepts a
        // configuration.
        boolean created = r == null;
        if (created) {
            r = new Room(bare(to));
            r.owners.add(s.bare());
            rooms.put(r.jid, r);
        }
        Occupant holder = r.occupant(nick);
        if (holder != null && !holder.session.bare().equals(s.bare())) {
            s.send(error(p, "409", "cancel", "conflict"));
            return;
        }
        List<Xml> state = new ArrayList<Xml>();
        for (Xml c : p.children)
            if (!NS_MUC.equals(c.attr("xmlns")))
                state.add(c);
        if (me != null && me.nick.equals(nick)) {
            me.state = state;
            for (Occupant o : r.occupants)
                o.session.send(presenceOf(r, me, o, null).toString());
            return;
        }
        // A nick change is sent as a leave followed by a fresh join, not as the unavailable
        // presence with status 303 and the new nick that a standard MUC service sends.
        if (me != null)
            leave(r, me, false, null, null, null);
        if (r.affiliation(s.bare()).equals("none"))
            r.members.add(s.bare());
        for (Occupant o : r.occupants)
            s.send(presenceOf(r, o, null, null).with("to", s.jid));
        me = new Occupant(s, nick, state);
        r.occupants.add(me);
        // No discussion history is sent on joining, unlike a standard MUC service; past messages
        // come only through the custom log request.
        for (Occupant o : r.occupants)
            o.session.send(presenceOf(r, me, o, null, o == me ? "110" : null, o == me && created ? "201" : null).toString());
    }

    /** Occupant o's presence from room/nick to occupant target (or no to when target is null). */
    private Xml presenceOf(Room r, Occupant o, Occupant target, String type, String... codes) {
        String bareJid = o.session.bare();
        // Role follows affiliation alone and no request changes it, so there are no visitors, and
        // every item carries the real jid, as in a non-anonymous room.
        Xml item = new Xml("item").attr("affiliation", r.affiliation(bareJid))
                .attr("role", type == null ? r.role(bareJid) : "none").attr("jid", o.session.jid);
        Xml user = new Xml("x").attr("xmlns", NS_USER).add(item);
        for (String code : codes)
            if (code != null)
                user.add(new Xml("status").attr("code", code));
        Xml presence = new Xml("presence").attr("from", r.jid + "/" + o.nick)
                .attr("to", target == null ? null : target.session.jid).attr("type", type);
        if (type == null)
            presence.children.addAll(o.state);
        return presence.add(user);
    }

    /** Removes the occupant and tells everyone, the leaver too; code 307 with actor and reason for a kick. */
    private void leave(Room r, Occupant o, boolean permanent, String code, String actor, String reason) {
        r.occupants.remove(o);
        if (permanent)
            r.setAffiliation(o.session.bare(), "none");
        List<Occupant> told = new ArrayList<Occupant>(r.occupants);
        told.add(o);
        for (Occupant t : told) {
            // Smack's MUCUser keeps the last status only, so the kick code (307) comes after 110.
            Xml presence = presenceOf(r, o, t, "unavailable", t == o ? "110" : null, code);
            Xml item = presence.child("x", NS_USER).child("item");
            if (actor != null)
                item.add(new Xml("actor").attr("jid", actor));
            if (reason != null)
                item.add("reason", reason);
            t.session.send(presence.toString());
        }
    }

    void leaveAll(Session s) {
        for (Room r : rooms.values()) {
            Occupant o = r.occupant(s);
            if (o != null)
                leave(r, o, false, null, null, null);
        }
    }

    //------------------------------------------------------------------ messages

    void message(Session s, Xml m, Xml x) {
        String to = m.attr("to");
        Room r = rooms.get(bare(to));
        String type = m.attr("type") == null ? "normal" : m.attr("type");
        if (type.equals("custom")) {
            if ("5".equals(field(x, "mt")) && "86".equals(field(x, "cmd")) && r != null) {
                if ("0".equals(m.childText("body")))
                    r.muted.add(s.bare());
                else
                    r.muted.remove(s.bare());
            } else if ("15".equals(field(x, "mt"))) {
                roomLog(s, bare(to), r, x);
            }
            return;
        }
        Xml user = m.child("x", NS_USER);
        if (user != null && (user.child("invite") != null || user.child("decline") != null)) {
            invitation(s, m, r, user);
            return;
        }
        Occupant me = r == null ? null : r.occupant(s);
        if (me == null) {
            s.send(error(m, "406", "modify", "not-acceptable"));
            return;
        }
        String from = r.jid + "/" + me.nick;
        if (type.equals("groupchat")) {
            String edited = field(x, "existPacketId");
            String body = m.childText("body");
            boolean edit = edited != null && !edited.isEmpty();
            if (edit)
                server.confirm(s, m, edited);
            // An edit or removal is logged as its own message, after the one it changes.
            if (edit || (body != null && !body.isEmpty())) {
                r.log.add(new MessagingServer.Logged(m.attr("id"), s.bare(), r.jid, Xml.parse(m.with("from", from, "to", null))));
            }
            server.rememberFile(s, m, x);
            for (Occupant o : r.occupants)
                o.session.send(m.with("from", from, "to", o.session.jid));
        } else {
            for (Occupant o : r.occupants)
                if (o.nick.equals(resource(to)))
                    o.session.send(m.with("from", from, "to", o.session.jid));
        }
    }

    /** An invite (the invitee becomes a member) or a decline, passed on from the room. */
    private void invitation(Session s, Xml m, Room r, Xml user) {
        Xml asked = user.child("invite") != null ? user.child("invite") : user.child("decline");
        String target = asked.attr("to");
        if (asked.name.equals("invite") && r != null && r.affiliation(bare(target)).equals("none"))
            r.members.add(bare(target));
        Xml passed = new Xml(asked.name).attr("from", s.jid);
        passed.children.addAll(asked.children);
        Xml out = new Xml("message").attr("id", m.attr("id")).attr("from", bare(m.attr("to"))).attr("to", target);
        for (Xml c : m.children)
            if (c != user)
                out.add(c);
        out.add(new Xml("x").attr("xmlns", NS_USER).add(passed));
        server.deliver(s, out.toString(), bare(target));
    }

    /**
     * mid is "room|id" (or the id alone). cmd 11: the messages after id (all when unknown), then
     * cmd 12; else up to tmsg messages before id, then cmd 63. Replays are groupchat from room/nick.
     */
    private void roomLog(Session s, String roomJid, Room r, Xml x) {
        String mid = field(x, "mid") == null ? "" : field(x, "mid");
        String id = mid.substring(mid.indexOf('|') + 1);
        List<MessagingServer.Logged> log = r == null ? Collections.<MessagingServer.Logged>emptyList() : r.log;
        boolean bottom = "11".equals(field(x, "cmd"));
        if (bottom)
            server.sendLog(s, MessagingServer.newer(log, id), "11", s.jid);
        else
            server.sendLog(s, MessagingServer.older(log, id, attribute(x, "tmsg")), "62", s.jid);
        Xml finish = MessagingServer.extra("15", bottom ? "12" : "63").add("mid", roomJid);
        s.send(new Xml("message").attr("type", "custom").attr("from", roomJid).attr("to", s.jid).add(finish).toString());
    }

    //------------------------------------------------------------------ iq: admin, owner, room list

    void iq(Session s, Xml iq, Xml query, String ns) {
        String type = iq.attr("type");
        boolean ask = type.equals("get") || type.equals("set");
        Room r = rooms.get(bare(iq.attr("to")));
        if (bare(iq.attr("to")).equals(service) && type.equals("get") && ns.endsWith("disco#items")) {
            Xml list = new Xml("query").attr("xmlns", ns);
            for (Room room : rooms.values())
                if (room.persistent && !room.affiliation(s.bare()).equals("none"))
                    list.add(new Xml("item").attr("jid", room.jid).attr("name", room.name)
                            .attr("node", room.muted.contains(s.bare()) ? "muted" : null));
            s.send(result(iq, null, list));
        } else if (!ask) {
            return;
        } else if (r == null) {
            s.send(error(iq, "404", "cancel", "item-not-found"));
        } else if (ns.endsWith("disco#info")) {
            s.send(result(iq, null, new Xml("query").attr("xmlns", ns).add(new Xml("identity")
                    .attr("category", "conference").attr("type", "text").attr("name", r.name))
                    .add(new Xml("feature").attr("var", NS_MUC))));
        } else if (ns.equals(NS_ADMIN) && type.equals("get")) {
            Xml answer = new Xml("query").attr("xmlns", NS_ADMIN);
            // Only affiliation lists are answered; a query by role gets an empty list here.
            for (Xml asked : query.children)
                for (String jid : r.all())
                    if (r.affiliation(jid).equals(asked.attr("affiliation")))
                        answer.add(new Xml("item").attr("affiliation", asked.attr("affiliation")).attr("jid", jid));
            s.send(result(iq, null, answer));
        } else if (ns.equals(NS_OWNER) && type.equals("get") && !r.affiliation(s.bare()).equals("none")) {
            Xml form = new Xml("x").attr("xmlns", "jabber:x:data").attr("type", "form");
            for (String name : CONFIG) {
                Xml field = new Xml("field").attr("var", "muc#roomconfig_" + name);
                for (String value : r.config(name))
                    field.add("value", value);
                form.add(field);
            }
            s.send(result(iq, null, new Xml("query").attr("xmlns", NS_OWNER).add(form)));
        } else if (!r.affiliation(s.bare()).equals("owner") && !r.affiliation(s.bare()).equals("admin")) {
            s.send(error(iq, "403", "auth", "forbidden"));
        } else if (ns.equals(NS_ADMIN)) {
            List<String> before = r.all();
            for (Xml item : query.children)
                admin(s, r, item);
            s.send(result(iq, null, null));
            changed(r, before);
        } else if (ns.equals(NS_OWNER)) {
            Xml destroy = query.child("destroy");
            Xml form = query.child("x", "jabber:x:data");
            // Admins also pass the check above, so they can destroy the room, which a standard MUC
            // service allows only to owners.
            if (destroy != null) {
                for (Occupant o : new ArrayList<Occupant>(r.occupants)) {
                    Xml presence = presenceOf(r, o, o, "unavailable");
                    presence.child("x", NS_USER).add(destroy);
                    o.session.send(presence.toString());
                }
                rooms.remove(r.jid);
            } else if (form != null && "submit".equals(form.attr("type"))) {
                List<String> before = r.all();
                for (Xml field : form.children) {
                    List<String> values = new ArrayList<String>();
                    for (Xml v : field.children)
                        values.add(v.text.toString());
                    r.configure(String.valueOf(field.attr("var")).replace("muc#roomconfig_", ""), values);
                }
                // Any submitted form makes the room persistent, whatever its persistent-room field
                // says; a standard service follows that field.
                r.persistent = true;
                s.send(result(iq, null, null));
                changed(r, before);
                return;
            }
            s.send(result(iq, null, null));
        } else {
            s.send(error(iq, "503", "cancel", "service-unavailable"));
        }
    }

    /** role none removes the occupant (by nick, or by jid as GroupChat.removeUserFromChat sends it) and its membership. */
    private void admin(Session s, Room r, Xml item) {
        if ("none".equals(item.attr("role"))) {
            String nick = String.valueOf(item.attr("nick"));
            for (Occupant o : new ArrayList<Occupant>(r.occupants))
                if (o.nick.equals(nick) || o.session.bare().equals(bare(nick)))
                    leave(r, o, true, "307", s.jid, item.childText("reason"));
            if (nick.contains("@"))
                r.setAffiliation(bare(nick), "none");
        }
        if (item.attr("affiliation") != null && item.attr("jid") != null)
            r.setAffiliation(bare(item.attr("jid")), item.attr("affiliation"));
    }

    /** A persistent room's members, before and after a change, are told to read it again (custom mt 16). */
    private void changed(Room r, List<String> before) {
        if (!r.persistent)
            return;
        Set<String> told = new LinkedHashSet<String>(before);
        told.addAll(r.all());
        for (String jid : told)
            server.deliver(null, new Xml("message").attr("type", "custom").attr("from", r.jid).attr("to", jid)
                    .add(MessagingServer.extra("16", null)).toString(), jid);
    }

    //------------------------------------------------------------------ the rooms

    private static final class Room {
        final String jid;
        boolean persistent = false;
        String name;
        String photo = "";
        Set<String> owners = new LinkedHashSet<String>();
        Set<String> admins = new LinkedHashSet<String>();
        Set<String> members = new LinkedHashSet<String>();
        final List<Occupant> occupants = new ArrayList<Occupant>();
        final List<MessagingServer.Logged> log = new ArrayList<MessagingServer.Logged>();
        final Set<String> muted = new HashSet<String>();

        Room(String jid) {
            this.jid = jid;
            name = jid.substring(0, jid.indexOf('@'));
        }

        String affiliation(String bareJid) {
            return owners.contains(bareJid) ? "owner" : admins.contains(bareJid) ? "admin"
                    : members.contains(bareJid) ? "member" : "none";
        }

        String role(String bareJid) {
            String a = affiliation(bareJid);
            return a.equals("owner") || a.equals("admin") ? "moderator" : "participant";
        }

        void setAffiliation(String bareJid, String affiliation) {
            owners.remove(bareJid);
            admins.remove(bareJid);
            members.remove(bareJid);
            if (affiliation.equals("owner"))
                owners.add(bareJid);
            else if (affiliation.equals("admin"))
                admins.add(bareJid);
            else if (affiliation.equals("member"))
                members.add(bareJid);
        }

        List<String> all() {
            List<String> all = new ArrayList<String>(owners);
            all.addAll(admins);
            all.addAll(members);
            return all;
        }

        List<String> config(String name) {
            if (name.equals("roomname"))
                return Collections.singletonList(this.name);
            if (name.equals("photo"))
                return Collections.singletonList(photo);
            return new ArrayList<String>(name.equals("roomowners") ? owners : name.equals("roomadmins") ? admins : members);
        }

        void configure(String name, List<String> values) {
            Set<String> jids = new LinkedHashSet<String>();
            for (String v : values)
                jids.add(bare(v));
            if (name.equals("roomname") && !values.isEmpty())
                this.name = values.get(0);
            else if (name.equals("photo"))
                photo = values.isEmpty() ? "" : values.get(0);
            else if (name.equals("roomowners"))
                owners = jids;
            else if (name.equals("roomadmins"))
                admins = jids;
            else if (name.equals("members"))
                members = jids;
        }

        Occupant occupant(Session s) {
            for (Occupant o : occupants)
                if (o.session == s)
                    return o;
            return null;
        }

        Occupant occupant(String nick) {
            for (Occupant o : occupants)
                if (o.nick.equals(nick))
                    return o;
            return null;
        }
    }

    private static final class Occupant {
        final Session session;
        final String nick;
        List<Xml> state;

        Occupant(Session session, String nick, List<Xml> state) {
            this.session = session;
            this.nick = nick;
            this.state = state;
        }
    }
}
