package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.protocol.SparkVersion;
import com.talvazo.ejb.spark.tcp.RequestRawBytes;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractServerConnection {
	
	private static final Logger logger = Logger
			.getLogger(LogCategory.EJB.getName());

	public void bootstrap() throws IOException {
	}
	
	/**NIO/BIO需要重写这个方法
	 * 
	 * 这个读请求头 返回：读完头是true 读取中还没完成是false 抛出异常有两种情况 超时 协议解析错误
	 * 
	 * @param buffer
	 * @throws SocketTimeoutException
	 * @throws SparkCommunicationException
	 */
	public abstract boolean readHeader(ByteBuffer buffer) throws SocketTimeoutException, SparkCommunicationException;
	
	/**NIO/BIO都用
	 * 
	 * 解析请求头 抛出异常是 协议解析错误
	 * @throws SparkCommunicationException
	 */
	public int[] parseHeader(ByteBuffer buffer) throws SparkCommunicationException {
		try {
			int[] idAndLength = null;
			// The header is read as five single-byte ASCII chars, one version byte, then two
			// big-endian ints. That makes 14 bytes, and the buffer must hold all of them or a
			// BufferUnderflowException escapes uncaught.
			String token = "" + (char) buffer.get() + (char) buffer.get()
					+ (char) buffer.get() + (char) buffer.get()
					+ (char) buffer.get();
			if (!token.equals("Spark")) {
				String msg = "The protocol in the package sent over wire is incorrect. "
						+ "The package header is not Spark but "
						+ token + ".";
				logger.log(Level.SEVERE, msg);
				throw new IOException(msg);
			}
			// The instance is thrown away. Only its construction, which consumes the version byte,
			// matters here.
			new SparkVersion(buffer.get());
			idAndLength = new int[2];
			idAndLength[0] = buffer.getInt();//requestID
			idAndLength[1] = buffer.getInt();//bodylen 
			// every request body holds at least its type byte
			if (idAndLength[1] <= 0) {
				throw new IOException("Invalid request body length " + idAndLength[1] + " in the package header.");
			}
			// The buffer is cleared only on success, so it can be reused for the next read. On
			// failure the connection is closed instead.
			buffer.clear();
			return idAndLength;
		} catch (IOException ioE) {
			SparkCommunicationException commEx = new SparkCommunicationException(
					ioE);
			// Any header parse error closes the connection before the exception is rethrown, so
			// callers must not reuse it.
			close();
			throw commEx;
		}
	}
	
	/**NIO/BIO需要重写这个方法
	 * 
	 * 这个读请求体 返回：读完体是true 读取中还没完成是false 抛出异常有两种情况 超时 协议解析错误
	 * requestID要带进来
	 * @param requestID
	 * @param requestLen
	 * @param buffer
	 * @throws SocketTimeoutException
	 * @throws SparkCommunicationException
	 */
	public abstract boolean readBody(int requestID, int requestLen, ByteBuffer buffer) throws SocketTimeoutException, SparkCommunicationException;
	
	/**NIO/BIO都用
	 * 解析请求体
	 * requestID要带进来
	 */
	public RequestRawBytes parseBody(int requestID, int requestLen, ByteBuffer byteBuffer) {
		/**
		 * 将requestId和对应的请求体封装成RequestRawBytes
		 */
		RequestRawBytes message = new RequestRawBytes(requestID,
				byteBuffer);
		// The body buffer is wrapped, not copied, so the caller must not refill it while the
		// message is still in use.
		return message;
	}
	
	/**NIO/BIO需要重写这个方法
	 * 
	 * 写给客户端
	 * 
	 * @param buffer
	 * @throws SparkCommunicationException
	 */
	public abstract void writeResponse(ByteBuffer buffer) throws SparkCommunicationException;
	
	/**NIO/BIO
	 */
	public abstract Socket getSocket();
	
	/**NIO/BIO
	 * 
	 * close
	 */
	public abstract void close();
	
}
