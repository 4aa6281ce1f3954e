/*
 * Reacts to any broadcast it receives by calling XmppService.resetAlarms(1), ignoring the intent's
 * contents.
 */
package com.velrodex.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmileyRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        XmppService.resetAlarms(1);



    }

}
