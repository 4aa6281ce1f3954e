/*
 * Extends the Smack presence stanza with hash, hctype and kickBy values. These are kept both in
 * fields and as fields of a single jabber:x:data form extension. Every setter funnels into update,
 * which rebuilds that form from scratch. toXML writes the presence with its extensions, so the
 * form goes out inside the stanza.
 */
package com.velrodex.xmpp.packet;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class HcPresence extends Presence {
    protected String hash;
    protected String hctype;
    protected String kickBy;
    protected boolean enabled;

    public HcPresence(Presence.Type type) {
        super(type);
    }

    public String getHash() {
        return hash;
    }

    public String getHctype() {
        return hctype;
    }

    public String getKickBy() {
        return kickBy;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Passes null for hash and kickBy. After setHashAndHctype("h", "t"), a call of setHctype("u")
     * clears the stored hash and drops it from the form.
     */
    public void setHctype(String hctype) {
        setFields(null, hctype, null);
    }

    public void setHashAndHctype(String hash, String hctype) {
        setFields(hash, hctype, null);
    }

    public void setFields(String hash, String hctype, String kickedBy) {
        update(hash, hctype, kickedBy, false);
    }

    /**
     * Each call builds a fresh form holding only the values StringUtils.isNotEmpty accepts. The fields are
     * stored even when left out of the form, and enabled is not stored.
     */
    public void update(String hash, String hctype, String kickedBy, boolean enabled) {
        this.hash = hash;
        this.hctype = hctype;
        this.kickBy = kickedBy;
        Form dataForm = new Form("form");

        // For update("h", "", null, true) only the hash field is added, while hctype is still
        // stored as the empty string.
        if (StringUtils.isNotEmpty(hash)) {
            FormField hc_hash = new FormField("hash");
            hc_hash.addValue(hash);
            dataForm.addField(hc_hash);
        }

        if (StringUtils.isNotEmpty(hctype)) {
            FormField hc_entype = new FormField("hctype");
            hc_entype.addValue(hctype);
            dataForm.addField(hc_entype);
        }

        if (StringUtils.isNotEmpty(kickedBy)) {
            FormField hc_kickBy = new FormField("kickBy");
            hc_kickBy.addValue(kickedBy);
            dataForm.addField(hc_kickBy);
        }

        // The new form replaces the one an earlier call added.
        removeExtension(getExtension("x", "jabber:x:data"));
        this.addExtension(dataForm.getDataFormToSend());
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement("presence");
        xml.xmlnsAttribute(getXmlns());

        // Set the 'xml:lang' attribute.
        xml.xmllangAttribute(getLanguage());

        addCommonAttributes(xml);
        // Only include the type if it is different than the default type "available".
        if (getType() != Type.available) {
            xml.attribute("type", getType());
        }
        xml.rightAngelBracket();
        xml.optElement("status", getStatus());
        // A priority equal to Integer.MIN_VALUE leaves the element out; a priority of 5 writes
        // <priority>5</priority>.
        if (getPriority() != Integer.MIN_VALUE) {
            xml.element("priority", Integer.toString(getPriority()));
        }
        if (getMode() != null
                && getMode() != Mode.available) {
            xml.element("show", getMode());
        }
        // The data form added by update is written here, after show and before any error.
        xml.append(getExtensionsXML());
        // Include the error, if it exists
        XMPPError error = getError();
        if (error != null) {
            xml.append(error.toXML());
        }
        xml.closeElement("presence");
        return xml;
    }
}
