/*
 * Stand-in for the phone (the Android phone app the pad pairs with), which can't be had here. A plain device:
 * an XMPP client (Smack 4.0.7) on the pad's own account with the resource "0_android_<uuid>", answering the
 * pad's presence commands in the wire format the pad's code sends and parses (jabber:x:data form with the
 * fields hctype, hash, kickBy, linkOn, res; see HcPresence / IncomingPacketListener):
 *   p2p_ping           -> rep_ping with the same stanza id, linkOn=true and res=<pad> while linked to that pad,
 *                         linkOn=false otherwise (not sent while answering is off: a silent phone)
 *   rur                -> rurs (the phone's data is on the backend: stubs.HttpBackend serves p1/contact2 and
 *                         p1/awsync from the Phone record the test filled), or rurf when uploadOk is off
 *   link + hash        -> link + the same hash when the hash is the phone's (the phone is then linked to that pad),
 *                         deny otherwise
 *   link without hash  -> link + the phone's hash when it comes from the pad the phone is linked to (the pad's
 *                         relink), deny otherwise
 *   unlink             -> the phone forgets the link
 *   uhm + cid, date, count -> the phone uploads up to count of its older messages of that conversation (older, dated
 *                         before date, newest first) to the server's history (serverHistory: the backend's
 *                         HttpBackend.Account.history, served by p1/websmsg/0?rt=10), then uhms with the same
 *                         stanza id; uhmf when uploadOk is off
 * and sends on demand: unlink, kick (kickBy), deny, cud (contacts uploaded), p2p_ping; offline()/online() send an
 * unavailable / available presence.
 * Messages (headline, namespace velrodex:iq:push; see HcSmsPush / HcSmsChange): a pushed <s> (the pad sends an SMS
 * through the phone) is echoed with the same stanza id (unless echoing is off) and followed by
 * <c mode=statusAfterPush id=<item id>> (sc, sf, delivered...; none when null); a <c mode="dm"|"dc"> from the pad is
 * answered <c mode="dms"|"dcs"> with the same stanza id; a <c mode="ready" id=<mid>> (a part the pad failed to
 * download) makes the phone upload that message's parts again (phoneParts[mid] into serverParts: the backend's
 * HttpBackend.Account.parts, served by p1/websmsg/0?rt=5) and answer <c mode="ups" id=<mid>> with the same stanza id
 * (upf when uploadOk is off or it has no such parts); change(...) sends any <c> (add, dm, dc, rm, rc, statuses).
 * Nothing else of the phone app is here.
 * Tests create it on the prosody the test run starts (XmppLinkTest.Prosody). Run alone:
 *   java -cp <smack-core, smack-tcp, smack-extensions, xpp3 jars> stubs/java/stubs/PhoneStub.java \
 *        HOST PORT DOMAIN USER XMPP_PASSWORD UUID HASH
 * (XMPP_PASSWORD = the pad's AppPreferences.getEncryptPassword; UUID/HASH = what the backend lists for the phone).
 */
package stubs;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhoneStub {

    private final String user;
    private final String password;
    private final String uuid;
    private final String hash;
    private final XMPPConnection connection;
    /** Answer p2p_ping; off = the phone stops answering (asleep, out of reach). */
    public volatile boolean answering = true;
    /** Answer rur with rurs and uhm with uhms; off = rurf / uhmf (the upload failed). */
    public volatile boolean uploadOk = true;
    /** Full JID of the pad this phone is linked to, or null. */
    public volatile String linkedPad;
    /** hctype values received, in order, as "hctype from". */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    /** Echo the pad's <s> pushes; off = a phone that never confirms a push. */
    public volatile boolean echoing = true;
    /** The <c> mode reported after echoing a push ("sc" sent, "sf" failed, ...); null = none. */
    public volatile String statusAfterPush = "sc";
    /** <s> pushes received, as "id to body" of their item. */
    public final List<String> pushes = new CopyOnWriteArrayList<String>();
    /** <c> changes received from the pad, as "mode id". */
    public final List<String> changes = new CopyOnWriteArrayList<String>();
    /** Older messages only on the phone, {mid, cid, number, body, date (ms), type} (HttpBackend.Account.history's
     *  form); uhm moves them to serverHistory. */
    public final List<Object[]> older = new CopyOnWriteArrayList<Object[]>();
    /** The server's history list the phone uploads to (the test sets the backend account's history). */
    public volatile List<Object[]> serverHistory;
    /** MMS parts only on the phone, by message id: part data (the name the backend serves) -> bytes; ready moves
     *  them to serverParts. */
    public final java.util.Map<String, java.util.Map<String, byte[]>> phoneParts =
            new java.util.concurrent.ConcurrentHashMap<String, java.util.Map<String, byte[]>>();
    /** The server's parts the phone uploads to (the test sets the backend account's parts). */
    public volatile java.util.Map<String, byte[]> serverParts;
    private static final String NS = "velrodex:iq:push";

    public PhoneStub(String host, int port, String domain, String user, String password, String uuid, String hash) {
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        config.setRosterLoadedAtLogin(false);
        this.connection = new XMPPTCPConnection(config);
        this.user = user;
        this.password = password;
        this.uuid = uuid;
        this.hash = hash;
    }

    public PhoneStub start() throws Exception {
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                try {
                    onPresence((Presence) packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new PacketTypeFilter(Presence.class));
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                try {
                    onMessage((Message) packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new PacketTypeFilter(Message.class));
        connection.connect();
        connection.login(user, password, "0_android_" + uuid);
        return this;
    }

    public String getJid() {
        return connection.getUser();
    }

    public void stop() throws Exception {
        connection.disconnect();
    }

    private void onPresence(Presence p) throws Exception {
        Form form = Form.getFormFrom(p);
        if (form == null || p.getFrom() == null || p.getFrom().equals(getJid())) {
            return;
        }
        String type = value(form, "hctype");
        received.add(type + " " + p.getFrom());
        if ("p2p_ping".equals(type) && answering) {
            boolean linked = p.getFrom().equals(linkedPad);
            send(p.getFrom(), p.getPacketID(), "hctype", "rep_ping", "linkOn", String.valueOf(linked),
                    "res", linked ? linkedPad : null);
        } else if ("rur".equals(type)) {
            send(p.getFrom(), p.getPacketID(), "hctype", uploadOk ? "rurs" : "rurf");
        } else if ("uhm".equals(type)) {
            if (uploadOk) {
                uploadOlder(value(form, "cid"), Long.parseLong(value(form, "date")), Integer.parseInt(value(form, "count")));
            }
            send(p.getFrom(), p.getPacketID(), "hctype", uploadOk ? "uhms" : "uhmf");
        } else if ("link".equals(type) && (hash.equals(value(form, "hash"))
                || value(form, "hash") == null && p.getFrom().equals(linkedPad))) {
            linkedPad = p.getFrom();
            send(p.getFrom(), null, "hash", hash, "hctype", "link");
        } else if ("link".equals(type)) {
            send(p.getFrom(), null, "hctype", "deny");
        } else if ("unlink".equals(type) && p.getFrom().equals(linkedPad)) {
            linkedPad = null;
        }
    }

    private void uploadOlder(String cid, long before, int count) {
        List<Object[]> found = new java.util.ArrayList<Object[]>();
        for (Object[] m : older) {
            if (String.valueOf(m[1]).equals(cid) && ((Number) m[4]).longValue() < before) {
                found.add(m);
            }
        }
        found.sort((a, b) -> Long.compare(((Number) b[4]).longValue(), ((Number) a[4]).longValue()));
        for (Object[] m : found.subList(0, Math.min(count, found.size()))) {
            serverHistory.add(m);
            older.remove(m);
        }
    }

    private void onMessage(Message m) throws Exception {
        PacketExtension s = m.getExtension("s", NS);
        PacketExtension c = m.getExtension("c", NS);
        if (s != null) {
            String xml = String.valueOf(s.toXML());
            String body = xml.contains("<body>") ? xml.substring(xml.indexOf("<body>") + 6, xml.indexOf("</body>")) : "";
            pushes.add(attr(xml, "id") + " " + attr(xml, "to") + " " + body);
            if (echoing) {
                Message echo = new Message(m.getFrom(), Message.Type.headline);
                echo.setPacketID(m.getPacketID());
                echo.addExtension(new Raw("s", xml));
                connection.sendPacket(echo);
                if (statusAfterPush != null) {
                    change(m.getFrom(), null, "mode", statusAfterPush, "id", attr(xml, "id"), "cid", attr(xml, "cid"));
                }
            }
        } else if (c != null) {
            String xml = String.valueOf(c.toXML());
            String mode = attr(xml, "mode");
            changes.add(mode + " " + attr(xml, "id"));
            if ("dm".equals(mode) || "dc".equals(mode)) {
                change(m.getFrom(), m.getPacketID(), "mode", mode + "s", "id", attr(xml, "id"));
            } else if ("ready".equals(mode)) {
                java.util.Map<String, byte[]> parts = uploadOk ? phoneParts.remove(attr(xml, "id")) : null;
                if (parts != null) {
                    serverParts.putAll(parts);
                }
                change(m.getFrom(), m.getPacketID(), "mode", parts != null ? "ups" : "upf", "id", attr(xml, "id"));
            }
        }
    }

    /** Sends <c xmlns="velrodex:iq:push" name="value".../> to the pad in a headline message (stanza id: given or new). */
    public void change(String pad, String stanzaId, String... attrs) throws Exception {
        StringBuilder xml = new StringBuilder("<c xmlns=\"" + NS + "\"");
        for (int i = 0; i < attrs.length; i += 2) {
            xml.append(' ').append(attrs[i]).append("=\"").append(StringUtils.escapeForXML(attrs[i + 1])).append('"');
        }
        Message m = new Message(pad, Message.Type.headline);
        if (stanzaId != null) {
            m.setPacketID(stanzaId);
        }
        m.addExtension(new Raw("c", xml.append("/>").toString()));
        connection.sendPacket(m);
    }

    private static String attr(String xml, String name) {
        int i = xml.indexOf(" " + name + "=\"");
        return i < 0 ? "" : xml.substring(i + name.length() + 3, xml.indexOf('"', i + name.length() + 3));
    }

    /** An extension written as given. */
    private static final class Raw implements PacketExtension {
        private final String element;
        private final String xml;

        Raw(String element, String xml) {
            this.element = element;
            this.xml = xml;
        }

        public String getElementName() {
            return element;
        }

        public String getNamespace() {
            return NS;
        }

        public String toXML() {
            return xml;
        }
    }

    /** The phone ends the link with that pad. */
    public void unlink(String pad) throws Exception {
        send(pad, null, "hctype", "unlink");
        linkedPad = null;
    }

    /** The phone tells that pad it was replaced by kickBy (another pad's full JID). */
    public void kick(String pad, String kickBy) throws Exception {
        send(pad, null, "hctype", "kick", "kickBy", kickBy);
    }

    public void deny(String pad) throws Exception {
        send(pad, null, "hctype", "deny");
    }

    /** The phone uploaded its contacts again. */
    public void cud(String pad) throws Exception {
        send(pad, null, "hctype", "cud");
    }

    public void p2pPing(String pad) throws Exception {
        send(pad, null, "hctype", "p2p_ping");
    }

    public void offline() throws Exception {
        connection.sendPacket(new Presence(Presence.Type.unavailable));
    }

    public void online() throws Exception {
        connection.sendPacket(new Presence(Presence.Type.available));
    }

    /** A directed presence carrying a data form of the given field/value pairs (null values left out). */
    private void send(String to, String id, String... fields) throws Exception {
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(to);
        if (id != null) {
            presence.setPacketID(id);
        }
        Form form = new Form("form");
        for (int i = 0; i < fields.length; i += 2) {
            if (StringUtils.isNotEmpty(fields[i + 1])) {
                FormField field = new FormField(fields[i]);
                field.addValue(fields[i + 1]);
                form.addField(field);
            }
        }
        presence.addExtension(form.getDataFormToSend());
        connection.sendPacket(presence);
    }

    private static String value(Form form, String name) {
        FormField field = form.getField(name);
        return field == null || field.getValues().isEmpty() ? null : field.getValues().get(0);
    }

    public static void main(String[] args) throws Exception {
        PhoneStub phone = new PhoneStub(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4], args[5], args[6])
                .start();
        System.out.println("phone stand-in logged in as " + phone.getJid());
        Thread.currentThread().join();
    }
}
