/*
 * Holds one SIP message as a start line, an ordered list of name/value header pairs and a raw
 * body, and converts it to and from wire bytes. parse finds the blank line that ends the head,
 * reads the start line into method and URI or status and reason, expands compact header names,
 * joins folded lines and cuts the body by Content-Length. frameLength does only the length part,
 * so a stream reader can cut complete messages from its buffer before handing each one to parse.
 * toBytes writes a Content-Length computed from the body and drops any stored one. Static helpers
 * pick parts out of header values and URIs, and digestAnswer builds an Authorization value from a
 * challenge using authParam and md5Hex.
 */
package quarivia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A SIP message (RFC 3261): start line, headers in their order, body. Parses from and writes to
 * the wire format, and computes digest answers (RFC 2617).
 */
public class SipMessage {

    String method = "";        // request method; "" for a response
    String requestUri = "";
    int statusCode = 0;
    String reason = "";
    /**
     * Each entry is {name, value} in arrival or insertion order, and duplicates are allowed:
     * header() returns the first match, while headerValues() returns all of them. Names coming
     * from parse are already expanded from compact form.
     */
    final ArrayList<String[]> headers = new ArrayList<>();
    byte[] body = new byte[0];

    // transport facts of a received message
    String sourceHost = "";
    int sourcePort = 0;
    boolean viaTcp = false;

    /**
     * One-letter compact names mapped to full names; fullName compares the letter
     * case-insensitively, so both "v" and "V" become Via.
     */
    static final String[][] COMPACT = {{"i", "Call-ID"}, {"m", "Contact"}, {"e", "Content-Encoding"},
            {"l", "Content-Length"}, {"c", "Content-Type"}, {"f", "From"}, {"s", "Subject"}, {"k", "Supported"},
            {"t", "To"}, {"v", "Via"}, {"o", "Event"}, {"u", "Allow-Events"}, {"r", "Refer-To"}, {"b", "Referred-By"}};

    static SipMessage request(String method, String uri) {
        SipMessage m = new SipMessage();
        m.method = method;
        m.requestUri = uri;
        return m;
    }

    static SipMessage response(int code, String reason) {
        SipMessage m = new SipMessage();
        m.statusCode = code;
        m.reason = reason;
        return m;
    }

    /**
     * A message counts as a request only when its method is non-empty; response() leaves the
     * method empty, so toBytes writes a status line for it.
     */
    boolean isRequest() {
        return method.length() > 0;
    }

    /**
     * Parses one message. Returns null when the text is not a SIP message.
     */
    static SipMessage parse(byte[] data, int len) {
        // Index of the first CRLFCRLF, which ends the head; without one the message is incomplete
        // and parse returns null.
        int split = -1;
        for (int i = 0; i + 3 < len; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                split = i;
                break;
            }
        }
        if (split < 0) return null;
        String head = new String(data, 0, split, StandardCharsets.UTF_8);
        String[] lines = head.split("\r\n");
        if (lines.length < 1) return null;
        SipMessage m = new SipMessage();
        String first = lines[0];
        // A status line has the form "SIP/2.0 code reason", so "SIP/2.0 401 Unauthorized" gives
        // code 401 and reason "Unauthorized". A code below 100, including the fallback 0 for a
        // non-number, rejects the message.
        if (first.startsWith("SIP/2.0 ")) {
            String rest = first.substring(8);
            int sp = rest.indexOf(' ');
            m.statusCode = PhoneEngine.parseInt(sp < 0 ? rest : rest.substring(0, sp), 0);
            m.reason = sp < 0 ? "" : rest.substring(sp + 1);
            if (m.statusCode < 100) return null;
        } else {
            // A request line needs at least three space-separated parts, and the third must start
            // with SIP/. The method is upper-cased, so "invite" is stored as INVITE.
            String[] p = first.split(" ");
            if (p.length < 3 || !p[2].startsWith("SIP/")) return null;
            m.method = p[0].toUpperCase(Locale.ENGLISH);
            m.requestUri = p[1];
        }
        String last = null;
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i];
            // A line starting with a space or tab continues the previous header and is appended
            // after one space. While last is still null, such a line falls through to the colon
            // check instead.
            if ((l.startsWith(" ") || l.startsWith("\t")) && last != null) { // folded line
                String[] h = m.headers.get(m.headers.size() - 1);
                h[1] = h[1] + " " + l.trim();
                continue;
            }
            int c = l.indexOf(':');
            // Lines without a colon, or with the colon first, are skipped.
            if (c < 1) continue;
            String name = fullName(l.substring(0, c).trim());
            m.headers.add(new String[] {name, l.substring(c + 1).trim()});
            last = name;
        }
        int bodyStart = split + 4;
        // The fallback handed to parseInt is the rest of the buffer. The value is then clamped to
        // 0 through the bytes available, so Content-Length 500 with only 120 bytes left copies
        // 120.
        int clen = PhoneEngine.parseInt(m.header("Content-Length"), len - bodyStart);
        clen = Math.max(0, Math.min(clen, len - bodyStart));
        m.body = new byte[clen];
        System.arraycopy(data, bodyStart, m.body, 0, clen);
        return m;
    }

    static String fullName(String n) {
        if (n.length() == 1) {
            for (String[] c : COMPACT) if (c[0].equalsIgnoreCase(n)) return c[1];
        }
        return n;
    }

    /**
     * Length of the first complete message in a stream buffer, or -1 when more data is needed.
     */
    static int frameLength(byte[] data, int len) {
        // Only the Content-Length header matters here: the name matches Content-Length in any
        // case, or exactly "l", and a later match overrides an earlier one. Decoding as ISO-8859-1
        // keeps one char per byte. Example: a head ending at index 200 with Content-Length 50
        // needs 200 + 4 + 50 = 254 bytes, and if len is smaller the result is -1.
        for (int i = 0; i + 3 < len; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                String head = new String(data, 0, i, StandardCharsets.ISO_8859_1);
                int clen = 0;
                for (String l : head.split("\r\n")) {
                    int c = l.indexOf(':');
                    if (c > 0) {
                        String n = l.substring(0, c).trim();
                        if (n.equalsIgnoreCase("Content-Length") || n.equals("l")) clen = PhoneEngine.parseInt(l.substring(c + 1).trim(), 0);
                    }
                }
                int total = i + 4 + clen;
                return total <= len ? total : -1;
            }
        }
        return -1;
    }

    String header(String name) {
        // Returns "" rather than null for an absent header, so callers such as cseq can trim and
        // split the result directly.
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) return h[1];
        return "";
    }

    ArrayList<String> headerValues(String name) {
        ArrayList<String> out = new ArrayList<>();
        for (String[] h : headers) if (h[0].equalsIgnoreCase(name)) out.add(h[1]);
        return out;
    }

    SipMessage addHeader(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }

    /**
     * Only the first header with this name, compared case-insensitively, is replaced and later
     * duplicates stay; when there is none, the header is appended at the end.
     */
    SipMessage setHeader(String name, String value) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                h[1] = value;
                return this;
            }
        }
        return addHeader(name, value);
    }

    void removeHeader(String name) {
        headers.removeIf(h -> h[0].equalsIgnoreCase(name));
    }

    // The text is UTF-8, but a binary type (SMS TPDUs) carries one byte per char.
    void setBody(String contentType, String text) {
        boolean binary = contentType != null && contentType.contains("vnd.3gpp.sms");
        body = text == null ? new byte[0] : text.getBytes(binary ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        // Any old Content-Type is dropped, and an empty body gets none at all; toBytes will still
        // write Content-Length 0.
        removeHeader("Content-Type");
        if (body.length > 0) addHeader("Content-Type", contentType);
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    byte[] toBytes() {
        StringBuilder sb = new StringBuilder();
        if (isRequest()) sb.append(method).append(' ').append(requestUri).append(" SIP/2.0\r\n");
        else sb.append("SIP/2.0 ").append(statusCode).append(' ').append(reason).append("\r\n");
        for (String[] h : headers) {
            // Stored Content-Length headers are skipped, and one computed from body.length is
            // written last, so the value sent always matches the body sent.
            if (h[0].equalsIgnoreCase("Content-Length")) continue;
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        // Only the head is encoded as UTF-8; the body bytes are appended unchanged, so a binary
        // SMS body keeps its exact bytes.
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[head.length + body.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(body, 0, out, head.length, body.length);
        return out;
    }

    public String toString() {
        return new String(toBytes(), StandardCharsets.UTF_8);
    }

    // ---- header parts ----

    String callId() { return header("Call-ID"); }
    /**
     * The tags and the branch come from the first From, To and Via values, through param.
     */
    String fromTag() { return param(header("From"), "tag"); }
    String toTag() { return param(header("To"), "tag"); }
    String branch() { return param(header("Via"), "branch"); }

    int cseq() {
        // CSeq has the form "number method": "102 INVITE" gives 102 here and INVITE from
        // cseqMethod. Text that is not a number gets the fallback 0.
        return PhoneEngine.parseInt(header("CSeq").trim().split("\\s+")[0], 0);
    }

    String cseqMethod() {
        String[] p = header("CSeq").trim().split("\\s+");
        return p.length > 1 ? p[1].toUpperCase(Locale.ENGLISH) : "";
    }

    // The value of a ;name=value parameter of a header value (outside <...>), or "".
    static String param(String value, String name) {
        if (value == null) return "";
        // Parameters are read only after the last '>', so for <sip:a@h;transport=tcp>;tag=x the
        // transport inside the URI is ignored and tag gives x. A name without '=' yields "", and
        // quoted values are unquoted.
        int gt = value.lastIndexOf('>');
        String params = gt >= 0 ? value.substring(gt + 1) : value;
        for (String p : params.split(";")) {
            int e = p.indexOf('=');
            String n = (e < 0 ? p : p.substring(0, e)).trim();
            if (n.equalsIgnoreCase(name)) return e < 0 ? "" : unquote(p.substring(e + 1).trim());
        }
        return "";
    }

    // The URI of a name-addr or addr-spec header value.
    static String uri(String value) {
        if (value == null) return "";
        // With angle brackets, the URI is the text between '<' and the next '>', or up to the end
        // when the bracket is unclosed. Without brackets it is everything before the first ';'.
        int lt = value.indexOf('<');
        if (lt >= 0) {
            int gt = value.indexOf('>', lt);
            return gt > lt ? value.substring(lt + 1, gt).trim() : value.substring(lt + 1).trim();
        }
        int sc = value.indexOf(';');
        return (sc >= 0 ? value.substring(0, sc) : value).trim();
    }

    // The display name of a name-addr, or "".
    static String displayName(String value) {
        if (value == null) return "";
        int lt = value.indexOf('<');
        // No '<', or '<' as the first character, means there is no display name.
        if (lt <= 0) return "";
        return unquote(value.substring(0, lt).trim());
    }

    // The user part of a SIP URI.
    static String userOf(String uri) {
        String u = uri;
        int c = u.indexOf(':');
        // A prefix starting with "sip" (sip: or sips:) is cut up to the first colon, so
        // "sip:alice@h" gives "alice". A URI without '@' gives "".
        if (u.toLowerCase(Locale.ENGLISH).startsWith("sip")) u = u.substring(c + 1);
        int at = u.indexOf('@');
        return at < 0 ? "" : u.substring(0, at);
    }

    // The host[:port] part of a SIP URI.
    static String hostOf(String uri) {
        String u = uri;
        // Cuts the scheme, the user part, then the parameters and headers:
        // "sip:bob@h:5061;transport=tls" gives "h:5061".
        if (u.toLowerCase(Locale.ENGLISH).startsWith("sip")) u = u.substring(u.indexOf(':') + 1);
        int at = u.indexOf('@');
        if (at >= 0) u = u.substring(at + 1);
        int sc = u.indexOf(';');
        if (sc >= 0) u = u.substring(0, sc);
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        return u;
    }

    static String unquote(String s) {
        // Removes exactly one surrounding pair of double quotes; a lone quote character is
        // returned as it is.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
        return s;
    }

    // A digest auth parameter (realm, nonce, qop, ...) of a WWW-Authenticate value.
    static String authParam(String value, String name) {
        String v = value;
        // A leading "Digest" is dropped case-insensitively, then name=value pairs are walked from
        // left to right. A quoted value runs to the next quote, so a value such as
        // qop="auth,auth-int" keeps its comma; an unquoted value runs to the next comma. After
        // each pair the scan moves past the following comma, and "" is returned when the name is
        // not found.
        if (v.regionMatches(true, 0, "Digest", 0, 6)) v = v.substring(6);
        int i = 0;
        while (i < v.length()) {
            int e = v.indexOf('=', i);
            if (e < 0) break;
            String n = v.substring(i, e).trim();
            if (n.startsWith(",")) n = n.substring(1).trim();
            int j = e + 1;
            String val;
            if (j < v.length() && v.charAt(j) == '"') {
                int end = v.indexOf('"', j + 1);
                if (end < 0) end = v.length();
                val = v.substring(j + 1, end);
                i = end + 1;
            } else {
                int end = v.indexOf(',', j);
                if (end < 0) end = v.length();
                val = v.substring(j, end).trim();
                i = end;
            }
            if (n.equalsIgnoreCase(name)) return val;
            int comma = v.indexOf(',', i);
            if (comma < 0) break;
            i = comma + 1;
        }
        return "";
    }

    static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two lower-case hex digits, giving 32 characters; any
            // failure gives "".
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The Authorization value answering a digest challenge (RFC 2617, MD5, qop=auth when offered).
     * ha1 is MD5(user:realm:password), or the configured hash when the password is not known.
     */
    static String digestAnswer(String challenge, String method, String uri, String authName, String ha1, int nc, String cnonce) {
        String realm = authParam(challenge, "realm");
        String nonce = authParam(challenge, "nonce");
        String opaque = authParam(challenge, "opaque");
        String qops = authParam(challenge, "qop");
        String algorithm = authParam(challenge, "algorithm");
        // HA2 is MD5(method:uri). With qop=auth the response is MD5(HA1:nonce:nc:cnonce:auth:HA2),
        // and otherwise MD5(HA1:nonce:HA2).
        String ha2 = md5Hex(method + ":" + uri);
        boolean qop = false;
        // qop is used only when "auth" is among the comma-separated offered values; for example,
        // "auth,auth-int" selects it.
        for (String q : qops.split(",")) if (q.trim().equalsIgnoreCase("auth")) qop = true;
        // The nonce count is written as eight lower-case hex digits: nc 1 gives 00000001 and nc 26
        // gives 0000001a.
        String ncs = String.format("%08x", nc);
        String response = qop ? md5Hex(ha1 + ":" + nonce + ":" + ncs + ":" + cnonce + ":auth:" + ha2)
                : md5Hex(ha1 + ":" + nonce + ":" + ha2);
        StringBuilder sb = new StringBuilder("Digest username=\"").append(authName).append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append("\", response=\"")
                .append(response).append('"');
        // algorithm and opaque are echoed back only when the challenge contained them.
        if (algorithm.length() > 0) sb.append(", algorithm=").append(algorithm);
        if (opaque.length() > 0) sb.append(", opaque=\"").append(opaque).append('"');
        if (qop) sb.append(", qop=auth, nc=").append(ncs).append(", cnonce=\"").append(cnonce).append('"');
        return sb.toString();
    }
}
