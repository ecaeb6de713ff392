/*
 * Server-side wrapper around one non-blocking socket channel taken from a selection key.
 * readHeader and readBody fill a caller's buffer up to a fixed length by spinning on non-blocking
 * reads, and return false so the caller can try again later with the same buffer. writeResponse
 * drains a buffer, spinning first and then waiting for OP_WRITE on a temporary selector when
 * writes keep returning zero. An IOException in either path closes the connection, which shuts the
 * socket down, cancels the key and notifies the selector thread.
 */
package com.talvazo.ejb.spark.tcp.transport;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.protocol.SparkVersion;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class maintains a specific client socket channel. It reads request
 * data from the channel and writes response data back to the client.
 */
public class NioServerSocketConnection extends AbstractServerConnection {
  private static final Logger LOGGER = Logger.getLogger(LogCategory.EJB
      .getName());

  /**
   * Copied from the selector thread at construction; it turns on the extra log messages in the
   * read and write loops.
   */
  private boolean nioDebug;

  //The SelectorThread which is responsible to select the corresponding selection key
  private SelectorThread selectorThread;
  
  //The selection key corresponding to this connection
  private SelectionKey selectionKey;
  
  private SocketChannel socketChannel;

  /**
   * Set once by close(); volatile so other threads see it through isClosed().
   */
  private volatile boolean closed = false;

  /**
   * @param selectorThread
   * @param selectionKey
   */
  public NioServerSocketConnection(SelectorThread selectorThread,
      SelectionKey selectionKey) {
    this.selectorThread = selectorThread;
    this.selectionKey = selectionKey;
    this.socketChannel = (SocketChannel) selectionKey.channel();
    this.nioDebug = selectorThread.isNioDebug();
  }

  public SocketChannel getSocketChannel() {
    return socketChannel;
  }

  public boolean readHeader(ByteBuffer byteBuffer)
      throws SparkCommunicationException {
    // A false result means the header is only partly in the buffer, and the call must be repeated
    // with the same buffer to gather the rest.
    return readIntoBuffer(byteBuffer, SparkVersion.HEADER_LENGTH);
  }

  public boolean readBody(int requestId, int requestLen, ByteBuffer byteBuffer)
      throws SparkCommunicationException {
    // requestId is not used; only requestLen decides how many bytes are read.
    return readIntoBuffer(byteBuffer, requestLen);
  }

  /**
   * Read given length of bytes into byteBuffer.
   * 
   * @param byteBuffer
   * @param readLen
   * @return true if the given length of bytes has been read.
   * @throws com.talvazo.ejb.spark.SparkCommunicationException
   */
  private boolean readIntoBuffer(ByteBuffer byteBuffer, int readLen)
      throws SparkCommunicationException {
    try {
      // 1, If end of stream, we throw exception;
      // 2, If feel it cannot complete read, we return false;
      // 3, Default we do a READ_SPIN_COUNT*spin_sleep loop read before we
      //     give up this read.
      int spinAttempts = 0;
      // The limit is the target length counted from index 0, so bytes kept from an earlier call
      // are part of the total. For example, readLen 20 with 8 bytes already in the buffer reads at
      // most 12 more.
      byteBuffer.limit(readLen);
      while (this.socketChannel.isOpen()) {
        int readCount = this.socketChannel.read(byteBuffer);
        // -1 means the peer closed its side; the SocketException is caught below, wrapped in a
        // SparkCommunicationException, and the connection is closed.
        if (readCount == -1) {
          throw new SocketException(
              "Failed to read. Socket has been closed by peer!");
        } else if (readCount == 0) {
          spinAttempts++;
          // After getReadSpinCount() empty reads in a row the method gives up with false, leaving
          // any partial data in the buffer for the next call.
          if (spinAttempts >= this.selectorThread.getReadSpinCount()) {
            if (nioDebug) {
              LOGGER.log(Level.INFO,
                  "The times of reading reaches READ_SPIN_COUNT, current buffer information is "
                      + byteBuffer + "@" + System.identityHashCode(byteBuffer) + ".");
            }
            return false;
          } else {
            // Only every third empty read pauses, with a yield when the spin sleep is 0 and a
            // sleep otherwise. With a spin count of 9, reads 3 and 6 pause and read 9 returns
            // false.
            if (spinAttempts % 3 == 0) {
              int spinTime = this.selectorThread.getSpinSleepMillis();
              if (spinTime == 0) {
                Thread.yield();
              } else {
                try {
                  Thread.sleep(spinTime);
                } catch (InterruptedException ex0) {
                }
              }
            }
            continue;
          }
        } else {
          // The buffer position, not this read's count, is compared, so bytes gathered over
          // several reads and earlier calls are summed.
          readCount = byteBuffer.position();
          if (readCount == readLen) {
            // Flipped so the caller reads from index 0 up to readLen.
            byteBuffer.flip();
            return true;
          }
          // Any progress resets the counter, so only consecutive empty reads count toward the
          // limit.
          spinAttempts = 0;
        }
      }

      // Reached only when the channel is closed while the loop runs.
      return false;
    } catch (IOException ioE) { // end of stream reached
      SparkCommunicationException commEx = new SparkCommunicationException(ioE);
      // Closing before rethrowing releases the channel and cancels the key.
      close();
      throw commEx;
    }
  }

  /**
   * This method writes the response data back to the client.
   * 
   * @param byteBuffer
   *            : the response data bytes which need to send back.
   * @throws com.talvazo.ejb.spark.SparkCommunicationException
   */
  public synchronized void writeResponse(ByteBuffer byteBuffer)
      throws SparkCommunicationException {
    // 1, If closed, we throw exception;
    // 2, If feel it cannot complete write, we do temp selector write;
   
    Selector tempSelector = null;
    // This channel's registration on the temporary selector; it is cancelled in finally before the
    // selector goes back to the factory.
    SelectionKey tmpKey = null;
    try {
      int selectAttempts = 0;
      int spinAttempts = 0;
      while (this.socketChannel.isOpen() && byteBuffer.hasRemaining()) {
        int writtenCount = this.socketChannel.write(byteBuffer);
        if (writtenCount == 0) {
          spinAttempts++;
          // More than getWriteSpinCount() zero-byte writes restart the spin count and add one
          // select attempt, moving from spinning to waiting on the temporary selector.
          if (spinAttempts > this.selectorThread.getWriteSpinCount()) {
            spinAttempts = 0;
            selectAttempts++;
            if (nioDebug) {
              LOGGER.log(Level.INFO,
                  "The times of writing reaches WRITE_SPIN_COUNT, current buffer information is "
                      + byteBuffer + "@" + System.identityHashCode(byteBuffer) + ".");
            }
            TempSelectorFactory tempSelectorFactory = this.selectorThread
                .getTempSelectorFactory();
            if (tempSelector == null) {
              // A selector is acquired at most once per call and reused by later select rounds.
              tempSelector = tempSelectorFactory.acquireSelector();
              if (tempSelector == null) {
                // When no selector is available the loop goes back to writing and spins again; on
                // the third failed round the client is reported as gone.
                if (selectAttempts > 2) {
                  if (nioDebug) {
                    LOGGER.log(Level.SEVERE, "Client disconnected from connection " + toString()+".");
                  }
                  throw new SparkCommunicationException("Client disconnected.");
                } else {
                  if (nioDebug) {
                    LOGGER.log(Level.INFO,
                    "Failed to acquire temporary selector, try once again.");
                  }
                  continue;
                }
              } else {
                if (nioDebug) {
                  LOGGER.log(
                    Level.INFO,
                    "Use temporary selector to monitor OP_WRITE."
                    );
                }

                // Registering for OP_WRITE lets select() wait until the socket can take more data
                // instead of spinning.
                tmpKey = this.socketChannel.register(tempSelector,
                    SelectionKey.OP_WRITE);
              }
            }

            // A timed-out select adds to the limit of three, while a ready channel takes one back.
            // For example, timeout, ready, timeout leaves selectAttempts at 2 and writing goes on.
            if (tempSelector.select(tempSelectorFactory.getSelectTimeout()) == 0) {
              if (selectAttempts > 2) {
                if (nioDebug) {
                  LOGGER.log(Level.SEVERE, "Client disconnected from connection " + toString()+".");
                }
                throw new SparkCommunicationException("Client disconnected.");
              } else {
                continue;
              }
            } else {
              selectAttempts--;
              continue;
            }
          } else {
            // Same pacing as the read loop: every third zero-byte write yields or sleeps for the
            // spin time.
            if (spinAttempts % 3 == 0) {
              int spinTime = this.selectorThread.getSpinSleepMillis();
              if (spinTime == 0) {
                Thread.yield();
              } else {
                try {
                  Thread.sleep(spinTime);
                } catch (InterruptedException ex0) {
                }
              }
            }
            continue;
          }
        } else {
          // A write that makes progress resets the spin count but leaves selectAttempts as it is.
          spinAttempts = 0;
        }
      }
    } catch (IOException ioE) {
      // The connection is closed before the wrapped exception is thrown, so the channel and key
      // are released.
      SparkCommunicationException commEx = new SparkCommunicationException(ioE);
      close();
      throw commEx;
    } finally {
      if (tmpKey != null) {
        // Cancelling before the selector is handed back drops this channel's registration from it.
        tmpKey.cancel();
        tmpKey = null;
      }
      if (tempSelector != null) {
        selectorThread.getTempSelectorFactory().selectorNowAndReturnSelector(
            tempSelector);
      }
    }
  }

  public Socket getSocket() {
    return socketChannel.socket();
  }

  /**
   * @return Returns the key.
   */
  public SelectionKey getKey() {
    return selectionKey;
  }

  public void close() {
    // Repeated calls return here, so the shutdown steps run only once per connection.
    if (closed) {
      return;
    }
    closed = true;
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.log(Level.FINE, "Close connection " + toString()+".");
    }
    Socket socket = this.socketChannel.socket();
    // Input and output are shut down before the socket is closed; each step ignores its own
    // IOException so the later steps still run.
    try {
      if (!socket.isInputShutdown()) {
        socket.shutdownInput();
      }
    } catch (IOException ex0) {
    }

    try {
      if (!socket.isOutputShutdown()) {
        socket.shutdownOutput();
      }
    } catch (IOException ex1) {
    }

    try {
      if (!socket.isClosed()) {
        socket.close();
      }
    } catch (IOException ex2) {
    } finally {
      // The channel is closed in finally, so it is released even if socket.close() fails.
      try {
        if (this.socketChannel.isOpen()) {
          this.socketChannel.close();
        }
      } catch (IOException ex3) {
        LOGGER.log(Level.FINEST,
            "NioServerSocketConnection.unableToCloseKey", selectionKey);
      }
    }
 
    // Clearing the attachment and cancelling the key take this connection off the selector;
    // keyCancelled() then informs the selector thread.
    selectionKey.attach(null);
    selectionKey.cancel();
    this.selectorThread.keyCancelled();
  }
  
  /**
   * Is the connection closed
   * 
   * @return boolean
   */
  public boolean isClosed () {
    
    // Also true when the channel was closed without going through close().
    return closed || !this.socketChannel.isOpen();
  }

  public String toString() {
    Socket socket = socketChannel.socket();
    return "NioServerSocketConnection[Addr:" + socket.getInetAddress()
        + ":Port:" + socket.getPort() + "]";
  }

}
