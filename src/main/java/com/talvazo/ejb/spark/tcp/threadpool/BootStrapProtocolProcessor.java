package com.talvazo.ejb.spark.tcp.threadpool;

import com.talvazo.ejb.spark.SparkCommunicationException;
import com.talvazo.ejb.spark.protocol.BootstrapProtocol;
import com.talvazo.ejb.spark.tcp.RequestRawBytes;
import com.talvazo.ejb.spark.tcp.SparkTcpServerManager;
import com.talvazo.ejb.spark.tcp.transport.AbstractServerConnection;
import com.talvazo.ejb.spark.tcp.transport.NioServerSocketConnection;
import com.talvazo.enterprise.ejb.server.ServerService;
import com.talvazo.enterprise.ejb.server.ServiceException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * process EJB bootstrap protocol, to see if it is a Spark request or a legacy EJB request
 */
public class BootStrapProtocolProcessor
{
   private final AbstractServerConnection connection;
   private final RequestRawBytes request;

   public BootStrapProtocolProcessor(AbstractServerConnection conn, RequestRawBytes message)
   {
      this.connection = conn;
      this.request = message;
   }

   /**
    * check semantic of the bytes stream, decide what kind of request should be processed
    * 
    * @return bootstrap protocol that indicate what type of request is processed
    * @throws SparkCommunicationException
    */
   public BootstrapProtocol process() throws SparkCommunicationException
   {
      // Message layout: one length byte, then that many bytes naming the protocol.
      ByteBuffer bytes = request.getRawByte();
      byte protocolLen = bytes.get();
      // a length that does not fit the message reads as no name, an unknown protocol
      byte[] protocolBytes = new byte[protocolLen < 0 || protocolLen > bytes.remaining() ? 0 : protocolLen];
      bytes.get(protocolBytes);

      BootstrapProtocol protocol = BootstrapProtocol.fromBytes(protocolBytes);
      // Only Spark keeps this connection in the reader loop. Legacy hands the socket to the legacy
      // server, and Unknown closes it, so callers must stop reading unless Spark is returned.
      switch (protocol)
      {
      case Spark:
         try
         {
            connection.bootstrap();
         }
         catch (IOException ioEx)
         {
            // Close before throwing so a failed bootstrap never leaves the connection open.
            connection.close();
            throw new SparkCommunicationException(String.format("Exception occurred while reading bootstrap message on connection %s !", connection.toString()), ioEx);
         }

         break;
      case Legacy:
         try
         {
            ServerService legacyEjbServer = SparkTcpServerManager.getLegacyEjbServer();
            if (connection instanceof NioServerSocketConnection)
            {
               NioServerSocketConnection nioConn = (NioServerSocketConnection) connection;
               SocketChannel channel = nioConn.getSocketChannel();
               SelectionKey key = nioConn.getKey();
               
               //dispatch to legacy daemon need to cancel selection key firstly and make the channel blocking again
               key.cancel();
               // NIO refuses blocking mode for a channel still registered with a selector, so the
               // key is cancelled before the mode is switched.
               channel.configureBlocking(true);
            }
            //dispatch the legacy ejb request
            legacyEjbServer.service(connection.getSocket());
         }
         catch (ServiceException serviceEx)
         {
            throw new SparkCommunicationException(String.format("Exception occurred while processing ejb request on connection %s !", connection.toString()), serviceEx);
         }
         catch (IOException ioEx)
         {
            throw new SparkCommunicationException(String.format("Exception occurred while processing ejb request on connection %s !", connection.toString()), ioEx);
         }
         break;
      case Unkonwn:
         connection.close();
         throw new SparkCommunicationException(String.format("Unsupport bootstrap message %s on connection %s", describeBytes(protocolBytes), connection.toString()));
      default:
         break;
      }
      
      return protocol;
   }

   /**
    * Renders the protocol bytes for the error message, with letters as characters and other bytes
    * as numbers. Bytes 65 and 1 give "{A,1}".
    */
   private String describeBytes(byte[] protocolBytes)
   {
      StringBuilder builder = new StringBuilder();
      builder.append("{");
      for (int i = 0; i < protocolBytes.length; i++)
      {
         if (Character.isAlphabetic(protocolBytes[i]))
         {
            builder.append((char) protocolBytes[i]);
         }
         else
         {
            builder.append(protocolBytes[i]);
         }
         builder.append(",");
      }
      builder.deleteCharAt(builder.length() - 1);
      builder.append("}");

      return builder.toString();
   }
}
