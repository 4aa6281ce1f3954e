package com.velrodex.xmpp.packet;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class AwPresence extends HcPresence{
	private int cid;
	private long date;
	private int count;
	
	public AwPresence(Presence.Type type) {
        super(type);
    }

	public enum PresenceAction
	{
		link, unlink, deny,kick,offline,p2p_ping,rep_ping,cud,rur,rurs,rurf,uhm,uhms,uhmf
	};

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
	public void updateCount(int cid, long date, int count) {
		// Fields are assigned before attachForm because it reads them from this object.
		this.cid = cid;
		this.date = date;
		this.count = count;
		
		// Reuse the existing data form if there is one
		Form  oldFrom = (Form)getExtension("x", "jabber:x:data");
		// Without a form, a new one is built and added through a(); otherwise the fields are
		// appended to the one found.
		if(oldFrom==null)
		{
			Form form = new Form("form");
			attachForm(form);
			
			this.addExtension(form.getDataFormToSend());
		}
		else
		{
			attachForm(oldFrom);
		}
	}
	
	public void attachForm(Form form) {
		  
		
		// Always forces hctype to uhm, overwriting any value set earlier.
		this.hctype = PresenceAction.uhm.toString();
		
		FormField hctype = new FormField("hctype");
		hctype.addValue(this.hctype);
		form.addField(hctype);

		FormField cid = new FormField("cid");
		// Numbers are written as decimal strings, e.g. cid 7 becomes "7".
		cid.addValue("" + this.cid);
		form.addField(cid);

		FormField date = new FormField("date");
		date.addValue("" + this.date);
		form.addField(date);

		FormField count = new FormField("count");
		count.addValue("" + this.count);
		form.addField(count);

		
	}
	
	public void markRead()
	{
		
		this.hctype =PresenceAction.rur.toString();
		Form  oldFrom = (Form)getExtension("x", "jabber:x:data");
		if(oldFrom==null)
		{
			Form form = new Form("form");
			FormField hctype = new FormField("hctype");
			hctype.addValue(this.hctype);
			form.addField(hctype);
			this.addExtension(form.getDataFormToSend());
		}
		else
		{
			// The existing form is kept and another hctype field is added alongside its earlier
			// fields.
			FormField hctype = new FormField("hctype");
			hctype.addValue(this.hctype);
			oldFrom.addField(hctype);
		}


	}
	
	public void markOffline()
	{
		this.hctype =PresenceAction.offline.toString();
		Form  oldFrom = (Form)getExtension("x", "jabber:x:data");
		if(oldFrom==null)
		{
			Form form = new Form("form");
			FormField hctype = new FormField("hctype");
			hctype.addValue(this.hctype);
			form.addField(hctype);
			this.addExtension(form.getDataFormToSend());
		}
		else
		{
			FormField hctype = new FormField("hctype");
			hctype.addValue(this.hctype);
			oldFrom.addField(hctype);

		}

	}
	
}
