/*
 * Runs messaging flows end to end against a live XMPP server and an HTTP backend. setUp registers
 * the account once per JVM, starts the server and XmppManager, starts a PhoneStub logged in as the
 * same user, and links the two before any test body runs. Tests act through the real UI or make
 * the phone send change events, then poll the app's content provider through column and
 * conversationColumn until the expected status, date or deletion appears. Intents for XmppService
 * wait in Robolectric's started-service queue until service() replays them into XmppManager, so
 * nothing reaches the phone until a test calls service. Uploads are read in order by nextUpload.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velrodex.app.hcsmspad.R;
import com.velrodex.nextsms.views.hcautz;

import org.jivesoftware.smack.SmackConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.HttpBackend;
import stubs.PhoneStub;

/**
 * Send and receive messages, begun behind the licence gate: the account is registered and
 * logged in on the backend stand-in (what a login leaves: the native account key), the pad logged in on the test
 * run's prosody (XmppLinkTest.Prosody) and linked to the phone stand-in (stubs.PhoneStub) through XmppManager, as
 * XmppService's worker does after its check. Intents the app sends to XmppService are played by {@link #service(int)}
 * the way the worker would (its licence check refuses here).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Account name and password, the phone's id, and the link hash. The same hash goes to the
     * backend's phone entry, the PhoneStub and the link request, so the link can match.
     */
    private static final String USER = "msgpad";
    private static final String PASS = "pw9";
    private static final String UUID = "ph9";
    private static final String HASH = "h9";

    private Context ctx;
    private HttpBackend backend;
    private XmppManager xmpp;
    private PhoneStub phone;
    /**
     * The backend keeps its upload list for the whole JVM, so the count at setUp marks where this
     * test's uploads begin.
     */
    private int uploadsBefore;
    /** Other services the app started meanwhile. */
    private final java.util.List<Intent> started = new java.util.ArrayList<Intent>();
    /**
     * How many of this test's uploads nextUpload has already returned; it is added to
     * uploadsBefore to get the next index.
     */
    private int taken;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        backend = TestBackend.pointAppAt(ctx);
        // Registration happens only the first time, because the account and its phone stay on the
        // backend for later tests.
        if (backend.getAccount(USER) == null) {
            WebSmsClient.registerAccount(ctx, USER, PASS, "msgpad@example.com");
            backend.addPhone(USER, UUID, "phone", HASH);
        }
        // Read after a possible registration, so the account is never null here.
        uploadsBefore = backend.getAccount(USER).uploads.size();
        AppPreferences.setUsername(ctx, USER);
        hcautz.getInstance().getUserLoginInfo(USER, PASS, AppHelper.getDeviceId(ctx), AppHelper.getSubscriberId2(ctx));
        AppPreferences.setAwDeviceList(ctx, WebSmsClient.getDeviceList(ctx));

        String domain = AppPreferences.getXmppDomain(ctx);
        // start returns the port the server listens on, which becomes the app's service host
        // setting.
        int port = XmppLinkTest.Prosody.start(domain);
        AppPreferences.setServiceHostAndPort(ctx, "127.0.0.1", port);
        // The pad's XMPP account uses the same password the phone logs in with below.
        XmppLinkTest.Prosody.register(USER, AppPreferences.getEncryptPassword(ctx));
        // Connection state and caches are singletons that outlive a test, so they are cleared
        // before XmppManager starts again.
        ConnectionState.getInstance().clear();
        PadXmppUtils.clearAllCaches();
        xmpp = XmppManager.getInstance();
        xmpp.start();
        phone = new PhoneStub("127.0.0.1", port, domain, USER, AppPreferences.getEncryptPassword(ctx), UUID, HASH)
                .start();
        // The link request only queues an XmppService intent; service(34) replays it through
        // sendLink, and the test then waits until the link reports online.
        ChatServiceLauncher.sendLinkRequest(ctx, phone.getJid(), HASH);
        service(34);
        waitFor(() -> ConnectionState.getInstance().isOnline());
    }

    @After
    public void tearDown() throws Exception {
        // an opened empty thread's history task asks the phone (uhm, type 42) and waits for its answer: play what
        // is left so the phone answers (AsyncTasks run one at a time; a waiting one would hold up later tests)
        service(-4);
        // These are the conversation ids that tests open in compose; each history task is given up
        // to 20 s to finish.
        for (String cid : new String[] {"7", "8", "9", "10", "11"}) {
            MainScreenTest.waitFor(() -> TaskLockManager.getInstance().isNotLoadingHistory(cid), 20000);
        }
        phone.stop();
        // The connection can be null if setUp failed before connecting.
        if (xmpp.getConnection() != null) {
            xmpp.getConnection().disconnect();
        }
        PadXmppUtils.clearAllCaches();
    }

    @Test
    public void sendAnSmsInAThreadUploadsPushesAndIsMarkedSentOnSc() throws Exception {
        // Inserted before MainActivity starts, so the conversation list shows it as its first row.
        insertConversation(7, "5550107");
        Fragment compose = openConversation();
        ((EditText) compose.getView().findViewById(R.id.compose_edt_msg)).setText("hello phone");
        compose.getView().findViewById(R.id.compose_img_send).performClick();

        // pn, data and cid are the number, text and conversation id of the upload; mid is the
        // message id used below to look up its row.
        Map<String, String> up = nextUpload();
        assertEquals("5550107", up.get("pn"));
        assertEquals("hello phone", up.get("data"));
        assertEquals("7", up.get("cid"));
        String mid = up.get("mid");
        // Status 64 (still being sent) is reached before anything goes to the phone.
        waitFor(() -> "64".equals(column(mid, "status")));
        service(33);
        // Each push recorded by the phone reads "mid number text".
        waitFor(() -> phone.pushes.contains(mid + " 5550107 hello phone"));
        // 256 follows the phone's answer. The newest bubble then shows the text without the status
        // icon.
        waitFor(() -> "256".equals(column(mid, "status")));
        MessageListAdapter.ViewHolder bubble = (MessageListAdapter.ViewHolder) lastBubble(compose).getTag();
        assertEquals("hello phone", bubble.textView.getText().toString());
        assertEquals(View.GONE, bubble.statusIcon.getVisibility());
    }

    @Test
    public void noEchoOrSfMarksTheMessageFailedWithTheWarningIcon() throws Exception {
        insertConversation(8, "5550108");
        Fragment compose = openConversation();
        EditText edit = compose.getView().findViewById(R.id.compose_edt_msg);

        // no echo within the reply timeout (20 s in the app; shortened here)
        SmackConfiguration.setDefaultPacketReplyTimeout(1500);
        // With echoing off the phone does not answer, so the shortened reply timeout runs out.
        phone.echoing = false;
        edit.setText("lost");
        compose.getView().findViewById(R.id.compose_img_send).performClick();
        String lost = nextUpload().get("mid");
        service(33);
        // 128 is the failed state, and the newest bubble shows its warning icon.
        waitFor(() -> "128".equals(column(lost, "status")));
        waitFor(() -> ((MessageListAdapter.ViewHolder) lastBubble(compose).getTag()).statusIcon
                .getVisibility() == View.VISIBLE);

        // echoed, but the phone reports sf
        phone.echoing = true;
        // This time the phone answers, but reports "sf" after the push, which is also expected to
        // lead to 128.
        phone.statusAfterPush = "sf";
        edit.setText("refused");
        compose.getView().findViewById(R.id.compose_img_send).performClick();
        String refused = nextUpload().get("mid");
        service(33);
        waitFor(() -> "128".equals(column(refused, "status")));
    }

    @Test
    public void aPushedSmsIsAcknowledgedDownloadedStoredNotifiedAndPoppedUp() throws Exception {
        long now = System.currentTimeMillis();
        // The message body waits on the backend under its id, as JSON, for the app to download.
        backend.getAccount(USER).messages.put("5001", "{\"id\":5001,\"conversationid\":31,\"messageType\":0,"
                + "\"type\":1,\"status\":0,\"read\":0,\"data\":\"hi pad\",\"phoneNumber\":\"5550131\","
                + "\"timestamp\":" + now + "}");

        // the app is in the background (another app in front)
        android.app.ActivityManager.RunningAppProcessInfo info = new android.app.ActivityManager.RunningAppProcessInfo(
                ctx.getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED makes the app's process look like it is in the background, which this
        // test relies on for the popup to be started.
        info.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(info));

        // The phone sends an add change for message 5001 in conversation 31, with ack1 as the
        // second argument.
        phone.change(xmpp.getConnection().getUser(), "ack1", "mode", "add", "id", "5001", "cid", "31", "unread", "1",
                "date", "" + now);

        // Replaying until type 47 plays sendUpdateChange, which the phone records as "up 5001".
        service(47);
        waitFor(() -> phone.changes.contains("up 5001"));
        waitFor(() -> "hi pad".equals(column("5001", "data")));
        assertEquals("31", column("5001", "conversationid"));
        // A conversation row with the sender's number was created for the id named in the change.
        try (Cursor c = ctx.getContentResolver().query(ConversationDb.ConversationTable.CONTENT_URI, null,
                "_id = ?", new String[] {"31"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("5550131", c.getString(c.getColumnIndex("phonenumber")));
        }
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(NotificationHelper.NOTIFY_NEW_MESSAGE) != null);

        // Each poll replays any pending intents and stops once some non-XmppService start has been
        // collected; the first one must be PopupStarterService.
        waitFor(() -> { service(-4); return !started.isEmpty(); });
        Intent popup = started.get(0);
        assertEquals(PopupStarterService.class.getName(), popup.getComponent().getClassName());
        // The service is run by hand (create, then startCommand), because Robolectric does not run
        // started services itself.
        org.robolectric.Robolectric.buildService(PopupStarterService.class, popup).create().startCommand(0, 1);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopupMessageActivity.class.getName(), shown.getComponent().getClassName());
        PopupMessageActivity activity = org.robolectric.Robolectric.buildActivity(PopupMessageActivity.class, shown)
                .setup().get();
        idle();
        // The popup's main layout must fit within the screen width.
        assertTrue(activity.findViewById(R.id.rl_mainlayout).getLayoutParams().width
                <= activity.getResources().getDisplayMetrics().widthPixels);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("hi pad"));

        // reply with a quick text: sent in that conversation, the message read, notification 1001 gone
        activity.findViewById(R.id.iv_usedtext).performClick();
        idle();
        ListView quick = (ListView) find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow()
                .getDecorView(), ListView.class);
        // The first entry of the quick text array is expected in the editor after the dialog's
        // first row is clicked.
        String first = ctx.getResources().getStringArray(R.array.quick_text_list)[0];
        quick.performItemClick(quick.getAdapter().getView(0, null, quick), 0, 0);
        idle();
        assertEquals(first, ((EditText) activity.findViewById(R.id.super_text_editor)).getText().toString());
        activity.findViewById(R.id.reply_button).performClick();
        Map<String, String> reply = nextUpload();
        assertEquals("5550131", reply.get("pn"));
        assertEquals("31", reply.get("cid"));
        assertEquals(first, reply.get("data"));
        // Replying marks message 5001 read and removes the new-message notification.
        assertEquals("1", column("5001", "read"));
        assertTrue(shadowOf(nm).getNotification(NotificationHelper.NOTIFY_NEW_MESSAGE) == null);
        activity.findViewById(R.id.tv_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPushedMmsIsDownloadedAsAZipAndStoredWithItsParts() throws Exception {
        // Eight arbitrary bytes; the file written to disk must match them exactly.
        byte[] picture = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9};
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(zip)) {
            z.putNextEntry(new java.util.zip.ZipEntry("mms.json"));
            // The archive's mms.json describes the message and two parts. The second part's data
            // names the zip entry that holds the bytes.
            z.write(("{\"id\":5002,\"conversationid\":32,\"messageType\":1,\"type\":1,\"status\":0,\"read\":0,"
                    + "\"data\":\"see pic\",\"phoneNumber\":\"5550132\",\"timestamp\":" + System.currentTimeMillis()
                    + ",\"parts\":[{\"id\":7001,\"mid\":5002,\"seq\":0,\"ct\":\"text/plain\",\"text\":\"see pic\"},"
                    + "{\"id\":7002,\"mid\":5002,\"seq\":1,\"ct\":\"image/jpeg\",\"cl\":\"p5002.jpg\","
                    + "\"data\":\"p5002.jpg\"}]}").getBytes("UTF-8"));
            z.putNextEntry(new java.util.zip.ZipEntry("p5002.jpg"));
            z.write(picture);
        }
        // The backend serves the zip bytes for this message id.
        backend.getAccount(USER).messages.put("5002", zip.toByteArray());

        // No second argument here, and no service call is needed: the download and store happen
        // without replaying an intent.
        phone.change(xmpp.getConnection().getUser(), null, "mode", "add", "id", "5002", "cid", "32", "unread", "1");

        waitFor(() -> "see pic".equals(column("5002", "data")));
        assertEquals("1", column("5002", "messagetype"));
        // The part rows are ordered by seq, so position 1 is the image part.
        try (Cursor c = ctx.getContentResolver().query(ConversationDb.PartTable.CONTENT_URI, null, "mid = ?",
                new String[] {"5002"}, "seq")) {
            assertEquals(2, c.getCount());
            c.moveToPosition(1);
            assertEquals("image/jpeg", c.getString(c.getColumnIndex("ct")));
        }
        // The picture is saved under REMOTE_SMS_PATH with the part's name.
        java.io.File saved = new java.io.File(RemoteMmsHelper.REMOTE_SMS_PATH + "p5002.jpg");
        assertTrue(java.util.Arrays.equals(picture, java.nio.file.Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void statusEventsFromThePhoneFollowTheirRules() throws Exception {
        insertConversation(51, "5550151");
        // Messages 6101 to 6104 are set to 64 (being sent); 6105 is set to 256, to show that error
        // leaves it alone.
        for (int mid = 6101; mid <= 6105; mid++) {
            insertMessage(mid, 51);
            ContentValues sending = new ContentValues();
            sending.put("status", mid == 6105 ? 256 : 64);
            ctx.getContentResolver().update(ConversationDb.MsgTable.CONTENT_URI, sending, "_id = ?",
                    new String[] {"" + mid});
        }
        String pad = xmpp.getConnection().getUser();
        // delivered with a date gives 256 and takes that date.
        phone.change(pad, null, "mode", "delivered", "id", "6101", "date", "5000");
        // ready alone gives 128 for 6102.
        phone.change(pad, null, "mode", "ready", "id", "6102");
        // ready with hcd true gives 0 for 6103.
        phone.change(pad, null, "mode", "ready", "id", "6103", "hcd", "true");
        // sending with a date keeps 64, but takes the date and stores it as the last message time
        // for this user.
        phone.change(pad, null, "mode", "sending", "id", "6104", "date", "7000");
        // error on 6105, already 256, keeps that status and only sets is_receive_ok to 1.
        phone.change(pad, null, "mode", "error", "id", "6105");

        // The 6104 date is waited on first; the other four results are polled together below.
        waitFor(() -> "7000".equals(column("6104", "date")));
        waitFor(() -> "256".equals(column("6101", "status")) && "128".equals(column("6102", "status"))
                && "0".equals(column("6103", "status")) && "1".equals(column("6105", "is_receive_ok")));
        assertEquals("5000", column("6101", "date"));
        assertEquals("64", column("6104", "status"));
        assertEquals("7000", AppHelper.getPrefs(ctx).getString("last_message_time_" + USER, null));
        // error turns only a message still being sent (64) into a failure
        assertEquals("256", column("6105", "status"));
    }

    @Test
    public void thePhonesDeleteAndReadEventsAreMirrored() throws Exception {
        insertConversation(41, "5550141");
        insertConversation(42, "5550142");
        insertMessage(6001, 41);
        insertMessage(6002, 41);
        insertMessage(6003, 42);
        String pad = xmpp.getConnection().getUser();

        // rm marks one message read; its neighbour 6002 stays unread.
        phone.change(pad, null, "mode", "rm", "id", "6001");
        waitFor(() -> "1".equals(column("6001", "read")));
        assertEquals("0", column("6002", "read"));
        // rc marks the whole conversation read, found by its conversation id.
        phone.change(pad, null, "mode", "rc", "id", "42");
        waitFor(() -> "1".equals(conversationColumn("42", "read")));
        assertEquals("0", conversationColumn("41", "read"));

        // dm deletes the message row, so column returns null; message 6001 keeps its data.
        phone.change(pad, null, "mode", "dm", "id", "6002");
        waitFor(() -> column("6002", "data") == null);
        assertEquals("m6001", column("6001", "data"));
        // dc deletes the conversation row; conversation 41 is left.
        phone.change(pad, null, "mode", "dc", "id", "42");
        waitFor(() -> conversationColumn("42", "phonenumber") == null);
        assertEquals("5550141", conversationColumn("41", "phonenumber"));
    }

    @Test
    public void aNewMessageToSeveralRecipientsMakesOneConversationAndIsSent() throws Exception {
        // A fresh compose page without a conversation, reached the way the list's add item reaches
        // it.
        MainActivity main = MainScreenTest.startMain();
        // the list's "add" item: ContentFragment shows a new compose page
        ((ContentFragment) MainScreenTest.fragment(main, ContentFragment.class))
                .showContentFragment(ContentFragment.DrawerId.TYPE_DETAIL, null, ConversationFragment.class.getName());
        idle();
        Fragment compose = MainScreenTest.fragment(main, ComposeFragment.class);
        RecipientsEditor to = (RecipientsEditor) find(main.getWindow().getDecorView(), RecipientsEditor.class);
        // Two numbers separated by a comma in the recipients editor.
        to.setText("5550201, 5550202");
        ((EditText) compose.getView().findViewById(R.id.compose_edt_msg)).setText("to both");
        compose.getView().findViewById(R.id.compose_img_send).performClick();

        Map<String, String> up = nextUpload();
        // The recipients are sent joined by a semicolon, as message type 1 with the text inside
        // parts.
        assertEquals("5550201;5550202", up.get("pn"));
        assertEquals("1", up.get("mt"));
        assertTrue(up.get("parts").contains("to both"));
        String mid = up.get("mid");
        service(33);
        waitFor(() -> phone.pushes.contains(mid + " 5550201;5550202 to both"));
        waitFor(() -> "256".equals(column(mid, "status")));
        // No conversation id goes with the upload; the stored message still gets a conversation
        // whose number field holds both numbers.
        assertEquals("", up.get("cid"));
        assertEquals("5550201;5550202", conversationColumn(column(mid, "conversationid"), "phonenumber"));
    }

    @Test
    public void aPictureFromTheGalleryOrTheCameraIsSentAsAnMms() throws Exception {
        insertConversation(9, "5550109");
        Fragment compose = openConversation();
        // A real JPEG of 64x48 pixels in the cache directory, returned as the gallery's pick.
        java.io.File jpg = new java.io.File(ctx.getCacheDir(), "beach.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpg)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picture button starts a chooser for a result; receiveResult hands back the file's
        // URI.
        compose.getView().findViewById(R.id.compose_pic).performClick();
        MainActivity main = (MainActivity) compose.getActivity();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(jpg)));
        idle();
        // the picked picture is shown before sending
        android.view.ViewGroup preview = compose.getView().findViewById(R.id.compose_attachments_editor);
        // Layout is needed before the preview can report a height above zero.
        MainScreenTest.layout(main);
        assertTrue(preview.getVisibility() == View.VISIBLE && preview.getHeight() > 0
                && preview.getChildAt(0) instanceof ImageAttachmentView);
        ((EditText) compose.getView().findViewById(R.id.compose_edt_msg)).setText("look");
        compose.getView().findViewById(R.id.compose_img_send).performClick();

        Map<String, String> up = nextUpload();
        assertEquals("1", up.get("mt"));
        // The file's name and byte size are sent as the upload fields fileToUpload and
        // fileToUpload.size.
        assertEquals("beach.jpg", up.get("fileToUpload"));
        assertEquals(String.valueOf(jpg.length()), up.get("fileToUpload.size"));
        assertTrue(up.get("parts"), up.get("parts").contains("image/jpeg") && up.get("parts").contains("look"));
        String mid = up.get("mid");
        service(33);
        waitFor(() -> "256".equals(column(mid, "status")));
        assertTrue(phone.pushes.contains(mid + " 5550109 look"));
        // the sent bubble holds the 64x48 picture, not the failure picture
        ListView list = compose.getView().findViewById(android.R.id.list);
        // A width of 64 shows that the bubble holds the sent picture rather than the failure
        // picture.
        waitFor(() -> mmsBubble(list) != null && mmsBubble(list).getImgView().getDrawable()
                instanceof android.graphics.drawable.BitmapDrawable && ((android.graphics.drawable.BitmapDrawable)
                mmsBubble(list).getImgView().getDrawable()).getBitmap().getWidth() == 64);

        // a camera photo: no shared storage here, so the camera hands back its picture inline ("data")
        compose.getView().findViewById(R.id.compose_camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(main).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent().putExtra("data",
                android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888)));
        idle();
        compose.getView().findViewById(R.id.compose_img_send).performClick();
        Map<String, String> photo = nextUpload();
        // A camera bitmap has no file name, so only a name ending in .jpg and a size above zero
        // are checked.
        assertTrue(photo.get("fileToUpload"), photo.get("fileToUpload").endsWith(".jpg"));
        assertTrue(Integer.parseInt(photo.get("fileToUpload.size")) > 0);
    }

    @Test
    public void theEditBarResendsAFailedMessageCopiesShowsDetailsDeletesAndForwards() throws Exception {
        // insertConversation returns the local row id, which message 6010 needs as
        // local_conversation_id to appear in this thread.
        long local = insertConversation(10, "5550110");
        ContentValues earlier = new ContentValues();
        earlier.put("_id", 6010);
        earlier.put("conversationid", 10);
        earlier.put("local_conversation_id", local);
        earlier.put("data", "m6010");
        earlier.put("phonenumber", "5550110");
        earlier.put("date", 1000L);
        earlier.put("type", 1);
        earlier.put("messagetype", 0);
        earlier.put("hash", "h6010");
        earlier.put("status", 0);
        ctx.getContentResolver().insert(ConversationDb.MsgTable.CONTENT_URI, earlier);
        // With 6010 already in the thread, the new message is at list position 1.
        ComposeFragment compose = (ComposeFragment) openConversation();
        // "sf" makes this send fail with 128, so the bubble becomes resendable.
        phone.statusAfterPush = "sf";
        ((EditText) compose.getView().findViewById(R.id.compose_edt_msg)).setText("again");
        compose.getView().findViewById(R.id.compose_img_send).performClick();
        String failed = nextUpload().get("mid");
        service(33);
        waitFor(() -> "128".equals(column(failed, "status")));
        ListView list = compose.getView().findViewById(android.R.id.list);
        waitFor(() -> ((MessageListAdapter.ViewHolder) lastBubble(compose).getTag()).statusIcon
                .getVisibility() == View.VISIBLE);

        // long press: edit mode, the failed message selected, resend offered
        list.getOnItemLongClickListener().onItemLongClick(list, lastBubble(compose), 1, list.getAdapter().getItemId(1));
        assertTrue(compose.isEditMode());
        // The resend item is shown only for a failed message.
        assertEquals(View.VISIBLE, compose.editItems.get(0).getVisibility());
        phone.statusAfterPush = "sc";
        // The phone answers "sc" again, so the resend, sent with cid 10, reaches 256.
        compose.editItems.get(0).findViewById(R.id.ll_menu_click_item).performClick();
        Map<String, String> again = nextUpload();
        assertEquals("again", again.get("data"));
        assertEquals("10", again.get("cid"));
        service(33);
        waitFor(() -> "256".equals(column(again.get("mid"), "status")));

        // a tap on the selected row leaves edit mode; a message sent fine offers no resend
        list.getOnItemClickListener().onItemClick(list, lastBubble(compose), 1, list.getAdapter().getItemId(1));
        assertTrue(!compose.isEditMode());
        waitFor(() -> ((MessageListAdapter.ViewHolder) lastBubble(compose).getTag()).statusIcon
                .getVisibility() == View.GONE);
        // A second long press on the same, now sent, row hides the resend item.
        list.getOnItemLongClickListener().onItemLongClick(list, lastBubble(compose), 1, list.getAdapter().getItemId(1));
        assertTrue(compose.isEditMode());
        assertEquals(View.GONE, compose.editItems.get(0).getVisibility());
        // Copy puts the message text on the clipboard; only its end is checked.
        compose.editItems.get(2).findViewById(R.id.ll_menu_click_item).performClick();
        android.content.ClipboardManager clip = (android.content.ClipboardManager) ctx
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getText().toString().endsWith("again"));
        // The details dialog lists the conversation's number.
        compose.editItems.get(3).findViewById(R.id.ll_menu_click_item).performClick();
        idle();
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("5550110"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // delete: confirmed, the phone is asked (dm) and answers dms, the row goes
        compose.editItems.get(4).findViewById(R.id.ll_menu_click_item).performClick();
        idle();
        ((AlertDialogBase) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        service(43);
        waitFor(() -> phone.changes.contains("dm " + again.get("mid")));
        waitFor(() -> column(again.get("mid"), "data") == null);
        waitFor(() -> !compose.isEditMode());

        // forward: a new message page opens with the text as its draft
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, lastBubble(compose), 0, list.getAdapter().getItemId(0));
        compose.editItems.get(1).findViewById(R.id.ll_menu_click_item).performClick();
        idle();
        java.util.List<String> drafts = new java.util.ArrayList<String>();
        // Fragments are collected recursively, because the new compose page can sit inside a child
        // fragment manager.
        for (Fragment f : all(compose.getActivity().getSupportFragmentManager())) {
            if (f instanceof ComposeFragment && f != compose && f.getView() != null) {
                drafts.add(((EditText) f.getView().findViewById(R.id.compose_edt_msg)).getText().toString());
            }
        }
        // Exactly one other compose page must exist, with the forwarded text as its draft.
        assertEquals(java.util.Collections.singletonList("m6010"), drafts);
    }

    @Test
    public void thePopupsOpenButtonBringsTheMainScreenToItsMessagesTab() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> running = org.robolectric.Robolectric
                .buildActivity(MainActivity.class).setup();
        // The controller is kept so the popup's intent can later be delivered to this same
        // activity.
        MainActivity main = running.get();
        idle();
        // Switching to the contacts tab first makes the return to the messages tab observable.
        main.findViewById(R.id.main_contact).performClick();
        idle();
        // The popup's message is built directly from JSON, so no backend or phone is needed.
        Message2 message = new com.google.gson.Gson().fromJson("{\"id\":5003,\"conversationid\":33,"
                + "\"messageType\":0,\"type\":1,\"status\":0,\"read\":0,\"data\":\"open me\","
                + "\"phoneNumber\":\"5550133\",\"timestamp\":1000,\"localId\":1,\"localCid\":1}", Message2.class);
        PopupMessageActivity popup = org.robolectric.Robolectric.buildActivity(PopupMessageActivity.class,
                new Intent(ctx, PopupMessageActivity.class).putExtra("key_object", message)).setup().get();
        idle();

        popup.findViewById(R.id.tv_open).performClick();
        assertTrue(popup.isFinishing());
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The open intent carries the new-message notification id.
        assertEquals(NotificationHelper.NOTIFY_NEW_MESSAGE, open.getIntExtra("key_notify_id", 0));
        // MainActivity is singleTask: the running one receives the intent
        running.newIntent(open);
        idle();
        // The messages tab is selected and the contacts tab no longer is.
        assertTrue(main.findViewById(R.id.main_msg).isSelected());
        assertTrue(!main.findViewById(R.id.main_contact).isSelected());
    }

    @Test
    public void anMmsUploadShowsItsProgressOnTheBubble() throws Exception {
        insertConversation(9, "5550109");
        Fragment compose = openConversation();
        // a picture big enough for several progress reports (one each time the sent part rises by over 3 points)
        java.io.File jpg = new java.io.File(ctx.getCacheDir(), "big.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpg)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            // 40000 zero bytes after the image make the upload large enough for several progress
            // reports.
            out.write(new byte[40000]);
        }
        compose.getView().findViewById(R.id.compose_pic).performClick();
        MainActivity main = (MainActivity) compose.getActivity();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(jpg)));
        idle();
        ListView list = compose.getView().findViewById(android.R.id.list);
        // A semaphore with no permits: while it is set as uploadGate, each backend upload blocks
        // on it.
        java.util.concurrent.Semaphore gate = new java.util.concurrent.Semaphore(0);
        backend.uploadGate = gate;
        try {
            compose.getView().findViewById(R.id.compose_img_send).performClick();
            // the first try (answered 401, then sent again with the Digest header) is held until the bubble shows
            waitFor(gate::hasQueuedThreads);
            waitFor(() -> mmsBubble(list) != null);
            gate.release();
            // the second try's reports are now queued on the main thread: play them one at a time
            long end = System.currentTimeMillis() + 15000;
            // The retry blocks on the gate again; by then its progress reports are queued on the
            // main looper.
            while (!gate.hasQueuedThreads()) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            String shown = null;
            // Main looper tasks run one at a time, and the overlay is checked after each, so a
            // percentage shown between reports is caught before a later task hides it.
            while (shown == null && System.currentTimeMillis() < end) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    Thread.sleep(5);
                    continue;
                }
                shadowOf(Looper.getMainLooper()).runOneTask();
                // the percentage overlay is the view's second child
                android.widget.TextView overlay = (android.widget.TextView) mmsBubble(list).getChildAt(1);
                shown = overlay.getVisibility() == View.VISIBLE ? overlay.getText().toString() : null;
            }
            // One or two digits, the first not zero, then %: "7%" or "42%" pass, while "0%" and
            // "100%" do not.
            assertTrue(shown, shown != null && shown.matches("[1-9][0-9]?%"));
            idle();
            // Once everything queued has run, the overlay is hidden again.
            assertEquals(View.GONE, mmsBubble(list).getChildAt(1).getVisibility());
        } finally {
            // The gate is removed and ten permits are released, so no upload thread stays blocked
            // after the test.
            backend.uploadGate = null;
            gate.release(10);
        }
        // The upload is recorded only after the gate lets it through, so it is read here.
        String mid = nextUpload().get("mid");
        service(33);
        waitFor(() -> "256".equals(column(mid, "status")));
    }

    /** The progress view of the newest MMS row's bubble among the list's shown rows, or null. */
    private ProgressImageView mmsBubble(ListView list) {
        int localId;
        // The newest MMS row by local_id is found first; null if no MMS row exists yet.
        try (Cursor c = ctx.getContentResolver().query(ConversationDb.MsgTable.CONTENT_URI, null,
                "messagetype = ?", new String[] {"1"}, "local_id DESC")) {
            if (!c.moveToFirst()) {
                return null;
            }
            localId = c.getInt(c.getColumnIndex("local_id"));
        }
        // Only the rows now on screen are searched; the row must match that local_id and have its
        // MMS view visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof MessageListAdapter.ViewHolder && ((MessageListAdapter.ViewHolder) tag).localId == localId
                    && ((MessageListAdapter.ViewHolder) tag).mmsView.getVisibility() == View.VISIBLE) {
                return ((MessageListAdapter.ViewHolder) tag).mmsView;
            }
        }
        return null;
    }

    // ---- helpers ----

    private static java.util.List<Fragment> all(android.support.v4.app.FragmentManager fm) {
        // Depth first through each child fragment manager; null entries in getFragments are
        // skipped.
        java.util.List<Fragment> out = new java.util.ArrayList<Fragment>();
        for (Fragment f : fm.getFragments()) {
            if (f != null) {
                out.add(f);
                out.addAll(all(f.getChildFragmentManager()));
            }
        }
        return out;
    }

    /**
     * Depth first; returns the view itself if it matches, otherwise the first match among its
     * descendants, or null.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * The row's _id is the message id. Its data is "m" plus the id, so tests can check which rows
     * are left; it starts unread, with status 0.
     */
    private void insertMessage(int mid, int cid) {
        ContentValues v = new ContentValues();
        v.put("_id", mid);
        v.put("conversationid", cid);
        v.put("data", "m" + mid);
        v.put("date", System.currentTimeMillis());
        v.put("type", 1);
        v.put("messagetype", 0);
        v.put("hash", "h" + mid);
        v.put("status", 0);
        v.put("read", 0);
        ctx.getContentResolver().insert(ConversationDb.MsgTable.CONTENT_URI, v);
    }

    /**
     * Returns null when no conversation row has that id, which is how deletions are detected.
     */
    private String conversationColumn(String cid, String name) {
        try (Cursor c = ctx.getContentResolver().query(ConversationDb.ConversationTable.CONTENT_URI, null,
                "_id = ?", new String[] {cid}, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
        }
    }

    /**
     * Collects the text of every TextView under v, depth first, one per line.
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof android.widget.TextView) {
            b.append(((android.widget.TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /**
     * Plays the XmppService intents the app started, as the service's worker does once its licence check passes,
     * until one of type `until` was played (a negative value: until none is left); other services go to started.
     */
    private void service(int until) {
        // long enough for a task queued behind another AsyncTask (they run one at a time) waiting for a reply
        long end = System.currentTimeMillis() + 40000;
        // Starts at -3, the value used when an intent has no type, so the loop is entered. Every
        // call here passes an until value other than -3.
        int type = -3;
        while (type != until) {
            assertTrue("no service intent " + until, System.currentTimeMillis() < end);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // A negative until returns as soon as the queue is empty. With a positive until the
            // main looper is run instead, which may start more intents.
            if (intent == null && until < 0) {
                return;
            }
            if (intent == null) {
                idle();
                continue;
            }
            // Starts of other services are kept in started for the test to inspect.
            if (!XmppService.class.getName().equals(intent.getComponent().getClassName())) {
                started.add(intent);
                continue;
            }
            // The loop ends after the intent of type until has been played. service(33), for
            // example, first plays any earlier queued link or change intents.
            type = intent.getIntExtra("com.velrodex.type", -3);
            // Each type calls the XmppManager method its extras feed; types not listed are taken
            // off the queue without action.
            switch (type) {
            case 33:
                xmpp.sendRequestEvent(intent.getStringExtra("smscid"), intent.getStringExtra("smsto"),
                        intent.getStringExtra("smsmode"), intent.getStringExtra("smsid"),
                        intent.getStringExtra("smsmsg"));
                break;
            case 43:
                xmpp.sendDmChange(intent.getStringExtra("com.velrodex.jid"), intent.getStringExtra("smsid"),
                        intent.getStringExtra("smstype"), intent.getStringExtra("smscid"));
                break;
            case 42:
                xmpp.sendUhmRequest(intent.getStringExtra("com.velrodex.jid"), intent.getIntExtra("smsid", 0),
                        intent.getLongExtra("smsts", 0), intent.getIntExtra("smscount", 0));
                break;
            case 47:
                xmpp.sendUpdateChange(intent.getStringExtra("com.velrodex.jid"), intent.getStringExtra("smsid"));
                break;
            case 34:
                xmpp.sendLink(intent.getStringExtra("com.velrodex.jid"), intent.getStringExtra("smshash"));
                break;
            default:
                break;
            }
        }
    }

    /** The next message the pad uploaded to p1/websmsu (the backend lives for the whole JVM). */
    private Map<String, String> nextUpload() {
        java.util.List<Map<String, String>> uploads = backend.getAccount(USER).uploads;
        // Waits until an upload exists beyond the ones already taken.
        waitFor(() -> uploads.size() > uploadsBefore + taken);
        // With uploadsBefore 5 and taken 0, index 5 is returned and taken becomes 1.
        return uploads.get(uploadsBefore + taken++);
    }

    private long insertConversation(int cid, String number) {
        ContentValues v = new ContentValues();
        v.put("_id", cid);
        v.put("phonenumber", number);
        v.put("data", "earlier");
        v.put("date", System.currentTimeMillis());
        v.put("count", 0);
        v.put("read", 0);
        v.put("type", 2);
        // The provider's insert URI ends in the new row's id, which is returned as the local id.
        return Long.parseLong(ctx.getContentResolver()
                .insert(ConversationDb.ConversationTable.CONTENT_URI, v).getLastPathSegment());
    }

    /** MainActivity, then a tap on the first conversation of the list: compose opens in the drawer. */
    private Fragment openConversation() {
        // Several tests insert their conversation before this call, so it is the first row of the
        // list.
        MainActivity main = MainScreenTest.startMain();
        ListView list = main.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Clicks position 0 with a freshly built row view, as a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        idle();
        Fragment compose = MainScreenTest.fragment(main, ComposeFragment.class);
        assertTrue(compose.isAdded());
        return compose;
    }

    /** The newest bubble of the compose list, bound by its adapter. */
    private static View lastBubble(Fragment compose) {
        // The list may still be empty just after a send, so it is waited on.
        ListView list = compose.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Idling first lets pending adapter updates run.
        idle();
        ListAdapter a = list.getAdapter();
        // A new view is built for the last position instead of the one on screen, so its
        // ViewHolder reflects the newest data.
        View v = a.getView(a.getCount() - 1, null, list);
        return v;
    }

    /**
     * Returns null when no message row has that id, which is how deleted messages are detected.
     */
    private String column(String mid, String name) {
        try (Cursor c = ctx.getContentResolver().query(ConversationDb.MsgTable.CONTENT_URI, null, "_id = ?",
                new String[] {mid}, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
        }
    }

    /**
     * Shared with MainScreenTest so both test classes drive the main looper the same way.
     */
    static void idle() {
        MainScreenTest.idle();
    }

    /**
     * Every wait in this class gives up after 15 s.
     */
    static void waitFor(BooleanSupplier condition) {
        MainScreenTest.waitFor(condition, 15000);
    }

    @Test
    public void aConfirmedConversationDeleteWhoseCutoffIsAfterItsNewestMessageRemovesTheConversation() throws Exception {
        insertConversation(61, "5550161");
        insertMessage(6201, 61);
        // as XmppManager records a dc request and DeleteTask then waits for its answer
        SmsEventReporter.reportChange(com.velrodex.xmpp.extension.sms.HcSmsChange.SmsChangeState.dc,
                "" + (System.currentTimeMillis() + 60000), "61", null, "dc61");
        // The dc change above has a cutoff 60 s ahead, so it is after the message's date. The
        // thread then blocks in enterTimeOutDeleteCons for conversation 61.
        Thread waiting = new Thread(() -> TaskLockManager.getInstance().enterTimeOutDeleteCons("61"));
        waiting.start();
        // The answer is sent only once the thread is inside its wait.
        waitFor(() -> !TaskLockManager.getInstance().isNotDeletingCons("61"));

        // dcs with the same request id dc61 ends the wait.
        ActionTaskLoader.getInstance().onDeleteChange(com.velrodex.xmpp.extension.sms.HcSmsChange.SmsChangeState.dcs,
                "dc61", null, 0);
        // join returns once the waiting thread has finished, so the deletion is complete by then.
        waiting.join();
        assertEquals(null, conversationColumn("61", "phonenumber"));
    }

    @Test
    public void aResendThatFoundTheLinkDownCanBeResentOnceTheLinkIsBack() throws Exception {
        insertConversation(10, "5550110");
        ComposeFragment compose = (ComposeFragment) openConversation();
        phone.statusAfterPush = "sf";
        ((EditText) compose.getView().findViewById(R.id.compose_edt_msg)).setText("later");
        compose.getView().findViewById(R.id.compose_img_send).performClick();
        String failed = nextUpload().get("mid");
        service(33);
        // The resend test needs a message already in the failed state.
        waitFor(() -> "128".equals(column(failed, "status")));

        // the link is down when the resend task runs: nothing goes out
        java.lang.reflect.Field f = MessageSender.class.getDeclaredField("executor");
        f.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor sends = (java.util.concurrent.ThreadPoolExecutor) f
                .get(MessageSender.getInstance());
        // The executor must be idle first, so the completed count below counts only the resend.
        waitFor(() -> sends.getActiveCount() == 0 && sends.getQueue().isEmpty());
        long done = sends.getCompletedTaskCount();
        // While the status is waiting, the queued resend runs but sends nothing; the test then
        // waits for that task to complete before going back online.
        ConnectionState.getInstance().setStatus(ConnectionState.STATUS_WAITING);
        MessageSender.getInstance().queueSend(MessageSender.getInstance()
                .resendRequest(Long.parseLong(column(failed, "local_id")), 10).setRecipient("5550110"));
        waitFor(() -> sends.getCompletedTaskCount() > done);
        ConnectionState.getInstance().setStatusOnline();

        // the link is back: the edit bar's resend goes out
        phone.statusAfterPush = "sc";
        ListView list = compose.getView().findViewById(android.R.id.list);
        int last = list.getAdapter().getCount() - 1;
        // The failed message is the last row; long press opens the edit bar for it.
        list.getOnItemLongClickListener().onItemLongClick(list, lastBubble(compose), last, list.getAdapter().getItemId(last));
        compose.editItems.get(0).findViewById(R.id.ll_menu_click_item).performClick();
        // The edit bar's resend, once the link is back, produces a new upload with the same text.
        Map<String, String> again = nextUpload();
        assertEquals("later", again.get("data"));
        service(33);
        waitFor(() -> "256".equals(column(again.get("mid"), "status")));
    }

    @Test
    public void anSmsTypedAfterTheScreenIsRecreatedIsSent() throws Exception {
        long local = insertConversation(11, "5550111");
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // what a tap on the conversation's row does
        android.os.Bundle open = new android.os.Bundle();
        // msgid carries the conversation's local id, as a tap on its row would.
        open.putLong("msgid", local);
        ((BaseFragment) MainScreenTest.fragment(main.get(), ConversationFragment.class)).showDrawerFragment(0, open, null);
        idle();
        // recreate rebuilds the activity and its fragments; the compose page must be looked up
        // again from the new activity.
        main.recreate();
        idle();
        Fragment compose = MainScreenTest.fragment(main.get(), ComposeFragment.class);
        ((EditText) compose.getView().findViewById(R.id.compose_edt_msg)).setText("after rotation");
        compose.getView().findViewById(R.id.compose_img_send).performClick();

        Map<String, String> up = nextUpload();
        // The send from the recreated page still goes to the conversation's number.
        assertEquals("5550111", up.get("pn"));
        assertEquals("after rotation", up.get("data"));
    }
}
