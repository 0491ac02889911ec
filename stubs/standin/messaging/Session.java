// Stand-in for the messaging server: one client connection (stream, SASL PLAIN or jabber:iq:auth sign-in, resource bind).
package standin.messaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

final class Session implements Runnable {

    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";

    private final MessagingServer server;
    private final Socket socket;
    private final Reader in;
    private final Writer out;

    MessagingServer.Account account;
    /** Full jid once bound, else null. */
    String jid;
    /** The last available presence sent to others (from set), null while unavailable. */
    String presence;
    boolean signInInfoSent;

    Session(MessagingServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    String bare() {
        return MessagingServer.bare(jid);
    }

    public void run() {
        try {
            String chunk;
            while ((chunk = next()) != null) {
                if (chunk.startsWith("<stream:stream")) {
                    openStream();
                } else if (chunk.equals("</stream:stream>")) {
                    send("</stream:stream>");
                    break;
                } else {
                    try {
                        Xml stanza = Xml.parse(chunk);
                        synchronized (server) {
                            if (jid != null)
                                server.handle(this, stanza);
                            else
                                signIn(stanza);
                        }
                    } catch (RuntimeException e) {
                        System.err.println("messaging server: cannot handle " + chunk + ": " + e);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            close();
            server.closed(this);
        }
    }

    synchronized void send(String xml) {
        try {
            out.write(xml);
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Closes the socket; the reader thread then ends and tells the server. */
    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The stream header answer and features: sign-in mechanisms first, bind and session after it. */
    private void openStream() {
        StringBuilder buf = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>")
                .append("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"")
                .append(UUID.randomUUID().toString().substring(0, 8)).append("\" from=\"").append(server.domain)
                .append("\" version=\"1.0\"><stream:features>");
        if (account == null) {
            buf.append("<mechanisms xmlns=\"" + NS_SASL + "\"><mechanism>PLAIN</mechanism></mechanisms>")
                    .append("<auth xmlns=\"http://jabber.org/features/iq-auth\"/>");
        } else {
            buf.append("<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/><bind xmlns=\"" + NS_BIND + "\"/>");
        }
        send(buf.append("</stream:features>").toString());
    }

    private void signIn(Xml stanza) {
        String id = stanza.attr("id");
        Xml query = stanza.children.isEmpty() ? null : stanza.children.get(0);
        if (stanza.name.equals("auth") && account == null) {
            // PLAIN: authzid NUL authcid NUL password
            String[] parts = new String(Base64.getDecoder().decode(stanza.text.toString().trim()), StandardCharsets.UTF_8).split("\u0000", -1);
            account = parts.length == 3 ? server.checkPassword(parts[1], parts[2]) : null;
            send(account != null ? "<success xmlns=\"" + NS_SASL + "\"/>"
                    : "<failure xmlns=\"" + NS_SASL + "\"><not-authorized/></failure>");
        } else if (stanza.name.equals("iq") && query != null && "jabber:iq:auth".equals(query.attr("xmlns"))) {
            if ("get".equals(stanza.attr("type"))) {
                send("<iq type=\"result\" id=\"" + id + "\"><query xmlns=\"jabber:iq:auth\"><username>"
                        + Xml.escape(String.valueOf(query.childText("username"))) + "</username><password/><resource/></query></iq>");
                return;
            }
            MessagingServer.Account checked = server.checkPassword(query.childText("username"), query.childText("password"));
            if (checked == null) {
                send("<iq type=\"error\" id=\"" + id + "\"><error code=\"401\" type=\"auth\">"
                        + "<not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                return;
            }
            account = checked;
            bind(query.childText("resource"));
            send("<iq type=\"result\" id=\"" + id + "\" to=\"" + Xml.escape(jid) + "\"/>");
        } else if (stanza.name.equals("iq") && account != null && query != null && query.name.equals("bind")) {
            bind(query.childText("resource"));
            send("<iq type=\"result\" id=\"" + id + "\"><bind xmlns=\"" + NS_BIND + "\"><jid>" + Xml.escape(jid) + "</jid></bind></iq>");
        } else if (stanza.name.equals("iq")) {
            send("<iq type=\"error\" id=\"" + id + "\"><error code=\"401\" type=\"auth\">"
                    + "<not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
        }
    }

    private void bind(String resource) {
        if (resource == null || resource.isEmpty())
            resource = UUID.randomUUID().toString().substring(0, 8);
        String full = account.jid + "/" + resource;
        Session old = server.session(full);
        if (old != null) {
            old.send("<stream:error><conflict xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error></stream:stream>");
            old.close();
            server.closed(old);
        }
        jid = full;
        server.bound(this);
    }

    /**
     * The next top-level item of the stream: the client's stream header, its closing tag, or
     * one whole stanza; null at the end. Whitespace keepalives and the XML declaration are skipped.
     */
    private String next() throws IOException {
        StringBuilder buf = new StringBuilder();
        int depth = 0;
        int c;
        while ((c = in.read()) >= 0) {
            if (c != '<') {
                if (depth > 0)
                    buf.append((char) c);
                continue;
            }
            int start = buf.length();
            buf.append('<');
            char quote = 0;
            while ((c = in.read()) >= 0) {
                buf.append((char) c);
                if (quote != 0) {
                    if (c == quote)
                        quote = 0;
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    break;
                }
            }
            if (c < 0)
                return null;
            String tag = buf.substring(start);
            if (tag.startsWith("<?") || tag.startsWith("<!")) {
                buf.setLength(start);
            } else if (tag.startsWith("</")) {
                if (depth == 0)
                    return tag;
                depth--;
            } else if (tag.startsWith("<stream:stream")) {
                return tag;
            } else if (!tag.endsWith("/>")) {
                depth++;
            }
            if (depth == 0 && buf.length() > 0)
                return buf.toString();
        }
        return null;
    }
}
