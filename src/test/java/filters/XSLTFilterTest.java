/*
 * Runs the webapp's page.xml through Jetty and checks what each kind of client receives. The
 * static server is started once on a free port before any test, and stopped after all tests, so
 * every test shares it and reads the port found at startup. Most tests build requests with get().
 * Text responses are compared through html() after whitespace is removed.
 */
package filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deploys src/main/webapp with its web.xml under /app, / and /my.app in Jetty and requests page.xml over HTTP.
 */
public class XSLTFilterTest {

	private static final String LIST = "<ul><li>First</li><li>Second</li><li>Third</li></ul>";

	private static Server server;

	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 makes the operating system choose a free port, so the real port must be read back
		// after start().
		server = new Server(0);
		server.setHandler(new ContextHandlerCollection(new WebAppContext("src/main/webapp", "/app"),
				new WebAppContext("src/main/webapp", "/"), new WebAppContext("src/main/webapp", "/my.app")));
		server.start();
		// The connector binds its socket during start(), so reading the port earlier would not
		// give the chosen port.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection get(String path, String userAgent) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestProperty("User-Agent", userAgent);
		return c;
	}

	private static String html(String body) {
		// Removes all whitespace so output layout cannot break matching; LIST has none, so for
		// example "<li>First</li>\n  <li>" becomes "<li>First</li><li>" and still matches.
		return body.replaceAll("\\s", "");
	}

	@Test
	public void plainAgentGetsHtmlList() throws Exception {
		for (String path : new String[] { "/app/page.xml", "/page.xml", "/my.app/page.xml" }) {
			HttpURLConnection c = get(path, "curl/8.0");
			assertEquals(path, 200, c.getResponseCode());
			assertTrue(c.getContentType().startsWith("text/html"));
			assertTrue(html(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).contains(LIST));
		}
	}

	@Test
	public void msie7GetsPageUnchangedAsTextXml() throws Exception {
		HttpURLConnection c = get("/app/page.xml", "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0)");
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/xml"));
		// Comparing raw bytes requires the response to be exactly the file on disk.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/page.xml")), c.getInputStream().readAllBytes());
	}

	@Test
	public void noUserAgentGetsHtmlList() throws Exception {
		// A raw socket sends no User-Agent header at all, which HttpURLConnection would add;
		// "Connection: close" makes the server end the stream so readAllBytes returns.
		try (Socket s = new Socket("localhost", port)) {
			s.getOutputStream().write("GET /app/page.xml HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n"
					.getBytes(StandardCharsets.US_ASCII));
			String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(reply.startsWith("HTTP/1.1 200 "));
			assertTrue(html(reply).contains(LIST));
		}
	}

	@Test
	public void missingPageFailsWith500() throws Exception {
		// Requesting a file that does not exist is expected to give a server error, not 404.
		assertEquals(500, get("/app/missing.xml", "curl/8.0").getResponseCode());
	}
}
