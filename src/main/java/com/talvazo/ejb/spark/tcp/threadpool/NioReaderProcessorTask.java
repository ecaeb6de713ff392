/*
 * Reads one length-framed request from a non-blocking connection and resumes across partial reads.
 * It keeps its progress in fields on the task, so one instance serves a connection across many
 * executions. If the header or body is incomplete, the bytes read so far are saved. The task then
 * reattaches itself to the selection key and hands the key back to the selector thread, which runs
 * it again when more data arrives. Once a full body is parsed, the task requeues itself before
 * dispatching. The next request on the connection can then be read by another worker while this
 * thread runs the invocation. The task must run on a WorkThreadImpl, because the buffer helpers
 * cast the current thread.
 */
package com.talvazo.ejb.spark.tcp.threadpool;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.protocol.BootstrapProtocol;
import com.talvazo.ejb.spark.tcp.EjbSparkTcpUtil;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.ejb.spark.tcp.RequestRawBytes;
import com.talvazo.ejb.spark.tcp.ServerInvoker;
import com.talvazo.ejb.spark.tcp.transport.NioServerSocketConnection;
import com.talvazo.ejb.spark.tcp.transport.SelectionKeyAttachment;
import com.talvazo.ejb.spark.tcp.transport.SelectorThread;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a request from an NIO connection and processes it.
 * 1. If the header or body is not completely read, the data read so far is saved
 *    and the selection key is registered with the selector again.
 * 2. Once a request is read, this task is added to the work queue again to read the next request,
 *    and the current request is invoked on the current thread.
 */
public class NioReaderProcessorTask extends SelectionKeyAttachment implements Task
{
	private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

	/**
	 * Read once from the selector thread, so it guards every INFO trace for the life of the task.
	 */
	private boolean debugEnabled;
	private WorkQueueImpl workQueue;
	private SelectorThread selectorThread;
	private SelectionKey selectionKey;
	private NioServerSocketConnection connection;

	/**
	 * Partial request bytes carried between executions. Null means nothing is pending;
	 * obtainBuffer consumes it and resets it to null.
	 */
	private ByteBuffer savedBuffer;
	/**
	 * When headerParsed is true, these hold the header already read, and the next execute goes
	 * straight to the body. The value -1 marks them unset.
	 */
	private int savedRequestId = -1;
	private int savedRequestLength = -1;
	private boolean headerParsed = false;

	public NioReaderProcessorTask(WorkQueueImpl workQueue, SelectorThread selector, SelectionKey key)
	{
		this.workQueue = workQueue;
		this.selectionKey = key;
		this.selectorThread = selector;
		this.connection = new NioServerSocketConnection(selector, key);
		this.debugEnabled = selector.isNioDebug();
	}

	@Override
	public void execute()
	{
		ByteBuffer buffer = obtainBuffer();

		int requestId;
		int requestLength;

		// 1. read header if not parsed yet
		if (!headerParsed)
		{
			try
			{
				if (!connection.readHeader(buffer))
				{
					if (debugEnabled)
					{
						logger.log(Level.INFO, "Read header incompletely, save buffer " + buffer.toString() + "@" + System.identityHashCode(buffer) + " and register to main selector again.");
					}

					// For incomplete read, save buffer and re-register the selection key
					saveBuffer(buffer);
					selectionKey.attach(this);
					selectorThread.registerKey(selectionKey);
					return;
				}

				int[] idAndLength = connection.parseHeader(buffer);
				requestId = idAndLength[0];
				requestLength = idAndLength[1];

				// The declared length is larger than the buffer, so a buffer of exactly that
				// length is allocated. For example, an 8192-byte buffer and a requestLength of
				// 20000 give a new 20000-byte buffer.
				if (requestLength > buffer.capacity())
				{
					buffer = ByteBuffer.allocate(requestLength);
					if (debugEnabled)
					{
						logger.log(Level.INFO, "Allocate a new buffer " + buffer.toString() + "@" + System.identityHashCode(buffer) + " for request with requestId:" + requestId + ", requestLength:" + requestLength + ".");
					}
				}
				if (debugEnabled)
				{
					logger.log(Level.INFO, "Read and parse header, requestId:" + requestId + ", requestLength:" + requestLength + " buffer:" + buffer.toString() + "@" + System.identityHashCode(buffer) + ".");
				}
			}
			catch (SparkCommunicationException sparkEx)
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.log(Level.FINE, "Exception occurred while reading request header on connection " + connection.toString() + ".", sparkEx);
				}

				// Simply close the connection, let client discover it
				connection.close();
				return;
			}
		}
		else
		{
			// Consume the saved header and reset it, so that the request after this one starts
			// with a fresh header read.
			headerParsed = false;
			requestId = savedRequestId;
			requestLength = savedRequestLength;
			savedRequestId = -1;
			savedRequestLength = -1;
			if (debugEnabled)
			{
				logger.log(Level.INFO, "Header is already parsed, requestId:" + requestId + ", requestLength:" + requestLength + " buffer:" + buffer.toString() + "@" + System.identityHashCode(buffer) + ".");
			}
		}

		RequestRawBytes messages;
		try
		{
			// 2. then read body
			if (!connection.readBody(requestId, requestLength, buffer))
			{
				if (debugEnabled)
				{
					logger.log(Level.INFO, "Read body incompletely, requestId: " + requestId + ", requestLength: " + requestLength + ", save buffer: " + buffer.toString() + "@" + System.identityHashCode(buffer) + " and register to main selector again.");
				}

				// For incomplete read, save buffer and re-register the selection key
				saveResumeState(requestId, requestLength, buffer);
				selectionKey.attach(this);
				selectorThread.registerKey(selectionKey);
				return;
			}

			messages = connection.parseBody(requestId, requestLength, buffer);
			if (debugEnabled)
			{
				logger.log(Level.INFO, "Read and parse body, requestId:" + requestId + ", requestLength:" + requestLength + " buffer:" + buffer.toString() + "@" + System.identityHashCode(buffer) + ".");
			}

			// 3. check if the request is to close connection
			if (messages.isClose())
			{
				if (debugEnabled)
				{
					logger.log(Level.INFO, "Client closed connection " + connection.toString() + ".");
				}
				connection.close();
				return;
			}

			// 4. check bootstrap request
			boolean bootstrap = messages.isBootstrap();
			if (bootstrap)
			{
				// For bootstrap purpose
				BootStrapProtocolProcessor protocolProcessor = new BootStrapProtocolProcessor(connection, messages);
				BootstrapProtocol protocol = protocolProcessor.process();
				if (protocol != BootstrapProtocol.Spark)
				{
					// Only a Spark bootstrap keeps this connection on this reader. A legacy
					// bootstrap has handed the socket to the legacy server, and an unknown
					// protocol throws and is caught below.
					return;
				}
			}

			// 5. add this task to the work queue again to read the next request
			workQueue.addTask(this);

			// if it is a bootstrap operation, no need to dispatch further,
			// otherwise, dispatch the request to ServerInvoker on current thread
			if (bootstrap)
			{
				// The bootstrap message carries no business call, and the task is already requeued
				// for the connection's next request.
				return;
			}
		}
		catch (SparkCommunicationException sparkEx)
		{
			logger.log(Level.SEVERE, "Exception occurred while reading request body on connection " + connection.toString() + ".", sparkEx);

			// Simply close the connection, let client discover it
			connection.close();
			return;
		}

		// 6. dispatch to regular ServerInvoker
		dispatchRequest(messages, buffer);
	}

	/**
	 * Returns the buffer to read into. Saved bytes are first flipped to read mode. If the thread's
	 * buffer is strictly larger, they are copied into it. Otherwise the saved buffer is reused,
	 * and setting position to limit and limit to capacity restores write mode after the saved
	 * bytes. Example: a 20000-byte saved buffer holding 12000 bytes becomes position 12000, limit
	 * 20000.
	 */
	private ByteBuffer obtainBuffer()
	{
		// Throws ClassCastException unless the task runs on a WorkThreadImpl.
		WorkThreadImpl workThread = (WorkThreadImpl) Thread.currentThread();
		ByteBuffer buffer = workThread.allocateBuffer();

		if (savedBuffer != null)
		{
			savedBuffer.flip();
			if (buffer.capacity() > savedBuffer.capacity())
			{
				buffer.put(savedBuffer);
				if (debugEnabled)
				{
					logger.log(Level.INFO, "Merge buffer from " + savedBuffer.toString() + "@" + System.identityHashCode(savedBuffer) + " to thread's cached buffer " + buffer.toString() + "@" + System.identityHashCode(savedBuffer) + ".");
				}
			}
			else
			{
				buffer = savedBuffer;
				buffer.position(buffer.limit()).limit(buffer.capacity());
				if (debugEnabled)
				{
					logger.log(Level.INFO, "Use previous saved buffer " + buffer.toString() + "@" + System.identityHashCode(buffer) + ".");
				}
			}
			// Cleared so the saved bytes are merged into only one read.
			savedBuffer = null;
		}
		else
		{
			if (debugEnabled)
			{
				logger.log(Level.INFO, "Use thread's cached buffer " + buffer.toString() + "@" + System.identityHashCode(buffer) + ".");
			}
		}

		return buffer;
	}

	/**
	 * A buffer that is not the thread's cached one belongs to this task, either saved earlier or
	 * freshly allocated, and is kept as is. The thread's cached buffer is reused for other work,
	 * so its bytes must be copied out.
	 */
	private void saveBuffer(ByteBuffer buffer)
	{
		WorkThreadImpl workThread = (WorkThreadImpl) Thread.currentThread();
		ByteBuffer threadCacheBuffer = workThread.getByteBuffer();
		if (buffer != threadCacheBuffer)
		{
			savedBuffer = buffer;
			if (debugEnabled)
			{
				logger.log(Level.INFO, "Save request data to buffer " + buffer.toString() + "@" + System.identityHashCode(buffer) + ".");
			}
		}
		else
		{
			// Position 0 means no bytes were read, so there is nothing to save and savedBuffer
			// stays null.
			if (buffer.position() == 0)
			{
				if (debugEnabled)
				{
					logger.log(Level.INFO, "No request data exists, no need to save buffer.");
				}
				return;
			}

			// Save data to a new allocated buffer if the read buffer is thread's cached buffer
			buffer.flip();
			// The copy is sized to exactly the bytes read. For example, 300 bytes read gives a
			// 300-byte buffer, which obtainBuffer later merges into a larger thread buffer.
			ByteBuffer toSaveBuffer = ByteBuffer.allocate(buffer.limit());
			toSaveBuffer.put(buffer);
			if (debugEnabled)
			{
				logger.log(Level.INFO, "Save request data from buffer " + buffer + "@" + System.identityHashCode(buffer) + " to buffer " + toSaveBuffer.toString() + "@" + System.identityHashCode(toSaveBuffer) + ".");
			}
			savedBuffer = toSaveBuffer;

		}
	}

	private void saveResumeState(int requestId, int requestLength, ByteBuffer buffer)
	{
		saveBuffer(buffer);
		headerParsed = true;
		savedRequestId = requestId;
		savedRequestLength = requestLength;
		if (debugEnabled)
		{
			logger.log(Level.INFO, "Save data with requestId: " + requestId + ", requestLength: " + requestLength + ".");
		}
	}

	/**
	 * The invoker returns the serialized response buffer. If marshalling fails, an exception
	 * response is serialized instead, and the request's buffer is passed to serializeResponse. If
	 * that serialization fails or the write fails, the connection is closed.
	 */
	private void dispatchRequest(RequestRawBytes message, ByteBuffer buffer)
	{
		try
		{
			if (debugEnabled)
			{
				logger.log(Level.INFO, "Process business invocation with requestId " + message.getId() + " on connection " + connection.toString() + ".");
			}
			final ServerInvoker invoker = new ServerInvoker();
			buffer = invoker.invoke(message);
		}
		catch (SparkMarshalException ex)
		{
			final InvocationResponse response = new InvocationResponse();
			response.isException(true);
			response.setResult(ex);

			try
			{
				buffer = EjbSparkTcpUtil.serializeResponse(message.getId(), response, message.getSerializationType(), buffer);
			}
			catch (SparkMarshalException ex1)
			{
				logger.log(Level.SEVERE, "Exception occurred while serializing response to client on connection " + connection.toString() + ", the request id is " + message.getId() + ".", ex1);

				// Simply close the connection, let client discover it
				connection.close();
				return;
			}
		}

		try
		{
			if (debugEnabled)
			{
				logger.log(Level.INFO, "Write response for requestId " + message.getId() + " on connection " + connection.toString() + " with buffer "+buffer.toString()+"@"+System.identityHashCode(buffer)+".");
			}
			connection.writeResponse(buffer);
		}
		catch (SparkCommunicationException ex)
		{
			logger.log(Level.SEVERE, "Exception occurred while serializing response to client on connection " + connection.toString() + ", the request id is " + message.getId() + ".", ex);
			connection.close();
		}
	}
}
