/*
 * Serves the HTTP side of the protocol. A POST carrying a binary request is read, passed to a
 * shared ServerInvoker, and the returned byte buffer is written back. The action parameter can
 * instead ask for the cluster member list or a health check. A marshalling failure becomes a
 * serialized exception response carrying the same request id and serialization type.
 */
package com.talvazo.ejb.spark.http;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.EjbSparkUtil;
import com.talvazo.ejb.spark.SparkMarshalException;
import com.talvazo.ejb.spark.loadbalance.ServerGroupInfoService;
import com.talvazo.ejb.spark.tcp.EjbSparkTcpUtil;
import com.talvazo.ejb.spark.tcp.InvocationResponse;
import com.talvazo.ejb.spark.tcp.RequestRawBytes;
import com.talvazo.ejb.spark.tcp.ServerInvoker;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP server side spark request handler which can handle ejb, jndi,
 * healthcheck query, etc.
 */
public class EjbSparkServlet extends HttpServlet {
	private final static Logger logger = Logger.getLogger(LogCategory.EJB
			.getName());
	/**
	 * One invoker is created per servlet instance and is shared by every concurrent request the
	 * container routes to it.
	 */
	private final ServerInvoker serverInvoker = new ServerInvoker();

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Any method other than POST, GET included, ends here with status 500 and one text line;
		// the action parameter is never read.
		if (!req.getMethod().equals("POST")) {
			resp.setStatus(resp.SC_INTERNAL_SERVER_ERROR, "Spark Protocol Error");
			PrintWriter out = resp.getWriter();
			out.println("Spark expects a POST containing an RPC call.");
			return;
		}

		String action = req.getParameter("action");
		// A missing action parameter counts as an invocation, so a client that sends no query
		// string still reaches the invoker.
		if (action == null || action.equals("ejbhttp")
				|| action.equals("jndihttp") || action.equals("loginhttp")
				|| action.equals("logouthttp")) {
			// Invoke EJB request
			RequestRawBytes requestRawBytes = EjbSparkUtil
					.readRequestPackage(req.getInputStream());
			ByteBuffer buffer = requestRawBytes.getRawByte();
			try {
				buffer = serverInvoker.invoke(requestRawBytes);
			}catch(SparkMarshalException ex)  {
				// Send the marshalling error back to the client as an exception response.
				InvocationResponse response = new InvocationResponse();
				response.isException(true);
				response.setResult(ex);
				
				try {
					buffer = EjbSparkTcpUtil.serializeResponse(
							requestRawBytes.getId(), response,
							requestRawBytes.getSerializationType(), 
							requestRawBytes.getRawByte());
				} catch(SparkMarshalException ex1) {
					// The error response itself cannot be serialized, so only log it.
					logger.log(Level.SEVERE, "Exception occurred while serializing response to client, the request id is "
							+ requestRawBytes.getId() + ".", ex1);
				}
			} 
			resp.getOutputStream().write(buffer.array(),
					buffer.position(), buffer.limit());
			// flushBuffer commits the response, so the client receives the bytes before the method
			// returns.
			resp.flushBuffer();
		} else if (action.equals("loadBalanceInformation")) {
			// Clustered instance list
			writeClusterInstanceList(req, resp);

		} else if (action.equals("healthCheck")) {
			// An action matching none of these names falls through, and the response gets no body.
			writeHealthCheck(req, resp);
		}
	}

	/**
	 * Health check requests are answered with an empty response.
	 * 
	 * @param req
	 * @param resp
	 * @throws IOException
	 */
	private void writeHealthCheck(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
	}

	private void writeClusterInstanceList(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		OutputStream out = resp.getOutputStream();
		// The object stream writes its header to the response as soon as it is built, so even on
		// failure the client reads a Java-serialized stream.
		ObjectOutputStream oos = new ObjectOutputStream(out);
		try {
			List<ClusterInstanceInfo> clusterMembers = ServerGroupInfoService
					.getInstance().getHttpClusterInstanceInfo();
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Current clustered instance list is {0}.", clusterMembers);
			}
			oos.writeObject(clusterMembers);
			oos.flush();
		} catch (IOException ioE) {
			// On failure the exception itself is serialized in place of the list, so the client
			// must check the type of the object it reads; the error is logged only if that write
			// also fails.
			try {
				oos.writeObject(ioE);
				oos.flush();
			} catch (IOException ignore) {
				logger.log(Level.SEVERE, "Exception occurred while getting the clustered instance list.", ioE);
			}
		} finally {
			oos.close();
		}
	}
}
