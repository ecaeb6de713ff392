/*
 * Serves one request per run on a server socket connection. It reads and parses a framed header
 * and body into the work thread's cached buffer, hands the parsed message to a ServerInvoker, and
 * writes the serialized response either directly or through the connection's writer thread. After
 * reading a body, the task puts itself back on the PreSelector or the WorkQueueImpl before
 * invoking. This lets another work thread pick up the next request on the same connection while
 * this one is still processing. Read failures close the connection, while a header timeout only
 * re-registers the task.
 */
package com.talvazo.ejb.spark.tcp.threadpool;

import com.talvazo.ejb.spark.EjbSparkUtil;
import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.protocol.BootstrapProtocol;
import com.talvazo.ejb.spark.tcp.EjbSparkTcpUtil;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.ejb.spark.tcp.RequestRawBytes;
import com.talvazo.ejb.spark.tcp.ServerInvoker;
import com.talvazo.ejb.spark.tcp.SparkTcpServerManager;
import com.talvazo.ejb.spark.tcp.transport.ServerSocketConnection;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReaderProcessorTask implements Task {
    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());
    /**
     * The queue this task re-adds itself to; its tooBusy check also decides between the queue and
     * the PreSelector.
     */
    private WorkQueueImpl workQueue;
    private ServerSocketConnection connection;
    /**
     * Optional; when null, every re-registration goes straight to the work queue.
     */
    private PreSelector preSelector;
    private final ServerInvoker serverInvoker = new ServerInvoker();
    

    public ReaderProcessorTask(ServerSocketConnection conn, WorkQueueImpl workQueue) {
        this.workQueue = workQueue;
        this.connection = conn;
    }
    
    
    public PreSelector getPreSelector() {
        return preSelector;
    }

    public void setPreSelector(PreSelector preSelector) {
        this.preSelector = preSelector;
    }

    public ServerSocketConnection getConn() {
        return connection;
    }
    @Override
    public void execute() {
        RequestRawBytes message = null;
        // The cast requires execute to run on a WorkThreadImpl. Its cached buffer is reused across
        // requests, which is why the response may later be copied out of it.
        WorkThreadImpl workThread = (WorkThreadImpl) Thread.currentThread();
        
		ByteBuffer byteBuffer = workThread.allocateBuffer();
        
        int requestId = 0;
        int requestLength = 0;
        
		try {
			connection.readHeader(byteBuffer);
			
			int[] idAndLength = connection.parseHeader(byteBuffer);
			
			requestId = idAndLength[0];
			// idAndLength holds the request id at index 0 and the body length at index 1.
			requestLength = idAndLength[1];
			
			// check to see if the buffer is large enough to hold the request
			if (requestLength > byteBuffer.capacity()) {
				// A request longer than the cached buffer gets a one-off heap buffer of exactly
				// requestLength bytes, e.g. a 20000-byte body with the default 8192-byte cache;
				// the thread's cached buffer itself is left unchanged.
				byteBuffer = ByteBuffer.allocate(requestLength);
			}
		} catch (SparkCommunicationException ioE) {
		    if (logger.isLoggable(Level.FINE)) {
		    	//连接除了超时之外的异常都关闭
		    	logger.log(Level.FINE,"Exception occurred while reading request header on connection " 
		    			+ connection.toString() + ".",ioE);
		    }
		    //在读取请求头出现SparkCommunicationException时，也将服务端本地的socket连接关闭
		    connection.close();
		    return;
		} catch (SocketTimeoutException soEx) {
			if (logger.isLoggable(Level.FINE)) {
		    	logger.log(Level.FINE,"SocketTimeoutException occurred while reading request header on connection " 
		    			+ connection.toString() + ".",soEx);
		    }
			//reregister the task
			if (preSelector != null) {
                // No header bytes arrived in time, so the connection stays open and the task is
                // handed back to wait for data instead of being closed.
                preSelector.registerTask(this);
            } else {
                workQueue.addTask(this);
            }
			return;
		}
		
		
		try {
			connection.readBody(requestId, requestLength, byteBuffer);
			message = connection.parseBody(requestId, requestLength, byteBuffer);
			if (message.isClose()) {
				connection.close();
				return;
			}
			// Bootstrap messages are answered by BootStrapProtocolProcessor rather than the
			// invoker; any protocol other than Spark returns here without re-registering the task.
			boolean bootstrap = message.isBootstrap();
			if (bootstrap) {
				BootStrapProtocolProcessor protocolProcessor = new BootStrapProtocolProcessor(
						connection, message);
				BootstrapProtocol protocol = protocolProcessor.process();
				if (protocol != BootstrapProtocol.Spark)
					return;
			}

			// Re-registering before the invocation lets another thread read the connection's next
			// request concurrently. When the pool reports itself busy and a PreSelector exists,
			// the task waits there for data instead of occupying a queue slot.
			if (preSelector != null && workQueue.tooBusy()) {
			    preSelector.registerTask(this);
			} else {
			    //re-register ourself to the work queue for processing the next request
                workQueue.addTask(this);
			}

			// A successful Spark bootstrap has no invocation to run, so the thread stops after
			// re-registering.
			if (bootstrap) {
			    return;
            }
		} catch (SparkCommunicationException ioE) {
			logger.log(Level.SEVERE,"Exception occurred while reading request on connection " + connection.toString() + ".",ioE);
			connection.close();
			return;
		} catch (SocketTimeoutException soEx){
			logger.log(Level.SEVERE,"SocketTimeoutException occurred while reading request body on connection " + connection.toString() + ".");
			//读取请求体时超时，将socket关闭
			connection.close();
			return;
		}
        // Marks the start of processing for the request alarm monitor, so time spent reading the
        // request is not counted.
        if (Thread.currentThread() instanceof WorkThreadImpl){
            ((WorkThreadImpl)Thread.currentThread()).setStartTime(System.currentTimeMillis());
        }
		int id = message.getId();
		//具体的协议处理
		try {
			byteBuffer = serverInvoker.invoke(message);
		} catch (SparkMarshalException ex) {
			// A marshalling failure is sent back to the client as an exception response carrying
			// the same request id.
			InvocationResponse response = new InvocationResponse();
			response.isException(true);
			response.setResult(ex);
			try {
				byteBuffer = EjbSparkTcpUtil.serializeResponse(id, response,
						message.getSerializationType(), byteBuffer);
			} catch (SparkMarshalException ex1) {
				logger.log(Level.SEVERE, "Exception occurred while serializing response to client on connection " +
						connection.toString() + ", the request id is " + id + ".",ex1);
				connection.close();
				return;
			}
		}
		//进入写出数据阶段：
		if (SparkTcpServerManager.isWriterThreadPerConnection()) {
		    // Only the thread's cached buffer is copied; any other buffer returned by the invoker
		    // or serializer is handed to the writer as is.
		    if (byteBuffer == workThread.getByteBuffer()) {
		        //decouples the response buffer from the work thread buffer
		        ByteBuffer copyBuffer = ByteBuffer.allocate(byteBuffer.limit());
                copyBuffer.put(byteBuffer);
                copyBuffer.flip();
                byteBuffer = copyBuffer;
		    }
		    //A new buffer is needed for sending the response because this
			//work thread is going to be released soon, and the same buffer would
			//be allocated to another request in another connection, which would
			//corrupt the response
		    connection.getWriterThread().addResponse(byteBuffer);
		} else {
	        try {
				// Without a writer thread, the work thread writes the response itself and stays
				// busy until the write completes or fails.
				connection.writeResponse(byteBuffer);
			} catch (SparkCommunicationException ex) {
                logger.log(Level.SEVERE, "Exception occurred while serializing response to client on connection "
                        + connection.toString() + ", the request id is " + id + ".", ex);
                connection.close();
            }
		}
    }

    /**
     * Reports whether the socket has unread bytes; a failing check closes the connection before
     * rethrowing.
     */
    public boolean hasArrivedData() throws IOException {
        try {
            return connection.available() > 0;
        } catch (IOException ioEx) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception occurred while reading request header on connection " + connection.toString() + ".", ioEx);
            }
            //在检查可读数据出现IOException时，也将服务端本地的socket连接关闭
            connection.close();
            throw ioEx;
        }
    }
    
    /**
     * Probes the connection by writing a server heartbeat packet. Any SparkCommunicationException
     * closes the connection and is not rethrown; only the log level differs, SEVERE for a timeout
     * cause and FINE otherwise.
     */
    public void checkConnAlive() throws IOException{
    	try {
    		ByteBuffer heartBeatPacket = EjbSparkUtil.getServerHeartBeatPacket();
			connection.writeResponse(heartBeatPacket);
		} catch (SparkCommunicationException ex) {
			Throwable th = ex.getCause();
			//如果此异常是由超时引起的，关闭该连接
			if(th instanceof SocketTimeoutException){
				logger.log(Level.SEVERE, "Timeout to send heart beat packet on connection " + 
						connection.toString() + ", close it!",ex);
			}
			else {
				if(logger.isLoggable(Level.FINE))
					logger.log(Level.FINE, "The connection " + 
							connection.toString() + "closed by peer!",ex);
			}
			connection.close();
		}
    	
    }
    
}
