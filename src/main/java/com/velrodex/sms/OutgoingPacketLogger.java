/*
 * Logs the XML of each outgoing packet, prefixed with "[Send]: ".
 */
package com.velrodex.sms;

import org.jivesoftware.smack.packet.Packet;

public class OutgoingPacketLogger extends BasePacketListener {
	public void processPacket(Packet paramPacket) {
		PadXmppUtils.logPadEvent("[Send]: " + paramPacket.toXML());
	}
}
