/*
 * Keeps one Hibernate Session per client session id across remote invocations and binds it to the
 * calling thread for the length of each call. invoke reads the id from the invocation's
 * attributes. fetchSession finds or opens the entry and binds its session through
 * TransactionSynchronizationManager, then the chained executor runs the call, and releaseSession
 * unbinds it and marks the entry idle. Idle entries sit in a set sorted by last access, and the
 * oldest is closed when too many are idle. The map and set change only inside synchronized
 * methods, and a thread wanting a session another thread is using waits until a release calls
 * notifyAll.
 */
package org.evdevia.lingo.hibernate;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.lingo.ChainedRemoteExecutionExecutor;
import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.SessionImplementor;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.orm.hibernate3.SessionFactoryUtils;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationExecutor;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class SessionManagedRemoteInvocationExecutor extends ChainedRemoteExecutionExecutor implements SessionContextFactory {
	private static Log log = LogFactory.getLog(SessionManagedRemoteInvocationExecutor.class);
	/**
	 * Used only for debug log lines that show when an evicted session was opened and last
	 * accessed.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private SessionFactory sessionFactory;
	/**
	 * Limit on idle sessions kept open; with the default 0, a session is closed as soon as it is
	 * released, because the idle set then holds 1 and 1 > 0.
	 */
	private int maxClientSessions = 0;
	/**
	 * Counter for entry serials; the first entry gets 1 because of the pre-increment in
	 * fetchSession.
	 */
	private long lastId;
	/**
	 * Holds only entries that no thread is using, oldest access first; an entry is taken out while
	 * its session is bound and put back on release.
	 */
	private SortedSet<SessionEntry> disposableSessions = new TreeSet<SessionEntry>();
	/**
	 * Holds every open entry, whether in use or idle, keyed by session id.
	 */
	private Map<Serializable, SessionEntry> sessionMap = new HashMap<Serializable, SessionEntry>();

	private static class SessionEntry implements Comparable<SessionEntry> {
		private Serializable certificateId;
		private Session session;
		private long serial;
		private long openedAt;
		private long lastAccessedAt;

		SessionEntry(Serializable certificateId, Session session, long serial) {
			this.certificateId = certificateId;
			this.session = session;
			this.serial = serial;
			openedAt = System.currentTimeMillis();
			lastAccessedAt = openedAt;
		}

		public Serializable getCertificateId() {
			return certificateId;
		}

		public Session getSession() {
			return session;
		}

		public long getOpenedAt() {
			return openedAt;
		}

		public long getLastAccessedAt() {
			return lastAccessedAt;
		}

		public void setLastAccessedAt(long lastAccessedAt) {
			this.lastAccessedAt = lastAccessedAt;
		}

		public long getSerial() {
			return serial;
		}

		/**
		 * Orders by last access, then by serial to break ties: two entries last accessed at 1000
		 * with serials 3 and 5 sort as 3 before 5, so distinct entries never compare equal.
		 */
		public int compareTo(SessionEntry entry) {
			long r = lastAccessedAt - entry.lastAccessedAt;
			if (r < 0)
				return -1;
			if (r > 0)
				return 1;
			r = serial - entry.serial;
			if (r < 0)
				return -1;
			if (r > 0)
				return 1;
			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof SessionEntry))
				return false;
			SessionEntry entry = (SessionEntry) obj;
			return lastAccessedAt == entry.lastAccessedAt && serial == entry.serial;
		}
	}

	/**
	 * allowCreate is true, so a session is opened if none is bound, and COMMIT flush mode means it
	 * flushes only when a transaction commits.
	 */
	protected Session getSession() throws DataAccessResourceFailureException {
		Session session = SessionFactoryUtils.getSession(sessionFactory, true);
		session.setFlushMode(FlushMode.COMMIT);
		return session;
	}

	/**
	 * Closes the least recently used idle entry and drops it from both collections; the set must
	 * not be empty, or it.next() throws, and a RuntimeException while releasing is logged rather
	 * than thrown.
	 */
	private void closePeekSession() {
		Iterator<SessionEntry> it = disposableSessions.iterator();
		SessionEntry entry = it.next();
		it.remove();
		sessionMap.remove(entry.getCertificateId());
		try {
			if (log.isDebugEnabled()) {
				String open_s = dateFormat.format(new Date(entry.getOpenedAt()));
				String last_access_s = dateFormat.format(new Date(entry.getLastAccessedAt()));
				log.debug("Closing Hibernate Session for certificate Id [" + entry.getCertificateId() + "] opened at [" + open_s
						+ "] lasst acces at [" + last_access_s + "].");
			}
			SessionFactoryUtils.releaseSession(entry.getSession(), sessionFactory);
		} catch (RuntimeException e) {
			log.error("Unexpected exception on closing Hibernate Session", e);
		}
	}

	protected synchronized Session fetchSession(Serializable sessionId) throws DataAccessResourceFailureException {
		// First check, if we already have a suitable entry for
		// this session id
		SessionEntry entry = sessionMap.get(sessionId);
		// Wait while another thread uses the session of this id
		while (entry != null && !disposableSessions.contains(entry)
				&& TransactionSynchronizationManager.getResource(sessionFactory) == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DataAccessResourceFailureException("Interrupted while waiting for the Hibernate Session"
						+ " for certificate Id [" + sessionId + "].", e);
			}
			entry = sessionMap.get(sessionId);
		}
		if (entry == null) {
			// Has entry not been present, we'll create one
			if (!disposableSessions.isEmpty() && disposableSessions.size() >= maxClientSessions)
				closePeekSession();
			log.debug("Opening Hibernate Session for certificate Id [" + sessionId + "].");
			Session session = getSession();
			entry = new SessionEntry(sessionId, session, ++lastId);
			sessionMap.put(sessionId, entry);
		} else {
			// Check if we have a session already bound to this thread.
			SessionHolder sh = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
			// A session bound to this thread is returned only if it is this entry's session, as on
			// a nested call; any other bound session is refused.
			if (sh != null) {
				if (sh.getSession() != entry.getSession())
					throw new DataAccessResourceFailureException("There is already a different"
							+ " session bound to the current thread.");
				else {
					// Session already bound to this thread for this session
					return entry.getSession();
				}
			}

			// Remove the entry from the set of disposable entries,
			// so it won't be closed, when another session is opened.
			disposableSessions.remove(entry);
		}
		log.debug("Binding Hibernate Session for certificate Id [" + sessionId + "].");
		// Note, if we come here, a new entry must have been either
		// created or fetched. If there had already been a session
		// for this id bound, then it would have been returned above.
		TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(entry.getSession()));
		return entry.getSession();
	}

	private synchronized void releaseSession(Serializable sessionId, Session session) {
		SessionEntry entry = sessionMap.get(sessionId);
		if (entry == null) {
			log.error("releaseSession: Cannot find bound Hibernate Session for certificate Id [" + sessionId + "].");
			return;
		} else if (entry.getSession() != session)
			throw new DataAccessResourceFailureException("releaseSession: Session objects do not match.");

		log.debug("Releasing Hibernate Session for certificate Id [" + sessionId + "].");
		TransactionSynchronizationManager.unbindResource(sessionFactory);
		// The timestamp is set before the entry re-enters the sorted set, since its place there
		// depends on lastAccessedAt.
		entry.setLastAccessedAt(System.currentTimeMillis());
		
		disposableSessions.add(entry);
		// Release keeps the idle count at or below maxClientSessions.
		if (disposableSessions.size() > maxClientSessions) {
			closePeekSession();
		}
		// Waiting fetchSession calls wake and check their entry again.
		notifyAll();
	}

	/**
	 * Closes only idle sessions; sessions bound at this moment stay in the map.
	 */
	public synchronized void destroy() {
		while (disposableSessions.size() > 0) {
			closePeekSession();
		}
	}

	public SessionManagedRemoteInvocationExecutor() {
		super();
		lastId = 0;
	}

	public SessionManagedRemoteInvocationExecutor(RemoteInvocationExecutor next) {
		super(next);
		lastId = 0;
	}

	@Override
	public Object invoke(RemoteInvocation ri, Object target) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// A null id is a valid HashMap key, so every call without the attribute shares one entry.
		Serializable certId = ri.getAttribute(Constants.SESSION_ID_PROPERTY);
		Session session = null;
		try {
			session = fetchSession(certId);
			if (log.isDebugEnabled()) {
				log.debug("Calling method [" + ri.getMethodName() + "] on [" + target.getClass() + "].");
			}
			return super.invoke(ri, target);
		} finally {
			// session stays null when fetchSession threw, so nothing is released for a session
			// never bound.
			if (session != null)
				releaseSession(certId, session);
		}
	}

	public int getMaxClientSessions() {
		return maxClientSessions;
	}

	public void setMaxClientSessions(int maxClientSessions) {
		this.maxClientSessions = maxClientSessions;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Binds the session through fetchSession, as invoke does, but does not release it here.
	 */
	public SessionImplementor getSessionContext(Serializable sessionId) throws DataAccessResourceFailureException {
		Session session = fetchSession(sessionId);
		if (!(session instanceof SessionImplementor))
			throw new DataAccessResourceFailureException("The session is not of type SessionImplementor.");
		return (SessionImplementor) session;
	}

	/**
	 * Always returns null.
	 */
	public RemoteSessionContext getRemoteContext() {
		return null;
	}
}
