/*
 * Serves Spark TCP connections with non-blocking IO: one thread owns a Selector, accepts
 * connections, and when a channel becomes readable turns OP_READ off and queues a
 * NioReaderProcessorTask on the shared work queue. registerKey, which may run on other threads,
 * queues a key and wakes the selector. Before each select, resetEndpoint turns OP_READ back on for
 * queued keys and refreshes their SelectionKeyAttachment. Each pass also flushes cancelled keys,
 * may replace a spinning selector on Linux, and closes connections idle past the timeout.
 * startEndpoint holds lock for the whole loop and closes every resource after stopEndpoint clears
 * running and wakes the selector.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.config.SparkTcpNioEndpoint;
import com.talvazo.ejb.spark.tcp.SparkTcpServerManager;
import com.talvazo.ejb.spark.tcp.threadpool.NioReaderProcessorTask;
import com.talvazo.ejb.spark.tcp.threadpool.WorkThreadImpl;
import com.talvazo.enterprise.appserver.common.util.OSUtils;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectorThread extends AcceptorThread {

    private static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    private ServerSocketChannel serverSocketChannel;

    private Selector selector;

    private TempSelectorFactory tempSelectorFactory;

    /**
     * In milliseconds. configSelectorThread reads this setting in seconds and multiplies it by
     * 1000.
     */
    public static final int SELECTOR_TIMEOUT = 20000; // 20 seconds

    public static final int CONN_IDLE_TIMEOUT = 20 * 60 * 1000; // 20 minutes

    public static final int WRITE_SPIN_COUNT = 16;

    public static final int READ_SPIN_COUNT = 4;

    public static final int SPIN_SLEEP_MILLIS = 1;

    private int selectorTimeout = SELECTOR_TIMEOUT;

    /**
     * The write spin count, read spin count and spin sleep are only stored, configured and
     * returned by getters in this class.
     */
    private int writeSpinCount = WRITE_SPIN_COUNT;

    private int readSpinCount = READ_SPIN_COUNT;

    private int spinSleepMillis = SPIN_SLEEP_MILLIS;

    /**
     * Written by registerKey from any thread and drained only by resetEndpoint on the selector
     * thread.
     */
    private ConcurrentLinkedQueue<SelectionKey> pendingKeys = new ConcurrentLinkedQueue<SelectionKey>();

    /**
     * Coalesces wakeups: only the first registerKey after the flag is cleared calls wakeup. For
     * example, ten registrations during one select cause a single wakeup.
     */
    private AtomicBoolean wakeupPending = new AtomicBoolean();

    /**
     * Raised by keyCancelled and read and reset by cleanupCancelledKeys.
     */
    private volatile int cancelledKeyCount = 0;

    private long spinStartTime;

    /**
     * Counts consecutive selects that return no ready keys. Used only by countSpins and
     * resetSpinCount on the selector thread.
     */
    private int spinCount;

    // Enables the spinning-select workaround on Linux, except on JDK 1.7.
    final static boolean linuxNioFix = System.getProperty("os.name").equalsIgnoreCase("linux")
            && !System.getProperty("java.version").startsWith("1.7");

    /**
     * Keep-alive connection idle timeout.
     */
    private int connIdleTimeout = CONN_IDLE_TIMEOUT;

    /**
     * Next keep-alive connection check.
     */
    private long nextKeepAliveCheck = 0;

    /**
     * When true, each register, accept, read and close is logged at INFO. It is set from a system
     * property in configSelectorThread.
     */
    private boolean nioDebug = false;


    public SelectorThread() {
        super(WorkThreadImpl.threadGroup, "Spark-Selector");
    }


    @Override
    public void initEndpoint() throws IOException {
        // The work queue is refreshed on every call, even when the endpoint is already
        // initialized.
        workQueue = SparkTcpServerManager.getWorkQueue();

        if (this.initialized) {
            return;
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Initialize Spark endpoint using non-blocking IO.");
        }

        serverSocketChannel = ServerSocketChannel.open();
        selector = Selector.open();
        serverSocket = serverSocketChannel.socket();
        // reuseAddress, inet, port and ssBackLog are inherited settings. A null inet binds the
        // wildcard address.
        serverSocket.setReuseAddress(reuseAddress);
        if (inet == null) {
            serverSocket.bind(new InetSocketAddress(port), ssBackLog);
        } else {
            serverSocket.bind(new InetSocketAddress(inet, port), ssBackLog);
        }
        // The channel must be non-blocking before register, or register throws
        // IllegalBlockingModeException.
        serverSocketChannel.configureBlocking(false);
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

        tempSelectorFactory = TempSelectorFactory.create(SparkTcpServerManager.getSparkNioEndpointBean());

        // The flag makes repeated calls return early until stopEndpoint clears it.
        this.initialized = true;

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Spark-listener config: [Endpoint Type: NIO,ListenerAddress: {0},ListenerPort: {1},SoTimeout: {2},ReceiveBufferSize: {3},"
                    + "SendBufferSize: {4},TcpNoDelay: {5}].",
                    new Object[] { inet == null ? "0.0.0.0" : inet, port, serverTimeout, receiveBufferSize, sendBufferSize, tcpNoDelay });
        }

    }

    @Override
    public void startEndpoint() {
        // Set before initialization so that a stopEndpoint arriving during init is not ignored by
        // its running check.
        running = true;

        if (!initialized) {
            try {
                initEndpoint();
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "Exception occurred while creating the server socket.", ex);
                return;
            }
        }

        // The lock is held for the loop's lifetime and through closeAllResources.
        synchronized (lock) {
            // Ends when stopEndpoint clears running or the selector is no longer open.
            while (running && selector.isOpen()) {
                selectAndDispatch();
            }
            closeAllResources();
        }
    }

    /**
     * Register a channel to the selector thread
     */
    public void registerKey(SelectionKey key) {

        if (key == null) {
            return;
        }

        if (this.nioDebug) {
            logger.log(Level.INFO, "Register OP_READ for SocketChannel " + key.channel() + ".");
        }

        // The key is queued before the wakeup, so the pass that follows the woken select is able
        // to drain it.
        pendingKeys.add(key);
        if ((wakeupPending.compareAndSet(false, true))) {
            selector.wakeup();
        }
    }

    /**
     * This method is invoked when a key is cancelled. Cancelled keys aren't cleaned up until a select is invoked, so force a periodic call.
     */
    public void keyCancelled() {
        cancelledKeyCount++;
    }

    /**
     * Reset the endpoint between select calls.
     */
    private void resetEndpoint() {
        // The size is taken once so that keys added during the drain wait for the next pass, which
        // keeps the loop bounded.
        int size = pendingKeys.size();
        for (int i = 0; i < size; i++) {
            SelectionKey selectionKey = pendingKeys.poll();
            // A key of a selector that reopenSelector replaced goes on as the channel's key on the
            // current one, with what was attached to it since.
            SelectionKey currentKey = selectionKey.channel().keyFor(selector);
            if (currentKey != null && currentKey != selectionKey) {
                currentKey.attach(selectionKey.attachment());
                selectionKey = currentKey;
            }
            // A key whose channel was closed or cancelled meanwhile is closed instead of re-armed.
            if (!selectionKey.isValid()) {
                closeKey(selectionKey);
                continue;
            }
            // OR keeps any other interest bits while re-enabling reads that handleRead turned off.
            selectionKey.interestOps(selectionKey.interestOps() | SelectionKey.OP_READ);
            Object attachment = selectionKey.attachment();
            if (attachment != null && attachment instanceof SelectionKeyAttachment) {
                SelectionKeyAttachment sAttachment = (SelectionKeyAttachment) attachment;
                // Restarts the idle clock, and clearing the processing flag makes the connection a
                // candidate for idle close again.
                sAttachment.access();
                sAttachment.setChannelProcessing(false);
            }
        }
    }

    /**
     * Accept incoming connection and handle requests.
     */
    private void selectAndDispatch() {
        SelectionKey key = null;
        try {
            int selectionState = 0;

            // Cleanup cancelled keys
            cleanupCancelledKeys();

            // Reset endpoint before select a new set of keys.
            resetEndpoint();

            // select blocking.
            try {
                // Cleared just before select, so a registration during the blocking select calls
                // wakeup again and is not left waiting for the timeout.
                wakeupPending.set(false);
                // Returns on ready keys, on a wakeup, or after selectorTimeout milliseconds. The
                // result is the number of keys whose ready set changed.
                selectionState = this.selector.select(selectorTimeout);
            } catch (CancelledKeyException ex) {
                // A concurrent cancel may interrupt the select; continue and re-enter the blocking select.
            }

            // If the endpoint is no longer running return immediately.
            if (!running) {
                // The stop path: stopEndpoint's wakeup lands here, and the while test in
                // startEndpoint then fails.
                return;
            }

            Set readyKeys = this.selector.selectedKeys();

            // A select that keeps returning without ready keys is treated as spinning; switch to a new selector
            // to resolve this issue.
            if (!readyKeys.isEmpty() && linuxNioFix) {
                // Any select with ready keys restarts the spin measurement.
                resetSpinCount();
            } else if (linuxNioFix) {
                // countSpins returns a nonzero rate only on every thousandth empty select. A rate
                // above 2000 means those thousand empty selects took under half a second.
                long spinsPerSecond = countSpins();
                if (spinsPerSecond > 2000) {
                    // This branch runs only when the selected set is empty, so no keys of the
                    // replaced selector are dispatched afterwards.
                    this.reopenSelector();
                }
            }

            Iterator<SelectionKey> iterator = readyKeys.iterator();
            while (iterator.hasNext()) {
                key = iterator.next();
                // Removed from the selected set so that the key is not reported again by the next
                // select.
                iterator.remove();
                if (key.isValid()) {
                    dispatchKey(key);
                } else {
                    closeKey(key);
                }
            }

            // When select reported no changed keys, the selected set is cleared outright.
            if (selectionState <= 0) {
                this.selector.selectedKeys().clear();
            }

            // Close idle keep-alive connection.
            closeIdleConnections();

        } catch (Throwable t) {
            // An exact message match is the only test for file-descriptor exhaustion; every other
            // throwable is still logged below.
            String msg = t.getMessage();
            if (msg != null && msg.equals("Too many open files")) {
                logger.log(Level.SEVERE, "The system has run out of file descriptors of operating system. Can not serve request anymore.", t);
            }
            // error on request
            if (key != null && key.isValid()) {
                logger.log(Level.SEVERE, "SelectorThread.errorOnRequest", t);
            } else {
                logger.log(Level.FINE, "SelectorThread.errorOnRequest", t);
            }

            // Only a socket channel's key is dropped; the server channel's key stays registered so
            // accepts continue.
            if (key != null && key.channel() instanceof SocketChannel) {
                key.attach(null);
                key.cancel();
            }
        }
    }

    /**
     * Dispatch the key based on the operation.
     * 
     * @param key
     * @throws IOException
     * @throws InterruptedException
     */
    private void dispatchKey(SelectionKey key) throws IOException, InterruptedException {
        // Accept readiness is tested first, then read readiness, and any other ready operation is
        // ignored.
        if ((key.readyOps() & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT) {
            // Do accept connection.
            acceptConnection(key);
        } else if ((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ) {
            // Do read request.
            handleRead(key);
        }
    }

    /**
     * Accept the incoming connection and assign a new SocketChannel and register the key to the selector thread.
     * 
     * @param key
     * @throws IOException
     */
    private void acceptConnection(SelectionKey key) throws IOException {
        ServerSocketChannel server = (ServerSocketChannel) key.channel();
        SocketChannel channel = null;
        try {
            // A non-blocking accept returns null when no connection is pending, which is handled
            // by the null check further down.
            channel = server.accept();
        } catch (Throwable e) {
            String msg = e.getMessage();
            // Logging is suppressed only when OSUtils.isHP is true and the message matches
            // exactly; in every case the accept is abandoned for this pass.
            boolean isHPWindChakCondition = OSUtils.isHP() && msg != null && msg.equals("No buffer space available (errno:233)");
            // If there is no buffer space available no need to log this exception
            if (!isHPWindChakCondition) {
                logger.log(Level.SEVERE, "SelectorThread.errorOnRequest", e);
            }
            return;
        }

        if (this.nioDebug) {
            logger.log(Level.INFO, "Handle OP_ACCEPT on SocketChannel " + channel + ".");
        }

        if (channel != null) {
            channel.configureBlocking(false);
            // The new key starts with OP_READ and no attachment until the options and attachment
            // below are set.
            SelectionKey readKey = channel.register(selector, SelectionKey.OP_READ);
            // The channel may have been closed between accept and register; its key is then
            // cancelled and the channel closed.
            if (!channel.isOpen()) {
                // Cancel key and channel is closed too.
                closeKey(readKey);
                return;
            }
            setSocketOptions(((SocketChannel) readKey.channel()).socket());
            // Access on the channel.
            SelectionKeyAttachment attachment = new SelectionKeyAttachment();
            // The attachment stamps the access time and marks the channel idle, which makes it
            // subject to closeIdleConnections.
            attachment.access();
            attachment.setChannelProcessing(false);
            readKey.attach(attachment);
        }
    }

    /**
     * Disable reading on key, create NIO reader processor task and add the task to the work queue.
     * 
     * @param key
     * @throws IOException
     */
    private void handleRead(SelectionKey key) throws IOException {

        // Remove OP_READ from the interest set while a worker thread processes the request.
        key.interestOps(key.interestOps() & (~SelectionKey.OP_READ));

        if (this.nioDebug) {
            logger.log(Level.INFO, "Handle OP_READ on SocketChannel " + key.channel() + ".");
        }
        // A key that still carries a NioReaderProcessorTask reuses that task; otherwise a new task
        // is created.
        Object attach = key.attachment();
        if (attach != null && attach instanceof NioReaderProcessorTask) {
            NioReaderProcessorTask task = (NioReaderProcessorTask) key.attachment();

            // Replaces the task with a fresh attachment, so after this the key holds only the
            // timestamp and flag.
            SelectionKeyAttachment attachment = new SelectionKeyAttachment();
            attachment.access();
            // A true flag makes closeIdleConnections skip the channel while a worker owns it;
            // resetEndpoint clears it when the key comes back.
            attachment.setChannelProcessing(true);
            key.attach(attachment);

            if (this.nioDebug) {
                logger.log(Level.INFO, "Handle OP_READ on SocketChannel " + key.channel() + " using existing task: NioReaderProcessorTask@"
                        + System.identityHashCode(task) + ".");
            }

            workQueue.addTask(task);
        } else {
            // New a task.
            NioReaderProcessorTask task = new NioReaderProcessorTask(workQueue, this, key);
            SelectionKeyAttachment attachment = new SelectionKeyAttachment();
            attachment.access();
            attachment.setChannelProcessing(true);
            key.attach(attachment);
            if (this.nioDebug) {
                logger.log(Level.INFO, "Handle OP_READ on SocketChannel " + key.channel() + " with new task: NioReaderProcessorTask@"
                        + System.identityHashCode(task) + ".");
            }

            workQueue.addTask(task);

        }

    }

    /**
     * Scan current registered SocketChannels and timeout them if they are keep-alive connections that are idle.
     */
    private void closeIdleConnections() {
        // A timeout of zero disables idle checks; configSelectorThread never sets zero, so only
        // setConnIdleTimeout can.
        if (connIdleTimeout == 0 || !selector.isOpen()) {
            return;
        }

        long current = System.currentTimeMillis();
        // Full scans run at most once per idle timeout unless the loop below pulls the next check
        // earlier.
        if (current < nextKeepAliveCheck) {
            return;
        }

        // Tentatively schedules the next scan one full timeout ahead; it may be moved earlier
        // inside the loop.
        nextKeepAliveCheck = current + connIdleTimeout;
        Set<SelectionKey> allKeys = selector.keys();
        if (allKeys.isEmpty()) {
            return;
        }

        Iterator<SelectionKey> iterator = allKeys.iterator();
        while (running && iterator.hasNext()) {
            SelectionKey key = iterator.next();
            Object attachment = key.attachment();
            // The server channel's key and keys without a SelectionKeyAttachment are never timed
            // out.
            if (attachment == null || !(attachment instanceof SelectionKeyAttachment)) {
                continue;
            }
            SelectionKeyAttachment keyAttach = (SelectionKeyAttachment) attachment;
            if (keyAttach.isChannelProcessing()) {
                continue;
            }
            long lastAccessTime = keyAttach.getLastAccess();
            // Example: a timeout of 1,200,000 and a current time of 5,000,000 with a last access
            // of 3,700,000 gives 1,300,000 idle, so the key closes. A last access of 4,500,000
            // expires at 5,700,000, which is before 6,200,000, so the next check moves to
            // 5,700,000.
            if ((current - lastAccessTime) >= connIdleTimeout) {
                logger.log(Level.INFO, "Keep-alive connection on SocketChannel " + key.channel() + " timed out.");
                // closeKey cancels the key, and cancelled keys leave the key set only during a
                // later selection, so this iteration is not disturbed.
                closeKey(key);
            } else if (lastAccessTime + connIdleTimeout < nextKeepAliveCheck) {
                nextKeepAliveCheck = lastAccessTime + connIdleTimeout;
            }
        }
    }

    private void resetSpinCount() {
        spinCount = 0;
    }

    private int countSpins() {
        // The first empty select records the start time; spinCount then climbs until 1000, when
        // the rate is computed and counting restarts.
        if (spinCount++ == 0) {
            spinStartTime = System.nanoTime();
        } else if (spinCount == 1000) {
            long deltatime = System.nanoTime() - spinStartTime;
            // 1000 spins times 10^9 nanoseconds per second is 10^12. For example, a delta of
            // 400,000,000 ns gives 2500 spins per second.
            int contspinspersec = (int) ((1000L * 1000 * 1000 * 1000) / deltatime);
            spinCount = 0;
            return contspinspersec;
        }
        return 0;
    }

    /**
     * Re-registers every channel on a new selector with the same interest set and attachment, then
     * closes the old one, which invalidates its keys. Keys of the old selector still in
     * pendingKeys are mapped to the new keys in resetEndpoint.
     */
    private void reopenSelector() throws IOException {
        Selector newSelector = null;

        try {
            newSelector = Selector.open();
        } catch (IOException ioE) {
            logger.log(Level.SEVERE, "Unexpected problem occurred when opening a new selector to resolve spinning select.", ioE);
            throw ioE;
        }

        if (this.nioDebug) {
            logger.log(Level.INFO, "Open a new selector to resolve spinning select.");
        }

        Set<SelectionKey> keys = selector.keys();

        for (SelectionKey key : keys) {
            try {
                // A failure for one channel is ignored, so that channel is left with no key on the
                // new selector.
                key.channel().register(newSelector, key.interestOps(), key.attachment());
            } catch (Exception e) {
            }
        }

        try {
            selector.close();
        } catch (Exception e) {
        }
        selector = newSelector;
    }

    /**
     * Clean up cancelled keys.
     * 
     * @throws IOException
     */
    private void cleanupCancelledKeys() throws IOException {
        // Every 40 cancellations force a selectNow, which removes cancelled keys from the key set
        // without blocking.
        if (cancelledKeyCount >= 80 / 2) {
            cancelledKeyCount = 0;
            if (this.nioDebug) {
                logger.log(Level.INFO, "Select now and clean up cancelled keys.");
            }

            selector.selectNow();
        }
    }

    /**
     * Close the SocketChannel associated with the <code>SelectionKey</code>.
     * 
     * @param key
     */
    private void closeKey(SelectionKey key) {

        if (key == null) {
            return;
        }

        if (this.nioDebug) {
            logger.log(Level.INFO, "Close SocketChannel " + key.channel() + ".");
        }

        // The key's channel must be a SocketChannel, or this cast throws ClassCastException.
        Socket socket = ((SocketChannel) key.channel()).socket();

        try {
            // Input shutdown, output shutdown and close are each tried separately and their
            // failures swallowed, so a failed step does not stop the later ones.
            if (!socket.isInputShutdown()) {
                socket.shutdownInput();
            }
        } catch (IOException e) {
        }

        try {
            if (!socket.isOutputShutdown()) {
                socket.shutdownOutput();
            }
        } catch (IOException e) {
        }

        try {
            if (!socket.isClosed()) {
                socket.close();
            }
        } catch (IOException e) {
        } finally {
            // The channel is closed in finally, so it is still attempted if closing the socket
            // threw.
            try {
                if (key.channel().isOpen()) {
                    key.channel().close();
                }
            } catch (IOException ex) {
                logger.log(Level.FINEST, "SelectorThread.unableToCloseKey", key);
            }
        }
        // Detaching first drops the attachment before the key becomes invalid, so idle checks skip
        // it until selection removes it.
        key.attach(null);
        key.cancel();
    }

    /**
     * Closes all resources involved in running this server.
     */
    private void closeAllResources() {
        try {

            if (this.nioDebug) {
                logger.log(Level.INFO, "Shut down registered channels and selector.");
            }

            // Close all registered keys
            closeRegisteredKeys();

            // close socket
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "SelectorThread.closeSocketException", ex);
            }

            // close server socket channel
            try {
                if (serverSocketChannel != null) {
                    serverSocketChannel.close();
                }
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "SelectorThread.closeSocketException", ex);
            }

            // cleans up the selector
            try {
                if (selector != null) {
                    selector.close();
                }
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "SelectorThread.closeSocketException", ex);
            }

            // Release the cached Selector in advance.
            try {
                // Wrapped separately so that a failure here is logged and does not mask the
                // earlier closes.
                tempSelectorFactory.releaseCache();
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "SelectorThread.closeSocketException", ex);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "SelectorThread.stopException", t);
        }
    }

    /**
     * <p>
     * Close the registered SelectionKeys and their associated channels from this selector, if they aren't closed already.
     * </p>
     */
    private void closeRegisteredKeys() {

        // Close all keys
        Set<SelectionKey> readyKeys = selector.keys();
        if (readyKeys.isEmpty()) {
            return;
        }

        Iterator<SelectionKey> iterator = readyKeys.iterator();
        while (iterator.hasNext()) {
            SelectionKey key = iterator.next();
            // The server channel's key is only cancelled; its channel is closed by
            // serverSocketChannel.close afterwards.
            if (key.channel() instanceof SocketChannel) {
                closeKey(key);
            } else {
                key.cancel();
            }
        }
    }

    @Override
    public void stopEndpoint() {
        // A second call, or a call before the endpoint starts, does nothing.
        if (!running) {
            return;
        }

        logger.log(Level.INFO, "Stop Spark NIO endpoint.");

        running = false;
        // Cleared so that a later startEndpoint re-runs initEndpoint, opening a new socket and
        // selector.
        initialized = false;

        // Interrupts a blocking select so the loop sees running is false without waiting for the
        // timeout.
        selector.wakeup();

    }

    /**
     * Each setting is a decimal string. Timeouts are given in seconds and stored in milliseconds,
     * so "30" becomes 30000. Null, non-numeric and non-positive values keep the current value,
     * except that spinSleepMillis also accepts 0.
     */
    public void configSelectorThread(SparkTcpNioEndpoint sparkNioEndpointBean) {
        String selectorTimeoutStr = sparkNioEndpointBean.getSelectTimeout();
        if (selectorTimeoutStr != null) {
            try {
                int selectorTimeoutVal = Integer.parseInt(selectorTimeoutStr);
                if (selectorTimeoutVal > 0) {
                    this.setSelectorTimeout(selectorTimeoutVal * 1000);
                }
            } catch (NumberFormatException e) {
            }
        }

        String readSpinCountStr = sparkNioEndpointBean.getReadSpinCount();
        if (readSpinCountStr != null) {
            try {
                int readSpinCountVal = Integer.parseInt(readSpinCountStr);
                if (readSpinCountVal > 0) {
                    this.setReadSpinCount(readSpinCountVal);
                }
            } catch (NumberFormatException e) {
            }
        }

        String writeSpinCountStr = sparkNioEndpointBean.getWriteSpinCount();
        if (writeSpinCountStr != null) {
            try {
                int writeSpinCountVal = Integer.parseInt(writeSpinCountStr);
                if (writeSpinCountVal > 0) {
                    this.setWriteSpinCount(writeSpinCountVal);
                }
            } catch (NumberFormatException e) {
            }
        }

        String connIdleTimeoutStr = sparkNioEndpointBean.getConnectionIdleTimeout();
        if (connIdleTimeoutStr != null) {
            try {
                int connIdleTimeoutVal = Integer.parseInt(connIdleTimeoutStr);
                if (connIdleTimeoutVal > 0) {
                    this.setConnIdleTimeout(connIdleTimeoutVal * 1000);
                }
            } catch (NumberFormatException e) {
            }
        }

        String spinSleepMillisStr = sparkNioEndpointBean.getSpinSleepMillis();
        if (spinSleepMillisStr != null) {
            try {
                int spinSleepMillisVal = Integer.parseInt(spinSleepMillisStr);
                if (spinSleepMillisVal >= 0) {
                    this.setSpinSleepMillis(spinSleepMillisVal);
                }
            } catch (NumberFormatException e) {
            }
        }

        String nioDebugStr = System.getProperty("com.talvazo.ejb.spark.tcp.nioDebug");
        if (nioDebugStr != null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // present value turns debugging off.
            boolean nioDebugVal = Boolean.parseBoolean(nioDebugStr);
            this.setNioDebug(nioDebugVal);
        }
    }

    public int getReadSpinCount() {
        return readSpinCount;
    }

    public void setReadSpinCount(int readSpinCount) {
        this.readSpinCount = readSpinCount;
    }

    public int getSelectorTimeout() {
        return selectorTimeout;
    }

    /**
     * Takes milliseconds directly, unlike the seconds value read by configSelectorThread.
     */
    public void setSelectorTimeout(int selectorTimeout) {
        this.selectorTimeout = selectorTimeout;
    }

    public int getWriteSpinCount() {
        return writeSpinCount;
    }

    public void setWriteSpinCount(int writeSpinCount) {
        this.writeSpinCount = writeSpinCount;
    }

    public int getConnIdleTimeout() {
        return connIdleTimeout;
    }

    /**
     * Milliseconds; a value of 0 turns off idle-connection checks.
     */
    public void setConnIdleTimeout(int connIdleTimeout) {
        this.connIdleTimeout = connIdleTimeout;
    }

    public int getSpinSleepMillis() {
        return spinSleepMillis;
    }

    public void setSpinSleepMillis(int spinSleepMillis) {
        this.spinSleepMillis = spinSleepMillis;
    }

    public boolean isNioDebug() {
        return nioDebug;
    }

    public void setNioDebug(boolean nioDebug) {
        this.nioDebug = nioDebug;
    }

    /**
     * Null until initEndpoint has created the factory.
     */
    public TempSelectorFactory getTempSelectorFactory() {
        return tempSelectorFactory;
    }

}
