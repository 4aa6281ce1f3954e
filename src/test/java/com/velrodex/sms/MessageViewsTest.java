/*
 * Checks how message rows present data: the time text chosen for today, yesterday, this year and
 * older dates, how chat addresses are built from the XMPP domain, how links in a body become URL
 * spans, and when an MMS body yields a download link. Each expected value comes from the same
 * AppHelper formats or preferences the app reads, so the assertions hold under any locale and
 * clock.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.velrodex.app.hcsmspad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/** Rules of the message rows: the time text, group/user chat addresses, links in a body and the MMS download link. */
@RunWith(RobolectricTestRunner.class)
public class MessageViewsTest {

    /**
     * Formats are compared with AppHelper's own SimpleDateFormat-style formatters, so the test
     * checks which format is chosen for each case, not the exact text.
     */
    @Test
    public void messageTimeIsTheTimeTodayYesterdayAsAWordAndTheDateOtherwise() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric's framework clock (DateUtils.isToday) starts at 1970; the app reads the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A single Calendar gives the current instant; it is moved to July 2 further down, after
        // now has been read from it.
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        // For a time today, formatDateOrRelative with these flags is expected to give only the
        // 24-hour time.
        assertEquals(AppHelper.getTime24Format(ctx).format(new Date(now)),
                MessageDateFormatter.formatDateOrRelative(ctx, now, false, true, true));
        // With both flags false, formatDate is expected to give the short 12-hour time for the
        // same instant.
        assertEquals(AppHelper.getTime12ShortFormat(ctx).format(new Date(now)),
                MessageDateFormatter.formatDate(ctx, now, false, false));
        // With both flags true, formatDate is expected to give the full time format.
        assertEquals(AppHelper.getTimeFormatFull(ctx).format(new Date(now)),
                MessageDateFormatter.formatDate(ctx, now, true, true));

        // July 2 of the current year serves as a day that is neither today nor yesterday.
        cal.set(Calendar.MONTH, Calendar.JULY);
        cal.set(Calendar.DAY_OF_MONTH, 2);
        long earlierDay = cal.getTimeInMillis();
        // If July 2 is today, or is yesterday (one day later is today), it moves 20 days back. On
        // July 3, for example, it becomes June 12, so neither the time-only case nor the yesterday
        // word can apply.
        if (DateUtils.isToday(earlierDay) || DateUtils.isToday(earlierDay + DateUtils.DAY_IN_MILLIS)) {
            earlierDay -= 20 * DateUtils.DAY_IN_MILLIS;
        }
        // For an earlier day, formatDate(false, true) is expected to give the full date, while
        // formatDateOrRelative gives the shorter date format.
        assertEquals(AppHelper.getFullDateFormat(ctx).format(new Date(earlierDay)),
                MessageDateFormatter.formatDate(ctx, earlierDay, false, true));
        assertEquals(AppHelper.getDateFormat(ctx).format(new Date(earlierDay)),
                MessageDateFormatter.formatDateOrRelative(ctx, earlierDay, false, true, true));

        long yesterday = now - DateUtils.DAY_IN_MILLIS;
        // The yesterday word is checked only when a day ago is in the same year. On January 1 the
        // check is skipped, because the date would then fall in the previous year.
        if (new Date(yesterday).getYear() == new Date(now).getYear()) {
            assertEquals(ctx.getString(R.string.yesterday),
                    MessageDateFormatter.formatDateOrRelative(ctx, yesterday, false, true, true));
        }

        // 400 days is more than any calendar year, so this instant is always in an earlier year,
        // and these flags are expected to give the full time format.
        long lastYear = now - 400 * DateUtils.DAY_IN_MILLIS;
        assertEquals(AppHelper.getTimeFormatFull(ctx).format(new Date(lastYear)),
                MessageDateFormatter.formatDateOrRelative(ctx, lastYear, false, false, true));
    }

    @Test
    public void groupAndUserAddressesUseTheXmppDomain() {
        String domain = AppPreferences.getXmppDomain(RuntimeEnvironment.getApplication());
        // Any part after the slash is dropped, and the local part gets "@g." plus the configured
        // domain.
        String group = GroupAddressUtils.toGroupAddress("room/pad");
        assertEquals("room@g." + domain, group);
        // Building again from an already built group address plus a resource gives the same
        // address.
        assertEquals(group, GroupAddressUtils.toGroupAddress(group + "/pad"));
        assertTrue(GroupAddressUtils.isVelrodexGroupAddress(group));

        String user = GroupAddressUtils.toUserAddress("bob/pad");
        assertEquals("bob@" + domain, user);
        assertFalse(GroupAddressUtils.isVelrodexGroupAddress(user));
        // Only the part before the at sign is compared here: the same name on another domain
        // counts as the same user, while a different name on the same domain does not.
        assertTrue(GroupAddressUtils.isSameUser(user, "bob@elsewhere"));
        assertFalse(GroupAddressUtils.isSameUser(user, "rob@" + domain));
    }

    @Test
    public void aLinkInAMessageBodyIsFoundAndATapOnTheBubbleOpensIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain SMS item whose body contains one web link.
        MessageItem item = new MessageItem(activity, "sms", 1, "5551234");
        item.body = "see http://example.com/a";
        BaseMsgItem row = new BaseMsgItem(activity, item);
        // After unbindMessage has run, the body view holds exactly one URL span for the link.
        row.unbindMessage(item);
        assertEquals(1, row.getBodyTextView().getUrls().length);
        // After hideProgress, the activity's next started intent is expected to be an ACTION_VIEW
        // for the link's URL.
        row.hideProgress();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/a", opened.getDataString());

        // commit writes the preference before the next row is built, so the new row reads the
        // turned-off hyperlink setting.
        AppHelper.getPrefs(activity).edit().putBoolean("pkey_bubble_hyperlink", false).commit();
        BaseMsgItem plain = new BaseMsgItem(activity, item);
        plain.unbindMessage(item);
        // With the preference off, the same body produces no URL spans.
        assertEquals(0, plain.getBodyTextView().getUrls().length);
    }

    @Test
    public void anMmsLinkInTheBodyGivesTheDownloadLinkOnlyForTheFilesServer() {
        Context ctx = RuntimeEnvironment.getApplication();
        MessageItem item = new MessageItem(ctx, "mms", 2, "5551234");
        // The body carries a files-server link with a link id, followed by a second value in
        // parentheses.
        item.body = "Photo (http://my.messenger.example/files?link=abc123) (s3cr3t)";
        assertTrue(item.extractMmsLink());
        // The download link is resourcesUrl + "/d?l=", then the link id, a colon and the second
        // value. For link=abc123 the id part is abc123.
        assertEquals(FileUtil.resourcesUrl + "/d?l=abc123:s3cr3t", item.buildMmsLink());

        MessageItem other = new MessageItem(ctx, "mms", 2, "5551234");
        other.body = "Photo (http://elsewhere.example/files?link=abc123) (s3cr3t)";
        // The same body pointing at another host is rejected, and buildMmsLink then returns an
        // empty string.
        assertFalse(other.extractMmsLink());
        assertEquals("", other.buildMmsLink());
    }
}
