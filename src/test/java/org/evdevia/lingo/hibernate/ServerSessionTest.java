/*
 * Tests the server side piece by piece: the executor that keeps one Hibernate session per client
 * id and closes idle ones, the header marshaller that gives out ids, SessionAwareMarshaller on
 * both ends, and RemotableSessionContext working on the session bound to the thread. The example's
 * wiring is started once for the class, and its session factory is also handed to a shared
 * RemotableSessionContext. Tests that bind a session to the thread unbind it in a finally block,
 * so the binding does not leak into later tests.
 */
package org.evdevia.lingo.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.evdevia.lingo.example.Customer;
import org.evdevia.lingo.example.Example;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The server's parts: sessions per id, idle sessions, session id headers,
 * marshalling and the remote session context.
 */
public class ServerSessionTest {
	private static ClassPathXmlApplicationContext context;
	private static SessionFactory sessionFactory;
	/**
	 * This context is built here but can only be used after start() sets its session factory.
	 */
	private static RemotableSessionContext remoteContext = new RemotableSessionContext();

	@BeforeClass
	public static void start() {
		context = new ClassPathXmlApplicationContext(Example.CONTEXT);
		sessionFactory = (SessionFactory) context.getBean("sessionFactory");
		remoteContext.setSessionFactory(sessionFactory);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/**
	 * Runs getCurrentSession on the factory through the executor, with the id as an attribute, so
	 * the result is the session the executor bound for that id during the call.
	 */
	private static Session session(SessionManagedRemoteInvocationExecutor executor, Serializable id) throws Exception {
		RemoteInvocation invocation = new RemoteInvocation("getCurrentSession", new Class[0], new Object[0]);
		invocation.addAttribute(Constants.SESSION_ID_PROPERTY, id);
		return (Session) executor.invoke(invocation, sessionFactory);
	}

	@Test
	public void callsWithOneIdShareTheirSession() throws Exception {
		final SessionManagedRemoteInvocationExecutor executor = (SessionManagedRemoteInvocationExecutor) context
				.getBean("sessionExecutor");
		Session a = session(executor, "a");
		assertSame(a, session(executor, "a"));
		assertNotSame(a, session(executor, "b"));

		/* One thread at a time: a call waits while another uses the session of its id */
		assertSame(a, executor.fetchSession("a"));
		final Session[] other = new Session[1];
		Thread waiting = new Thread() {
			public void run() {
				try {
					other[0] = session(executor, "a");
				} catch (Exception e) {
					/* other[0] stays null */
				}
			}
		};
		waiting.start();
		// If the thread is still alive after 300 ms, it is blocked on "a". The call below on this
		// thread still gets a, and after it the waiting thread gets a too.
		waiting.join(300);
		boolean waited = waiting.isAlive();
		assertSame(a, session(executor, "a"));
		waiting.join();
		assertTrue(waited);
		assertSame(a, other[0]);
		// Once the calls have ended, no session stays bound to the thread for the factory.
		assertFalse(TransactionSynchronizationManager.hasResource(sessionFactory));
	}

	@Test
	public void idleSessionsAreClosedBeyondTheLimit() throws Exception {
		SessionManagedRemoteInvocationExecutor executor = new SessionManagedRemoteInvocationExecutor();
		executor.setSessionFactory(sessionFactory);
		executor.setMaxClientSessions(1);
		Session a = session(executor, "a");
		Session b = session(executor, "b");
		// With a limit of one, taking a session for "b" closes the idle session of "a".
		assertFalse(a.isOpen());
		assertTrue(b.isOpen());
		// destroy closes the sessions the executor still keeps.
		executor.destroy();
		assertFalse(b.isOpen());

		session(executor, "c");
		// A session other than the one kept for "c" is bound to the thread, so the executor
		// refuses the call with DataAccessResourceFailureException.
		TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(a));
		try {
			session(executor, "c");
			fail("a different session is bound to the thread");
		} catch (DataAccessResourceFailureException expected) {
		} finally {
			TransactionSynchronizationManager.unbindResource(sessionFactory);
		}
	}

	@Test
	public void serverGivesNewIdsAndKeepsKnownOnes() throws Exception {
		SessionAwareServerHeaderMarshaller headers = new SessionAwareServerHeaderMarshaller();
		Message first = new ActiveMQMessage();
		Message second = new ActiveMQMessage();
		Message known = new ActiveMQMessage();
		known.setObjectProperty(Constants.SESSION_ID_PROPERTY, "known");
		headers.handleInvocationHeaders(first);
		headers.handleInvocationHeaders(second);
		headers.handleInvocationHeaders(known);
		assertNotNull(first.getObjectProperty(Constants.SESSION_ID_PROPERTY));
		// Two messages without an id get two different ids, while a message that already carries
		// an id keeps it.
		assertFalse(first.getObjectProperty(Constants.SESSION_ID_PROPERTY).equals(
				second.getObjectProperty(Constants.SESSION_ID_PROPERTY)));
		assertEquals("known", known.getObjectProperty(Constants.SESSION_ID_PROPERTY));
		/* An id can't be guessed from the one given before it */
		assertFalse(second.getObjectProperty(Constants.SESSION_ID_PROPERTY).equals(
				(Long) first.getObjectProperty(Constants.SESSION_ID_PROPERTY) + 1));
	}

	@Test
	public void invocationCarriesTheSessionIdOfItsRequest() throws Exception {
		ActiveMQObjectMessage request = new ActiveMQObjectMessage();
		request.setObject(new RemoteInvocation("isOpen", new Class[0], new Object[0]));
		RemoteInvocation invocation = ((SessionAwareMarshaller) context.getBean("serverMarshaller"))
				.readRemoteInvocation(request);
		// Whatever id the request holds after reading, the invocation carries the same id as an
		// attribute, which is where the executor looks for the client's session.
		assertEquals(request.getObjectProperty(Constants.SESSION_ID_PROPERTY), invocation
				.getAttribute(Constants.SESSION_ID_PROPERTY));
		/* The executor releases the session that reading the invocation bound */
		assertEquals(Boolean.TRUE, ((SessionManagedRemoteInvocationExecutor) context.getBean("sessionExecutor"))
				.invoke(invocation, remoteContext));
		// isOpen returning true shows that a session was bound while the invocation ran, and
		// afterwards none is left bound.
		assertFalse(TransactionSynchronizationManager.hasResource(sessionFactory));
	}

	@Test
	public void marshallerRefusesWhatHoldsNoInvocationOrResult() throws Exception {
		// A text message holds no serialized invocation, so reading it fails.
		try {
			((SessionAwareMarshaller) context.getBean("serverMarshaller")).readRemoteInvocation(new ActiveMQTextMessage());
			fail("no invocation");
		} catch (RuntimeException expected) {
		}
		ActiveMQObjectMessage noResult = new ActiveMQObjectMessage();
		noResult.setObject("no result");
		// With an id set, the client marshaller takes its session-aware path. The body is a String
		// rather than a RemoteInvocationResult, so extraction fails with a JMSException.
		noResult.setObjectProperty(Constants.SESSION_ID_PROPERTY, 1L);
		try {
			((SessionAwareMarshaller) context.getBean("clientMarshaller")).extractInvocationResult(noResult);
			fail("no result");
		} catch (JMSException expected) {
		}
		/* Without an id, the plain path needs no session context factory */
		ActiveMQObjectMessage plain = new ActiveMQObjectMessage();
		plain.setObject(new RemoteInvocationResult("plain"));
		assertEquals("plain", new SessionAwareMarshaller().extractInvocationResult(plain).getValue());
	}

	@Test
	public void remoteContextWorksOnTheThreadsSession() throws Exception {
		try {
			// No session is bound to the thread yet, so even isOpen fails with a
			// HibernateException.
			remoteContext.isOpen();
			fail("no session bound");
		} catch (HibernateException expected) {
		}
		Session session = sessionFactory.openSession();
		TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
		try {
			// With a session bound by hand, immediateLoad reads customer 1 through that session.
			assertEquals("Alice", ((Customer) remoteContext.immediateLoad(Customer.class.getName(), 1L)).getName());
		} finally {
			TransactionSynchronizationManager.unbindResource(sessionFactory);
			session.close();
		}
	}
}
