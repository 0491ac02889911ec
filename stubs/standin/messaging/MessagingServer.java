// Stand-in for the messaging server: a small XMPP server on loopback (no TLS) with the app's custom requests.
package standin.messaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accounts come from a file (userid|name|group|password|role|otr|filesonserver|serverversion|email|mobile|wallurl).
 * Every client stanza is handled under this object's lock, by the thread of the client's connection.
 */
public class MessagingServer {

    static final String NS = "urn:livehelp:message";

    final String domain;
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private final List<String[]> smsSent = new CopyOnWriteArrayList<String[]>();
    private final List<Logged> chatLog = new ArrayList<Logged>();
    private final Map<String, String> fileOwners = new HashMap<String, String>();
    private final Map<String, Xml> vcards = new HashMap<String, Xml>();
    private final Map<String, List<String[]>> tasks = new HashMap<String, List<String[]>>();
    private int lastTaskId;
    private final Map<String, Notes> notes = new HashMap<String, Notes>();
    private final Map<String, Set<String>> remindersSeen = new HashMap<String, Set<String>>();
    private final SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    final Rooms rooms;
    private ServerSocket listener;

    public MessagingServer(String domain, File accountsFile) throws IOException {
        this.domain = domain;
        dtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            Account a = new Account(line.trim().split("\\|", -1), domain);
            accounts.put(a.jid, a);
        }
        rooms = new Rooms(this, "conference." + domain);
    }

    /** Binds 127.0.0.1:port and accepts clients in a daemon thread, one thread per client. */
    public void start(int port) throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread("messaging server " + port) {
            @Override
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        Socket socket = listener.accept();
                        Thread client = new Thread(new Session(MessagingServer.this, socket), "messaging client");
                        client.setDaemon(true);
                        client.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Closes the listener and every client socket. */
    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        for (Session s : sessions)
            s.close();
    }

    /** Each SMS asked for: {fromUserid, number, name, text}. */
    public List<String[]> getSmsSent() {
        return smsSent;
    }

    //------------------------------------------------------------------ sessions

    Account checkPassword(String username, String password) {
        Account a = username == null ? null : accounts.get(bare(username).contains("@") ? bare(username) : username + "@" + domain);
        return a != null && a.password.equals(password) ? a : null;
    }

    synchronized void bound(Session s) {
        sessions.add(s);
    }

    synchronized void closed(Session s) {
        if (!sessions.remove(s))
            return;
        rooms.leaveAll(s);
        if (s.presence != null)
            broadcast(s, "<presence type=\"unavailable\" from=\"" + Xml.escape(s.jid) + "\"/>");
    }

    Session session(String fullJid) {
        for (Session s : sessions)
            if (s.jid.equals(fullJid))
                return s;
        return null;
    }

    /** The bound resources a jid addresses: the one named, or every one of a bare jid. */
    List<Session> resources(String jid) {
        List<Session> found = new ArrayList<Session>();
        for (Session s : sessions)
            if (jid.contains("/") ? s.jid.equals(jid) : s.bare().equals(jid))
                found.add(s);
        return found;
    }

    private void broadcast(Session from, String xml) {
        for (Session s : sessions)
            if (s != from)
                s.send(xml);
    }

    void handle(Session s, Xml stanza) {
        if (stanza.name.equals("message"))
            message(s, stanza);
        else if (stanza.name.equals("presence"))
            presence(s, stanza);
        else if (stanza.name.equals("iq"))
            iq(s, stanza);
    }

    //------------------------------------------------------------------ presence

    private void presence(Session s, Xml p) {
        String to = p.attr("to");
        String type = p.attr("type");
        if (to != null && rooms.owns(to)) {
            rooms.presence(s, p);
        } else if (to != null && !to.equals(domain)) {
            // Directed presence, subscribe and subscribed included, is passed to the addressee's
            // sessions unchanged apart from its from. This stub keeps no subscription state, where
            // an RFC 6121 server records subscriptions and handles them itself.
            deliver(s, p.with("from", s.jid), to);
        } else if (type == null || type.equals("available")) {
            boolean first = s.presence == null;
            s.presence = p.with("from", s.jid, "to", null);
            // Available presence goes to every other bound session, whatever the roster says, and
            // so does the unavailable presence on sign-off. Under RFC 6121 presence reaches only
            // contacts subscribed to the user.
            broadcast(s, s.presence);
            if (first) {
                for (Session other : sessions)
                    if (other != s && other.presence != null)
                        s.send(other.presence);
                sendSignInInfo(s);
            }
        } else if (type.equals("unavailable") && s.presence != null) {
            s.presence = null;
            broadcast(s, p.with("from", s.jid, "to", null));
        }
    }

    private void sendSignInInfo(Session s) {
        if (s.signInInfoSent)
            return;
        s.signInInfoSent = true;
        Account a = s.account;
        Xml x = extra("1", null);
        addAttribute(x, "role", a.role);
        addAttribute(x, "otr", a.otr);
        addAttribute(x, "filesonserver", a.filesOnServer);
        addAttribute(x, "version", a.version);
        addAttribute(x, "name", a.name);
        addAttribute(x, "editmailmobile", "1");
        addAttribute(x, "wallurl", a.wallUrl);
        s.send(new Xml("message").attr("type", "custom").attr("from", domain).attr("to", s.jid).add(x).toString());
    }

    //------------------------------------------------------------------ messages

    private void message(Session s, Xml m) {
        String to = m.attr("to");
        String type = m.attr("type") == null ? "normal" : m.attr("type");
        Xml x = m.child("x", NS);
        if (to != null && rooms.owns(to)) {
            rooms.message(s, m, x);
            return;
        }
        if (type.equals("custom") && custom(s, m, x, to))
            return;
        if (to == null || to.equals(domain))
            return;
        String edited = field(x, "existPacketId");
        if (edited != null && !edited.isEmpty()) {
            confirm(s, m, edited);
            edit(chatLog, edited, m.childText("body"));
        }
        String routed = m.with("from", s.jid);
        rememberFile(s, m, x);
        String body = m.childText("body");
        if ((type.equals("chat") || type.equals("securechat")) && body != null && !body.isEmpty()
                && (edited == null || edited.isEmpty())) {
            confirm(s, m, null);
            // A message sent again (retry) that was routed before goes no second time.
            if ("true".equals(field(x, "retry")) && indexOf(chatLog, m.attr("id")) >= 0)
                return;
            chatLog.add(new Logged(m.attr("id"), s.bare(), bare(to), Xml.parse(routed)));
        }
        // With no session bound for the addressee, the message is dropped: nothing is stored for
        // later and no error goes back. An XMPP server would store it offline or return an error.
        deliver(s, routed, to);
    }

    /** Passes a stanza to the resources the address names (never back to the sender's own connection). */
    void deliver(Session from, String xml, String to) {
        for (Session r : resources(to))
            if (r != from)
                r.send(xml);
    }

    /** The server has taken a message (same id); an edit's confirm names the message edited. */
    void confirm(Session s, Xml m, String edited) {
        Xml x = new Xml("x").attr("xmlns", NS).add("success", "true");
        if (edited != null)
            x.add("existPacketId", edited);
        s.send(new Xml("message").attr("id", m.attr("id")).attr("type", "custom").attr("from", domain)
                .attr("to", s.jid).add(x).toString());
    }

    /** An edit with an empty body removes the message. */
    static void edit(List<Logged> log, String id, String body) {
        for (Logged l : log) {
            if (id.equals(l.id)) {
                if (body == null || body.isEmpty())
                    log.remove(l);
                else
                    l.stanza.setChild("body", body);
                return;
            }
        }
    }

    void rememberFile(Session s, Xml m, Xml x) {
        String hash = field(x, "hash");
        if (hash != null && !hash.isEmpty()) {
            fileOwners.put(hash, s.bare());
            if (m.attr("id") != null)
                fileOwners.put(m.attr("id"), s.bare());
        }
    }

    /** Custom requests to the server (or to one's own bare jid); false when the message is to be routed. */
    private boolean custom(Session s, Xml m, Xml x, String to) {
        String mt = field(x, "mt");
        String cmd = field(x, "cmd");
        if ("5".equals(mt) && "122".equals(cmd)) {
            Session device = session(s.bare() + "/" + attribute(x, "deviceid"));
            if (device != null) {
                device.send(new Xml("message").attr("type", "custom").attr("from", domain).attr("to", device.jid)
                        .add(extra("5", "122")) + "</stream:stream>");
                device.close();
                closed(device);
            }
        } else if ("5".equals(mt) && "119".equals(cmd)) {
            syncNotes(s, m, x);
        } else if ("5".equals(mt) && "121".equals(cmd)) {
            seenSet(s.bare()).add(attribute(x, "local_taskid"));
            deliver(s, m.with("from", s.jid), s.bare());
        } else if ("5".equals(mt) && "118".equals(cmd)) {
            List<String[]> mine = tasks.get(s.bare());
            if (mine == null)
                tasks.put(s.bare(), mine = new ArrayList<String[]>());
            int taskid = ++lastTaskId;
            mine.add(new String[]{String.valueOf(taskid), attribute(x, "tasktype"), m.childText("body")});
            Xml reply = new Xml("message").attr("id", m.attr("id")).attr("type", "custom").attr("from", domain)
                    .attr("to", s.jid).add("body", "{\"taskid\":" + taskid + "}");
            s.send(reply.add(extra("5", "118").add("success", "true")).toString());
        } else if ("5".equals(mt) && "66".equals(cmd)) {
            String owner = fileOwners.get(field(x, "hash"));
            if (owner == null)
                owner = fileOwners.get(m.attr("id"));
            if (owner == null)
                owner = to;
            if (owner != null)
                deliver(s, m.with("from", s.jid), owner);
        } else if ("15".equals(mt) && to != null && !to.equals(domain)) {
            singleTopLog(s, bare(to), field(x, "mid"), attribute(x, "tmsg"));
        } else if ("15".equals(mt)) {
            singleBottomLog(s, field(x, "mid"));
        } else if (attribute(x, "sms") != null) {
            smsSent.add(new String[]{s.account.userid, attribute(x, "sms"), attribute(x, "name"), m.childText("body")});
        } else {
            return to != null && !to.equals(domain);
        }
        return true;
    }

    private Set<String> seenSet(String bareJid) {
        Set<String> seen = remindersSeen.get(bareJid);
        if (seen == null)
            remindersSeen.put(bareJid, seen = new HashSet<String>());
        return seen;
    }

    //------------------------------------------------------------------ history logs

    /** Up to tmsg messages between the two users older than mid (the newest when mid is ""), then cmd 63. */
    private void singleTopLog(Session s, String peer, String mid, String tmsg) {
        List<Logged> between = new ArrayList<Logged>();
        for (Logged l : chatLog)
            if ((l.from.equals(s.bare()) && l.to.equals(peer)) || (l.from.equals(peer) && l.to.equals(s.bare())))
                between.add(l);
        sendLog(s, older(between, mid, tmsg), "62", null);
        Xml x = extra("15", "63").add("mid", peer);
        s.send(new Xml("message").attr("type", "custom").attr("from", peer).attr("to", s.jid).add(x).toString());
    }

    /** Every message to or from the user newer than mid (all of them when mid is "" or unknown), then cmd 12. */
    private void singleBottomLog(Session s, String mid) {
        List<Logged> mine = new ArrayList<Logged>();
        for (Logged l : chatLog)
            if (l.from.equals(s.bare()) || l.to.equals(s.bare()))
                mine.add(l);
        sendLog(s, newer(mine, mid), "11", null);
        s.send(new Xml("message").attr("type", "custom").attr("from", domain).attr("to", s.jid)
                .add(extra("15", "12")).toString());
    }

    static List<Logged> older(List<Logged> log, String mid, String tmsg) {
        int end = indexOf(log, mid);
        if (end < 0)
            end = log.size();
        int max = tmsg == null || tmsg.isEmpty() ? 20 : Integer.parseInt(tmsg);
        return log.subList(Math.max(0, end - max), end);
    }

    /** Messages after mid; all of them when mid is unknown. */
    static List<Logged> newer(List<Logged> log, String mid) {
        return log.subList(indexOf(log, mid) + 1, log.size());
    }

    private static int indexOf(List<Logged> log, String id) {
        for (int i = 0; i < log.size(); i++)
            if (log.get(i).id != null && log.get(i).id.equals(id))
                return i;
        return -1;
    }

    /** Re-sends logged stanzas with cmd and dt added to their extra fields (and to set when given). */
    void sendLog(Session s, List<Logged> log, String cmd, String to) {
        for (Logged l : log) {
            Xml copy = l.stanza.copy();
            if (to != null)
                copy.attr("to", to);
            Xml x = copy.child("x", NS);
            if (x == null)
                copy.add(x = new Xml("x").attr("xmlns", NS));
            x.setChild("cmd", cmd);
            x.setChild("dt", dtFormat.format(new Date(l.time)));
            s.send(copy.toString());
        }
    }

    //------------------------------------------------------------------ notes

    /**
     * The body holds the rows changed on the device; they get a new revision. The answer (same
     * id) carries {"revision":n,"entries":[rows changed since the device's revision]}.
     */
    private void syncNotes(Session s, Xml m, Xml x) {
        Notes mine = notes.get(s.bare());
        if (mine == null)
            notes.put(s.bare(), mine = new Notes());
        JSONObject result = new JSONObject();
        try {
            int since = Integer.parseInt(attribute(x, "revision"));
            JSONArray local = new JSONArray(m.childText("body") == null ? "[]" : m.childText("body"));
            Set<String> uploaded = new HashSet<String>();
            if (local.length() > 0)
                mine.revision++;
            for (int i = 0; i < local.length(); i++) {
                JSONObject row = local.getJSONObject(i);
                String id = row.getString("messageid");
                uploaded.add(id);
                mine.rows.put(id, row);
                mine.revisions.put(id, mine.revision);
            }
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, JSONObject> e : mine.rows.entrySet())
                if (mine.revisions.get(e.getKey()) > since && !uploaded.contains(e.getKey()))
                    entries.put(e.getValue());
            result.put("revision", mine.revision);
            result.put("entries", entries);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Xml reply = new Xml("message").attr("id", m.attr("id")).attr("type", "custom").attr("from", domain)
                .attr("to", s.jid).add("body", result.toString());
        s.send(reply.add(extra("5", "119").add("success", "true")).toString());
    }

    //------------------------------------------------------------------ iq

    private void iq(Session s, Xml iq) {
        String to = iq.attr("to");
        String type = iq.attr("type");
        Xml query = iq.children.isEmpty() ? null : iq.children.get(0);
        String ns = query == null ? "" : String.valueOf(query.attr("xmlns"));
        if (to != null && rooms.owns(to)) {
            rooms.iq(s, iq, query, ns);
        } else if (ns.equals("vcard-temp") && (type.equals("get") || to == null || bare(to).equals(s.bare()))) {
            vcard(s, iq, query);
        } else if (to != null && !to.equals(domain) && !to.equals(s.bare())) {
            List<Session> targets = resources(to);
            // An iq to another user's bare jid goes to that user's first session. RFC 6120 has the
            // server itself handle an iq addressed to a bare jid, on the account's behalf.
            if (!targets.isEmpty())
                targets.get(0).send(iq.with("from", s.jid));
            else if (type.equals("get") || type.equals("set"))
                s.send(error(iq, "503", "cancel", "service-unavailable"));
        } else if (type.equals("get") && ns.equals("jabber:iq:roster")) {
            // The roster is built afresh from every other account, each with subscription both. A
            // roster set falls through to the last branch and gets service-unavailable, so roster
            // changes are never kept.
            Xml result = new Xml("query").attr("xmlns", "jabber:iq:roster");
            for (Account a : accounts.values())
                if (a != s.account)
                    result.add(new Xml("item").attr("jid", a.jid).attr("name", a.name).attr("subscription", "both")
                            .add("group", a.group));
            s.send(result(iq, null, result));
        } else if ((type.equals("get") || type.equals("set")) && (query == null || query.name.equals("session")
                || query.name.equals("ping") || ns.startsWith("http://jabber.org/protocol/disco"))) {
            // Session, ping and any disco query get an empty result, so disco lists no identity,
            // feature or item here.
            s.send(result(iq, null, null));
        } else if (type.equals("get") || type.equals("set")) {
            s.send(error(iq, "503", "cancel", "service-unavailable"));
        }
    }

    /** Set stores the sender's vCard; get answers the stored one, or one built from the account file. */
    private void vcard(Session s, Xml iq, Xml query) {
        if (iq.attr("type").equals("set")) {
            vcards.put(s.bare(), query);
            s.send(result(iq, null, null));
            return;
        }
        String user = iq.attr("to") == null ? s.bare() : bare(iq.attr("to"));
        Account a = accounts.get(user);
        Xml card = vcards.get(user);
        if (card == null && a != null) {
            card = new Xml("vCard").attr("xmlns", "vcard-temp").add("NICKNAME", a.name);
            card.add(new Xml("EMAIL").add(new Xml("WORK")).add("USERID", a.email));
            card.add(new Xml("TEL").add(new Xml("WORK")).add(new Xml("CELL")).add("NUMBER", a.mobile));
        }
        s.send(card == null ? error(iq, "404", "cancel", "item-not-found") : result(iq, iq.attr("to"), card));
    }

    /** A result iq to the request's sender, from the given address (or the request's to). */
    static String result(Xml request, String from, Xml child) {
        Xml iq = new Xml("iq").attr("type", "result").attr("id", request.attr("id"))
                .attr("from", from != null ? from : request.attr("to"));
        if (child != null)
            iq.add(child);
        return iq.toString();
    }

    static String error(Xml request, String code, String type, String condition) {
        Xml error = new Xml("error").attr("code", code).attr("type", type)
                .add(new Xml(condition).attr("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas"));
        return new Xml(request.name).attr("type", "error").attr("id", request.attr("id"))
                .attr("from", request.attr("to")).add(error).toString();
    }

    //------------------------------------------------------------------ helpers

    static String bare(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    static String resource(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    static String field(Xml x, String name) {
        return x == null ? null : x.childText(name);
    }

    static String attribute(Xml x, String name) {
        if (x != null)
            for (Xml c : x.children)
                if (c.name.equals("attribute") && name.equals(c.attr("name")))
                    return c.text.toString();
        return null;
    }

    static Xml extra(String mt, String cmd) {
        Xml x = new Xml("x").attr("xmlns", NS).add("mt", mt);
        return cmd == null ? x : x.add("cmd", cmd);
    }

    private static void addAttribute(Xml x, String name, String value) {
        Xml attribute = new Xml("attribute").attr("name", name);
        attribute.text.append(value);
        x.add(attribute);
    }

    static final class Account {
        final String userid, name, group, password, role, otr, filesOnServer, version, email, mobile, wallUrl, jid;

        Account(String[] f, String domain) {
            userid = f[0];
            name = f[1];
            group = f[2];
            password = f[3];
            role = f[4];
            otr = f[5];
            filesOnServer = f[6];
            version = f[7];
            email = f[8];
            mobile = f[9];
            wallUrl = f[10];
            jid = userid + "@" + domain;
        }
    }

    /** A routed chat or room message kept for the history logs; stanza has from set (and no to for rooms). */
    static final class Logged {
        final String id, from, to;
        final long time = System.currentTimeMillis();
        final Xml stanza;

        Logged(String id, String from, String to, Xml stanza) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.stanza = stanza;
        }
    }

    private static final class Notes {
        int revision;
        final Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
        final Map<String, Integer> revisions = new HashMap<String, Integer>();
    }
}
