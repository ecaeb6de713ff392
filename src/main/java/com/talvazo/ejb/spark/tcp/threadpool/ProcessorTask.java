/*
 * Runs one request that has already been read and sends its response on the same connection.
 * ServerInvoker produces the response buffer. If marshalling fails, an InvocationResponse flagged
 * as an exception and carrying the error is serialized instead. If that also fails, the connection
 * is closed and nothing is sent. The buffer then goes either to the connection's writer thread or
 * straight to the connection, depending on a server-wide setting.
 */
package com.talvazo.ejb.spark.tcp.threadpool;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.tcp.EjbSparkTcpUtil;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.ejb.spark.tcp.RequestRawBytes;
import com.talvazo.ejb.spark.tcp.ServerInvoker;
import com.talvazo.ejb.spark.tcp.SparkTcpServerManager;
import com.talvazo.ejb.spark.tcp.transport.ServerSocketConnection;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessorTask implements Task
{
	private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

	private RequestRawBytes request;
	private ServerSocketConnection connection;

	public ProcessorTask(RequestRawBytes message, ServerSocketConnection conn)
	{
		this.request = message;
		connection = conn;
	}

	@Override
	public void execute()
	{
		final int id = request.getId();
		// The request's own buffer is what the failure path passes to serializeResponse.
		ByteBuffer buffer = request.getRawByte();
		try
		{
			final ServerInvoker invoker = new ServerInvoker();
			buffer = invoker.invoke(request);
		}
		catch (SparkMarshalException ex)
		{
			final InvocationResponse response = new InvocationResponse();
			response.isException(true);
			response.setResult(ex);
			try
			{
				buffer = EjbSparkTcpUtil.serializeResponse(id, response, request.getSerializationType(), buffer);
			}
			catch (SparkMarshalException ex1)
			{
				logger.log(Level.SEVERE, "Exception occurred while serializing response to client on connection " + connection.toString() + ", the request id is  " + id + ".", ex1);
				connection.close();
				return;
			}
		}

		// Delegate to the connection's writer thread if configured, otherwise write directly.
		if (SparkTcpServerManager.isWriterThreadPerConnection())
		{
			// The buffer is handed to the connection's writer thread, so this path has no
			// write-error handling here.
			connection.getWriterThread().addResponse(buffer);
		}
		else
		{
			try
			{
				connection.writeResponse(buffer);
			}
			catch (SparkCommunicationException ex)
			{
				logger.log(Level.SEVERE, "Exception occurred while serializing response to client on connection " + connection.toString() + ", the request id is  " + id + ".", ex);
				// If a direct write fails, the connection is closed, so the client sees a dropped
				// connection and no partial response is left.
				connection.close();
			}
		}
	}
}
