// Stand-in for the messaging server: a small XML element tree for the stanzas it reads, keeps and writes.
package standin.messaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One element: its name as on the wire, attributes in order, child elements and text. A parsed
 * top-level stanza keeps its raw form, so it can be passed on with only some attributes changed.
 */
final class Xml {

    final String name;
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Xml> children = new ArrayList<Xml>();
    final StringBuilder text = new StringBuilder();
    private String raw;
    private int contentStart = -1;

    Xml(String name) {
        this.name = name;
    }

    Xml attr(String key, String value) {
        if (value != null)
            attrs.put(key, value);
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Adds a child element holding only text; returns this element. */
    Xml add(String childName, String childText) {
        Xml child = new Xml(childName);
        child.text.append(childText);
        return add(child);
    }

    Xml child(String childName) {
        for (Xml c : children)
            if (c.name.equals(childName))
                return c;
        return null;
    }

    Xml child(String childName, String namespace) {
        for (Xml c : children)
            if (c.name.equals(childName) && namespace.equals(c.attr("xmlns")))
                return c;
        return null;
    }

    /** Text of a child, or null when there is no such child. */
    String childText(String childName) {
        Xml c = child(childName);
        return c == null ? null : c.text.toString();
    }

    /** Sets the text of a child, adding the child when missing. */
    void setChild(String childName, String value) {
        Xml c = child(childName);
        if (c == null) {
            add(childName, value);
        } else {
            c.text.setLength(0);
            c.text.append(value);
        }
    }

    Xml copy() {
        return parse(toString());
    }

    /**
     * The raw stanza with the given attributes set (pairs of name, value; a null value removes
     * it) and everything after the start tag passed on unchanged. Changes made to the children
     * after parsing show only in toString().
     */
    String with(String... pairs) {
        Map<String, String> a = new LinkedHashMap<String, String>(attrs);
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null)
                a.remove(pairs[i]);
            else
                a.put(pairs[i], pairs[i + 1]);
        }
        StringBuilder buf = new StringBuilder();
        startTag(buf, a);
        if (raw == null)
            return buf.append(content()).toString();
        if (contentStart < 0)
            return buf.append("/>").toString();
        return buf.append(">").append(raw, contentStart, raw.length()).toString();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        startTag(buf, attrs);
        return buf.append(content()).toString();
    }

    private String content() {
        if (children.isEmpty() && text.length() == 0)
            return "/>";
        StringBuilder buf = new StringBuilder(">").append(escape(text.toString()));
        for (Xml c : children)
            buf.append(c);
        return buf.append("</").append(name).append(">").toString();
    }

    private void startTag(StringBuilder buf, Map<String, String> a) {
        buf.append("<").append(name);
        for (Map.Entry<String, String> e : a.entrySet())
            buf.append(" ").append(e.getKey()).append("=\"").append(escape(e.getValue())).append("\"");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0)
            return s;
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int amp = s.indexOf('&', i);
            int semi = amp < 0 ? -1 : s.indexOf(';', amp);
            if (semi < 0) {
                buf.append(s, i, s.length());
                break;
            }
            buf.append(s, i, amp);
            String entity = s.substring(amp + 1, semi);
            if (entity.equals("lt"))
                buf.append('<');
            else if (entity.equals("gt"))
                buf.append('>');
            else if (entity.equals("amp"))
                buf.append('&');
            else if (entity.equals("quot"))
                buf.append('"');
            else if (entity.equals("apos"))
                buf.append('\'');
            else if (entity.startsWith("#x"))
                buf.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
            else if (entity.startsWith("#"))
                buf.appendCodePoint(Integer.parseInt(entity.substring(1)));
            else
                buf.append('&').append(entity).append(';');
            i = semi + 1;
        }
        return buf.toString();
    }

    /** Parses one complete element (a stanza as StanzaReader returns it). */
    static Xml parse(String xml) {
        List<Xml> open = new ArrayList<Xml>();
        Xml root = null;
        int i = 0;
        while (i < xml.length()) {
            int lt = xml.indexOf('<', i);
            if (lt < 0)
                lt = xml.length();
            if (lt > i && !open.isEmpty())
                open.get(open.size() - 1).text.append(unescape(xml.substring(i, lt)));
            if (lt >= xml.length())
                break;
            if (xml.startsWith("<![CDATA[", lt)) {
                int end = xml.indexOf("]]>", lt);
                open.get(open.size() - 1).text.append(xml, lt + 9, end);
                i = end + 3;
                continue;
            }
            if (xml.startsWith("<!--", lt)) {
                i = xml.indexOf("-->", lt) + 3;
                continue;
            }
            int gt = tagEnd(xml, lt);
            String tag = xml.substring(lt + 1, gt);
            i = gt + 1;
            if (tag.startsWith("?"))
                continue;
            if (tag.startsWith("/")) {
                open.remove(open.size() - 1);
                continue;
            }
            boolean empty = tag.endsWith("/");
            if (empty)
                tag = tag.substring(0, tag.length() - 1);
            Xml element = readTag(tag);
            if (open.isEmpty()) {
                root = element;
                root.raw = xml;
                root.contentStart = empty ? -1 : i;
            } else {
                open.get(open.size() - 1).add(element);
            }
            if (!empty)
                open.add(element);
            if (open.isEmpty())
                break;
        }
        return root;
    }

    /** Index of the '>' closing the tag that starts at lt, skipping quoted attribute values. */
    static int tagEnd(String xml, int lt) {
        char quote = 0;
        for (int j = lt + 1; j < xml.length(); j++) {
            char c = xml.charAt(j);
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return j;
            }
        }
        throw new IllegalArgumentException("unclosed tag");
    }

    private static Xml readTag(String tag) {
        int j = 0;
        while (j < tag.length() && !Character.isWhitespace(tag.charAt(j)))
            j++;
        Xml element = new Xml(tag.substring(0, j));
        while (j < tag.length()) {
            int eq = tag.indexOf('=', j);
            if (eq < 0)
                break;
            String key = tag.substring(j, eq).trim();
            int q = eq + 1;
            while (Character.isWhitespace(tag.charAt(q)))
                q++;
            char quote = tag.charAt(q);
            int end = tag.indexOf(quote, q + 1);
            element.attrs.put(key, unescape(tag.substring(q + 1, end)));
            j = end + 1;
        }
        return element;
    }
}
