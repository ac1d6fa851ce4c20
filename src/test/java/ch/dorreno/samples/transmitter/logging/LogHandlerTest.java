/*
 * Checks that LogHandler archives each message it sees into files in its archive directory, named
 * by a flow prefix. One test runs Echo through an Axis2 client built from the test repository, and
 * the others invoke the handler directly on a bare context. Every test starts from an emptied
 * directory. The read helper joins all files with a prefix, so checks test only content, never how
 * many files exist.
 */
package ch.dorreno.samples.transmitter.logging;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler.InvocationResponse;
import org.junit.Before;
import org.junit.Test;

public class LogHandlerTest {
	private final File archive = LogHandler.ARCHIVE_DIRECTORY;

	@Before
	public void clear() {
		// mkdirs must come first, since listFiles returns null for a missing directory and the
		// loop would then throw.
		archive.mkdirs();
		for (File file : archive.listFiles()) {
			file.delete();
		}
	}

	/** Reads all archives whose names start with the prefix. */
	private String read(String prefix) throws Exception {
		// Stays empty when no file matches, so a contains check fails instead of throwing.
		String text = "";
		for (File file : archive.listFiles()) {
			if (file.getName().startsWith(prefix)) {
				text += new String(Files.readAllBytes(file.toPath()), "UTF-8");
			}
		}
		return text;
	}

	/** Sends the text to the Echo service. */
	private OMElement echo(ServiceClient client, String text) throws Exception {
		return client.sendReceive(AXIOMUtil.stringToOM("<ns:echo xmlns:ns=\"http://logging.transmitter.samples.dorreno.ch\"><ns:text>"
				+ text + "</ns:text></ns:echo>"));
	}

	/** Makes a context of the flow, holding an empty envelope. */
	private MessageContext context(int flow) throws AxisFault {
		MessageContext context = new MessageContext();
		context.setFLOW(flow);
		context.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
		return context;
	}

	@Test
	public void archivesEchoAndFaultThroughAxis2() throws Exception {
		ServiceClient client = new ServiceClient(ConfigurationContextFactory
				.createConfigurationContextFromFileSystem("src/test/repository", null), null);
		client.getOptions().setTo(new EndpointReference("local://localhost/axis2/services/Echo"));
		assertEquals("hello", echo(client, "hello").getFirstElement().getText());
		assertTrue(read("in-flow-").contains("<ns:text>hello</ns:text>"));
		assertTrue(read("out-flow-").contains("<ns:return>hello</ns:return>"));

		// Clearing here keeps the fault checks from matching archives of the first exchange; the
		// fault flows are checked only after the logging module is engaged.
		clear();
		client.engageModule("logging");
		try {
			echo(client, "");
			fail("An empty text is refused");
		} catch (AxisFault e) {
			assertTrue(read("out-fault-flow-").contains("<faultstring>Empty text"));
			assertTrue(read("in-fault-flow-").contains("<faultstring>Empty text"));
		}
	}

	@Test
	public void archivesUnknownFlowOnInvokeAndAgainOnFlowComplete() throws Exception {
		LogHandler handler = new LogHandler();
		// Flow 0 is expected to be archived under the unknown- prefix.
		MessageContext context = context(0);
		assertEquals(InvocationResponse.CONTINUE, handler.invoke(context));
		assertTrue(read("unknown-").contains("Envelope"));
		// Clearing before flowComplete shows that this call writes its own archive again.
		clear();
		handler.flowComplete(context);
		assertTrue(read("unknown-").contains("Envelope"));
	}

	@Test
	public void failedWriteIsOnlyLogged() throws Exception {
		File moved = new File("archive.moved");
		// A plain file in place of the directory makes the write fail, yet invoke must still
		// return CONTINUE.
		assertTrue(archive.renameTo(moved));
		try {
			assertTrue(archive.createNewFile());
			assertEquals(InvocationResponse.CONTINUE, new LogHandler().invoke(context(MessageContext.IN_FLOW)));
		} finally {
			archive.delete();
			moved.renameTo(archive);
		}
	}
}
