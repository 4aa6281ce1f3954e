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
	private XMPPConnection connection = null;

	public IncomingPacketListener(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
	 * Every packet is logged, then dispatched by type. Exceptions from any handler are caught and
	 * logged here, so one bad packet does not reach the caller. Ping and DiscoverInfo are only
	 * logged, and other types are dropped.
	 */
	public void processPacket(Packet packet) {
		try {
			String from = StringUtils.ml(packet.agG());
			String to = StringUtils.ml(packet.getTo());
			AppHelper.logPadEvent("[Rev]: " + packet.toXML());

			if (packet instanceof Ping) {
				AppHelper.logPadEvent("[" + TAG + "] rev server ping");
			} else if (packet instanceof Presence) {
				// A presence is dropped when from and to both pass StringUtils.r and differ.
				if (StringUtils.r(from) && StringUtils.r(to)
						&& !from.equals(to)) {
					AppHelper
							.logPadEvent("[" + TAG
									+ "] presence from not the same account and ignored");
					return;
				}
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
			AppHelper.logPadEvent("[" + TAG + "] process packet error!");
			localException.printStackTrace();
		}
	}

	private void handleRoster(Packet packet) {
	}

	private void handlePrivacy(Packet packet) {
	}

	private void handlePresence(Packet packet) {
		Presence pv = (Presence) packet;
		String ownerToken = StringUtils.ml(pv.agG());
		String res = StringUtils.mk(pv.agG());
		String toToken = pv.getTo();
		String toOwnerTk = StringUtils.ml(toToken);
		boolean isPhoneRes = AppHelper.isFirstCharZero(res);
		boolean isSameName = ownerToken.equals(toOwnerTk);
		Presence.Type tp = pv.agN();
		// A presence whose owner token equals the full to value is dropped before any state
		// changes.
		if (ownerToken != null && toToken != null && ownerToken.equals(toToken)) {
			return;
		}
		String lastLinked = ConnectionState.getInstance().getToken();
		switch (tp) {
		case subscribe:
			break;
		case unsubscribe:
			break;
		case subscribed:
			break;
		case unsubscribed:
			break;
		// For the same account, a phone resource going offline triggers a relink only when it is
		// the saved token and status is not 6. Other phone resources are marked offline and
		// broadcast.
		case unavailable: {
			if (!isSameName) {
				AppHelper.logStub("offline", StringUtils.mk(pv.agG()));
			} else {
				if (isPhoneRes) {
					if (pv.agG().equals(
							ConnectionState.getInstance().getToken())) {
						if (ConnectionState.getInstance().getStatus() != 6) {
							relink();
						}
					} else {
						ConnectionState.getInstance().setOnlineForRes(res,
								false);
						AppHelper.broadcastLinkStatus("offline", res);
					}
				} else {
					AppHelper.logPadEvent("[" + TAG
							+ "] other controlor offline");
				}
			}
		}
			break;
		default:
			// A presence carrying a form is a command. Without a form it is an online notice,
			// handled in the else branch below.
			Form form = Form.r(pv);
			if (form != null) {
				if (!isSameName) {
					AppHelper.logPadEvent("[" + TAG
							+ "] presence command from not the same account and ignored");
					return;
				}
				// Each field yields its first value, or null when absent. linkOn is true only for
				// the exact string "true".
				FormField typeField = form.ou("hctype");
				String hctype = null;
				if (typeField != null) {
					hctype = (String) typeField.alM().get(0);
				}

				typeField = form.ou("hash");
				String hash = null;
				if (typeField != null) {
					hash = (String) typeField.alM().get(0);
				}
				typeField = form.ou("kickBy");
				String kickby = null;
				if (typeField != null) {
					kickby = (String) typeField.alM().get(0);
				}
				typeField = form.ou("linkOn");
				boolean linkOn = false;
				if (typeField != null
						&& "true".equals(((String) typeField.alM().get(0)))) {
					linkOn = true;
				}

				typeField = form.ou("res");
				String linkedRes = null;
				if (typeField != null) {
					linkedRes = (String) typeField.alM().get(0);
				}

				if ("link".equals(hctype)) {
					onLinked(res, hash, pv.agG());
					return;
				} else if ("unlink".equals(hctype)) {
					// Unlink only clears state when it comes from the last linked token.
					if (lastLinked != null && lastLinked.equals(pv.agG())) {
						ConnectionState.getInstance().setStatusLogout();
						AppHelper.broadcastLinkStatus("offline", "");
					}
					return;
				} else if ("kick".equals(hctype)) {
					ConnectionState.getInstance().onKicked(connection, kickby);
					return;
				} else if ("cud".equals(hctype)) {
					AppHelper.logPadEvent("[" + TAG
							+ "] phone`s contact has uploaded!");
					AppHelper.broadcastContactSync();
					return;
				} else if ("rep_ping".equals(hctype)) {
					long now = System.currentTimeMillis();
					// The reply time is recorded before any branching, so every rep_ping counts as
					// a reply.
					P2pPingManager.getInstance(connection).setLastReplyTime(now);
					AppHelper.logPadEvent("[" + TAG
							+ "] update lastReceivedRepPing:" + now + ","
							+ TimeFormatter.formatTimestamp(now));
					AppHelper.logPadEvent("[" + TAG + "] p2p ping linkon:"
							+ linkOn + ",res:" + linkedRes);
					if (linkOn) {
						AppHelper.logPadEvent("[" + TAG
								+ "] p2p ping found the phone linked");
						// Another resource holds the link. The pending relink flag is cleared
						// first, then this is handled as a kick by linkedRes.
						if (StringUtils.r(linkedRes)
								&& !AppHelper.buildFullJid(
										AppPreferences.getXmppResource()).equals(
										linkedRes)) {
							AppHelper.logPadEvent("[" + TAG
									+ "] linked res is another one");
							RelinkManager.getInstance(connection)
									.setRelinkPending(false);
							ConnectionState.getInstance().onKicked(connection,
									linkedRes);
							return;
						} else {
							AppHelper.logPadEvent("[" + TAG
									+ "] linked res is self");
							// The link is ours, so connected is broadcast only on the transition
							// from not online.
							if (!ConnectionState.getInstance().isOnline()) {
								AppHelper
										.logPadEvent("["
												+ TAG
												+ "] status now is not linked and send connected broadcast");
								notifyConnected(pv.agG());
							}
							return;
						}
					} else {
						// The phone reports no link. A relink starts only if it is the phone last
						// linked; with no saved token nothing happens.
						String tk = ConnectionState.getInstance().getToken();
						if (StringUtils.r(tk)) {
							if (tk.equals(pv.agG())) {
								AppHelper
										.logPadEvent("["
												+ TAG
												+ "] p2p ping found the phone do not linked,will start relink task");
								relink();
								return;
							} else {
								AppHelper
										.logPadEvent("[" + TAG
												+ "] last linked phone not same as the select one");
								return;
							}

						} else {
							AppHelper
									.logPadEvent("["
											+ TAG
											+ "] have not last linked phone wait to relink");
							return;
						}
					}
				} else if ("p2p_ping".equals(hctype)) {
					// answer the phone's ping with a rep_ping addressed back to the sender
					HcPresence pr = new HcPresence(Presence.Type.available);
					// Echoes the ping's packet ID so the reply can be matched to it.
					pr.setPacketID(pv.getPacketID());
					pr.setToJid(pv.agG());
					pr.setHctype("rep_ping");
					sendPacket(pr);
					return;
				} else if ("deny".equals(hctype)) {
					ConnectionState.getInstance().setStatusLogout();
					AppHelper.broadcastLinkStatus("deny", "");
					return;
				} else {
					if (AwPresence.PresenceAction.offline.toString()
							.equals(hctype)) {
						// An offline notice sent from self is ignored.
						if (pv.agG().equals(toToken)) {
							AppHelper
									.logPadEvent("["
											+ TAG
											+ "] [Offline] receive offline from self igonred");
							return;
						}
						AppHelper.logPadEvent("[" + TAG
								+ "] [Offline] ready to offline");
						XmppManager.getInstance().unlinkClient(kickby);
					} else if (AwPresence.PresenceAction.rurs.toString()
							.equals(hctype)) {

						AppHelper
								.logPadEvent("["
										+ TAG
										+ "] [Rurs] request phone to upload recent msg success");

						// Strips the 10-character "0_android_" prefix, so "0_android_abc" yields
						// "abc". A res shorter than 10 characters throws, and processPacket
						// catches it.
						if (DbInitializer.initAllData(res.substring(
								"0_android_".length()))) {
							AppHelper.logPadEvent("[" + TAG
									+ "] sync data ok");
							AppHelper.broadcastNotice("rurs", pv
									.getPacketID());
						} else {
							AppHelper.logPadEvent("[" + TAG
									+ "] sync data failed");
							AppHelper.broadcastNotice("rurf", pv
									.getPacketID());
						}

					} else if (AwPresence.PresenceAction.rurf.toString()
							.equals(hctype)) {

						AppHelper
								.logPadEvent("["
										+ TAG
										+ "] [Rurf] request phone to upload recent msg failed");
						AppHelper.broadcastNotice("rurf", pv.getPacketID());
					} else if (AwPresence.PresenceAction.uhms.toString()
							.equals(hctype)) {

						AppHelper.logPadEvent("[" + TAG
								+ "] [Uhms] phone upload history msg success");
						MessageStatusHandler.handlePresence(pv.getPacketID(),
								AwPresence.PresenceAction.uhms);
					} else if (AwPresence.PresenceAction.uhmf.toString()
							.equals(hctype)) {

						AppHelper.logPadEvent("[" + TAG
								+ "] [Uhmf] phone upload history msg failed");
						MessageStatusHandler.handlePresence(pv.getPacketID(),
								AwPresence.PresenceAction.uhmf);
					}

					// Unrecognized hctype values fall through to here and are ignored.
					return;
				}
			} else {

				if (isSameName) {
					if (isPhoneRes) {
						ClientInfo ci = ConnectionState.getInstance()
								.getClientInfoForRes(res);
						// Only a known client that is currently offline is flipped online and
						// broadcast, so repeated presences do not rebroadcast.
						if (ci != null && !ci.isOnline()) {
							ConnectionState.getInstance().setOnlineForRes(
									res, true);
							AppHelper.broadcastLinkStatus("online", res);
						}
						if (pv.agG().equals(
								ConnectionState.getInstance().getToken())) {
							AppHelper
									.logPadEvent("[" + TAG
											+ "] online device is the last one connected");
							int status = ConnectionState.getInstance()
									.getStatus();
							// Only status 1 triggers a relink. Status 8 returns, and any other
							// status does nothing.
							if (status == 8) {
								AppHelper
										.logPadEvent("[" + TAG
												+ "] have linked no need to relink");
								return;
							} else if (status == 1) {
								AppHelper
										.logPadEvent("[" + TAG
												+ "] device online need to relink");
								relink();
							}

						} else {
							AppHelper
									.logPadEvent("[" + TAG
											+ "] online device not the last one connected");
							return;
						}
					} else {
						AppHelper.logPadEvent("[" + TAG
								+ "] other controlor online");
					}

				} else {
					AppHelper.logStub("online", res);
				}

			}
			break;
		}
	}

	/**
	 * Login info is stored in both branches, but the connected broadcast goes out only if not
	 * already online. After that, the p2p ping restarts, the relink stops and the caches are
	 * reset.
	 */
	private void onLinked(String res, String hash, String owner) {
		if (!ConnectionState.getInstance().isOnline()) {
			ConnectionState.getInstance().setLoginInfo(res, hash, owner);
			AppHelper.broadcastLinkStatus("connected", res);
		} else {
			ConnectionState.getInstance().setLoginInfo(res, hash, owner);
		}
		P2pPingManager.getInstance(connection).restartPing();
		RelinkManager.getInstance(connection).stopRelink();
		DbInitializer.resetCaches();
	}

	/**
	 * The token is saved even when already online. Status 8 and the broadcast happen only on the
	 * transition.
	 */
	private void notifyConnected(String token) {
		ConnectionState.getInstance().setToken(token);
		if (!ConnectionState.getInstance().isOnline()) {
			ConnectionState.getInstance().setStatus(8);
			AppHelper.broadcastLinkStatus("connected",
					StringUtils.mk(token));
		}
		P2pPingManager.getInstance(connection).restartPing();
		RelinkManager.getInstance(connection).stopRelink();
	}

	/**
	 * The pending flag is set and the ping stopped before startRelink. onLinked and
	 * notifyConnected restart the ping once linked again.
	 */
	private void relink() {
		RelinkManager.getInstance(connection).setRelinkPending(true);
		P2pPingManager.getInstance(connection).stopPing();
		RelinkManager.getInstance(connection).startRelink();
	}

	/**
	 * With a null connection the packet is dropped without logging. A NotConnectedException is
	 * logged and the connection is passed to HcReconnectManager.
	 */
	private void sendPacket(Packet packet) {
		try {
			if (connection != null)
				connection.b(packet);
		} catch (SmackException.NotConnectedException localNotConnectedException) {
			AppHelper.logPadEvent("[" + TAG
					+ "] send packet error cause not connected!");
			HcReconnectManager.l(connection).aeY();
		}
	}

	/**
	 * Returns null when the HcBlocked list is not found, and an empty list when it has no items.
	 * Items for which alC() is true are left out.
	 */
	public List<String> getBlockedList() {
		PrivacyList pvl = PrivacyListManager.z(connection)
				.oi(XmppConstants.PRIVACY_BLOCKED_LIST);
		List<String> list = null;
		if (pvl != null) {
			list = new ArrayList<String>();
			List<PrivacyItem> items = pvl.getItems();
			if (items != null && items.size() > 0) {
				for (PrivacyItem pi : items) {
					if (!pi.alC()) {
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
		if (msg.agA() == Message.Type.headline) {
			PacketExtension ext = msg.bk("c", "velrodex:iq:push");
			if (ext != null && ext instanceof HcSmsChange) {
				HcSmsChange sms = (HcSmsChange) ext;
				AppHelper.logPadEvent("[" + TAG + "] smsEvent:" + sms.toXML());
				HcSmsChange.SmsChangeState mode = sms.getMode();
				String smsid = sms.getId();
				String date = sms.getDate();
				// modified stays 0 when absent. A non-numeric value throws NumberFormatException,
				// which processPacket catches.
				long modified = 0;
				if (sms.getModified() != null) {
					modified = Long.parseLong(sms.getModified());
				}
				String ack = packet.getPacketID();
				if (HcSmsChange.SmsChangeState.add == mode) {
					// For add, the status query is sent before the new message is queued under the
					// ack id.
					ChatServiceLauncher.sendSmsStatusQuery(
							HcSmsPadApp.getContext(), msg.agG(),
							sms.getId());
					ActionTaskLoader.getInstance().addNewMsg(ack, smsid,
							sms.getUnread());
				} else if (HcSmsChange.SmsChangeState.dm == mode) {
					ActionTaskLoader.getInstance().addDeleteMsgs(ack, smsid,
							modified);
				} else if (HcSmsChange.SmsChangeState.dms == mode) {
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
					// Modes not listed above end up here. rms, rmf, rcs, rcf and upf are listed
					// but take no action.
					MessageStatusHandler.handleStatusChange(sms);

				}
			}
		}
	}

	/**
	 * The SMS mode must be non-null, since its name is put in the extras.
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
