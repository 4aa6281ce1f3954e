/*
 * Robolectric tests that drive the app's media features from start to finish: GIF decoding and
 * animation in the viewer and the image pager, the SD-card file browser's listing and pick result,
 * voice recording and playback through shadowed audio devices, the download service's lifecycle,
 * vCard display, and MMS bubbles, thumbnails and slideshows. Shared static helpers build the
 * fixtures: writeGif turns the hex constant into a file, saveMms stores a server-shaped message
 * through Message2.saveMessages, newUser and signedInUser reset per-user state, and
 * openConversation walks the main screen into the one conversation. State that outlives a test
 * (the linked phone, the AudioRecord source, the VoicePlayer singleton) is released in tearDown,
 * and the users counter keeps user names distinct within one run.
 */
package com.velrodex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velrodex.app.hcsmspad.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;


/** Media: GIF viewer, file browser, voice messages (record through the speex stand-in, play back). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Set only by the test that links a phone. tearDown stops it so its work cannot run on into
     * the next test.
     */
    private stubs.PhoneStub phone;

    /**
     * Runs after every test. The null check covers tests that never link a phone. The audio source
     * and the VoicePlayer are both static, so without this they would carry the tone or a running
     * playback into later tests.
     */
    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
        ShadowAudioRecord.clearSource();
        VoicePlayer.getInstance().stop();
    }

    /** A 4x4 two-frame GIF (100 ms each): red (global colour table), then blue (local table). */
    static final String GIF = "474946383961040004" + "00f00000ff0000ff0000"
            + "21f904000a000000" + "2c0000000004000400400809000108" + "1c48b020808000"
            + "21f904000a000000" + "2c000000000400040" + "0c00000ff0000ff0809000108" + "1c48b020808000" + "3b";

    /**
     * Reads the hex constant two characters per byte, so the array has half as many entries as the
     * string has characters. It returns the same file so callers can pass it straight to
     * Uri.fromFile or use it in a loop.
     */
    static File writeGif(File file) throws Exception {
        byte[] data = new byte[GIF.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // parseInt with radix 16 gives 0 to 255, and the cast keeps the low 8 bits, so "ff"
            // becomes the byte -1 with the same bit pattern.
            data[i] = (byte) Integer.parseInt(GIF.substring(2 * i, 2 * i + 2), 16);
        }
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    @Test
    public void gifOpenedInTheViewerShowsItsFramesInTurn() throws Exception {
        // The GIF sits in the app's files directory and reaches the viewer only as the intent's
        // data URI, the way another app would open it.
        File gif = writeGif(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.gif"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifViewerActivity.class);
        intent.setData(Uri.fromFile(gif));
        GifViewerActivity activity = Robolectric.buildActivity(GifViewerActivity.class, intent).setup().get();

        LinearLayout container = (LinearLayout) activity.findViewById(R.id.gifViewerContainer);
        GifView view = (GifView) container.getChildAt(0);
        // The check after the draw reads this same Bitmap object, so the test relies on the view
        // painting each new frame into the bitmap it returned here.
        Bitmap frame = view.getFirstFrame();
        assertEquals(4, frame.getWidth());
        assertEquals(0xFFFF0000, frame.getPixel(1, 1));
        // each draw moves the animation to the next frame
        view.draw(new Canvas(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        // One draw has advanced to the second frame, whose pixels come from its local colour
        // table.
        assertEquals(0xFF0000FF, frame.getPixel(1, 1));
        activity.finish();
    }

    @Test
    public void fileBrowserListsFoldersAndReturnsThePickedFile() throws Exception {
        // One folder holding one file, plus one file at the top level, so the check below can
        // compare a folder's position with a file's.
        File music = new File(AppHelper.getSdCardPath(), "music");
        music.mkdirs();
        File song = new File(music, "a.txt");
        song.createNewFile();
        new File(AppHelper.getSdCardPath(), "z.txt").createNewFile();

        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        ListView list = activity.getListView();
        // Entries are shown as the name with a leading "/", which is why the lookups use "/music"
        // and "/z.txt".
        List<String> names = texts(list);
        // folders before files
        assertTrue(names.indexOf("/music") >= 0);
        // The check above rules out -1, so this comparison cannot pass just because the folder is
        // missing.
        assertTrue(names.indexOf("/music") < names.indexOf("/z.txt"));

        // Clicking a folder replaces the adapter's contents, so the names are read again. The
        // title then shows the folder's absolute path.
        shadowOf(list).performItemClick(names.indexOf("/music"));
        names = texts(list);
        assertTrue(names.contains("/a.txt"));
        assertEquals(music.getAbsolutePath(), activity.getTitle().toString());

        shadowOf(list).performItemClick(names.indexOf("/a.txt"));
        // the open dialog: index 1 adds the file as an attachment
        activity.onClick(ShadowDialog.getLatestDialog(), 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The picked path comes back as the "filePath" extra of the result intent.
        assertEquals(song.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("filePath"));
    }

    /**
     * Every adapter item must be a FileEntry; any other item type would make the cast throw.
     */
    private static List<String> texts(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileBrowserActivity.FileEntry) list.getAdapter().getItem(i)).getText());
        }
        return names;
    }

    /** The microphone: a square wave at the recorder's rate, delivered in real time. */
    static final ShadowAudioRecord.AudioRecordSource TONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) ((i / 20) % 2 == 0 ? 12000 : -12000);
            }
            try {
                // Sleeps as long as the samples would take to play, plus 1 ms so the sleep is
                // never zero. At a rate of 8000 per second, for instance, 160 samples give 20 + 1
                // = 21 ms. The recorder therefore sees audio arrive in real time.
                Thread.sleep(size * 1000L / BaseRecorder.frequency + 1);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the recording thread can still see that it was
                // asked to stop.
                Thread.currentThread().interrupt();
            }
            // Every read is reported as fully filled, even in non-blocking mode.
            return size;
        }
    };

    @Test
    public void voiceMessageIsRecordedThroughSpeexAndPlaysBack() throws Exception {
        ShadowAudioRecord.setSource(TONE);
        File spx = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v.spx");

        // too short: refused
        VoiceRecorder shortOne = new VoiceRecorder(spx.getPath());
        shortOne.startRecord();
        Thread.sleep(300);
        shortOne.stopRecord();
        assertFalse(shortOne.isLongEnough());

        // Uses the same path again, so this recording replaces whatever the short one wrote.
        VoiceRecorder recorder = new VoiceRecorder(spx.getPath());
        recorder.startRecord();
        Thread.sleep(500);
        // Sampled partway through the recording: the ±12000 tone must register as a non-zero
        // level.
        assertTrue(recorder.getAmplitudeLevel() > 0);
        Thread.sleep(1700);
        recorder.stopRecord();
        assertTrue(recorder.isLongEnough());
        // About 2.2 s of recording (500 + 1700 ms) is reported as 2, so the duration counts whole
        // seconds.
        assertEquals(2, recorder.getDuration());
        // Encoding finishes after stopRecord returns. The loop waits until two readings 200 ms
        // apart give the same length, and starting at -1 makes it read at least twice.
        long size = -1;
        while (size != spx.length()) {
            size = spx.length();
            Thread.sleep(200);
        }
        assertTrue(size > 1000);

        final AtomicInteger peak = new AtomicInteger();
        final AtomicInteger bytes = new AtomicInteger();
        // Runs on the audio thread, hence the atomics. Each pair of bytes is a little-endian
        // 16-bit sample: the low byte is masked to unsigned and the high byte keeps its sign, so
        // 0xE0, 0x2E gives 0x2EE0 = 12000. A trailing odd byte is skipped.
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
            bytes.addAndGet(data.length);
            for (int i = 0; i + 1 < data.length; i += 2) {
                peak.set(Math.max(peak.get(), Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8)))));
            }
        };
        ShadowAudioTrack.addAudioDataListener(sink);
        // Filled on the handler thread. It is read only after the latch releases, and await gives
        // the ordering that makes those writes visible.
        final List<Integer> events = new ArrayList<Integer>();
        final CountDownLatch stopped = new CountDownLatch(1);
        HandlerThread thread = new HandlerThread("voice");
        thread.start();
        VoicePlayer player = VoicePlayer.getInstance();
        // The player's messages go to a dedicated looper thread, so they arrive without idling
        // Robolectric's main looper.
        player.setHandler(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The id given to play comes back as obj. assertEquals compares it with a boxed
                // Long, so an Integer 7 would not match.
                assertEquals(7L, msg.obj);
                events.add(msg.what);
                if (msg.what == VoicePlayer.MSG_PLAY_STOP) {
                    stopped.countDown();
                }
            }
        });
        // Playback is asynchronous; MSG_PLAY_STOP on the handler releases the latch.
        player.play(spx.getPath(), 7L);
        assertTrue(stopped.await(20, TimeUnit.SECONDS));
        // The listener list is static, so the sink is removed before another test writes audio.
        ShadowAudioTrack.removeAudioDataListener(sink);
        thread.quit();

        assertEquals(VoicePlayer.MSG_PLAY_START, (int) events.get(0));
        // every recorded frame came out as 160 16-bit samples (over a second of them), and not silence
        int frames = 0;
        byte[] file = java.nio.file.Files.readAllBytes(spx.toPath());
        // Walks the file as length-prefixed frames: one unsigned length byte followed by that many
        // bytes. A leading 0x14, for example, moves i on by 21. Each step counts one encoded
        // frame.
        for (int i = 0; i < file.length; i += 1 + (file[i] & 0xFF)) {
            frames++;
        }
        // Each frame must decode to exactly 160 samples of 2 bytes each, with nothing dropped or
        // added.
        assertEquals(frames * 160 * 2, bytes.get());
        assertTrue(frames * 160 > BaseRecorder.frequency);
        // The tone's peak of 12000 must survive encoding and decoding above 2000, so the output is
        // not silence.
        assertTrue(peak.get() > 2000);
    }

    @Test
    public void downloadServiceHandlesItsActionAndStopsWhenTheQueueIsDone() throws Exception {
        // The query is "l=" followed by a value, then a colon and the file name.
        String url = FileUtil.resourcesUrl + "/d?l=abc12:photo.jpg";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService2.class)
                .setAction(DownloadService2.DOWNLOAD_ACTION).putExtra("download_url", url);
        // Creates the service and delivers the intent with flags 0 and start id 1.
        DownloadService2 service = Robolectric.buildService(DownloadService2.class, intent).create().startCommand(0, 1).get();
        // Polls for up to 100 × 20 ms = 2 s until the service calls stopSelf.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The URL has left the queue once it has been handled.
        assertFalse(DownloadService2.containsUrl(url));
        // The first broadcast the app sent during this test.
        Intent done = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.velrodex.tts.NOTIFICATION", done.getAction());
        assertEquals(1, done.getIntExtra("update_type", 0));
    }

    @Test
    public void vCardInAMessageIsShownWithNamePhoneEmailAndOrganisation() {
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\nTEL;CELL:5551234\r\n"
                + "EMAIL;HOME:jane@example.com\r\nORG:Acme\r\nTITLE:Boss\r\nEND:VCARD\r\n";
        // A plain support FragmentActivity is enough to host the dialog fragment.
        android.support.v4.app.FragmentActivity host =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        // as ComposeFragment.showVCard opens a received vCard
        android.os.Bundle args = new android.os.Bundle();
        // The argument key is computed at run time by the same call the app uses, not written as a
        // literal.
        args.putInt(com.velrodex.nextsms.views.hcautz.getInstance().a1("AE5F06F75705008C"), 4);
        args.putString("data", card);
        VCardManagerFragment fragment = new VCardManagerFragment();
        fragment.setArguments(args);
        fragment.setStyle(R.style.rightDialogFragment);
        fragment.show(host.getSupportFragmentManager(), VCardManagerFragment.class.getName());
        // Idling the main looper commits the show transaction, so the fragment's view exists
        // below.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        android.view.View root = fragment.getView();
        assertEquals("Jane Doe", ((android.widget.TextView) root.findViewById(R.id.tvName)).getText().toString());
        ListView list = (ListView) root.findViewById(android.R.id.list);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with a null convertView, so the check does
            // not depend on which rows the list has laid out.
            android.view.View row = list.getAdapter().getView(i, null, list);
            values.add(((android.widget.TextView) row.findViewById(R.id.tvValue)).getText().toString());
        }
        assertTrue(values.toString(), values.contains("5551234"));
        assertTrue(values.toString(), values.contains("jane@example.com"));
        // ORG and TITLE are joined with a space into one value.
        assertTrue(values.toString(), values.contains("Acme Boss"));
    }
    /**
     * Incremented by newUser for unique names, and passed to linkPhone as well.
     */
    private static int users;

    /** An MMS as the server sends it (Message2 JSON, parsed with the app's Gson), stored by Message2.saveMessages;
     *  each part {ct, name}: image/audio/video parts get that file, text parts that text. Returns the local_mid. */
    static long saveMms(int mid, int mmsType, String[]... parts) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // All messages go to conversation 80, so they share one conversation on the main screen.
        // The timestamp 1000000 + mid orders the bubbles by mid.
        StringBuilder json = new StringBuilder("{\"id\":" + mid + ",\"conversationid\":80"
                + ",\"messageType\":1,\"hash\":\"h" + mid + "\",\"mms_type\":" + mmsType + ",\"type\":1,\"status\":0,\"read\":1,"
                + "\"phoneNumber\":\"5550100\",\"timestamp\":" + (1000000L + mid) + ",\"parts\":[");
        // Part ids are mid × 10 + i, so mid 8101 gives 81010 to 81013. Text parts carry their text
        // under "text", and the rest carry a file name under "data". Values are appended without
        // escaping, so they must not contain quotes or backslashes.
        for (int i = 0; i < parts.length; i++) {
            boolean text = parts[i][0].startsWith("text/");
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(mid * 10 + i).append(",\"mid\":").append(mid)
                    .append(",\"seq\":").append(i).append(",\"ct\":\"").append(parts[i][0]).append("\",")
                    .append(text ? "\"text\":\"" : "\"data\":\"").append(parts[i][1]).append("\"}");
        }
        Message2 m = new com.google.gson.Gson().fromJson(json + "]}", Message2.class);
        Message2.saveMessages(java.util.Arrays.asList(m));
        // Finds the stored parts by server mid and reads local_mid from the first row. With no
        // parts the cursor is empty and reading it fails.
        android.database.Cursor c = ctx.getContentResolver().query(ConversationDb.PartTable.CONTENT_URI, null,
                "mid = ?", new String[] {"" + mid}, null);
        c.moveToFirst();
        long localMid = c.getLong(c.getColumnIndex("local_mid"));
        c.close();
        return localMid;
    }

    /** A new user (MsgDatabaseHelper opens the file named after the user), the app pointed at the backend. */
    static String newUser() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        TestBackend.pointAppAt(ctx);
        // Gives media1, media2 and so on, so each test opens its own database file.
        String user = "media" + (++users);
        AppPreferences.setUsername(ctx, user);
        // BitmapLoader is a static singleton holding the Application of the test that made it (a new one per test)
        org.robolectric.util.ReflectionHelpers.setStaticField(BitmapLoader.class, "instance", null);
        return user;
    }

    /** A new user signed in as LoginFragment leaves it: the Digest credentials FileUtil.downloadFile sends. */
    static String signedInUser() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        String user = newUser();
        // 0 is the success result of registration.
        assertEquals(0, WebSmsClient.registerAccount(ctx, user, "pw1234", user + "@example.org"));
        // Logs in with the device and subscriber ids, as the login screen would.
        com.velrodex.nextsms.views.hcautz.getInstance().getUserLoginInfo(user, "pw1234", AppHelper.getDeviceId(ctx),
                AppHelper.getSubscriberId2(ctx));
        // Set again after login so the stored username is this user's.
        AppPreferences.setUsername(ctx, user);
        return user;
    }

    /** A small PNG of one colour. */
    static byte[] png(int color) {
        // 8 by 8 pixels: the bubble and pager checks look for this width to tell a loaded picture
        // from the placeholders. The same colour encodes to the same bytes, which lets
        // Arrays.equals compare downloads.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A picture where the app keeps a downloaded part's file. */
    static File savePicture(String name, int color) throws Exception {
        // REMOTE_SMS_PATH is joined to the name directly, so it must end with a separator.
        File file = new File(RemoteMmsHelper.REMOTE_SMS_PATH + name);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), png(color));
        return file;
    }

    /** Opens the conversation from the main screen's list as the user does; returns its bubbles, laid out. */
    static ListView openConversation(int messages) {
        MainActivity main = MainScreenTest.startMain();
        ListView list = main.findViewById(android.R.id.list);
        // Waits for the main list to fill, then clicks its first row, which is the one
        // conversation all the helpers' messages share.
        MainScreenTest.waitFor(() -> list.getAdapter().getCount() > 0);
        MainScreenTest.layout(main);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        MainScreenTest.idle();
        ComposeFragment compose = (ComposeFragment) MainScreenTest.fragment(main, ComposeFragment.class);
        ListView bubbles = compose.getView().findViewById(android.R.id.list);
        // Waits until every expected bubble is bound, then lays out again so getChildAt returns
        // the rows.
        MainScreenTest.waitFor(() -> bubbles.getAdapter() != null && bubbles.getAdapter().getCount() == messages);
        MainScreenTest.layout(main);
        return bubbles;
    }

    @Test
    public void tappedVideoAndAudioOpenInAPlayer() throws Exception {
        newUser();
        saveMms(8401, 0, new String[] {"video/mp4", "v1.mp4"});
        saveMms(8402, 0, new String[] {"audio/amr", "a1.amr"});
        // Empty files are enough here; the player intent needs only the path and the MIME family.
        new File(RemoteMmsHelper.REMOTE_SMS_PATH).mkdirs();
        new File(RemoteMmsHelper.REMOTE_SMS_PATH + "v1.mp4").createNewFile();
        new File(RemoteMmsHelper.REMOTE_SMS_PATH + "a1.amr").createNewFile();
        ListView bubbles = openConversation(2);
        android.app.Application app = RuntimeEnvironment.getApplication();
        String[][] expected = {{"video/*", "v1.mp4"}, {"audio/*", "a1.amr"}};
        for (int i = 0; i < 2; i++) {
            ((MessageListAdapter.ViewHolder) bubbles.getChildAt(i).getTag()).bubbleView.performClick();
            Intent play = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals(expected[i][0], play.getType());
            // The file URI points into the app's MMS folder under the part's name.
            assertEquals(Uri.fromFile(new File(RemoteMmsHelper.REMOTE_SMS_PATH + expected[i][1])), play.getData());
        }
    }

    @Test
    public void mmsThumbnailIsDownloadedIntoItsBubbleAndAMissingPartIsAskedForAgain() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        String user = signedInUser();
        // Only t1.png is on the server, so its download succeeds.
        TestBackend.get().getAccount(user).parts.put("t1.png", png(0xFF00FF00));
        saveMms(8301, 0, new String[] {"image/png", "t1.png"});
        // not on the server (only on the phone): the download fails
        saveMms(8302, 0, new String[] {"image/png", "t2.png"});
        // The users counter was incremented by signedInUser, so the phone is linked for this
        // test's user.
        phone = MainScreenTest.linkPhone(ctx, TestBackend.get(), user, users);
        phone.serverParts = TestBackend.get().getAccount(user).parts;
        // The phone's copy of t2 is keyed by the server message id as a string.
        phone.phoneParts.put("8302", java.util.Collections.singletonMap("t2.png", png(0xFF0000FF)));

        ListView bubbles = openConversation(2);
        ProgressImageView thumb = ((MessageListAdapter.ViewHolder) bubbles.getChildAt(0).getTag()).mmsView;
        // the 8x8 picture (rounded, as the bubble shows it), not the 48-pixel loading/failure placeholders
        MainScreenTest.waitFor(() -> thumb.getImgView().getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) thumb.getImgView().getDrawable()).getBitmap().getWidth() == 8);
        assertTrue(java.util.Arrays.equals(png(0xFF00FF00),
                java.nio.file.Files.readAllBytes(new File(RemoteMmsHelper.REMOTE_SMS_PATH + "t1.png").toPath())));

        // the failed one: the phone is asked to upload it again ("ready", XmppService type 48, answered "ups")
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent[] ready = new Intent[1];
        // Drains started services until one of type 48 appears; waitFor retries while none has.
        // Each intent looked at is consumed.
        MainScreenTest.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getIntExtra("com.velrodex.type", 0) == 48) {
                    ready[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertEquals("8302", ready[0].getStringExtra("smsid"));
        // played as XmppService's worker does: the phone uploads the part again and answers ups, the pad downloads
        // it and the bubble shows it
        RequestLoader.getInstance().onFinished(); // the loader singleton still holds an earlier test's application
        XmppManager.getInstance().sendReadyChange(ready[0].getStringExtra("com.velrodex.jid"), "8302");
        File t2 = new File(RemoteMmsHelper.REMOTE_SMS_PATH + "t2.png");
        // Waits until the downloaded file has content before comparing its bytes.
        MainScreenTest.waitFor(() -> t2.length() > 0);
        assertTrue(java.util.Arrays.equals(png(0xFF0000FF), java.nio.file.Files.readAllBytes(t2.toPath())));
        // Measuring and laying out at 1280 by 800 rebinds the rows, so the second bubble picks up
        // the newly downloaded file.
        View root = bubbles.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        ProgressImageView missing = ((MessageListAdapter.ViewHolder) bubbles.getChildAt(1).getTag()).mmsView;
        MainScreenTest.waitFor(() -> missing.getImgView().getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) missing.getImgView().getDrawable()).getBitmap().getWidth() == 8);
    }

    @Test
    public void tappedPictureOpensFullScreenPagerThatSwipesThroughTheMessagesImages() throws Exception {
        // signed in, so the pager can download a picture not yet on disk
        String user = signedInUser();
        // Four parts, one of them text. The pager count of 3 below shows that only image parts
        // become pages.
        long localMid = saveMms(8101, 0, new String[] {"image/png", "a1.png"}, new String[] {"text/plain", "hi"},
                new String[] {"image/png", "a2.png"}, new String[] {"image/png", "a3.png"});
        // a1 and a3 are already on disk; a2 must be downloaded by its page.
        savePicture("a1.png", 0xFFFF0000);
        // only on the server: its page downloads it
        TestBackend.get().getAccount(user).parts.put("a2.png", png(0xFF00FF00));
        savePicture("a3.png", 0xFF0000FF);
        // as ComposeFragment.openMessage opens a tapped picture
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putExtra("MSGLOCAL_ID", localMid).putExtra("mode", 0);
        ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.vp_img);
        assertEquals(3, pager.getAdapter().getCount());
        // swipe to the end and back: pages are made and dropped on the way
        for (int page : new int[] {1, 2, 1, 0}) {
            pager.setCurrentItem(page, false);
            MainScreenTest.idle();
        }
        assertEquals(0, pager.getCurrentItem());
        // the pages still in the pager (0 and 1) show their pictures, page 1's downloaded
        MainScreenTest.waitFor(() -> colours(pager).size() == pager.getChildCount());
        // Red on page 0, and green on page 1 from the server's copy.
        assertEquals(java.util.Arrays.asList(0xFFFF0000, 0xFF00FF00), colours(pager));
        assertTrue(new File(RemoteMmsHelper.REMOTE_SMS_PATH + "a2.png").exists());
        activity.finish();
    }

    @Test
    public void swipingAPagerOfGifsAnimatesTheShownOneOnly() throws Exception {
        newUser();
        long localMid = saveMms(8111, 0, new String[] {"image/gif", "g1.gif"}, new String[] {"image/gif", "g2.gif"},
                new String[] {"image/gif", "g3.gif"});
        // Every page's GIF is already on disk, so no download is needed.
        new File(RemoteMmsHelper.REMOTE_SMS_PATH).mkdirs();
        for (int i = 1; i <= 3; i++) {
            writeGif(new File(RemoteMmsHelper.REMOTE_SMS_PATH + "g" + i + ".gif"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class)
                .putExtra("MSGLOCAL_ID", localMid).putExtra("mode", 0);
        ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.vp_img);
        for (int page : new int[] {1, 2, 1, 0}) {
            pager.setCurrentItem(page, false);
            MainScreenTest.idle();
        }
        // Layout gives each page its left position, used to tell which page is shown.
        MainScreenTest.layout(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            GifDecoderView gif = (GifDecoderView) ((ProgressImageView) page).getImgView();
            // The shown page's left edge equals the pager's scroll offset, and only that page may
            // animate.
            assertEquals("page at " + page.getLeft(), page.getLeft() == pager.getScrollX(), gif.isAnimating());
        }
        activity.finish();
    }

    /** The centre colour of each page's loaded picture, in page order. */
    private static List<Integer> colours(android.support.v4.view.ViewPager pager) {
        // Keyed by left edge, so the TreeMap returns colours in page order whatever the child
        // order. Pages without a bitmap drawable are left out, so the list can be shorter than the
        // child count.
        java.util.TreeMap<Integer, Integer> byLeft = new java.util.TreeMap<Integer, Integer>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.graphics.drawable.Drawable d = ((ProgressImageView) pager.getChildAt(i)).getImgView().getDrawable();
            if (d instanceof android.graphics.drawable.BitmapDrawable) {
                Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
                byLeft.put(pager.getChildAt(i).getLeft(), b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
            }
        }
        return new ArrayList<Integer>(byLeft.values());
    }

    @Test
    public void mmsSlideshowPartsAreListedWithImageAudioToPlayAndText() throws Exception {
        newUser();
        // mms_type 5 marks the message as a slideshow: an image, an audio clip and a text part.
        long localMid = saveMms(8201, 5, new String[] {"image/png", "s1.png"}, new String[] {"audio/amr", "s2.amr"},
                new String[] {"text/plain", "slide text"});
        savePicture("s1.png", 0xFFFF0000);
        new File(RemoteMmsHelper.REMOTE_SMS_PATH + "s2.amr").createNewFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaListActivity.class)
                .putExtra("MSGLOCAL_ID", localMid);
        MediaListActivity activity = Robolectric.buildActivity(MediaListActivity.class, intent).setup().get();
        // The list is the first child of the first LinearLayout in the content view.
        ListView list = (ListView) ((LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
        // The image row's first child is the progress image view that loads the picture.
        assertTrue(((LinearLayout) list.getAdapter().getView(0, null, list)).getChildAt(0) instanceof ProgressImageView);
        assertEquals("slide text", MainScreenTest.texts(list.getAdapter().getView(2, null, list)).trim());
        // the audio row plays in a player
        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(new File(RemoteMmsHelper.REMOTE_SMS_PATH + "s2.amr")), play.getData());
    }

    @Test
    public void aFileThatIsNoGifOpensInTheViewerAndLaysOutWithoutACrash() throws Exception {
        File bad = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bad.gif");
        // Plain ASCII text, so the file does not begin with a GIF header.
        java.nio.file.Files.write(bad.toPath(), "not a gif".getBytes("US-ASCII"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifViewerActivity.class);
        intent.setData(Uri.fromFile(bad));
        GifViewerActivity activity = Robolectric.buildActivity(GifViewerActivity.class, intent).setup().get();
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.gifViewerContainer);
        // The viewer still adds a GifView even when decoding fails.
        assertTrue(container.getChildAt(0) instanceof GifView);
        // no frame decoded: measuring the view must still give it a size
        MainScreenTest.layout(activity);
        activity.finish();
    }
}
