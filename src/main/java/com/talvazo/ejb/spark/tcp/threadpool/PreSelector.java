/*
 * Polls reader tasks whose connections have no data yet, and hands each one to the work queue once
 * data arrives. It runs as a task itself, and execute loops until destroy clears running.
 * registerTask queues a task directly if data is already there; otherwise it adds the task to
 * pendingTasks and signals the loop. Between polls the loop waits on a condition: ten times the
 * check interval while nothing is pending, so 1000 microseconds by default, otherwise the interval
 * itself. A signal ends the wait early. Idle tasks get a connection alive check once per alive
 * interval.
 */
package com.talvazo.ejb.spark.tcp.threadpool;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PreSelector implements Task
{
   /**
    * Set from a system property when the class loads. Whether a PreSelector is used at all is
    * decided outside this class.
    */
   public static boolean enabled = true;
   
   //get the interval to check if the data has arrived in micro seconds.
   private static int checkDataArrivedInterval = 100;
   /**
    * Milliseconds. The system property gives it in seconds.
    */
   private static int checkPeerAliveInterval  = 30000;

   private WorkQueueImpl workQueue;
   private ConcurrentLinkedQueue<ReaderProcessorTask> pendingTasks = new ConcurrentLinkedQueue<ReaderProcessorTask>();
   private volatile boolean running = true;
   
   private final Lock lock = new ReentrantLock();
   private final Condition condition = lock.newCondition();
   
   /**
    * The first alive check comes one interval after construction.
    */
   private long nextAliveCheckTime = System.currentTimeMillis() + checkPeerAliveInterval;
   
   static
   {
      final String preSelector = System.getProperty("com.talvazo.ejb.spark.tcp.PreSelector.enabled");
      if(preSelector != null)
      {
         enabled = Boolean.parseBoolean(preSelector);
      }
      
      final String checkDataReadyMicrosVal = System.getProperty("com.talvazo.ejb.spark.tcp.PreSelector.checkDataArrivedInterval");
      if(checkDataReadyMicrosVal != null)
      {
         try
         {
            int checkDataArrivedMicros = Integer.parseInt(checkDataReadyMicrosVal);
            // Zero or negative values are ignored and the default is kept.
            if(checkDataArrivedMicros > 0)
            {
               checkDataArrivedInterval = checkDataArrivedMicros;
            }
         }
         catch(NumberFormatException ne)
         {
            //do nothing, and then use default micro seconds.
         }
      }
      
      final String checkPeerAliveIntervalSecondsVal = System.getProperty("com.talvazo.ejb.spark.tcp.PreSelector.checkPeerAliveInterval");
      if(checkPeerAliveIntervalSecondsVal != null)
      {
         try
         {
            int checkAliveIntervalSeconds = Integer.parseInt(checkPeerAliveIntervalSecondsVal);
            if(checkAliveIntervalSeconds > 0)
            {
               // Seconds to milliseconds. For example, a property of 45 gives 45000.
               checkPeerAliveInterval = checkAliveIntervalSeconds * 1000;
            }
         }
         catch(NumberFormatException ne)
         {
            //do nothing, and then use default milli seconds.
         }
      }
   }
   
   public PreSelector(WorkQueueImpl workQueue)
   {
      this.workQueue = workQueue;
   }
   
   public int size()
   {
      return pendingTasks.size();
   }
   
   @Override
   public void execute()
   {
      while(running)
      {
         // True when at least one task was handed off. The loop then polls again without waiting,
         // since more data may be arriving.
         boolean active = pollPendingTasks();
         
         if(active)
         {
            continue;
         }
         
         try
         {
            lock.lock();
            // The lock is held because Condition.await requires it. The same lock lets wakeUp's
            // signal end this wait.
            if(pendingTasks.isEmpty())
            {
              condition.await(checkDataArrivedInterval*10, TimeUnit.MICROSECONDS);
            }
            else
            {
              condition.await(checkDataArrivedInterval, TimeUnit.MICROSECONDS);
            }
         }
         catch(InterruptedException ie)
         {
            //interrupted? ignore it.
         }
         finally
         {
            lock.unlock();
         }
      }
   }
   
   /**
    * A null task is ignored. If hasArrivedData throws IOException, the task is dropped: it is
    * neither queued nor kept pending.
    */
   public void registerTask(ReaderProcessorTask task)
   {
      if(task == null)
      {
         return;
      }
      
      try
      {
         if(task.hasArrivedData())
         {
            workQueue.addTask(task);
         }
         else
         {
            pendingTasks.offer(task);
            wakeUp();
         }
      }
      catch(IOException ioEx)
      {
         //just ignore the exception
      }
   }
   
   private void wakeUp()
   {
      try
      {
         lock.lock();
         condition.signal();
      }
      finally
      {
         lock.unlock();
      }
   }
   
   //check the pending task
   private boolean pollPendingTasks()
   {
      boolean active = false;
      long currentTime = System.currentTimeMillis();
      // Decided once per pass, so each idle task gets at most one alive check per interval,
      // however often the loop runs.
      boolean checkAlive = currentTime >= nextAliveCheckTime;
      
      if(checkAlive)
      {
         nextAliveCheckTime = currentTime + checkPeerAliveInterval;
      }
      
      Iterator<ReaderProcessorTask> iterator = pendingTasks.iterator();
      
      while(iterator.hasNext())
      {
         ReaderProcessorTask task = iterator.next();
         try
         {
            if(task.hasArrivedData())
            {
               workQueue.addTask(task);
               // A task with data leaves the pending queue as it is queued for work, so it is
               // never handed off twice.
               iterator.remove();
               active = true;
            }
            else
            {
               //only check once per connection alive check interval.
               if(checkAlive)
               {
                  task.checkConnAlive();
               }
            }
         }
         catch(IOException ioEx)
         {
            //drop the task from the pending queue
            iterator.remove();
         }
      }
      
      return active;
   }
   
   /**
    * Clears running and signals the loop, so it exits after its current pass. Then it closes and
    * removes every task still pending.
    */
   public void destroy()
   {
     running = false;
     
     wakeUp();
     
     //close other pending tasks.
     Iterator<ReaderProcessorTask> iterator = pendingTasks.iterator();
     
     while(iterator.hasNext())
     {
        ReaderProcessorTask task = iterator.next();
        task.getConn().close();
        iterator.remove();
     }
   }
}
