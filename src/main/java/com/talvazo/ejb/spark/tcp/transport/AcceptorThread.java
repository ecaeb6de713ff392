/*
 * Listens on a TCP port and hands each accepted socket to the request-reading machinery. run calls
 * startEndpoint, which binds the server socket through initEndpoint if needed and then, holding
 * lock, calls acceptAndDispatch until running turns false. Each accepted socket gets the
 * configured options and is wrapped in a ServerSocketConnection. That connection goes either to
 * its own ReaderThread or, as a ReaderProcessorTask, to the shared work queue or the PreSelector,
 * and may also get a WriterThread. stopEndpoint clears running and closes the server socket, then
 * terminates the listed reader and writer threads once the accept loop has let go of lock.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.tcp.SparkTcpServerManager;
import com.talvazo.ejb.spark.tcp.threadpool.PreSelector;
import com.talvazo.ejb.spark.tcp.threadpool.ReaderProcessorTask;
import com.talvazo.ejb.spark.tcp.threadpool.WorkQueueImpl;
import com.talvazo.ejb.spark.tcp.threadpool.WorkThreadImpl;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AcceptorThread extends Thread {
	private static final Logger logger = Logger
			.getLogger(LogCategory.EJB.getName());

	/**
	 * Read once at class load from the os.name property; it only sets the default of reuseAddress.
	 */
	static final boolean onWindows = System.getProperty("os.name")
			.contains("Windows");
	/**
	 * Monitor held by startEndpoint for the whole accept loop, so the thread cleanup in
	 * stopEndpoint runs only after that loop has ended.
	 */
	protected final Object[] lock = new Object[0];
	/**
	 * Milliseconds; the accept timeout of the server socket and, when above zero, SO_TIMEOUT of
	 * each accepted socket. A timed-out accept returns to the loop, so running is checked again at
	 * least this often.
	 */
	protected int serverTimeout = 5000;
	protected InetAddress inet; /* Optional address for the server socket. */
	protected int port; /* Port in use. */
	protected ServerSocket serverSocket;

	/**
	 * initialized tells startEndpoint whether the socket is already bound; resetEndpoint clears it
	 * together with running.
	 */
	protected boolean initialized = false;
	protected boolean running = false;
	
	/**
	 * Use SO_REUSEADDR on the server socket (off on Windows).
	 */
	protected boolean reuseAddress = !onWindows;
	protected int ssBackLog = 4096;
	/**
	 * Applied only when above zero, so -1 leaves the platform default; tcpNoDelay below is
	 * likewise applied only when true.
	 */
	protected int linger = -1;
	protected boolean tcpNoDelay = true;

	/**
	 * Size of the socket receive buffer
	 */
	protected int receiveBufferSize = 0;
	/**
	 * Size of the socket send buffer
	 */
	protected int sendBufferSize = 0;

	protected WorkQueueImpl workQueue;

	/**
	 * Every access here to either list synchronizes on the list itself, since removeReaderThread
	 * and removeWriterThread can run on other threads.
	 */
	private final ArrayList<ReaderThread> readerThreads = new ArrayList<ReaderThread>();
	
	private final ArrayList<WriterThread> writerThreads = new ArrayList<WriterThread>();
	
	/**
	 * Created by initEndpoint only when PreSelector.enabled; otherwise it stays null, and every
	 * use checks for that.
	 */
	private PreSelector preSelector = null;
	
	/**
	 * Throttle for the too-busy warning: it is logged the first time, then again only when the
	 * load reaches a higher multiple of the thread limit than seen before.
	 */
	private boolean warnedTooBusy = false;
	
	private int maxBusyTimes = 0;

	public AcceptorThread() {
		// Runs in the same thread group as the pool's worker threads.
		super(WorkThreadImpl.threadGroup, "Spark-Acceptor");
	}

	public AcceptorThread(ThreadGroup group, String name) {
		super(WorkThreadImpl.threadGroup, name);
	}

	public void setInet(InetAddress inet) {
		this.inet = inet;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getServerTimeout() {
		return serverTimeout;
	}

	public void setServerTimeout(int serverTimeout) {
		this.serverTimeout = serverTimeout;
	}

	public int getLinger() {
		return linger;
	}

	public void setLinger(int linger) {
		this.linger = linger;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getSsBackLog() {
		return ssBackLog;
	}

	public void setSsBackLog(int ssBackLog) {
		this.ssBackLog = ssBackLog;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	/**
	 * Must complete before accepting: it fetches the work queue, binds to inet or, when inet is
	 * null, to every local address, and sets the accept timeout. acceptAndDispatch calls it again
	 * to rebuild the socket after an IO error.
	 */
	public void initEndpoint() throws IOException {
		workQueue = SparkTcpServerManager.getWorkQueue();
		serverSocket = new ServerSocket();
		// Set before bind, because SO_REUSEADDR only affects a bind that has not yet happened.
		serverSocket.setReuseAddress(reuseAddress);
		if (inet == null) {
			serverSocket.bind(new InetSocketAddress(port), ssBackLog);
		} else {
			serverSocket
					.bind(new InetSocketAddress(inet, port), ssBackLog);
		}
		serverSocket.setSoTimeout(serverTimeout);
		
		if(PreSelector.enabled){
		   preSelector=new PreSelector(workQueue);
		   // The PreSelector runs as a task on the same work queue.
		   workQueue.addTask(preSelector);
		}
		
		initialized = true;

		/**
		 * 显示监听器的信息
		 * 
		 */
		if (logger.isLoggable(Level.FINE)) {
			logger.log(
					Level.FINE,
					"Spark-listener config: [Endpoint Type: BIO,"
							+ "ListenerAddress: {0},ListenerPort: {1},"
							+ "SoTimeout: {2},ReceiveBufferSize: {3},"
							+ "SendBufferSize: {4},TcpNoDelay: {5}].",
					new Object[] { (inet == null) ? "0.0.0.0" : inet, port,
							serverTimeout, receiveBufferSize, sendBufferSize,
							tcpNoDelay });
		}
	}

	/**
	 * One pass of the accept loop: waits in accept for at most serverTimeout ms, then dispatches
	 * the new connection. IO failures are handled here so the loop in startEndpoint keeps going
	 * while running is true.
	 */
	void acceptAndDispatch() {
		try {
			Socket socket = serverSocket.accept();
			setSocketOptions(socket);
			// Shutdown may have begun while accept was waiting; the wake-up connection made by
			// closeServerSocket ends up here and is not dispatched.
			if (!running) {
				return;
			}
			
			// Get a connection object for the socket
			final ServerSocketConnection conn = new ServerSocketConnection(socket);
			
			if(SparkTcpServerManager.isReaderThreadPerConnection()) {
				startReaderThread(conn);
			}else {
				ReaderProcessorTask readProTask = new ReaderProcessorTask(
						conn, workQueue);
				if(this.preSelector!=null){
					readProTask.setPreSelector(this.preSelector);
				}
				// When the queue is too busy, the task goes to the PreSelector if there is one,
				// otherwise still to the queue. clientConns then counts the queue's works plus the
				// PreSelector's tasks.
				if (workQueue.tooBusy()) {
					int clientConns=workQueue.totalWorks();
                    if(this.preSelector!=null){
                        this.preSelector.registerTask(readProTask);
                        clientConns+=this.preSelector.size();
                    }else{
                        workQueue.addTask(readProTask);
                    }
                    if (clientConns >= workQueue.getMaxThreads()) {
                    	// Example: 450 connections with 200 max threads gives times 2, so the
                    	// warning is logged if none was logged yet or the highest ratio so far was
                    	// 1.
                    	int times = clientConns / workQueue.getMaxThreads();
						if (!warnedTooBusy || (times > maxBusyTimes)) {
							warnedTooBusy = true;
							maxBusyTimes = Math.max(maxBusyTimes, times);
							logger.log(
									Level.WARNING,
									"Too many client connections in blocking io"
											+ " model, more than "
											+ "{0} incoming connections, "
											+ "the max thread config of thread pool"
											+ " is {1}!",
									new Object[] { clientConns,
											workQueue.getMaxThreads() });
						}
					} else if (warnedTooBusy) {
						// Load has dropped below the thread limit after a warning: reset the
						// throttle and log the recovery once.
						warnedTooBusy = false;
						maxBusyTimes = 0;
						logger.log(
								Level.INFO,
								"Incoming client connections decrease to "
										+ "normal level, the total count of client "
										+ "connetion is {0}.",
								new Object[] { clientConns });
					}
                }else{
                    workQueue.addTask(readProTask);
                }
			}
			if (SparkTcpServerManager.isWriterThreadPerConnection()) {
				startWriterThread(conn);
			}
		} catch (InterruptedIOException | AccessControlException x) {
			
		} catch (IOException x) {
			// An accept timeout is an InterruptedIOException and is ignored above, so only other
			// IO errors get here.
			if (!running) {
				return;
			}
			// Any other IO error rebuilds the server socket, unless shutdown is under way; the loop
			// of startEndpoint goes on with the new one, or ends if it cannot be bound.
			resetEndpoint();
			// Needed because resetEndpoint has just cleared running; without it the loop would
			// exit even if the rebuild succeeds.
			running = true;
			try {
				initEndpoint();
			} catch (IOException ex) {
				logger.log(Level.SEVERE, "Exception occurred while creating the server socket.", ex);
				running = false;
			}
		}
	}

	/**
	 * Each option has its own try block, so a rejected option is logged at FINE and the rest are
	 * still applied.
	 */
	protected void setSocketOptions(Socket socket) {
		try {
			// Set socket options: linger, no delay, buffer sizes, timeout
			if (linger > 0) {
				socket.setSoLinger(true, linger);
			}

		} catch (SocketException ex) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,
						"Exception occurred while setting the SoLinger"
								+ " for socket.", ex);
			}
		}
		try {
			if (tcpNoDelay) {
				socket.setTcpNoDelay(tcpNoDelay);
			}
		} catch (SocketException ex) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,
						"Exception occurred while setting the TcpNoDelay"
								+ " for socket.", ex);
			}
		}
		try {
			if (receiveBufferSize > 0) {
				socket.setReceiveBufferSize(receiveBufferSize);
			}
		} catch (SocketException ex) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,
						"Exception occurred while setting the ReceiveBufferSize"
								+ " for socket.", ex);
			}
		}
		try {
			if (sendBufferSize > 0) {
				socket.setSendBufferSize(sendBufferSize);
			}
		} catch (SocketException ex) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,
						"Exception occurred while setting the SendBufferSize"
								+ " for socket.", ex);
			}
		}

		try {
			if (serverTimeout > 0) {
				socket.setSoTimeout(serverTimeout);
			}
		} catch (SocketException ex) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,
						"Exception occurred while setting the SoTimeout"
								+ " for socket.", ex);
			}
		}
	}

	/**
	 * Runs on the acceptor thread via run and returns only when running turns false or the first
	 * bind fails.
	 */
	public void startEndpoint() {

		running = true;

		if (!initialized) {
			try {
				initEndpoint();
			} catch (IOException ex) {
				logger.log(
						Level.SEVERE,
						"Exception occurred while creating the server socket.",
						ex);
				return;
			}
		}
		synchronized (lock) {
			while (running) {
				acceptAndDispatch();
			}
		}
	}

	/**
	 * resetEndpoint acts only while running is true; the cleanup below then waits for lock, which
	 * the accept loop releases once its current accept returns.
	 */
	public void stopEndpoint() {
		resetEndpoint();
		synchronized (lock) {
			// copies, taken under the lists' own monitors: terminating a thread removes it from the
			// list (removeReaderThread/removeWriterThread)
			Iterator<ReaderThread> readIterator;
			// Iterating a copy keeps concurrent removals from the original list out of this loop;
			// remove() below drops entries only from the copy.
			synchronized (readerThreads) { readIterator = new ArrayList<ReaderThread>(readerThreads).iterator(); }
			while (readIterator.hasNext()) {
				ReaderThread readerThread = readIterator.next();
				readerThread.terminate();
				readerThread.interrupt();
				readIterator.remove();
			}
			Iterator<WriterThread> writerIterator;
			synchronized (writerThreads) { writerIterator = new ArrayList<WriterThread>(writerThreads).iterator(); }
			while (writerIterator.hasNext()) {
				WriterThread writerThread = writerIterator.next();
				writerThread.terminate();
				writerThread.interrupt();
				writerIterator.remove();
			}
			// The real lists are emptied here, since the loops above worked only on copies.
			synchronized (readerThreads) { readerThreads.clear(); }
			synchronized (writerThreads) { writerThreads.clear(); }
			
			if(this.preSelector!=null)
				this.preSelector.destroy();
			
		}
	}

	/**
	 * Idempotent: once running is false, later calls return at once.
	 */
	private void resetEndpoint() {
		if (!running) {
			return;
		}

		running = false;
		initialized = false;

		closeServerSocket();
	}

	/**
	 * 关闭serverSocket
	 */
	private void closeServerSocket() {
		Socket s = null;
		try {
			/**
			 * Connect to the listener port to unblock the pending accept.
			 */
			if (inet == null) {
				// Connecting to the port wakes a thread waiting in accept so it sees running is
				// false; with no bind address the connection goes to loopback.
				s = new Socket("127.0.0.1", port);
			} else {
				s = new Socket(inet, port);
				// Linger zero makes close drop the connection at once instead of waiting for
				// unsent data.
				s.setSoLinger(true, 0);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception occurred while trying to unlock accept on "
							+ port + ".", e);
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}

		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception occurred while closing the socket.", e);
		}

		// Nulled so that a later call skips closing the server socket.
		serverSocket = null;
	}

	@Override
	public void run() {
		
		try {
            startEndpoint();
        } catch (Exception ex) {
        	logger.log(Level.SEVERE,"Failed to start up the spark server.",ex);
        }
	}

	/**
	 * Listed before it starts, so stopEndpoint can reach the thread as soon as it runs.
	 */
	private ReaderThread startReaderThread(ServerSocketConnection conn) {
		ReaderThread readerThread = new ReaderThread(conn, workQueue);
		synchronized (readerThreads) {
			readerThreads.add(readerThread);
		}
		readerThread.setAcceptor(this);
		readerThread.start();
		return readerThread;
	}
	
	/**
	 * Matches by identity and removes every matching entry.
	 */
	public void removeReaderThread(ReaderThread reader) {
		synchronized (readerThreads) {
			Iterator<ReaderThread> iterator = readerThreads.iterator();
			while (iterator.hasNext()) {
				ReaderThread thread = iterator.next();
				if (thread == reader) {
					iterator.remove();
				}
			}
		}
	}
	
	private WriterThread startWriterThread(
			ServerSocketConnection conn) {
		WriterThread writerThread = new WriterThread(conn);
		synchronized (writerThreads) {
			writerThreads.add(writerThread);
		}
		writerThread.setAcceptor(this);
		writerThread.start();
		return writerThread;
	}
	
	public void removeWriterThread(WriterThread writer) {
		synchronized (writerThreads) {
			Iterator<WriterThread> iterator = writerThreads.iterator();
			while (iterator.hasNext()) {
				WriterThread thread = iterator.next();
				if (thread == writer) {
					iterator.remove();
				}
			}
		}
	}
}
