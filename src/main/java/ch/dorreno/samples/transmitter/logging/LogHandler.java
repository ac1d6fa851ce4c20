package ch.dorreno.samples.transmitter.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is an axis 2 handler implementation. Once deployed on 'services.xml'
 * it will be called via the 'invoke(MessageContext)' and 'revoke(MessageContext)'
 * methods, each of which writes the message context object to an archive file.
 * 
 */
public class LogHandler extends AbstractHandler implements Handler {
	private static final Log log = LogFactory.getLog(LogHandler.class);
	private static final Properties properties = new Properties();
	static {
		try {
			// Static initializers run in textual order, so the properties are loaded here before
			// ARCHIVE_DIRECTORY reads "logging.archive" from them.
			properties.loadFromXML(LogHandler.class.getClassLoader()
					.getResource("properties.xml").openStream());
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}
	/**
	 * The directory used for the archived files. The value is read from the
	 * 'properties.xml' file.
	 */
	final static File ARCHIVE_DIRECTORY = new File(properties
			.getProperty("logging.archive"));
	static {
		// Creates any missing parent directories as well; a directory that already exists is left
		// as it is.
		ARCHIVE_DIRECTORY.mkdirs();
	}

	private String name;

	public String getName() {
		return name;
	}

	/**
	 * Archives the context and lets the handler chain continue.
	 * 
	 * @param msgContext
	 *            The message context.
	 * 
	 * @return The handlers invocation response.
	 * 
	 * @throws AxisFault
	 *             Only if the parent's behavior has to be changed.
	 */
	public InvocationResponse invoke(MessageContext msgContext)
			throws AxisFault {
		report(msgContext);
		return InvocationResponse.CONTINUE;
	}

	/**
	 * Writes (i.e. archives) the context into the archive file in the right
	 * directory. In case of an error it only logs.
	 * 
	 * @param msgContext
	 *            The context to report (archive).
	 */
	protected void report(MessageContext msgContext) {
		String filename;
		switch (msgContext.getFLOW()) {
		case MessageContext.IN_FLOW:
			filename = "in-flow";
			break;
		case MessageContext.OUT_FLOW:
			filename = "out-flow";
			break;
		case MessageContext.IN_FAULT_FLOW:
			filename = "in-fault-flow";
			break;
		case MessageContext.OUT_FAULT_FLOW:
			filename = "out-fault-flow";
			break;
		// Flows outside the four known ones are still archived, under the "unknown" prefix.
		default:
			log.error("Unknown flow:" + msgContext.getFLOW());
			filename = "unknown";
			break;
		}
		FileOutputStream out = null;
		// The file name is the flow prefix plus the current time in milliseconds, e.g.
		// "out-flow-123456789.xml".
		try {
			// TODO: use a counter to get a unique id
			File file = new File(ARCHIVE_DIRECTORY, filename + "-"
					+ System.currentTimeMillis() + ".xml");
			out = new FileOutputStream(file);
			// TODO: at least use UTF-8 but maybe get it from the message.
			out.write(msgContext.getEnvelope().toString().getBytes());
			out.close();
			// at this point the message context is open and it might be useful
			// for debugging to list all the available objects:
			msgContext.getProperty("CHARACTER_SET_ENCODING");
		} catch (IOException e) {
			// Write errors are only logged, so archiving never interrupts message processing.
			log.error(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * During this revoke call, the handler archives the context.
	 * 
	 * @param msgContext
	 *            The context to operate on.
	 */
	public void revoke(MessageContext msgContext) {
		// Each revoke writes a further archive file for the same context.
		report(msgContext);
	}

	/**
	 * Axis2 calls this once the flow is complete: the context is revoked.
	 * 
	 * @param msgContext
	 *            The context to operate on.
	 */
	public void flowComplete(MessageContext msgContext) {
		revoke(msgContext);
	}

	public void setName(String name) {
		this.name = name;
	}
}
