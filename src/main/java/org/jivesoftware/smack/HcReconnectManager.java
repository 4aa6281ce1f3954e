/*
 * A single connection listener that brings an XMPP connection back after it drops, through two
 * separate paths. When the connection closes on error, reconnect() starts a daemon thread that
 * waits a backoff delay, ticking listeners each second, and calls connect() until the connection
 * is up or reconnecting is stopped. resetConnect() is the explicit path: it pings a connected
 * session and, if that fails or there is no connection, starts a ResetThread that connects, logs
 * in, notifies listeners and relinks the phone, retrying with growing delays. The done flag is
 * shared by both paths; connectionClosed and stopReconnect set it, while connectionClosedOnError
 * and resetConnect clear it. Call getInstance then registerListener to attach the manager, and
 * call clear to stop the reset thread and detach it.
 */
package org.jivesoftware.smack;

import com.velrodex.hcsmspad.HcSmsPadApp;
import com.velrodex.sms.AppPreferences;
import android.text.TextUtils;
import com.velrodex.sms.XmppService;
import com.velrodex.sms.ConnectionState;
import com.velrodex.sms.XmppManager;
import com.velrodex.sms.P2pPingManager;
import com.velrodex.sms.ServerPingManager;
import com.velrodex.sms.RelinkManager;
import com.velrodex.sms.PadXmppUtils;

import java.util.Collection;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.packet.Ping;

public class HcReconnectManager extends AbstractConnectionListener  {

	private final static String TAG = HcReconnectManager.class.getName();
	
    /**
     * The reconnection thread's attempt counter starts here; nextDelay increments it before use,
     * so the first attempt is counted as 1.
     */
    private static final int INITIAL_ATTEMPTS = 0;
    
    /**
     * Process-wide singleton, created by getInstance and dropped by clear so the next getInstance
     * builds a fresh manager.
     */
    private static HcReconnectManager instance = null;
    
	/**
	 * Static, so one reset thread exists for all managers; ResetThread compares itself to this
	 * field after an interrupt to decide whether it was replaced or only woken.
	 */
	private static ResetThread resetThread = null;
	
    private static final Logger LOGGER = Logger.getLogger(HcReconnectManager.class
                    .getName());

    private Thread reconnectionThread;

    /**
     * Random base wait of 5 to 15 seconds inclusive, because nextInt(11) yields 0 to 10; it is
     * fixed for the life of the manager and scales the delays in nextDelay.
     */
    private int baseDelay = new Random().nextInt(11) + 5;

    /**
     * True means reconnecting is stopped; the reconnection thread and both notify methods read it
     * through isReconnectionAllowed.
     */
    boolean done = false;

    private XMPPConnection connection;
    
    private HcReconnectManager(final XMPPConnection connection) {
    	this.connection = connection;
    }
    
    /**
     * The connection argument is used only when no instance exists yet; later calls return the
     * existing manager and ignore it.
     */
    public static HcReconnectManager getInstance(final XMPPConnection connection){
    	if(instance == null){
    		instance = new HcReconnectManager(connection); 
    	}
    	return instance;
    }
    
    /**
     * Scans the listeners by identity and adds the singleton only if it is absent, so calling this
     * twice does not register it twice.
     */
    public void registerListener(){
    	boolean haveExist = false;
    	Collection<ConnectionListener> collection = connection.getConnectionListeners();
        for(ConnectionListener listener : collection) {
            // An exception raised while logging one listener is logged, and the scan goes on with
            // the remaining listeners.
            try {
            	PadXmppUtils.logPadEvent("test connection listener:"+listener.toString()); 
            	if(!haveExist && listener == instance){
            		PadXmppUtils.logPadEvent("exist connection listener:"+instance.toString()+",no need to add againt"); 
            		haveExist = true;
            	}
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error in listener while closing connection", e);
            }
        }
        if(!haveExist){
        	PadXmppUtils.logPadEvent("add connection listener:"+instance.toString());
        	connection.addConnectionListener(instance);
        }
    }
    
    /**
     * Stops the reset thread before detaching, so a pending retry cannot reconnect after the
     * manager is gone.
     */
    public static void clear(){
    	stopResetThread();
    	
    	if(instance != null){
    		Collection<ConnectionListener> collection = instance.getConnection().getConnectionListeners();
    		if(collection == null || collection.size() == 0){
    			PadXmppUtils.logPadEvent("HcReconnectManager connection is empty no need remove"); 
    		}else{
    			for(ConnectionListener listener : collection) {
    	            try {
    	            	PadXmppUtils.logPadEvent("connection listener:"+listener.toString());
    	            	if(listener.equals(instance)){
    	            		PadXmppUtils.logPadEvent("remove connection listener:"+listener.toString()); 
    	            		instance.getConnection().removeConnectionListener(instance);
    	            	}
    	            }
    	            catch (Exception e) {
    	                PadXmppUtils.logMessage("Hc_Pad_Listener", "Error in listener while closing connection", e);
    	            }
    	        }
    		}
    		instance = null;
    	}
    }
    
    /**
     * The interrupt wakes a reset thread sleeping between retries; because the field is nulled
     * under the same monitor that ResetThread locks in its interrupt handler, that thread sees it
     * was replaced and returns.
     */
    public static void stopResetThread(){
    	if(resetThread != null){
    		//1.interrupted and stop the old resetThread
    		synchronized (resetThread) {
    			
    			PadXmppUtils.logPadEvent("HcReconnectManager resetThread interrupting..."); 
    			resetThread.interrupt();
    			PadXmppUtils.logPadEvent("HcReconnectManager resetThread interrupted"); 
    			resetThread = null;
			}
    	}else{
    		PadXmppUtils.logPadEvent("HcReconnectManager resetThread is null no need clear"); 
    	}
    }
    
    public XMPPConnection getConnection() {
		return connection;
	}

	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
       * Checks whether a reconnection attempt may be made.
       * Returns true if reconnecting has not been stopped and the connection is not
       * already connected.
       *
       * @return true if a reconnection attempt should be performed.
       */
      private boolean isReconnectionAllowed() {
          return !done
                  && !connection.isConnected();
      }

      /**
       * Starts the reconnection mechanism in a new daemon thread, unless one is already running.
       */
      protected synchronized void reconnect() {
          // Synchronized together with the alive check below, so at most one reconnection thread
          // runs at a time; a finished thread is replaced by a new one.
          if (isReconnectionAllowed()) {
        	  
        	  if((reconnectionThread != null) &&( reconnectionThread.isAlive()))
        	  {
        		  PadXmppUtils.logPadEvent("[" + TAG + "] reconnectionThread null or alive!"); 
        		  return;
        	  }
        	  PadXmppUtils.logPadEvent("[" + TAG + "] new reconnectionThread object"); 
              // Since there is no thread running, creates a new one to attempt
              // the reconnection.
              reconnectionThread = new Thread() {

                  /**
                   * Number of reconnection attempts made by this thread. The wait before
                   * each attempt grows with it: the base delay for the first 7 attempts,
                   * six times the base delay up to the 13th, and thirty times after that.
                   */
                  private int attempts = INITIAL_ATTEMPTS;

                  /**
                   * Returns the number of seconds until the next reconnection attempt.
                   *
                   * @return the number of seconds until the next reconnection attempt.
                   */
                  private int nextDelay() {
                	  // With a base delay of 8 seconds, attempts 1 to 7 wait 8 s, attempts 8 to 13
                	  // wait 48 s, and attempts 14 on wait 240 s.
                	  attempts++;
                	  PadXmppUtils.logPadEvent("[" + TAG + "] attempts="+attempts); 
                      if(attempts > 13) {
                          return baseDelay * 6 * 5;
                      }
                      else if (attempts > 7) {
                          return baseDelay * 6;
                      }
                      else {
                          return baseDelay;
                      }
                  }

                  public void run() {
                      // The process will try to reconnect until the connection is established or
                      // the reconnection is stopped
                	  PadXmppUtils.logPadEvent("[" + TAG + "] reconnectionThread running..."); 
                	  // Broadcasts the connecting status once, before the first countdown starts.
                	  PadXmppUtils.broadcastLinkStatus("connectting", ConnectionState.getInstance().getResource());
                      // The loop ends when connect() succeeds or when done is set, for example by
                      // connectionClosed or stopReconnect.
                      while (isReconnectionAllowed()) {
                          // Find how much time we should wait until the next reconnection
                          int remainingSeconds = nextDelay();
                          // Sleep until we're ready for the next reconnection attempt. Notify
                          // listeners once per second about how much time remains before the next
                          // reconnection attempt.
                          while (isReconnectionAllowed() && remainingSeconds > 0) {
                              try {
                                  Thread.sleep(1000);
                                  // Checked again after each one-second sleep, so a connection
                                  // made elsewhere, or a stop, ends the thread within about a
                                  // second.
                                  if (!isReconnectionAllowed()) {
                                      return;
                                  }
                                  remainingSeconds--;
                                  notifyReconnectionTick(remainingSeconds);
                              }
                              catch (InterruptedException e1) {
                                  // An interrupt does not end the countdown; it is reported to
                                  // listeners as a failure, and the wait goes on.
                                  LOGGER.warning("Sleeping thread interrupted");
                                  // Notify the reconnection has failed
                                  notifyReconnectionFailed(e1);
                              }
                          }
                          try {
                              // Checked right before connecting, because the state may have
                              // changed during the final second of the wait.
                              if (isReconnectionAllowed()) {
                            	  // need check isReconnectionAllowed before connect
                            	  connection.connect();
                              }
                          }
                          catch (Exception e) {
                              // A failed connect is reported, and the outer loop then computes the
                              // next, possibly longer, delay.
                              notifyReconnectionFailed(e);
                          }
                      }
                      PadXmppUtils.logPadEvent("["+TAG+"] reconnectionThread run completed!");
                  }
              };

              reconnectionThread.setName("Smack Reconnection Manager");
              // As a daemon, the thread does not keep the JVM alive on its own.
              reconnectionThread.setDaemon(true);
              reconnectionThread.start();
          }
          else {
        	  PadXmppUtils.logPadEvent("[" + TAG + "] reconnect not allowed!"); 
          }
      }


      /**
       * Notify that the reconnection has failed for some reason.
       *
       * @param exception the exception that occurred.
       */
      protected void notifyReconnectionFailed(Exception exception) {
          // Failures are reported only while reconnecting is still allowed, so nothing is sent
          // after a stop or once connected.
          if (isReconnectionAllowed()) {
              for(ConnectionListener listener : connection.connectionListeners) {
                  listener.reconnectionFailed(exception);
              }
          }
      }

      /**
       * Notify that another reconnection attempt will be fired in the given amount of seconds.
       *
       * @param seconds the number of seconds that will pass until the next reconnection attempt.
       */
      protected void notifyReconnectionTick(int seconds) {
          if (isReconnectionAllowed()) {
              for(ConnectionListener listener : connection.connectionListeners) {
                  listener.reconnectingIn(seconds);
              }
          }
      }

      /**
       * A normal close sets done, so no reconnection follows a deliberate disconnect.
       */
      @Override
      public void connectionClosed() {
          done = true;
      }

      @Override
      public void connectionClosedOnError(Exception e) {
          // Set the flag as false, since the connection can still disconnected manually.
          done = false;
          PadXmppUtils.logPadEvent("["+TAG+"] connectionClosedOnError in HcReconnectManager");
          // A stream error with code "conflict" returns without reconnecting; done stays false, so
          // a later resetConnect can still reconnect.
          if(e instanceof XMPPException.StreamErrorException){
        	  String errorCode = ((XMPPException.StreamErrorException) e).getStreamError().getCode();
        	  PadXmppUtils.logPadEvent("["+TAG+"] StreamErrorException error code is "+errorCode);
        	  if("conflict".equals(errorCode)){
        		  PadXmppUtils.logPadEvent("["+TAG+"] StreamErrorException error code is conflict do not do reconnect");
        		  // conflict: another client has logged in with this account
        		  return;
        	  }
          }
          PadXmppUtils.logPadEvent("["+TAG+"] isReconnectionAllowed flag is "+isReconnectionAllowed()); 
          PadXmppUtils.logPadEvent("["+TAG+"] done="+done+",connected="+connection.isConnected());
          // Reconnects only when done is false and the connection is down; an error that leaves
          // the socket connected starts no thread.
          if (isReconnectionAllowed()) {
        	  PadXmppUtils.logPadEvent("["+TAG+"] will start reconnect...");
              reconnect();
          }
      }

  	/**
  	 * Sends a Ping IQ to the server's service name and waits for the reply; it returns true only
  	 * for a reply that is not an IQ error, and false on a timeout, a lost connection or an
  	 * XMPPException.
  	 */
  	public boolean pingServer() {
  		boolean result = false;
  		
  		String serviceName = connection.getServiceName();
  		Ping ping = new Ping(serviceName);
  		
  		try {
	        Packet pong = connection.createPacketCollectorAndSend(ping).nextResultOrThrow();
	        PadXmppUtils.logPadEvent("["+TAG+"] ping response:" + pong.toXML());
	        result = (IQ.Type.ERROR != ((IQ) pong)
	                .getType());
  		} catch (SmackException.NoResponseException | SmackException.NotConnectedException e) {
			PadXmppUtils.logPadEvent("["+TAG+"] NoResponseException:"+e.getMessage());
		} catch (XMPPException e) {
			PadXmppUtils.logPadEvent("["+TAG+"] XMPPException:"+e.getMessage());
		}
  		
  		return result;
  	}
  	
  	/**
  	 * Setting done ends the reconnection thread and silences its notifications; the server and
  	 * peer ping tasks are stopped and an off toggle is broadcast, while the reset thread is left
  	 * running.
  	 */
  	public void stopReconnect(){
  		PadXmppUtils.logPadEvent("["+TAG+"] will stop reconnect...");
  		PadXmppUtils.logPadEvent("["+TAG+"] set reconnection allowed to false,stop ping,p2p check and relink check task,broadcaost xmpp offline!"); 
  		done = true;
  		ServerPingManager.getInstance(connection).stopPing();
  		P2pPingManager.getInstance(connection).stopPing();
  		PadXmppUtils.broadcastConnectToggle("off");
  		PadXmppUtils.logPadEvent("["+TAG+"] reconnect stopped!");
  	}
  	
  	/**
  	 * Clears done so reconnecting is allowed again, then either confirms a live session, wakes a
  	 * running reset thread, or starts a new one.
  	 */
  	synchronized public void resetConnect(){
  		PadXmppUtils.logPadEvent("["+TAG+"] start reset connect");
  		done = false;
  		// The connecting status is set and broadcast only when the state is not already
  		// connecting, so repeated resets do not repeat the broadcast.
  		if(!ConnectionState.getInstance().isConnecting()){
  			// not in connectting status,set status to connectting and broadcast connectting status intent
  		    ConnectionState.getInstance().setStatus(2);
			PadXmppUtils.broadcastLinkStatus("connectting",ConnectionState.getInstance().getResource());
  		}
  		// This creates an object to lock on, and it is not started here; an unstarted thread
  		// reports not alive and leads to the start branch below.
  		if(resetThread == null){
  			PadXmppUtils.logPadEvent("["+TAG+"] resetThread is null and create a new"); 
  			resetThread = new ResetThread();
  			resetThread.setName("HcReconnectManager resetThread");
  		}
  		
  		synchronized (resetThread) {
			// A running reset thread is interrupted rather than replaced; its sleeping retry then
			// resets its count and tries again at once.
			if(resetThread.isAlive()){
				PadXmppUtils.logPadEvent("["+TAG+"] resetThread is alive"); 
				if(resetThread != null && !resetThread.isInterrupted()){
					PadXmppUtils.logPadEvent("["+TAG+"] will interrupte resetThread...");
					resetThread.interrupt();
				}
			}else{
				PadXmppUtils.logPadEvent("["+TAG+"] resetThread not alive");
				PadXmppUtils.logPadEvent("["+TAG+"] connect connected:"+connection.isConnected());
				// With no authorized account the manager is torn down through clear, and no thread
				// is started.
				if(!PadXmppUtils.checkPadAuthorized(HcSmsPadApp.getContext())){
					PadXmppUtils.logPadEvent("["+TAG+"] there is no account login");
					HcReconnectManager.clear();
					return;
				}
					
				// A connection that is up but not logged in is left to the service's alarm, and no
				// reset thread is used.
				if(connection.isConnected()){
					// check is authenticated
					if(!connection.isAuthenticated()){
						// not logined and try start a new login
						// start new connect
						XmppService.cancelStatusAlarm();
						XmppService.startAlarm();
						return;
					}
					// check connection is conenct
					boolean connectionAlive = false;
					try {
						connectionAlive = pingServer();
					} catch (Exception e) {
						PadXmppUtils.logPadEvent("["+TAG+"] ping server failed");
					}
					
					try {
						// A successful ping means the session is alive, so listeners are told of
						// success and no reset thread is needed.
						if(connectionAlive){
							PadXmppUtils.logPadEvent("["+TAG+"] connection ping ok!");
							notifyReconnected();
							return;
						}
						// A failed ping leads to a disconnect and stopReconnect, whose done flag
						// keeps the error-driven reconnection thread from running alongside the
						// reset thread started below.
						PadXmppUtils.logPadEvent("["+TAG+"] disconnect connection");
						// destory this connection and then start reset thread to reconnect
						connection.disconnect();
						
						// stop reconnect flag
						this.stopReconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				PadXmppUtils.logPadEvent("["+TAG+"] will start resetThread running method"); 
				// A new thread object is needed because a Thread can be started only once, even if
				// an earlier one has finished.
				resetThread = new ResetThread();
				resetThread.setName("HcReconnectManager resetThread");
				resetThread.start();
			}
		}
  	}
  	
  	/**
     * Notification message saying that the connection has reconnected successfully.
     */
    private void notifyReconnected() {
        // Registers the connection with XmppManager and restarts server pings before telling
        // listeners, so they see a ready connection.
        XmppManager.getInstance().setConnection(connection);
		ServerPingManager.getInstance(connection).restartPing();
        PadXmppUtils.logPadEvent("["+TAG+"] notify reconnection successful!");
        Collection<ConnectionListener> listeners = connection.getConnectionListeners();
        for (ConnectionListener listener : listeners) {
            // Each listener is guarded, so one that throws does not stop the rest from being
            // notified.
            try {
                listener.reconnectionSuccessful();
            }
            catch (Exception e) {
                LOGGER.log(Level.WARNING, "notifyReconnection()", e);
            }
        }
    }
  	
  	/**
	 * retryNum:
	 * 
	 * 1:5s; 2~5:(retryNum*2+2)s; 6~10:(retryNum*2+3)s; 11~20:(retryNum*5*3)s;
	 * 21~30(retryNum*5*5)s; 31~50:(retryNum*5*10)s; over 50:(retryNum*5*12)s
	 */
	private int computeDelay(int retryNum) {
		// Traced values: 1 gives 5 s, 3 gives 8 s, 8 gives 19 s, 15 gives 225 s, 25 gives 625 s,
		// 40 gives 2000 s, and 60 gives 3600 s.
		long delay = 0;
		if (retryNum == 1) {
			delay = 5;
		} else if (retryNum <= 5) {
			delay = 2 * retryNum + 2;
		} else if (retryNum <= 10) {
			delay = 2 * retryNum + 3;
		} else if (retryNum <= 20) {
			delay = 3 * 5 * retryNum;
		} else if (retryNum <= 30) {
			delay = 5 * 5 * retryNum;
		} else if (retryNum <= 50) {
			delay = 10 * 5 * retryNum;
		} else if (retryNum > 50) {
			delay = 12 * 5 * retryNum;
		}
		return (int) delay;
	}
  	
  	/**
	 * reset connect thread,used to manage reset connect with timer delay
	 */
	class ResetThread extends Thread {

		/**
		 * Counts the attempts since the last start or interrupt-driven restart, and feeds
		 * computeDelay; it is incremented before each attempt, so the first failure waits 5 s.
		 */
		private int count = 0;

		private ResetThread() {
		}
		
		private void attemptReset(){
			int delay = -1;
			count++;
			PadXmppUtils.logPadEvent("["+TAG+"] " + count + " times reset connect");
			try {
				// An already authenticated session skips connecting and goes straight to relinking
				// the phone.
				if (connection.isAuthenticated()) {
					PadXmppUtils.logPadEvent("["+TAG+"] connection is authenticated,just relink phone");
				} else {
					PadXmppUtils.logPadEvent("["+TAG+"] start reset connect,connectting...");
					
					connection.connect();
					
					PadXmppUtils.logPadEvent("["+TAG+"] connected,set reconnection allow to true,open ping and p2p task");
					
					// Logs in with the stored credentials only if connect() did not authenticate;
					// after login the state is marked logged in and an available presence is sent.
					if (!connection.isAuthenticated()) {
						PadXmppUtils.logPadEvent("["+TAG+"] not authenticate,authenticate againt...");
						connection.login(AppPreferences.getUsername(HcSmsPadApp.getContext()), AppPreferences.getEncryptPassword(HcSmsPadApp.getContext()), AppPreferences.getXmppResource());
						// send available after authenticated
						// need set status login
						ConnectionState.getInstance().setStatusLogin();
						XmppManager.getInstance().sendAvailable();
					}
					
					notifyReconnected();
					PadXmppUtils.logPadEvent("["+TAG+"] connected,start link phone");
				}
				
				// Relinking runs only when a phone resource is recorded; an empty resource skips
				// it.
				if(TextUtils.isEmpty(ConnectionState.getInstance().getResource())){
					PadXmppUtils.logPadEvent("["+TAG+"] there is no phone linked");
				}else{
					RelinkManager.getInstance(connection).startRelink();
				}
			} catch (Exception e) {
				e.printStackTrace();
				PadXmppUtils.logPadEvent("[" + TAG + "] reset connect error,will reset connect again!");
				try {
					// The retry calls this method again from inside the handler, so count keeps
					// rising and the delay grows across consecutive failures.
					delay = computeDelay(count);
					PadXmppUtils.logPadEvent("[" + TAG + "] will reset connect in " + delay + " s");
					// computeDelay returns seconds, so it is multiplied into milliseconds for
					// sleep.
					Thread.sleep(delay* 1000);
					PadXmppUtils.logPadEvent("["+TAG+"] reset connect");
					attemptReset();
				} catch (InterruptedException e1) {
					// When stopResetThread has replaced this thread, the interrupt ends it.
					synchronized (this) {
						if (resetThread != this) {
							PadXmppUtils.logPadEvent("["+TAG+"] resetThread stopped");
							return;
						}
					}
					// Still the current thread, so the interrupt came from resetConnect: the count
					// restarts and the retry runs immediately.
					count = 0;
					PadXmppUtils.logPadEvent("["+TAG+"] interrupted sleep,will reset connect right now");
					attemptReset();
				}
			}
		}

		/**
		 * Synchronized on the thread object, the same monitor that resetConnect and
		 * stopResetThread lock.
		 */
		@Override
		public synchronized void start() {
			super.start();
		}

		public void run() {
			// Each run starts counting from zero, so a new thread begins with the shortest delay.
			count = 0;
			PadXmppUtils.logPadEvent("["+TAG+"] start resetThread running,and reset count to 0!");
			attemptReset();
		}

	}
  	
}
