/*
 * Carries one change notice for a message as an empty c element in the HcSmsPush.XMLNS namespace,
 * with every field sent as an attribute. toXML writes the fields out and escapes text through
 * escapeXml. The nested Provider rebuilds an instance from the attributes of an incoming element.
 * The mode travels as the exact name of an SmsChangeState constant: writing uses name() and
 * reading uses valueOf through parseMode.
 */
package com.velrodex.xmpp.extension.sms;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class HcSmsChange implements PacketExtension
{
	  public static final String ELEMENT = "c";
	/**
	 * to, id and cid start as empty strings and mode starts as error, so a change made with the
	 * no-argument constructor already has a value for each of these.
	 */
	private String to = "";
	private SmsChangeState mode = SmsChangeState.error;

	private String id = "";
	private String date;
	private String modified;
	private String type;
	private String cid = "";

	private boolean hcd = false;

	private int unread;

	public HcSmsChange()
	{

	}

	public HcSmsChange(SmsChangeState mode)
	{

		this.mode = mode;

	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public SmsChangeState getMode()
	{
		return mode;
	}

	public void setMode(SmsChangeState mode)
	{
		this.mode = mode;
	}

	/**
	 * Enum.valueOf matches names exactly and throws on a null or unknown name. The catch leaves
	 * mode unchanged, so "sending" selects sending, while "Sending" keeps the earlier mode, which
	 * is error for a new instance.
	 */
	public void parseMode(String modestr)
	{
		try
		{
			this.mode = SmsChangeState.valueOf(modestr);
		} catch (Exception e)
		{
		}
	}

	public boolean isHcd()
	{
		return hcd;
	}

	public void setHcd(boolean hcd)
	{
		this.hcd = hcd;
	}

	@Override
	public String getElementName()
	{
		return ELEMENT;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDate()
	{
		return date;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public String getModified()
	{
		return modified;
	}

	public void setModified(String modified)
	{
		this.modified = modified;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getCid()
	{
		return cid;
	}

	public void setCid(String cid)
	{
		this.cid = cid;
	}

	public int getUnread()
	{
		return unread;
	}

	public void setUnread(int unread)
	{
		this.unread = unread;
	}

	@Override
	public String getNamespace()
	{
		return HcSmsPush.XMLNS;
	}

	@Override
	public String toXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"")
				.append(getNamespace()).append("\"");

		buf.append(" to=\"")
				.append(escapeXml(to))
				.append("\"")
				.append(" mode=\"")
				.append(mode.name())
				.append("\"")
				.append(" hcd=\"")
				.append(hcd)
				.append("\"")
				.append(" id=\"")
				.append(escapeXml(id))
				.append("\"")
				.append(" type=\"")
				.append(escapeXml(type))
				.append("\"")
				.append(" cid=\"")
				.append(escapeXml(cid))
				.append("\"")
				.append(" unread=\"")
				.append(unread)
				.append("\"");

		// date and modified are optional: each is written only when StringUtils.isNotEmpty accepts it.
		if (StringUtils.isNotEmpty(date)) {
			buf.append(" date=\"").append(escapeXml(date)).append("\"");
		}

		if (StringUtils.isNotEmpty(modified)) {
			buf.append(" modified=\"").append(escapeXml(modified)).append("\"");
		}

		buf.append("/>");

		return buf.toString();
	}

	/**
	 * Replaces the five XML special characters with entities and copies every other character
	 * unchanged, so a"b&c becomes a&quot;b&amp;c. String.valueOf lets any object be passed in,
	 * including the int and boolean callers.
	 */
	private static String escapeXml(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Constant names are written as the mode attribute and matched case-sensitively when read
	 * back. Renaming or re-casing a constant therefore changes both what toXML sends and what
	 * parseMode accepts.
	 */
	public enum SmsChangeState
	{
		add, sc, sf, delivered, error, ready, sending, dm, dms,dmf, dc,dcs, dcf,rm,rms,rmf,rc,rcs,rcf,up,ups,upf
	};

	public static class Provider implements PacketExtensionProvider
  	{
  	
  		@Override
  		public PacketExtension parseExtension(XmlPullParser parser)
  				
  		{
  			// Reads only the attributes of the current start tag and does not move the parser. A
  			// mode that parseMode rejects leaves this new instance at its default of error.
  			HcSmsChange change = new HcSmsChange();
  			change.setTo(parser.getAttributeValue("", "to"));
			change.parseMode(parser.getAttributeValue("", "mode"));
  			change.setId(parser.getAttributeValue("", "id"));
  			change.setType(parser.getAttributeValue("", "type"));
  			String date = parser.getAttributeValue("", "date");
  			change.setCid(parser.getAttributeValue("", "cid"));
  			if(StringUtils.isNotEmpty(date))
  			{
  				change.setDate(date);
  			}
  			// Only the text true, in any letter case, sets hcd; any other value or a missing
  			// attribute keeps false.
  			if("true".equalsIgnoreCase(parser.getAttributeValue("", "hcd")))
  			{
  				change.setHcd(true);
  			}

  			String modifDate = parser.getAttributeValue("", "modified");
  			if(StringUtils.isNotEmpty(modifDate))
  			{
  				change.setModified(modifDate);
  			}
  			String unread = parser.getAttributeValue("", "unread");
  			if(StringUtils.isNotEmpty(unread))
  			{
  				// A non-numeric unread throws NumberFormatException out of the provider; an unread
  				// that StringUtils.isNotEmpty rejects keeps 0.
  				change.setUnread(Integer.parseInt(unread));
  			}
  
  			return change;
  		}
  
  
  	}
}
