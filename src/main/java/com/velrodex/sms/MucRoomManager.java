/*
 * Joins XMPP multi-user chat rooms on one connection through Smack's MultiUserChat, using the
 * account's own address as nickname. joinRoomIfNeeded consults the joinedRooms map. If the room is
 * absent or false, it requests history covering the user's reported idle time and delegates to
 * joinRoom, which turns any join failure into false.
 */
package com.velrodex.sms;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class MucRoomManager {

    /**
     * A true entry makes joinRoomIfNeeded skip the join. Entries are written only through the map
     * obtained from getJoinedRooms or handed to setJoinedRooms.
     */
    private Map<String, Boolean> joinedRooms = new HashMap<>();
    private XMPPConnection connection;

    public MucRoomManager(XMPPConnection connection) {
        this.connection = connection;
    }

    public Map<String, Boolean> getJoinedRooms() {
        return joinedRooms;
    }

    public void setJoinedRooms(Map<String, Boolean> joinedRooms) {
        this.joinedRooms = joinedRooms;
    }

    /**
     * The history value becomes the seconds of past discussion requested on join. The joined flag
     * is passed through but the join ignores it, and the result is false when the join fails.
     */
    public boolean joinRoom(String room, int history, boolean joined) {
        DiscussionHistory discussionHistory = new DiscussionHistory();
        discussionHistory.setSeconds(history);
        try {
            joinRoomInternal(room, connection.getUser(), null, discussionHistory, SmackConfiguration.getDefaultPacketReplyTimeout(), joined);
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    /**
     * Synchronized, so joins through one manager run one at a time. Every failure, checked or not,
     * is rethrown as IllegalStateException for joinRoom to catch.
     */
    private synchronized void joinRoomInternal(String room, String nickname, String password, DiscussionHistory history, long timeout, boolean joined) {
        MultiUserChat multiUserChat = new MultiUserChat(connection, room);
        try {
            multiUserChat.join(nickname, password, history, timeout);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public boolean joinRoomIfNeeded(String addr) {
        if (addr == null) {
            return false;
        }

        if (joinedRooms.get(addr) == null || !joinedRooms.get(addr)) {
            int history = 0;
            try {
                // This is the idle time of the logged-in user, narrowed to int; if the lookup
                // throws, history stays 0.
                history = (int) LastActivityManager.getInstanceFor(connection).getLastActivity(connection.getUser()).getIdleTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return joinRoom(addr, history, false);
        }
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (joinedRooms != null) {
            joinedRooms.clear();
            joinedRooms = null;
        }
    }
}
