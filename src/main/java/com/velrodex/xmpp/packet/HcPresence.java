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

    @Override
    public CharSequence toXML() {
        // Serialization goes through uj, so the element layout is defined there.
        return uj();
    }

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
     * Passes null for hash and kickBy, so it clears both; setHashAndHctype likewise clears kickBy.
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
     * Each call builds a fresh form holding only the values StringUtils.r accepts. The fields are
     * stored even when left out of the form, and enabled is not stored.
     */
    public void update(String hash, String hctype, String kickedBy, boolean enabled) {
        this.hash = hash;
        this.hctype = hctype;
        this.kickBy = kickedBy;
        Form dataForm = new Form("form");

        if (StringUtils.r(hash)) {
            FormField hc_hash = new FormField("hash");
            hc_hash.ow(hash);
            dataForm.b(hc_hash);
        }

        if (StringUtils.r(hctype)) {
            FormField hc_entype = new FormField("hctype");
            hc_entype.ow(hctype);
            dataForm.b(hc_entype);
        }

        if (StringUtils.r(kickedBy)) {
            FormField hc_kickBy = new FormField("kickBy");
            hc_kickBy.ow(kickedBy);
            dataForm.b(hc_kickBy);
        }

        this.a(dataForm.alW());
    }

    @Override
    public XmlStringBuilder uj() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.ms("presence");
        xml.mv(agK());

        // Set the 'xml:lang' attribute.
        xml.mw(getLanguage());

        a(xml);
        // Only include the type if it is different than the default type "available".
        if (agN() != Type.available) {
            xml.c("type", agN());
        }
        xml.aid();
        xml.bu("status", agO());
        // Integer.MIN_VALUE marks an unset priority, which is then left out of the stanza.
        if (getPriority() != Integer.MIN_VALUE) {
            xml.bt("priority", Integer.toString(getPriority()));
        }
        // show is written only when set and different from available.
        if (agP() != null
                && agP() != Mode.available) {
            xml.a("show", agP());
        }
        xml.ac(agJ());
        // Include the error, if it exists
        XMPPError error = agH();
        // Any error element comes last, after the extensions.
        if (error != null) {
            xml.ac(error.toXML());
        }
        xml.mu("presence");
        return xml;
    }
}
