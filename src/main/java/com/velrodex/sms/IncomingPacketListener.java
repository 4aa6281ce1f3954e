/*
 * Dispatches every packet received on the connection by its class after logging its XML. Ping,
 * roster, disco and privacy packets are only logged or passed to empty handlers. Presences carry
 * the pad-phone link protocol: data-form presences with an hctype field drive linking, unlinking,
 * kicks, contact sync, peer pings and sync notices, and plain presences track which phone
 * resources are online. Link state lives in the ConnectionState singleton, and relink, onLinked
 * and notifyConnected switch RelinkManager and P2pPingManager for the stored connection between
 * relinking and pinging. Headline messages with an HcSmsChange extension become ActionTaskLoader
 * tasks keyed by the packet id.
 */
package com.velrodex.sms;

import android.content.Intent;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.xmpp.extension.sms.HcSmsChange;
import com.velrodex.xmpp.packet.AwPresence;
import com.velrodex.xmpp.packet.HcPresence;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.HcReconnectManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.Privacy;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class IncomingPacketListener extends BasePacketListener {
	private static final String TAG = "com.velrodex.sms.vh";
	/**
	 * Used to get the relink and ping managers, to send replies, and for kicks.
	 */
	private XMPPConnection connection = null;

	public IncomingPacketListener(XMPPConnection connection) {
		this.connection = connection;
	}

	public void processPacket(Packet packet) {
		// Any exception thrown by a handler is caught below and logged, so one malformed packet
		// does not stop later ones from being processed.
		try {
			// Compares accounts by bare address, so "a@b/r" becomes "a@b".
			String from = StringUtils.parseBareAddress(packet.getFrom());
			String to = StringUtils.parseBareAddress(packet.getTo());
			PadXmppUtils.logPadEvent("[Rev]: " + packet.toXML());

			if (packet instanceof Ping) {
				PadXmppUtils.logPadEvent("[" + TAG + "] rev server ping");
			} else if (packet instanceof Presence) {
				// A presence is dropped when from and to both pass StringUtils.isNotEmpty and differ.
				if (StringUtils.isNotEmpty(from) && StringUtils.isNotEmpty(to)
						&& !from.equals(to)) {
					PadXmppUtils
							.logPadEvent("[" + TAG
									+ "] presence from not the same account and ignored");
					return;
				}
				// Presences where either bare address is empty pass the check above and reach
				// handlePresence.
				handlePresence(packet);
			} else if (packet instanceof Message) {
				handleMessage(packet);
			} else if (packet instanceof RosterPacket) {
				handleRoster(packet);
			} else if (packet instanceof DiscoverInfo) {
			} else if (packet instanceof Privacy) {
				handlePrivacy(packet);
			}
		} catch (Exception localException) {
			PadXmppUtils.logPadEvent("[" + TAG + "] process packet error!");
			localException.printStackTrace();
		}
	}

	private void handleRoster(Packet packet) {
	}

	private void handlePrivacy(Packet packet) {
	}

	private void handlePresence(Packet packet) {
		Presence pv = (Presence) packet;
		// ownerToken and toOwnerTk are bare addresses, toToken is the full recipient, and res is
		// the sender's resource.
		String ownerToken = StringUtils.parseBareAddress(pv.getFrom());
		String res = StringUtils.parseResource(pv.getFrom());
		String toToken = pv.getTo();
		String toOwnerTk = StringUtils.parseBareAddress(toToken);
		// Phone resources are recognised by PadXmppUtils.isFirstCharZero on the sender's resource.
		boolean isPhoneRes = PadXmppUtils.isFirstCharZero(res);
		boolean isSameName = ownerToken.equals(toOwnerTk);
		Presence.Type tp = pv.getType();
		// Returns when the sender's bare address equals the full recipient, for example from
		// "a@b/r" to "a@b" with no resource.
		if (ownerToken != null && toToken != null && ownerToken.equals(toToken)) {
			return;
		}
		// Read before the switch; only the unlink command uses it.
		String lastLinked = ConnectionState.getInstance().getToken();
		// The four subscription types are ignored. Unavailable has its own case, and every other
		// type, including available, goes to default.
		switch (tp) {
		case subscribe:
			break;
		case unsubscribe:
			break;
		case subscribed:
			break;
		case unsubscribed:
			break;
		case unavailable: {
			// A sender on another account is only passed to logStub. A phone on this account that
			// matches the stored token starts a relink unless the status is 6. Any other phone
			// resource is marked offline and broadcast.
			if (!isSameName) {
				PadXmppUtils.logStub("offline", StringUtils.parseResource(pv.getFrom()));
			} else {
				if (isPhoneRes) {
					if (pv.getFrom().equals(
							ConnectionState.getInstance().getToken())) {
						if (ConnectionState.getInstance().getStatus() != 6) {
							relink();
						}
					} else {
						ConnectionState.getInstance().setOnlineForRes(res,
								false);
						PadXmppUtils.broadcastLinkStatus("offline", res);
					}
				} else {
					PadXmppUtils.logPadEvent("[" + TAG
							+ "] other controlor offline");
				}
			}
		}
			break;
		default:
			// With a data form the presence is a command. Without one it only updates online
			// tracking below.
			Form form = Form.getFormFrom(pv);
			if (form != null) {
				// processPacket already drops presences whose addresses both exist and differ.
				// Differing bare addresses here therefore mean one of them was empty there.
				if (!isSameName) {
					PadXmppUtils.logPadEvent("[" + TAG
							+ "] presence command from not the same account and ignored");
					return;
				}
				// Each field contributes its first value and a missing field leaves null. linkOn
				// is true only for the exact value "true".
				FormField typeField = form.getField("hctype");
				String hctype = null;
				if (typeField != null) {
					hctype = typeField.getValues().get(0);
				}

				typeField = form.getField("hash");
				String hash = null;
				if (typeField != null) {
					hash = typeField.getValues().get(0);
				}
				typeField = form.getField("kickBy");
				String kickby = null;
				if (typeField != null) {
					kickby = typeField.getValues().get(0);
				}
				typeField = form.getField("linkOn");
				boolean linkOn = false;
				if (typeField != null
						&& "true".equals(typeField.getValues().get(0))) {
					linkOn = true;
				}

				typeField = form.getField("res");
				String linkedRes = null;
				if (typeField != null) {
					linkedRes = typeField.getValues().get(0);
				}

				if ("link".equals(hctype)) {
					onLinked(res, hash, pv.getFrom());
					return;
				} else if ("unlink".equals(hctype)) {
					// Only the stored token may unlink. An unlink from any other sender returns
					// without a change.
					if (lastLinked != null && lastLinked.equals(pv.getFrom())) {
						ConnectionState.getInstance().setStatusLogout();
						PadXmppUtils.broadcastLinkStatus("offline", "");
					}
					return;
				} else if ("kick".equals(hctype)) {
					ConnectionState.getInstance().onKicked(connection, kickby);
					return;
				} else if ("cud".equals(hctype)) {
					PadXmppUtils.logPadEvent("[" + TAG
							+ "] phone`s contact has uploaded!");
					PadXmppUtils.broadcastContactSync();
					return;
				} else if ("rep_ping".equals(hctype)) {
					// A reply is recorded before linkOn is checked, so P2pPingManager sees the
					// phone as reachable in every branch below.
					long now = System.currentTimeMillis();
					P2pPingManager.getInstance(connection).setLastReplyTime(now);
					PadXmppUtils.logPadEvent("[" + TAG
							+ "] update lastReceivedRepPing:" + now + ","
							+ AppHelper.formatLongTimestamp(now));
					PadXmppUtils.logPadEvent("[" + TAG + "] p2p ping linkon:"
							+ linkOn + ",res:" + linkedRes);
					if (linkOn) {
						PadXmppUtils.logPadEvent("[" + TAG
								+ "] p2p ping found the phone linked");
						// An empty linkedRes counts as this client. A non-empty res other than
						// this client's full JID clears the relink-pending flag and is passed to
						// onKicked as the kicker.
						if (StringUtils.isNotEmpty(linkedRes)
								&& !PadXmppUtils.buildFullJid(
										AppPreferences.getXmppResource()).equals(
										linkedRes)) {
							PadXmppUtils.logPadEvent("[" + TAG
									+ "] linked res is another one");
							RelinkManager.getInstance(connection)
									.setRelinkPending(false);
							ConnectionState.getInstance().onKicked(connection,
									linkedRes);
							return;
						} else {
							PadXmppUtils.logPadEvent("[" + TAG
									+ "] linked res is self");
							if (!ConnectionState.getInstance().isOnline()) {
								PadXmppUtils
										.logPadEvent("["
												+ TAG
												+ "] status now is not linked and send connected broadcast");
								notifyConnected(pv.getFrom());
							}
							return;
						}
					} else {
						// The phone reports no link, so a relink starts only if it is the phone
						// stored as the token. Otherwise the reply is only logged.
						String tk = ConnectionState.getInstance().getToken();
						if (StringUtils.isNotEmpty(tk)) {
							if (tk.equals(pv.getFrom())) {
								PadXmppUtils
										.logPadEvent("["
												+ TAG
												+ "] p2p ping found the phone do not linked,will start relink task");
								relink();
								return;
							} else {
								PadXmppUtils
										.logPadEvent("[" + TAG
												+ "] last linked phone not same as the select one");
								return;
							}

						} else {
							PadXmppUtils
									.logPadEvent("["
											+ TAG
											+ "] have not last linked phone wait to relink");
							return;
						}
					}
				} else if ("p2p_ping".equals(hctype)) {
					// answer the phone's ping with a rep_ping addressed back to the sender
					HcPresence pr = new HcPresence(Presence.Type.available);
					// The reply reuses the ping's packet id so both carry the same id.
					pr.setPacketID(pv.getPacketID());
					pr.setTo(pv.getFrom());
					pr.setHctype("rep_ping");
					sendPacket(pr);
					return;
				} else if ("deny".equals(hctype)) {
					ConnectionState.getInstance().setStatusLogout();
					PadXmppUtils.broadcastLinkStatus("deny", "");
					return;
				} else {
					// The remaining hctype values are compared with AwPresence.PresenceAction
					// names. A value that matches none of them returns without doing anything.
					if (AwPresence.PresenceAction.offline.toString()
							.equals(hctype)) {
						// Compares the full sender with the full recipient, so only an offline
						// sent to this same resource is ignored.
						if (pv.getFrom().equals(toToken)) {
							PadXmppUtils
									.logPadEvent("["
											+ TAG
											+ "] [Offline] receive offline from self igonred");
							return;
						}
						PadXmppUtils.logPadEvent("[" + TAG
								+ "] [Offline] ready to offline");
						XmppManager.getInstance().unlinkClient(kickby);
					} else if (AwPresence.PresenceAction.rurs.toString()
							.equals(hctype)) {

						PadXmppUtils
								.logPadEvent("["
										+ TAG
										+ "] [Rurs] request phone to upload recent msg success");

						// The resource prefix is removed, so "0_android_abc" becomes "abc". A
						// resource shorter than the prefix throws, and processPacket's catch
						// handles that.
						if (DbInitializer.initAllData(res.substring(
								"0_android_".length()))) {
							PadXmppUtils.logPadEvent("[" + TAG
									+ "] sync data ok");
							// Success and failure are both broadcast with the presence's packet
							// id, as "rurs" or "rurf".
							PadXmppUtils.broadcastNotice("rurs", pv
									.getPacketID());
						} else {
							PadXmppUtils.logPadEvent("[" + TAG
									+ "] sync data failed");
							PadXmppUtils.broadcastNotice("rurf", pv
									.getPacketID());
						}

					} else if (AwPresence.PresenceAction.rurf.toString()
							.equals(hctype)) {

						PadXmppUtils
								.logPadEvent("["
										+ TAG
										+ "] [Rurf] request phone to upload recent msg failed");
						PadXmppUtils.broadcastNotice("rurf", pv.getPacketID());
					} else if (AwPresence.PresenceAction.uhms.toString()
							.equals(hctype)) {

						PadXmppUtils.logPadEvent("[" + TAG
								+ "] [Uhms] phone upload history msg success");
						MessageStatusHandler.handlePresence(pv.getPacketID(),
								AwPresence.PresenceAction.uhms);
					} else if (AwPresence.PresenceAction.uhmf.toString()
							.equals(hctype)) {

						PadXmppUtils.logPadEvent("[" + TAG
								+ "] [Uhmf] phone upload history msg failed");
						MessageStatusHandler.handlePresence(pv.getPacketID(),
								AwPresence.PresenceAction.uhmf);
					}

					return;
				}
			} else {

				if (isSameName) {
					if (isPhoneRes) {
						// A resource with no ClientInfo is not marked online, and neither is one
						// that is already online. The token check below still runs.
						ClientInfo ci = ConnectionState.getInstance()
								.getClientInfoForRes(res);
						if (ci != null && !ci.isOnline()) {
							ConnectionState.getInstance().setOnlineForRes(
									res, true);
							PadXmppUtils.broadcastLinkStatus("online", res);
						}
						if (pv.getFrom().equals(
								ConnectionState.getInstance().getToken())) {
							PadXmppUtils
									.logPadEvent("[" + TAG
											+ "] online device is the last one connected");
							int status = ConnectionState.getInstance()
									.getStatus();
							// Only statuses 8 and 1 lead anywhere: 8 returns and 1 starts a
							// relink. Any other status falls through to break.
							if (status == 8) {
								PadXmppUtils
										.logPadEvent("[" + TAG
												+ "] have linked no need to relink");
								return;
							} else if (status == 1) {
								PadXmppUtils
										.logPadEvent("[" + TAG
												+ "] device online need to relink");
								relink();
							}

						} else {
							PadXmppUtils
									.logPadEvent("[" + TAG
											+ "] online device not the last one connected");
							return;
						}
					} else {
						PadXmppUtils.logPadEvent("[" + TAG
								+ "] other controlor online");
					}

				} else {
					// Presences from other accounts are only passed to logStub.
					PadXmppUtils.logStub("online", res);
				}

			}
			break;
		}
	}

	/**
	 * isOnline is read before setLoginInfo, so the "connected" broadcast depends on the state
	 * before this link. Both branches store the same login info. After that, peer pings restart,
	 * relinking stops and the DbInitializer caches reset.
	 */
	private void onLinked(String res, String hash, String owner) {
		if (!ConnectionState.getInstance().isOnline()) {
			ConnectionState.getInstance().setLoginInfo(res, hash, owner);
			PadXmppUtils.broadcastLinkStatus("connected", res);
		} else {
			ConnectionState.getInstance().setLoginInfo(res, hash, owner);
		}
		P2pPingManager.getInstance(connection).restartPing();
		RelinkManager.getInstance(connection).stopRelink();
		DbInitializer.resetCaches();
	}

	/**
	 * Always stores the token. Status 8 and the broadcast happen only when not online. Unlike
	 * onLinked, this stores no hash and leaves the caches alone.
	 */
	private void notifyConnected(String token) {
		ConnectionState.getInstance().setToken(token);
		if (!ConnectionState.getInstance().isOnline()) {
			ConnectionState.getInstance().setStatus(8);
			PadXmppUtils.broadcastLinkStatus("connected",
					StringUtils.parseResource(token));
		}
		P2pPingManager.getInstance(connection).restartPing();
		RelinkManager.getInstance(connection).stopRelink();
	}

	/**
	 * Marks the relink pending and stops peer pings before the relink starts.
	 */
	private void relink() {
		RelinkManager.getInstance(connection).setRelinkPending(true);
		P2pPingManager.getInstance(connection).stopPing();
		RelinkManager.getInstance(connection).startRelink();
	}

	/**
	 * With a null connection the packet is dropped silently. When the connection is not connected,
	 * HcReconnectManager resets it.
	 */
	private void sendPacket(Packet packet) {
		try {
			if (connection != null)
				connection.sendPacket(packet);
		} catch (SmackException.NotConnectedException localNotConnectedException) {
			PadXmppUtils.logPadEvent("[" + TAG
					+ "] send packet error cause not connected!");
			HcReconnectManager.getInstance(connection).resetConnect();
		}
	}

	/**
	 * Returns null when the HcBlocked list is not found, and an empty list when it has no items.
	 * Items for which isAllow() is true are left out.
	 */
	public List<String> getBlockedList() throws SmackException, XMPPException {
		// Exceptions from PrivacyListManager reach the caller.
		PrivacyList pvl = PrivacyListManager.getInstanceFor(connection)
				.getPrivacyList(XmppConstants.PRIVACY_BLOCKED_LIST);
		List<String> list = null;
		if (pvl != null) {
			list = new ArrayList<String>();
			List<PrivacyItem> items = pvl.getItems();
			if (items != null && items.size() > 0) {
				for (PrivacyItem pi : items) {
					if (!pi.isAllow()) {
						list.add(pi.getValue());
					}
				}
			}
		}
		return list;
	}

	/**
	 * Only headline messages with an HcSmsChange extension under element "c", namespace
	 * "velrodex:iq:push", are handled. Anything else is ignored.
	 */
	private void handleMessage(Packet packet) {
		Message msg = (Message) packet;
		if (msg.getType() == Message.Type.headline) {
			PacketExtension ext = msg.getExtension("c", "velrodex:iq:push");
			if (ext != null && ext instanceof HcSmsChange) {
				HcSmsChange sms = (HcSmsChange) ext;
				PadXmppUtils.logPadEvent("[" + TAG + "] smsEvent:" + sms.toXML());
				HcSmsChange.SmsChangeState mode = sms.getMode();
				String smsid = sms.getId();
				String date = sms.getDate();
				// Stays 0 when the extension has no modified value. A non-numeric value throws,
				// and processPacket's catch handles that.
				long modified = 0;
				if (sms.getModified() != null) {
					modified = Long.parseLong(sms.getModified());
				}
				// The message's packet id is passed as the ack to every ActionTaskLoader call
				// below.
				String ack = packet.getPacketID();
				if (HcSmsChange.SmsChangeState.add == mode) {
					// An add first queries the SMS status through ChatServiceLauncher and then
					// queues the new message with its unread value.
					ChatServiceLauncher.sendSmsStatusQuery(
							HcSmsPadApp.getContext(), msg.getFrom(),
							sms.getId());
					ActionTaskLoader.getInstance().addNewMsg(ack, smsid,
							sms.getUnread());
				} else if (HcSmsChange.SmsChangeState.dm == mode) {
					ActionTaskLoader.getInstance().addDeleteMsgs(ack, smsid,
							modified);
				} else if (HcSmsChange.SmsChangeState.dms == mode) {
					// dms and dmf share handleChange, and dcs and dcf share onDeleteChange, which
					// takes the date instead of the id. rms, rmf, rcs, rcf and upf do nothing.
					ActionTaskLoader.getInstance().handleChange(mode, ack,
							smsid, modified);
				} else if (HcSmsChange.SmsChangeState.dmf == mode) {
					ActionTaskLoader.getInstance().handleChange(mode, ack,
							smsid, modified);
				} else if (HcSmsChange.SmsChangeState.dc == mode) {
					ActionTaskLoader.getInstance().addDeleteConversations(ack,
							smsid, date, modified);
				} else if (HcSmsChange.SmsChangeState.dcs == mode) {
					ActionTaskLoader.getInstance().onDeleteChange(mode, ack,
							date, modified);
				} else if (HcSmsChange.SmsChangeState.dcf == mode) {
					ActionTaskLoader.getInstance().onDeleteChange(mode, ack,
							date, modified);
				} else if (HcSmsChange.SmsChangeState.rm == mode) {
					ActionTaskLoader.getInstance().addReadMsg(ack, smsid, date,
							modified);
				} else if (HcSmsChange.SmsChangeState.rms == mode) {
				} else if (HcSmsChange.SmsChangeState.rmf == mode) {
				} else if (HcSmsChange.SmsChangeState.rc == mode) {
					ActionTaskLoader.getInstance().addReadConversations(ack,
							smsid, date, modified);
				} else if (HcSmsChange.SmsChangeState.rcs == mode) {
				} else if (HcSmsChange.SmsChangeState.rcf == mode) {
				} else if (HcSmsChange.SmsChangeState.ups == mode) {
					ActionTaskLoader.getInstance().uploadAttachments(ack, smsid);
				} else if (HcSmsChange.SmsChangeState.upf == mode) {
				} else {
					// Modes not listed above go to MessageStatusHandler.
					MessageStatusHandler.handleStatusChange(sms);

				}
			}
		}
	}

	/**
	 * Sends the "com.velrodex.smsevent" broadcast with the change's id, recipient, mode name, hcd
	 * flag and date as extras.
	 */
	public void broadcastSmsEvent(HcSmsChange sms) {
		Intent i = new Intent("com.velrodex.smsevent");
		i.putExtra("smsid", sms.getId());
		i.putExtra("smsto", sms.getTo());
		i.putExtra("smsmode", sms.getMode().name());
		i.putExtra("smshcd", sms.isHcd());
		i.putExtra("smsts", sms.getDate());
		HcSmsPadApp.getContext().sendBroadcast(i);
	}
}
