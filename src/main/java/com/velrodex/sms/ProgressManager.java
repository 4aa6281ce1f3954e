/*
 * Process-wide singleton that simulates progress for submitted tasks. submit stores a task by id
 * and runs a ProgressWorker on a pool of three threads. Each worker posts a snapshot of the task
 * to the Handler given to setHandler, then raises progress by one every 100 ms; setHandler must
 * therefore be called before submit. cancelAll stops the workers and shuts the pool down, after
 * which the executor rejects further submissions.
 */
package com.velrodex.sms;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProgressManager {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FAILED = 4;
    
    
    public class ProgressTask{
        public int id;
        public int state;
        public int progress;
        public int total;
    }
    
    private Handler mHandler;
    private SparseArray<ProgressTask> tasks = new SparseArray<ProgressTask>();
    private ArrayList<ProgressWorker> workers = new ArrayList<ProgressWorker>();
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    
    private static volatile ProgressManager instance=null;
    private static final Object instanceLock = new Object();
    
    private ProgressManager(){
        
    }
    
    /**
     * Double-checked locking; the volatile field makes the instance fully built before other
     * threads see it.
     */
    public static ProgressManager getInstance(){
        if(instance==null){
            synchronized (instanceLock) {
                if(instance==null){
                    instance = new ProgressManager();
                }
            }
            return instance;
        }else{
            return instance;
        }
    } 
    
    
    public void setHandler(Handler handler){
        this.mHandler = handler;
    }
    
    public synchronized void submit(ProgressTask task){
        tasks.put(task.id, task);
        ProgressWorker worker = new ProgressWorker(task.id);
        workers.add(worker);
        executor.submit(worker);
    }
    
    public synchronized void cancelAll(){
        
      // stop only clears a flag the worker checks on its next loop. shutdownNow also interrupts
      // sleeping workers, which sends them through the catch path.
      while(workers.size()!=0){
          ProgressWorker w = workers.remove(0);
          w.stop();
      }
      executor.shutdownNow();
    }
    
    class ProgressWorker implements Runnable{
        private int taskId;
        
        private boolean running=false;
        public ProgressWorker(int id){
            running = true;
            taskId = id;
        }
        
        public void stop(){
            running=false;
        }
        
        public void sendUpdate(ProgressTask task){
            Message msg =  mHandler.obtainMessage();
            // DONE is written to the live task, so the worker's next loop sees a state other than
            // PAUSED and removes the task.
            if(task.total==task.progress){
                task.state = STATE_DONE;
            }
            // The handler receives a copy, so its values do not shift while the worker keeps
            // changing the task.
            ProgressTask snapshot = new ProgressTask();
            snapshot.id = task.id;
            snapshot.state = task.state;
            snapshot.progress = task.progress;
            snapshot.total = task.total;
            msg.obj = snapshot;
            msg.sendToTarget();
        }

        @Override
        public void run() {
            ProgressTask t;
            synchronized (ProgressManager.this) {
                t = tasks.get(taskId);
            }
            // PAUSED serves as the active state, and the loop continues only while it holds. With
            // total 3, updates are posted at progress 0, 1, 2 and 3; the last one sets DONE and
            // the next loop removes the task.
            t.state=STATE_PAUSED;
            
            while(running){
                if(t.state!=STATE_PAUSED){
                    synchronized (ProgressManager.this) {
                        tasks.remove(t.id);
                        workers.remove(this);
                    }
                    running = false;
                    break;
                }
                
                if(t.progress<=t.total){
                    sendUpdate(t);
                }
                
                if(t.progress<t.total){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt posts one final update with state RUNNING, drops the task
                        // and ends the loop.
                        t.state=STATE_RUNNING;
                        sendUpdate(t);
                        synchronized (ProgressManager.this) {
                            tasks.remove(taskId);
                        }
                        running = false;
                        break;
                    }
                    t.progress++;
                }
            }
        }
        
    }
    

}
