/*
 * Checks and builds XMPP addresses for users and groups, where a group address carries "@g."
 * before the domain from AppPreferences.getXmppDomain; extending Smack's StringUtils gives the
 * builders parseBareAddress.
 */
package com.velrodex.sms;

import android.text.TextUtils;

import com.velrodex.hcsmspad.HcSmsPadApp;

import org.jivesoftware.smack.util.StringUtils;

public class GroupAddressUtils extends StringUtils{

    public static boolean isVelrodexGroupAddress(String user){
        if (TextUtils.isEmpty(user)){
            return false;
        }
        return user.indexOf("@g." + AppPreferences.getXmppDomain(HcSmsPadApp.getContext()))!=-1;
    }

    public static boolean isSameUser(String user1,String user2){
        if(user1==null||user2==null){
            return false;
        }
        // Only the part before the first "@" is compared, so "a@x" and "a@y" count as the same
        // user.
        if(user1.contains("@")){
            user1=user1.split("@")[0];
        }
        if(user2.contains("@")){
            user2=user2.split("@")[0];
        }
        Logger2.logMessage("","->"+user1+"+"+user2);
        return user1.equals(user2);
    }

    public static boolean isGroupName(String user) {
       if (user==null){
           return false;
       }
        // Looser than isVelrodexGroupAddress: any "@g" anywhere matches.
        return user.indexOf("@g")>=0;
    }


    public static String toGroupAddress(String user){
        String temp = parseBareAddress(user);
        if (!temp.contains("@g.")){
            // A bare "room" becomes "room@g." plus the domain, and an address that already holds
            // "@g." is returned as it is.
            temp = temp +"@g." + AppPreferences.getXmppDomain(HcSmsPadApp.getContext());
        }
       return temp ;
    }

    public static String toUserAddress(String user){
        String temp = parseBareAddress(user);
        if (!temp.contains("@")){
            temp = temp +"@" + AppPreferences.getXmppDomain(HcSmsPadApp.getContext());
        }
        return temp ;
    }
}
