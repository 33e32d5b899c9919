// Stands in for the app's OpenFire XMPP server: Apache Vysper on 127.0.0.1:5222, domain "bestesprit",
// accounts user = password = mobile, order pushes as chat messages with Smack 3 message properties,
// and OpenFire's online-status plugin page http://127.0.0.1:9090/plugins/online/status.
package stubserver;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * start runs Vysper with in-memory accounts, a new keytool-made keystore for STARTTLS and a
 * loopback-only endpoint, then swaps the runtime's stanza processor for a ProtocolWorker by
 * reflection. Before start, onlineUsers returns an empty set, and push fails and only logs it.
 * addUser records each mobile in users, and onlineUsers walks that set, keeping the accounts that
 * have a session and an available resource; the status page lists them sorted, one per line. push
 * sends a chat message from systemnotice with each map entry as a string property, numbers ids
 * push1, push2 and so on across all pushes, and ignores delivery failures.
 */
public class XmppServer {
	public static final String DOMAIN = "bestesprit";
	// the sender of pushes: the app reads the first 11 characters of "from"
	public static final String SYSTEM_ACCOUNT = "systemnotice";
	private static final String PROPERTIES_NS = "http://www.jivesoftware.com/xmlns/xmpp/properties";
	private static final String KEYSTORE_PASSWORD = "stubpass";

	static {
		// MINA 2.0.2's TLS filter may stall in a TLS 1.3 handshake: serve TLS 1.2
		if (System.getProperty("jdk.tls.server.protocols") == null) {
			System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
		}
	}

	private final MemoryStorageProviderRegistry storage = new MemoryStorageProviderRegistry();
	private final Set<String> users = new TreeSet<String>();
	private XMPPServer server;
	private HttpServer statusServer;
	private int pushCount = 0;

	public XmppServer() {
	}

	public void start() throws Exception {
		server = new XMPPServer(DOMAIN);
		server.setStorageProviderRegistry(storage);
		server.setTLSCertificateInfo(makeKeystore(), KEYSTORE_PASSWORD);
		server.addEndpoint(new LocalEndpoint(5222));
		server.start();
		// Vysper hands each stanza to a thread pool, so one client's stanzas may be handled out of
		// order (now and then the result of a resource bind goes out before the reopened stream's
		// header, and the client gives up); here each is handled in turn on its connection's I/O thread
		Field processor = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
		processor.setAccessible(true);
		processor.set(server.getServerRuntimeContext(), new ProtocolWorker());
		log("XMPP on 127.0.0.1:5222, domain " + DOMAIN);

		statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 9090), 0);
		statusServer.createContext("/plugins/online/status", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					StringBuilder text = new StringBuilder();
					for (String user : onlineUsers()) {
						text.append(user).append('\n');
					}
					byte[] bytes = text.toString().getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
					exchange.sendResponseHeaders(200, bytes.length);
					OutputStream out = exchange.getResponseBody();
					out.write(bytes);
					out.close();
				} catch (Exception e) {
					log("online status failed: " + e);
				} finally {
					exchange.close();
				}
			}
		});
		statusServer.start();
		log("online status on http://127.0.0.1:9090/plugins/online/status");
	}

	public void addUser(String mobile) {
		try {
			AccountManagement accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
			accounts.addUser(EntityImpl.parse(mobile + "@" + DOMAIN), mobile);
			synchronized (users) {
				users.add(mobile);
			}
			log("account " + mobile);
		} catch (Exception e) {
			throw new RuntimeException("cannot add XMPP account " + mobile, e);
		}
	}

	public void push(String toMobile, Map<String, String> properties) {
		try {
			Entity to = EntityImpl.parse(toMobile + "@" + DOMAIN);
			StanzaBuilder message = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT);
			message.addAttribute("from", SYSTEM_ACCOUNT + "@" + DOMAIN);
			message.addAttribute("to", to.getFullQualifiedName());
			message.addAttribute("type", "chat");
			synchronized (this) {
				message.addAttribute("id", "push" + (++pushCount));
			}
			message.startInnerElement("properties", PROPERTIES_NS);
			for (Map.Entry<String, String> property : properties.entrySet()) {
				message.startInnerElement("property", PROPERTIES_NS);
				message.startInnerElement("name", PROPERTIES_NS).addText(property.getKey()).endInnerElement();
				message.startInnerElement("value", PROPERTIES_NS).addAttribute("type", "string")
						.addText(property.getValue()).endInnerElement();
				message.endInnerElement();
			}
			message.endInnerElement();
			server.getServerRuntimeContext().getStanzaRelay()
					.relay(to, message.build(), IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
			log("push to " + toMobile + ": " + properties.keySet());
		} catch (Exception e) {
			log("push to " + toMobile + " failed: " + e);
		}
	}

	// the accounts with available presence, as the online plugin reports them
	public Set<String> onlineUsers() {
		Set<String> online = new TreeSet<String>();
		if (server == null) {
			return online;
		}
		synchronized (users) {
			for (String user : users) {
				Entity jid = EntityImpl.parseUnchecked(user + "@" + DOMAIN);
				ResourceRegistry registry = server.getServerRuntimeContext().getResourceRegistry();
				if (!registry.getSessions(jid).isEmpty() && !registry.getAvailableResources(jid).isEmpty()) {
					online.add(user);
				}
			}
		}
		return online;
	}

	public void stop() {
		if (statusServer != null) {
			statusServer.stop(0);
			statusServer = null;
		}
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	// a fresh self-signed key for STARTTLS, made by keytool in the temp directory
	private static File makeKeystore() throws Exception {
		File keystore = File.createTempFile("xmpp-stub", ".jks");
		keystore.delete();
		keystore.deleteOnExit();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", DOMAIN, "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "3650", "-dname", "CN=" + DOMAIN, "-storetype", "JKS",
				"-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
				.redirectErrorStream(true).start();
		byte[] buffer = new byte[1024];
		while (process.getInputStream().read(buffer) != -1) {
		}
		if (process.waitFor() != 0 || !keystore.exists()) {
			throw new IllegalStateException("keytool could not make " + keystore);
		}
		return keystore;
	}

	private static void log(String text) {
		System.out.println("[xmpp] " + text);
	}

	// Vysper's TCPEndpoint listens on every interface; this one listens on 127.0.0.1 only. STARTTLS
	// uses the JDK's engine: under Robolectric the Conscrypt provider is off (robolectric.properties),
	// since MINA 2.0.2's SSL filter spins on it.
	private static class LocalEndpoint implements Endpoint {
		private final int port;
		private ServerRuntimeContext context;
		private NioSocketAcceptor acceptor;

		LocalEndpoint(int port) {
			this.port = port;
		}

		@Override
		public void setServerRuntimeContext(ServerRuntimeContext context) {
			this.context = context;
		}

		@Override
		public void start() throws java.io.IOException {
			acceptor = new NioSocketAcceptor();
			DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
			filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
			filters.addLast("loggingFilter", new StanzaLoggingFilter());
			acceptor.setFilterChainBuilder(filters);
			XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
			handler.setServerRuntimeContext(context);
			acceptor.setHandler(handler);
			acceptor.setReuseAddress(true);
			acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		}

		@Override
		public void stop() {
			acceptor.unbind();
			acceptor.dispose();
		}
	}
}
