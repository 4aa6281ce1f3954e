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

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        VoicePlayer.getInstance().stop();
    }

    /** A 4x4 two-frame GIF (100 ms each): red (global colour table), then blue (local table). */
    static final String GIF = "474946383961040004" + "00f00000ff0000ff0000"
            + "21f904000a000000" + "2c0000000004000400400809000108" + "1c48b020808000"
            + "21f904000a000000" + "2c000000000400040" + "0c00000ff0000ff0809000108" + "1c48b020808000" + "3b";

    static File writeGif(File file) throws Exception {
        byte[] data = new byte[GIF.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(GIF.substring(2 * i, 2 * i + 2), 16);
        }
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    @Test
    public void gifOpenedInTheViewerShowsItsFramesInTurn() throws Exception {
        File gif = writeGif(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.gif"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifViewerActivity.class);
        intent.setData(Uri.fromFile(gif));
        GifViewerActivity activity = Robolectric.buildActivity(GifViewerActivity.class, intent).setup().get();

        LinearLayout container = (LinearLayout) activity.findViewById(R.id.gifViewerContainer);
        GifView view = (GifView) container.getChildAt(0);
        Bitmap frame = view.getFirstFrame();
        assertEquals(4, frame.getWidth());
        assertEquals(0xFFFF0000, frame.getPixel(1, 1));
        // each draw moves the animation to the next frame
        view.draw(new Canvas(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(0xFF0000FF, frame.getPixel(1, 1));
        activity.finish();
    }

    @Test
    public void fileBrowserListsFoldersAndReturnsThePickedFile() throws Exception {
        File music = new File(AppHelper.getSdCardPath(), "music");
        music.mkdirs();
        File song = new File(music, "a.txt");
        song.createNewFile();
        new File(AppHelper.getSdCardPath(), "z.txt").createNewFile();

        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        ListView list = activity.getListView();
        List<String> names = texts(list);
        // folders before files
        assertTrue(names.indexOf("/music") >= 0);
        assertTrue(names.indexOf("/music") < names.indexOf("/z.txt"));

        shadowOf(list).performItemClick(names.indexOf("/music"));
        names = texts(list);
        assertTrue(names.contains("/a.txt"));
        assertEquals(music.getAbsolutePath(), activity.getTitle().toString());

        shadowOf(list).performItemClick(names.indexOf("/a.txt"));
        // the open dialog: index 1 adds the file as an attachment
        activity.onClick(ShadowDialog.getLatestDialog(), 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(song.getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra("filePath"));
    }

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
                Thread.sleep(size * 1000L / BaseRecorder.frequency + 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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

        VoiceRecorder recorder = new VoiceRecorder(spx.getPath());
        recorder.startRecord();
        Thread.sleep(500);
        assertTrue(recorder.getAmplitudeLevel() > 0);
        Thread.sleep(1700);
        recorder.stopRecord();
        assertTrue(recorder.isLongEnough());
        assertEquals(2, recorder.getDuration());
        long size = -1;
        while (size != spx.length()) {
            size = spx.length();
            Thread.sleep(200);
        }
        assertTrue(size > 1000);

        final AtomicInteger peak = new AtomicInteger();
        final AtomicInteger bytes = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener sink = (track, data, format) -> {
            bytes.addAndGet(data.length);
            for (int i = 0; i + 1 < data.length; i += 2) {
                peak.set(Math.max(peak.get(), Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8)))));
            }
        };
        ShadowAudioTrack.addAudioDataListener(sink);
        final List<Integer> events = new ArrayList<Integer>();
        final CountDownLatch stopped = new CountDownLatch(1);
        HandlerThread thread = new HandlerThread("voice");
        thread.start();
        VoicePlayer player = VoicePlayer.getInstance();
        player.setHandler(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(7L, msg.obj);
                events.add(msg.what);
                if (msg.what == VoicePlayer.MSG_PLAY_STOP) {
                    stopped.countDown();
                }
            }
        });
        player.play(spx.getPath(), 7L);
        assertTrue(stopped.await(20, TimeUnit.SECONDS));
        ShadowAudioTrack.removeAudioDataListener(sink);
        thread.quit();

        assertEquals(VoicePlayer.MSG_PLAY_START, (int) events.get(0));
        // every recorded frame came out as 160 16-bit samples (over a second of them), and not silence
        int frames = 0;
        byte[] file = java.nio.file.Files.readAllBytes(spx.toPath());
        for (int i = 0; i < file.length; i += 1 + (file[i] & 0xFF)) {
            frames++;
        }
        assertEquals(frames * 160 * 2, bytes.get());
        assertTrue(frames * 160 > BaseRecorder.frequency);
        assertTrue(peak.get() > 2000);
    }

    @Test
    public void downloadServiceHandlesItsActionAndStopsWhenTheQueueIsDone() throws Exception {
        String url = FileUtil.resourcesUrl + "/d?l=abc12:photo.jpg";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadService2.class)
                .setAction(DownloadService2.DOWNLOAD_ACTION).putExtra("download_url", url);
        DownloadService2 service = Robolectric.buildService(DownloadService2.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(DownloadService2.containsUrl(url));
        Intent done = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.velrodex.tts.NOTIFICATION", done.getAction());
        assertEquals(1, done.getIntExtra("update_type", 0));
    }

    @Test
    public void vCardInAMessageIsShownWithNamePhoneEmailAndOrganisation() {
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Doe;Jane\r\nFN:Jane Doe\r\nTEL;CELL:5551234\r\n"
                + "EMAIL;HOME:jane@example.com\r\nORG:Acme\r\nTITLE:Boss\r\nEND:VCARD\r\n";
        android.support.v4.app.FragmentActivity host =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        // as ComposeFragment.showVCard opens a received vCard
        android.os.Bundle args = new android.os.Bundle();
        args.putInt(com.velrodex.nextsms.views.hcautz.getInstance().a1("AE5F06F75705008C"), 4);
        args.putString("data", card);
        VCardManagerFragment fragment = new VCardManagerFragment();
        fragment.setArguments(args);
        fragment.setStyle(R.style.rightDialogFragment);
        fragment.show(host.getSupportFragmentManager(), VCardManagerFragment.class.getName());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        android.view.View root = fragment.getView();
        assertEquals("Jane Doe", ((android.widget.TextView) root.findViewById(R.id.tvName)).getText().toString());
        ListView list = (ListView) root.findViewById(android.R.id.list);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            values.add(((android.widget.TextView) row.findViewById(R.id.tvValue)).getText().toString());
        }
        assertTrue(values.toString(), values.contains("5551234"));
        assertTrue(values.toString(), values.contains("jane@example.com"));
        assertTrue(values.toString(), values.contains("Acme Boss"));
    }
}
