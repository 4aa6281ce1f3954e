/*
 * Coordinates the messaging workers with per-id read/write locks for conversations and messages,
 * and with polling waits. A wait blocks a thread until another thread clears an id or 15 seconds
 * pass. Each lock table maps a local id to a ReentrantReadWriteLock that is created on the first
 * lock call and removed on unlock. Callers must therefore pair each lock with an unlock on the
 * same id. Four id lists (send, load history, delete conversation, delete message) hold the ids
 * being waited on, and the isNot* checks show whether such a wait is active.
 */
package com.velrodex.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TaskLockManager {
	private static final String TAG = TaskLockManager.class.getSimpleName()
			+ " ";
	private static final long TIMEOUT_MILLIS = 15000; // 15 seconds
	/**
	 * Poll interval. The wait checks elapsed time only after each sleep and needs more than 15000
	 * ms, so it ends after the 16th sleep, at about 16 seconds.
	 */
	private static final long SLEEP_INTERVAL_MILLIS = 1000;
	private static TaskLockManager instance;
	private ExecutorService executor;
	/**
	 * Keyed by local conversation id. An entry exists only between a lock call and its removal on
	 * unlock.
	 */
	private Hashtable<String, ReentrantReadWriteLock> cidLocks;
	private Hashtable<String, ReentrantReadWriteLock> midLocks;

	private List<String> timeOutSendIds;
	private List<String> deleteConsIds;
	private List<String> deleteMsgIds;
	private List<String> loadHistoryIds;

	/**
	 * Builds the pool at construction so that stop always has one to shut down.
	 */
	private TaskLockManager() {
		getExecutor();
	}

	public synchronized static TaskLockManager getInstance() {
		if (instance == null) {
			instance = new TaskLockManager();
		}
		return instance;
	}

	/**
	 * Releases the related singletons, then shuts down this pool and clears the instance, so the
	 * next getInstance builds a new manager with empty tables.
	 */
	public void stop() {
		ActionTaskLoader.getInstance().release();
		MessageSender.getInstance().release();
		TaskQueue.getInstance().release();
		BitmapLoader.getInstance().onFinished();
		RequestLoader.getInstance().onFinished();
		ImageCache.getInstance().onFinished();
		VCardCache.getInstance().onFinished();
		executor.shutdownNow();
		instance = null;
		executor = null;
	}

	public ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newFixedThreadPool(5);
		}
		return executor;
	}

	public Hashtable<String, ReentrantReadWriteLock> getCidLocks() {
		if (cidLocks == null) {
			cidLocks = new Hashtable<String, ReentrantReadWriteLock>();
		}
		return cidLocks;
	}

	private Hashtable<String, ReentrantReadWriteLock> getMidLocks() {
		if (midLocks == null) {
			midLocks = new Hashtable<String, ReentrantReadWriteLock>();
		}
		return midLocks;
	}

	/**
	 * Synchronized so the list is created only once. The list is a synchronized wrapper, so add,
	 * remove and contains calls from waiting and exiting threads do not interleave.
	 */
	private synchronized List<String> getTimeOutSendIds() {
		if (timeOutSendIds == null) {
			timeOutSendIds = Collections.synchronizedList(new ArrayList<String>());
		}

		return timeOutSendIds;
	}

	private synchronized List<String> getDeleteConsIds() {
		if (deleteConsIds == null) {
			deleteConsIds = Collections.synchronizedList(new ArrayList<String>());
		}

		return deleteConsIds;
	}

	private synchronized List<String> getDeleteMsgIds() {
		if (deleteMsgIds == null) {
			deleteMsgIds = Collections.synchronizedList(new ArrayList<String>());
		}

		return deleteMsgIds;
	}

	private synchronized List<String> getLoadHistoryIds() {
		if (loadHistoryIds == null) {
			loadHistoryIds = Collections.synchronizedList(new ArrayList<String>());
		}

		return loadHistoryIds;
	}

	/**
	 * Returns the lock registered for cid, creating and registering one only when create is true.
	 * With create false an unknown cid yields null, so the unlock methods then do nothing.
	 */
	private synchronized ReentrantReadWriteLock getCidLock(String cid, boolean create) {
		Hashtable<String, ReentrantReadWriteLock> table = getCidLocks();
		ReentrantReadWriteLock lock = null;
		if (!table.containsKey(cid)) {
			if (create) {
				lock = new ReentrantReadWriteLock();
				table.put(cid, lock);
			}
		} else {
			lock = table.get(cid);
		}
		return lock;
	}

	/**
	 * Same as getCidLock, for message ids. This method and removeIfIdle both synchronize on the
	 * manager, so a lookup never runs in the middle of a removal.
	 */
	private synchronized ReentrantReadWriteLock getMidLock(String mid, boolean create) {
		Hashtable<String, ReentrantReadWriteLock> table = getMidLocks();
		ReentrantReadWriteLock lock = null;
		if (!table.containsKey(mid)) {
			if (create) {
				lock = new ReentrantReadWriteLock();
				table.put(mid, lock);
			}
		} else {
			lock = table.get(mid);
		}
		return lock;
	}

	// Blocks until the id is removed by the matching exit call or the timeout elapses
	public void enterTimeOutSendTask(String id) {
		long time = System.currentTimeMillis();
		List<String> ids = getTimeOutSendIds();
		// Checks and adds under the list's monitor, so two threads entering with one id leave a
		// single entry, and one remove clears it.
		synchronized (ids) {
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}

		try {
			while (true) {
				if (ids.contains(id)) {
					Logger2.logMessage(null, TAG + "enterTimeOutSendTask(),id:" + id);

					Thread.sleep(SLEEP_INTERVAL_MILLIS);

					if (System.currentTimeMillis() - time > TIMEOUT_MILLIS) {
						break;
					}
				} else {
					break;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The id is removed however the wait ends (exit call, timeout or interrupt), so the
			// next enter for it starts fresh.
			exitTimeOutSendTask(id);
		}
	}

	/**
	 * Removing the id wakes the waiter at its next poll, within one second. Removing an absent id
	 * does nothing.
	 */
	public void exitTimeOutSendTask(String id) {
		List<String> ids = getTimeOutSendIds();
		ids.remove(id);
		Logger2.logMessage(null, TAG + "exitTimeOutSendTask(),id:" + id);
	}

	/**
	 * Same polling wait as enterTimeOutSendTask, keyed by server conversation id.
	 */
	public void enterTimeOutLoadHistoryMsg(String serverCid) {
		long time = System.currentTimeMillis();
		List<String> ids = getLoadHistoryIds();
		if (!ids.contains(serverCid)) {
			ids.add(serverCid);
		}

		try {
			while (true) {
				if (ids.contains(serverCid)) {
					Logger2.logMessage(null, TAG
							+ "enterTimeOutLoadHistoryMsg(),serverCid:" + serverCid);

					Thread.sleep(SLEEP_INTERVAL_MILLIS);

					if (System.currentTimeMillis() - time > TIMEOUT_MILLIS) {
						break;
					}
				} else {
					break;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			exitTimeOutLoadHistoryMsg(serverCid);
		}
	}

	public void exitTimeOutLoadHistoryMsg(String serverCid) {
		List<String> ids = getLoadHistoryIds();
		ids.remove(serverCid);
		Logger2.logMessage(null, TAG + "exitTimeOutLoadHistoryMsgTask(),serverCid:" + serverCid);
	}

	/**
	 * True while no enterTimeOutLoadHistoryMsg wait holds this id.
	 */
	public boolean isNotLoadingHistory(String serverCid) {
		return !getLoadHistoryIds().contains(serverCid);
	}

	public boolean isNotDeletingCons(String serverCid) {
		return !getDeleteConsIds().contains(serverCid);
	}

	public boolean isNotDeletingMsgs(String serverMid) {
		return !getDeleteMsgIds().contains(serverMid);
	}

	// LOCKS
	public void lockActionRead(String localCid, String caller) {
		ReentrantReadWriteLock lock = getCidLock(localCid, true);

		Logger2.logMessage(null, TAG + " rrwLockRAction():lock " + caller + "  localCId:" + localCid);
		lock.readLock().lock();
		Logger2.logMessage(null, TAG + " rrwLockRAction():lock  " + caller + " localCId" + localCid);
	}

	/**
	 * Releases one read hold and then drops the cid entry from the table once no thread holds or
	 * waits on the lock. A later lock call for this cid then creates a new lock object.
	 */
	public void unlockActionRead(String localCid, String caller) {
		ReentrantReadWriteLock lock = getCidLock(localCid, false);
		if (lock != null) {
			lock.readLock().unlock();
			removeIfIdle(getCidLocks(), localCid, lock);
			Logger2.logMessage(null, TAG + " rrwUnLockRAction():unlock " + caller + " localCid:" + localCid);
		}
	}

	public void lockMsgRead(String localMid, String caller) {
		Logger2.logMessage(null,TAG + " rrwLockRMsg():lock " + caller + "  localMid:" + localMid);

		ReentrantReadWriteLock lock = getMidLock(localMid, true);
		lock.readLock().lock();
		Logger2.logMessage(null,TAG + " rrwLockRMsg():locked " + caller + "  localMid:" + localMid);
	}

	/**
	 * Releases one read hold and then prunes the entry, as unlockActionRead does.
	 */
	public void unlockMsgRead(String localMid, String caller) {
		ReentrantReadWriteLock lock = getMidLock(localMid, false);
		if (lock != null) {
			lock.readLock().unlock();
			removeIfIdle(getMidLocks(), localMid, lock);
			Logger2.logMessage(null,getClass().getSimpleName() + " rrwUnLockRMsg():unlock " + caller + " localMid:" + localMid);
		}
	}

	/**
	 * Exclusive: waits until every read holder of this mid has released it, e.g. a SendTask still
	 * inside run.
	 */
	public void lockMsgWrite(String localMid, String caller) {
		Logger2.logMessage(null,TAG + " rrwLockWMsg():lock " + caller + "  localMid:" + localMid);

		ReentrantReadWriteLock lock = getMidLock(localMid, true);
		lock.writeLock().lock();
		Logger2.logMessage(null,TAG + " rrwLockWMsg():locked " + caller + "  localMid:" + localMid);
	}

	public void unlockMsgWrite(String localMid, String caller) {
		ReentrantReadWriteLock lock = getMidLock(localMid, false);

		if (lock != null) {
			lock.writeLock().unlock();
			removeIfIdle(getMidLocks(), localMid, lock);
			Logger2.logMessage(null,TAG + " rrwUnLockWMsg():unlock " + caller + " localMid:" + localMid);
		}
	}

	/**
	 * The identity check skips removal when the table already holds a different lock for the id.
	 * For example, when the last reader unlocks with nobody queued, the read count is 0 and the
	 * entry goes.
	 */
	private synchronized void removeIfIdle(Hashtable<String, ReentrantReadWriteLock> table,
			String id, ReentrantReadWriteLock lock) {
		if (table.get(id) == lock && !lock.isWriteLocked() && lock.getReadLockCount() == 0
				&& !lock.hasQueuedThreads()) {
			table.remove(id);
		}
	}

	public void lockActionWrite(String localCid, String caller) {
		ReentrantReadWriteLock lock = getCidLock(localCid, true);
		Logger2.logMessage(null,TAG + " rrwLockWAction():lock " + caller + "  localCid:" + localCid);
		lock.writeLock().lock();
		Logger2.logMessage(null,TAG + " rrwLockWAction():locked " + caller + "  localCid:" + localCid);
	}

	/**
	 * Removes the cid entry right after releasing the lock, without the idle check that the other
	 * unlock methods apply.
	 */
	public void unlockActionWrite(String localCid, String caller) {
		ReentrantReadWriteLock lock = getCidLock(localCid, false);
		if (lock != null) {
			lock.writeLock().unlock();
			getCidLocks().remove(localCid);
			Logger2.logMessage(null,TAG + " rrwUnLockWAction():unlock " + caller + " localCid:" + localCid);
		}
	}

	/**
	 * Polls like enterTimeOutSendTask, keyed by server conversation id. isNotDeletingCons returns
	 * false while the wait lasts.
	 */
	public void enterTimeOutDeleteCons(String serverCid) {
		long time = System.currentTimeMillis();
		List<String> ids = getDeleteConsIds();
		if (!ids.contains(serverCid)) {
			ids.add(serverCid);
		}

		try {
			while (true) {
				if (ids.contains(serverCid)) {
					Logger2.logMessage(null,
							TAG + "enterTimeOutDeleteCons(),serverCid:" + serverCid);

					Thread.sleep(SLEEP_INTERVAL_MILLIS);

					if (System.currentTimeMillis() - time > TIMEOUT_MILLIS) {
						break;
					}
				} else {
					break;
				}

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			exitTimeOutDeleteCons(serverCid);
		}

	}

	public void exitTimeOutDeleteCons(String serverCid) {
		List<String> ids = getDeleteConsIds();
		ids.remove(serverCid);
		Logger2.logMessage(null, TAG + "exitTimeOutDeleteCons(),serverCid:" + serverCid);
	}

	/**
	 * Same wait, keyed by server message id. isNotDeletingMsgs returns false until
	 * exitTimeOutDeleteMsgs runs or the timeout passes.
	 */
	public void enterTimeOutDeleteMsgs(String serverMid) {
		long time = System.currentTimeMillis();
		List<String> ids = getDeleteMsgIds();
		if (!ids.contains(serverMid)) {
			ids.add(serverMid);
		}
		try {
			while (true) {
				if (ids.contains(serverMid)) {
					Logger2.logMessage(null, TAG + "enterTimeOutDeleteMsgs(),serverMid:" + serverMid);

					Thread.sleep(SLEEP_INTERVAL_MILLIS);

					if (System.currentTimeMillis() - time > TIMEOUT_MILLIS) {
						break;
					}
				} else {
					break;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			exitTimeOutDeleteMsgs(serverMid);
		}
	}

	public void exitTimeOutDeleteMsgs(String serverMid) {
		List<String> ids = getDeleteMsgIds();
		ids.remove(serverMid);
		Logger2.logMessage(null, TAG + "exitTimeOutDeleteMsgs(),serverMid:" + serverMid);
	}
}
