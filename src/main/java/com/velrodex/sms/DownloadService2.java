/*
 * Runs as a started service that queues download URLs from intents and works through them one at a
 * time on a background handler thread. onStart adds the intent's "download_url" extra to a static
 * queue guarded by queueLock, then posts the intent and start id to the worker handler. For the
 * download action, the worker drains the queue through downloadNext and then stops the service
 * with the latest start id. buildFallbackUrl separately derives a download URL from message text.
 */
package com.velrodex.sms;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import com.velrodex.app.hcsmspad.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadService2 extends Service{
	public static final String DOWNLOAD_ACTION="com.velrodex.sms.mmsplus.DOWNLOAD_MESSAGE";
	private DownloadHandler workHandler;
	private Looper workerLooper;
	public final static Object queueLock=new Object();
	/**
	 * Static so that the static helpers can reach it; it is null until onCreate runs, and every
	 * helper checks for that. addUrl refuses duplicates, so a URL appears at most once.
	 */
	public static LinkedList<String> urlQueue;
	/**
	 * True only between finding a link code and the finally block; it makes a re-entrant call to
	 * downloadNext return at once.
	 */
	private boolean downloading;
	/**
	 * Latest start id seen by the worker; stopSelf with this id stops the service only if no newer
	 * start request has arrived.
	 */
	private int currentStartId;
	
	@Override
	public void onCreate() {
		HandlerThread workerThread= new HandlerThread("", Process.THREAD_PRIORITY_BACKGROUND);
		workerThread.start();
		urlQueue=new LinkedList<String>();
		workerLooper=workerThread.getLooper();
		workHandler = new DownloadHandler(workerLooper);
	}
	
	public static void addUrl(String url){
		synchronized (queueLock) {
			if (urlQueue!=null) {
				if (!urlQueue.contains(url)) {
					urlQueue.offer(url);
				}
			}
			
		}
	}
	
	/**
	 * Peeks without removing, so the head entry stays queued until removeUrl is called after
	 * processing.
	 */
	public static String getUrl(){
		synchronized (queueLock) {
			if (urlQueue!=null) {
				return urlQueue.peek();
			}
			return null;
		}
	}
	
	public static void removeUrl(String url){
		synchronized (queueLock) {
			if (urlQueue!=null) {
				urlQueue.remove(url);
			}
			
		}
	}
	
	public static boolean containsUrl(String url){
		synchronized (queueLock) {
			if (urlQueue!=null) {
				return urlQueue.contains(url);
			}else {
				return false;
			}
		}
	}
	
	
	
	

	@Override
	public void onDestroy() {
		Logger2.logMessage("", "mmsplus download service destoried");
		workerLooper.quit();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent==null) {
			return;
		}
		// Queued on the calling thread before the message is posted, so the worker finds it in the
		// queue when it runs.
		String url = intent.getStringExtra("download_url");
		if (!TextUtils.isEmpty(url)) {
			addUrl(url);
		}
		Message msg=workHandler.obtainMessage();
		msg.arg1=startId;
		msg.obj=intent;
		workHandler.sendMessage(msg);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	final class DownloadHandler extends Handler{

		public DownloadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int serviceId=msg.arg1;
			currentStartId=serviceId;
			Intent intent=(Intent) msg.obj;
			if (intent!=null) {
				String action=intent.getAction();
				if (DOWNLOAD_ACTION.equals(action)) {
					finishIfIdle();
				}
			}
			
		}
		
	}
	
	/**
	 * Each rejected or finished URL is removed before the recursive call, so recursion walks the
	 * queue and ends when getUrl returns null.
	 */
	public synchronized void downloadNext(){
		if (downloading) {
			return;
		}
		if (urlQueue==null) {
			return;
		}
		String downUrl=getUrl();
		if (downUrl==null) {
			return;
		}
		if (!downUrl.startsWith("http") ) {
			removeUrl(downUrl);
			downloadNext();
			return;
		}
		Logger2.logMessage("", "downloadurl:"+downUrl);
		// Matches '=' followed by letters, digits and the listed punctuation, ending at a ':'. For
		// "?l=ab12:name" the group is "=ab12:", and the substring below strips both ends to give
		// "ab12".
		Pattern pattern=Pattern.compile("=([a-z,A-Z,:,/,.,=,?,0-9]*):"); 
		Matcher matcher=pattern.matcher(downUrl);
		boolean findLink=matcher.find();
		String linkCode;
		if (!findLink) {
			Logger2.logMessage("", "invalid url:no found link");
			removeUrl(downUrl);
			downloadNext();
			return;
		}
		linkCode=matcher.group();
		if (TextUtils.isEmpty(linkCode)) {
			Logger2.logMessage("", "invalid url:no found link code");
			removeUrl(downUrl);
			downloadNext();
			return;
		}
		linkCode=linkCode.substring(1, linkCode.length()-1);
		Logger2.logMessage("", "find link="+linkCode);
		downloading=true;
		try {
			Logger2.logMessage("", "download ok");
			
		} catch (Exception e) {
			Logger2.logMessage("", "download fail:"+e.getLocalizedMessage());
			
			// failureHandler ignores arg1 and obj and always shows the same toast.
			Message msg=workHandler.obtainMessage();
			msg.arg1=9999;
			msg.obj=R.string.message_download_failed_title;
			failureHandler.sendMessage(msg);
		}finally{
			downloading=false;
			Intent intent = new Intent("com.velrodex.tts.NOTIFICATION");
			intent.putExtra("update_type", 1);
			sendBroadcast(intent);
			removeUrl(downUrl);
			downloadNext();
		}
		
		
		
		
	}
	
	/**
	 * Runs on the worker thread: when nothing is in progress it processes the queue synchronously
	 * and then requests a stop.
	 */
	private void finishIfIdle(){
		
		if (!downloading) {
			//if we did not finish current work ,we should not stop service
			downloadNext();
			
			Logger2.logMessage("", "download finish");
			stopSelf(currentStartId);
		}
		
	}
	
    /**
     * Built without a looper argument, so it binds to the thread that constructs the service,
     * letting the toast be shown from there rather than from the worker.
     */
    public Handler failureHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(DownloadService2.this, R.string.message_download_failed_title, Toast.LENGTH_SHORT).show();
		}
    	
    };
    
    /**
     * Looks for a token of 6 to 100 allowed characters in parentheses, falling back to square
     * brackets. If that token starts with the fixed download prefix, the text after "?link=" is
     * the link code, and the next token of the same bracket kind is the link name. For example, a
     * prefixed token ending in "ab12cd" followed by "(report)" gives code "ab12cd" and name
     * "report". A URL is returned only when the hcmms folder exists and no file in it starts with
     * the code; otherwise the result is null.
     */
    public static String buildFallbackUrl(String info) {
    	if(!TextUtils.isEmpty(info)){
    		Pattern patternMmsplus=Pattern.compile("\\(([a-z,A-Z,:,/,.,=,?,0-9]{6,100})\\)"); 
    		Pattern patternMmsplus2=Pattern.compile("\\[([a-z,A-Z,:,/,.,=,?,0-9]{6,100})\\]"); 
			boolean checkMmsplus = false;
			Matcher matcherMmsplus =patternMmsplus.matcher(info);
			if (matcherMmsplus.find()) {
				checkMmsplus=true;
			}else {
				matcherMmsplus=patternMmsplus2.matcher(info);
				if (matcherMmsplus.find()) {
					checkMmsplus=true;
				}
			}
			if (checkMmsplus) {
				String result=matcherMmsplus.group();
				result=result.substring(1, result.length()-1);
				if (result.indexOf("http://downloads.example/files?link=")==0) {
					String[] links=result.split("\\?link=");
					// A token ending right after "?link=" splits into one part, because split
					// drops trailing empty strings, so it is rejected here.
					if (links!=null&&links.length==2) {
						String linkCode=links[1];
						// find resumes after the first token with the same pattern, so the name
						// must use the same bracket kind as the code.
						if (matcherMmsplus.find()) {
							String linkName=matcherMmsplus.group();
							linkName=linkName.substring(1, linkName.length()-1);
							if (!TextUtils.isEmpty(linkCode)&&!TextUtils.isEmpty(linkName)) {
								File f=new File(AppHelper.getSdCardPath()+"/velrodex/hcmms/");
								if (f.isDirectory()) {
									final String codeFinal=linkCode;
									File[]files= f.listFiles(new FilenameFilter() {
										public boolean accept(File dir, String filename) {
											if (TextUtils.isEmpty(filename)) {
												return false;
											}
											if (filename.startsWith(codeFinal)) {
												return true;
											}
											return false;
										}
									});
									
									// listFiles returns null on an I/O error, which is treated
									// like an empty folder.
									if (files==null||files.length==0) {
										String url =FileUtil.resourcesUrl+"/d?l="+linkCode+":"+linkName;
										return url;
									}
								}
								
								
							}
						}
					}
					
				}
			}
		}
    	return null;
    }
	
	

	
}
