/*
 * Does nothing with each packet; subclasses override processPacket to act on packets.
 */
package com.velrodex.sms;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;

public class BasePacketListener implements PacketListener {

	@Override
	public void processPacket(Packet packet) {

	}
}
