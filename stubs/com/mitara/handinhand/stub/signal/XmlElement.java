/*
 * Part of the stand-in for the maker's XMPP sign-in/signalling server (see SignalServer): one XML
 * element of an XMPP stream (a stanza or a stream-level element), read with an XmlPullParser and
 * written back out, so stanzas can be inspected, stamped and forwarded.
 */
package com.mitara.handinhand.stub.signal;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class XmlElement {
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    final String name;
    final String namespace;
    private final Map<String, String> mAttributes = new LinkedHashMap<>();
    /** XmlElement children and String text, in document order. */
    private final List<Object> mContent = new ArrayList<>();

    XmlElement(String name, String namespace) {
        this.name = name;
        this.namespace = namespace == null ? "" : namespace;
    }

    /** Reads the element the parser is at (a START_TAG) up to and including its END_TAG. */
    static XmlElement parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        XmlElement element = new XmlElement(parser.getName(), parser.getNamespace());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String prefix = parser.getAttributePrefix(i);
            String attrNs = parser.getAttributeNamespace(i);
            if (prefix == null || prefix.isEmpty()) {
                element.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            } else {
                if (!XML_NS.equals(attrNs)) {
                    element.mAttributes.put("xmlns:" + prefix, attrNs);
                }
                element.mAttributes.put(prefix + ":" + parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.mContent.add(parse(parser));
            } else if (event == XmlPullParser.TEXT) {
                element.mContent.add(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                return element;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("stream ended inside <" + element.name + ">");
            }
        }
    }

    String attr(String key) {
        return mAttributes.get(key);
    }

    XmlElement attr(String key, String value) {
        if (value == null) {
            mAttributes.remove(key);
        } else {
            mAttributes.put(key, value);
        }
        return this;
    }

    /** The first child element, the one an IQ carries as its payload. */
    XmlElement firstChild() {
        for (Object o : mContent) {
            if (o instanceof XmlElement) {
                return (XmlElement) o;
            }
        }
        return null;
    }

    XmlElement child(String childName) {
        for (Object o : mContent) {
            if (o instanceof XmlElement && ((XmlElement) o).name.equals(childName)) {
                return (XmlElement) o;
            }
        }
        return null;
    }

    /** The text of the named child element, or null when there is none. */
    String childText(String childName) {
        XmlElement child = child(childName);
        return child == null ? null : child.text();
    }

    String text() {
        StringBuilder sb = new StringBuilder();
        for (Object o : mContent) {
            if (o instanceof String) {
                sb.append((String) o);
            }
        }
        return sb.toString();
    }

    XmlElement add(XmlElement child) {
        mContent.add(child);
        return this;
    }

    XmlElement addText(String text) {
        mContent.add(text);
        return this;
    }

    /** Replaces (or adds) the named child element with one holding only the given text. */
    XmlElement setChildText(String childName, String text) {
        mContent.removeIf(o -> o instanceof XmlElement && ((XmlElement) o).name.equals(childName));
        return add(new XmlElement(childName, namespace).addText(text));
    }

    /** A copy that keeps the children but not the attributes. */
    XmlElement copyContent(String newName, String newNamespace) {
        XmlElement copy = new XmlElement(newName, newNamespace);
        copy.mContent.addAll(mContent);
        return copy;
    }

    /** Writes the element for a stream whose default namespace is jabber:client. */
    String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb, "jabber:client");
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNamespace) {
        sb.append('<').append(name);
        if (!namespace.equals(parentNamespace)) {
            sb.append(" xmlns=\"").append(escape(namespace)).append('"');
        }
        for (Map.Entry<String, String> a : mAttributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (mContent.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (Object o : mContent) {
            if (o instanceof XmlElement) {
                ((XmlElement) o).write(sb, namespace);
            } else {
                sb.append(escape((String) o));
            }
        }
        sb.append("</").append(name).append('>');
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
