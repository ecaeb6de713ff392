/*
 * Pairs responses read from one ClientSocketConnection with the threads that sent the requests,
 * and picks one waiting thread at a time to act as the socket reader. A sender gets an id from
 * registerWaiter, then calls waitForArrivedResponseOrBecomingReader, which returns RECEIVED_REPLY
 * (the caller then takes the data with retrieveResponse), returns TRY_READING (the caller should
 * read), or throws on timeout, interrupt or a failure passed to all waiters. responseReceived
 * stores a response under its id and wakes that waiter; wakeupReader hands the reader role to
 * another waiting call, and signalExceptionToAllWaiters fails every pending call. Each call has
 * its own lock and condition, while the room's monitor makes choosing a reader and handing the
 * role on run one at a time.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.ResponseRawBytes;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientResponseWaitingRoom {
    
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    
    /**
     * Request id to pending call; the map is synchronized for single operations, so iterating it
     * needs the map's own lock, as signalExceptionToAllWaiters and wakeupReader take.
     */
    private final Map<Integer, OutCallDesc> outCalls = Collections.synchronizedMap(new HashMap<Integer, OutCallDesc>());
    
    private ClientSocketConnection connection;
    /**
     * Starts at 7, so the first id issued is 8.
     */
    private AtomicInteger requestIdCounter = new AtomicInteger(7);
    /**
     * Default wait of 30 minutes, in milliseconds.
     */
    private long responseWaitTime = 30*60*1000;
    /**
     * Id of the call that most recently entered WAITING_FOR_RPELY; wakeupReader tries this call
     * first.
     */
    private volatile int readerRequestId = 0;
    /**
     * True while a thread holds the reader role; set when a caller is picked to read and cleared
     * only by wakeupReader when no call is waiting.
     */
    private volatile boolean readerActive = false;
    
    public enum RESPONSE_STATUS_TYPE{
        SENDING_REQUEST,
        WAITING_FOR_RPELY,
        TRY_READING,
        RECEIVED_REPLY,
        EXCEPTION,
    };
    
    public ClientResponseWaitingRoom(ClientSocketConnection conn)
    {
        this.connection = conn;
    }
    
    public void setResponseWaitTimeInMillis(long responseWaitTimeInMillis)
    {
        responseWaitTime = responseWaitTimeInMillis;
    }
    
    public long getResponseWaitTimeInMillis()
    {
        return responseWaitTime;
    }

    private int nextRequestId()
    {
        int id = requestIdCounter.incrementAndGet();
        // Example: the counter at Integer.MAX_VALUE - 2 yields MAX_VALUE - 1 and resets to 0, so
        // the next id is 1; ids handed out by concurrent increments before the reset are still
        // returned.
        if (id >= Integer.MAX_VALUE - 1)
        {
            synchronized(this)
            {
                requestIdCounter.set(0);
            }
        }
        return id;
    }
    
    public int registerWaiter()
    {        
        int requestId = nextRequestId();
        OutCallDesc callDesc = new OutCallDesc();
        callDesc.requestId = requestId;
        OutCallDesc exist = outCalls.put(requestId, callDesc);
        // Put has already replaced the older entry when this exception is thrown.
        if (exist != null)
        {
             throw new RuntimeException("Duplicate request in ResponseWaitingRoom requestId =" + requestId);
        }
        return requestId;
    }
    
    /**
     * Once removed, a late response for this id is logged and discarded by responseReceived.
     */
    public void unregisterWaiter(int requestId)
    {
        outCalls.remove(requestId);
    }
    
    public ResponseRawBytes retrieveResponse(int requestId) throws Exception
    {
        // The entry is removed, so each id can be retrieved only once; a second call throws.
        OutCallDesc call = outCalls.remove(requestId);
        if (call == null)
        {
            throw new RuntimeException("No response matched with requestId " + requestId +".");
        }
        try
        {
            // Taking the call's lock makes the fields written by responseReceived or
            // signalExceptionToAllWaiters visible here.
            call.lock.lock();
            if (call.exception != null)
            {
                throw call.exception;
            }
            return call.response;
        } finally {
            call.lock.unlock();
        }
    }
    
    public void responseReceived(ResponseRawBytes responseMsg)
    {
        OutCallDesc call = outCalls.get(responseMsg.getId());
        if ( call == null )
        {
            logger.log(Level.INFO, "The waiter for requestId {0} is unregistered, discard received response message.", responseMsg.getId());
            return;
        }        
        try
        {
            call.lock.lock();
            call.response = responseMsg;
            call.status = RESPONSE_STATUS_TYPE.RECEIVED_REPLY;
            // Only the sender of this request waits on this condition, so one signal is enough.
            call.condition.signal();
        } finally {
            call.lock.unlock();
        }        
    }
    
    /**
     * Does not block; it throws for an id that is not registered, including one already taken by
     * retrieveResponse.
     */
    public boolean isResponseArrived(int requestId)
    {
        OutCallDesc call = outCalls.get(requestId);
        if ( call == null )
        {
            throw new RuntimeException("No response matched with requestId " + requestId +".");
        }
        
        try
        {
            call.lock.lock();
            if (RESPONSE_STATUS_TYPE.RECEIVED_REPLY == call.status
                    || RESPONSE_STATUS_TYPE.EXCEPTION == call.status)
            {
                return true;
            }
            return false;
        } finally {
            call.lock.unlock();
        }
        
    }
    
    public RESPONSE_STATUS_TYPE waitForArrivedResponseOrBecomingReader(int requestId) throws Exception
    {
        OutCallDesc call = outCalls.get(requestId);
        
        if ( call == null )
        {
            throw new RuntimeException("No response matched with requestId " + requestId +".");
        }
        
        // A finished call returns here before any locking.
        if ( RESPONSE_STATUS_TYPE.RECEIVED_REPLY == call.status
                || RESPONSE_STATUS_TYPE.EXCEPTION == call.status)
        {
            return call.status;
        }
        
        // A reader is picked only while the connection reports that no thread is reading; the
        // room's monitor serializes this with wakeupReader.
        if (!connection.isReading())
        {
            synchronized(this)
            {
                boolean shouldRemoveFromMap = false;                
                try
                {
                    call.lock.lock();
                    // The first new call to find no reader active takes the role; its entry leaves
                    // the map in finally, so this call never reaches RECEIVED_REPLY.
                    if (!readerActive && RESPONSE_STATUS_TYPE.SENDING_REQUEST == call.status)
                    {
                        readerActive = true;
                        call.status = RESPONSE_STATUS_TYPE.TRY_READING;
                        shouldRemoveFromMap = true;
                        return call.status;
                    }
                    if ( RESPONSE_STATUS_TYPE.RECEIVED_REPLY == call.status
                            || RESPONSE_STATUS_TYPE.EXCEPTION == call.status)
                    {
                        return call.status;
                    }
                    
                    // Otherwise the call starts waiting and becomes the first candidate for
                    // wakeupReader.
                    if (RESPONSE_STATUS_TYPE.SENDING_REQUEST == call.status)
                    {
                        call.status = RESPONSE_STATUS_TYPE.WAITING_FOR_RPELY;
                        readerRequestId = call.requestId;
                    }
                } finally {
                    call.lock.unlock();
                    if (shouldRemoveFromMap)
                    {
                        outCalls.remove(requestId);
                    }
                }
            
            }
        }
        
        // Here the status can also be TRY_READING, set by wakeupReader, which is returned as it
        // is.
        if (RESPONSE_STATUS_TYPE.SENDING_REQUEST != call.status && RESPONSE_STATUS_TYPE.WAITING_FOR_RPELY != call.status)
        {
            return call.status;
        }
        
        // Example: the default 1,800,000 ms becomes 1,800,000,000,000 ns, the unit that awaitNanos
        // takes.
        long waitForResponseTimeout = responseWaitTime*1000*1000L;
        //milisecond to nanosecond
        
        boolean shouldRemoveFromMap = false;
        try
        {
            call.lock.lock();
            // Reached without the election block when the connection was already reading.
            if (RESPONSE_STATUS_TYPE.SENDING_REQUEST == call.status)
            {
                call.status = RESPONSE_STATUS_TYPE.WAITING_FOR_RPELY;
                readerRequestId = call.requestId;
            }
            // Ends when responseReceived sets RECEIVED_REPLY, wakeupReader sets TRY_READING, or a
            // timeout, interrupt or signalExceptionToAllWaiters sets EXCEPTION.
            while ( RESPONSE_STATUS_TYPE.WAITING_FOR_RPELY == call.status )
            {
                try {
                    // awaitNanos returns the time left, so spurious wakeups keep the original
                    // deadline and do not restart it.
                    waitForResponseTimeout = call.condition.awaitNanos(waitForResponseTimeout);
                    if (waitForResponseTimeout > 0)
                    {
                        continue;
                    }

                    // EXCEPTION is recorded first, so signalExceptionToAllWaiters will not
                    // overwrite this timeout.
                    call.status = RESPONSE_STATUS_TYPE.EXCEPTION;
                    call.exception = new Exception("Waiting for response of request with requestId "+ requestId + " times out.");
                    shouldRemoveFromMap = true;
                    throw call.exception;
                } catch (InterruptedException e){
                    // An interrupt ends the wait as a failed call, unless a reply or the reader's
                    // turn came first; the thread keeps its interrupt status.
                    Thread.currentThread().interrupt();
                    if (RESPONSE_STATUS_TYPE.WAITING_FOR_RPELY == call.status) {
                        call.status = RESPONSE_STATUS_TYPE.EXCEPTION;
                        call.exception = e;
                    }
                }
            }

            if ( RESPONSE_STATUS_TYPE.EXCEPTION == call.status )
            {
                shouldRemoveFromMap = true;
                throw call.exception;
            }

            //final:response received or becoming reader
            if (RESPONSE_STATUS_TYPE.TRY_READING == call.status)
            {
                shouldRemoveFromMap = true;
                return RESPONSE_STATUS_TYPE.TRY_READING;
            }

            // This entry stays in the map so that retrieveResponse can take the stored response.
            return RESPONSE_STATUS_TYPE.RECEIVED_REPLY;
        } finally {
            call.lock.unlock();
            if (shouldRemoveFromMap)
            {
                outCalls.remove(requestId);
            }
        }
    }
    
    /**
     * A call that already holds a response or exception keeps it, but every call is signalled;
     * entries stay in the map until their waiters remove them.
     */
    public void signalExceptionToAllWaiters(Exception ex)
    {
        synchronized(outCalls)
        {
            Iterator<OutCallDesc> itr = outCalls.values().iterator();
            while (itr.hasNext())
            {
                OutCallDesc call = itr.next();
                try
                {
                    call.lock.lock();
                    if (call.response == null && call.exception == null)
                    {
                        call.exception = ex;
                        call.status = RESPONSE_STATUS_TYPE.EXCEPTION;
                    }
                    call.condition.signal();
                } finally {
                    call.lock.unlock();
                }
            }
        } 
        
    }
    
    /**
     * Shares the room's monitor with reader election; if no call is waiting, readerActive is
     * cleared so the next call that finds the connection idle can become reader.
     */
    public synchronized void wakeupReader()
    {
        int wakeupKey = readerRequestId;
        OutCallDesc call = outCalls.get(wakeupKey);
        boolean wakeuped = false;
        if (call != null)
        {
            try
            {
                call.lock.lock();
                if (RESPONSE_STATUS_TYPE.WAITING_FOR_RPELY == call.status)
                {
                    call.status = RESPONSE_STATUS_TYPE.TRY_READING;
                    call.condition.signal();
                    wakeuped = true;
                }
            } finally {
                call.lock.unlock();
            }
        }
        
        if ( !wakeuped )
        {
            synchronized(outCalls)
            {
                // Map iteration order is arbitrary, so any waiting call may get the reader role
                // here.
                Iterator<OutCallDesc> itr = outCalls.values().iterator();
                while (itr.hasNext())
                {
                    call = itr.next();
                    try
                    {
                        call.lock.lock();
                        if (RESPONSE_STATUS_TYPE.WAITING_FOR_RPELY == call.status)
                        {
                            call.status = RESPONSE_STATUS_TYPE.TRY_READING;
                            call.condition.signal();
                            wakeuped = true;
                            break;
                        }
                    } finally {
                        call.lock.unlock();
                    }
                } 
                
                if (!wakeuped)
                {
                    readerActive =  false;
                }
            } 
        }
    }
    
    /**
     * State for one request, guarded by its own lock; status starts as SENDING_REQUEST and then
     * moves to waiting, reading, reply or exception.
     */
    private final  class OutCallDesc
    {
        int               requestId  = 0;
        Exception         exception  = null;
        ResponseRawBytes  response   = null;
        ReentrantLock     lock       = new ReentrantLock();
        Condition         condition  = lock.newCondition();
        RESPONSE_STATUS_TYPE status  = RESPONSE_STATUS_TYPE.SENDING_REQUEST;        
    }
}
