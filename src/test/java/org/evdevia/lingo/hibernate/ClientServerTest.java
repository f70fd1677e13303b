/*
 * Starts the example's Spring wiring once for the class and drives the remote OrderService from
 * the client side. It checks that the client keeps the session id the server gives it and that
 * returned orders carry lazy parts tied to the remote session context. It also checks that objects
 * read through SessionAwareObjectInputStream join the session handed to it. All tests share one
 * context, so they also share its client session id.
 */
package org.evdevia.lingo.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.apache.activemq.command.ActiveMQMessage;
import org.evdevia.lingo.example.Example;
import org.evdevia.lingo.example.Order;
import org.evdevia.lingo.example.OrderService;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.logicblaze.lingo.jms.Requestor;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * What crosses client and server, through the example's wiring.
 */
public class ClientServerTest {
	private static ClassPathXmlApplicationContext context;
	private static OrderService service;

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext(Example.CONTEXT);
		service = (OrderService) context.getBean("orderService");
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/**
	 * Reads the session id the client would send next: the client header marshaller writes its
	 * headers into an empty message, and the id is read back from that message.
	 */
	private static Object nextSessionId() throws Exception {
		ActiveMQMessage request = new ActiveMQMessage();
		((SessionAwareClientHeaderMarshaller) context.getBean("clientHeaderMarshaller")).appendMessageHeaders(
				request, (Requestor) null, null);
		return request.getObjectProperty(Constants.SESSION_ID_PROPERTY);
	}

	@Test
	public void clientKeepsTheSessionIdTheServerGave() throws Exception {
		service.getOrder(1L);
		// The first call gave the client its id, and the second call must reuse that id rather
		// than take a new one.
		Object id = nextSessionId();
		assertNotNull(id);
		service.getOrder(2L);
		assertEquals(id, nextSessionId());
	}

	@Test
	public void resultIsReadWithTheRemoteSessionAttached() {
		Order order = service.getOrder(1L);
		// The lazy parts of the result point at the remote side: the proxy's session is the
		// adaptor, and the map is wrapped as a PersistentCollectionProxy.
		SessionImplementor session = ((HibernateProxy) order.getCustomer()).getHibernateLazyInitializer().getSession();
		assertTrue(session instanceof RemoteSessionContextAdaptor);
		assertTrue(order.getNotes() instanceof PersistentCollectionProxy);
	}

	@Test
	public void lazyProxyLoadsThroughTheRemoteContext() {
		assertEquals("Bob", service.getOrder(2L).getCustomer().getName());
	}

	@Test
	public void lazyMapLoadsThroughTheRemoteContextAndTravelsBack() {
		Order order = service.getOrder(1L);
		/* Touched first, as an untouched proxy can't be sent back (see README) */
		order.getCustomer().getName();
		Map<String, String> notes = order.getNotes();
		assertEquals("red", notes.get("colour"));
		notes.put("gift", "yes");
		assertEquals("yes", notes.get("gift"));
		// There are three keys: colour and size from the server, plus gift added here. describe
		// prints them sorted through a TreeMap, which shows that the server sees the client's
		// change.
		assertEquals(3, notes.keySet().size());
		assertEquals("Alice {colour=red, gift=yes, size=large}", service.describe(order));
	}

	@Test
	public void uninitialisedMapSentBackIsTheServerSessionsOwn() {
		// Order 2's notes are never touched on the client, yet the server still reads them
		// (colour=blue) through its own session.
		Order order = service.getOrder(2L);
		order.getCustomer().getName();
		assertEquals("Bob {colour=blue}", service.describe(order));
	}

	@Test
	public void proxiesSentToTheServerGetItsSession() throws Exception {
		Session session = ((SessionFactory) context.getBean("sessionFactory")).openSession();
		try {
			Order order = (Order) session.get(Order.class, 1L);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(order);
			Order back = (Order) new SessionAwareObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()),
					(SessionImplementor) session, null).readObject();
			// When the order is read back into the same session, the proxy takes that session, and
			// the notes resolve to the very collection instance the session already holds.
			assertSame(session, ((HibernateProxy) back.getCustomer()).getHibernateLazyInitializer().getSession());
			assertSame(order.getNotes(), back.getNotes());

			/* A session that doesn't hold the collection keeps it as it came */
			Session fresh = ((SessionFactory) context.getBean("sessionFactory")).openSession();
			try {
				back = (Order) new SessionAwareObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()),
						(SessionImplementor) fresh, null).readObject();
				// Locking with LockMode.NONE reattaches the order to the fresh session, so the
				// notes it kept as they came can then load from it.
				fresh.lock(back, LockMode.NONE);
				assertEquals("red", back.getNotes().get("colour"));
			} finally {
				fresh.close();
			}
		} finally {
			session.close();
		}
	}
}
