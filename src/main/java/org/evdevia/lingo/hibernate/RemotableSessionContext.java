package org.evdevia.lingo.hibernate;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.CollectionKey;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;
import org.springframework.orm.hibernate3.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * This implementation provides a method to get a thread-bound hibernate
 * session and then delegates the methods of RemoteSessionContext to that
 * session.
 */
public class RemotableSessionContext implements RemoteSessionContext {
	/*
	 * The hibernate session factory used to get the thread-bound session. This
	 * bean must be provided by Spring.
	 */
	private SessionFactory sessionFactory;

	/*
	 * Fetch the session implementor hibernate interface. This method will
	 * retrieve the thread bound session by using the configured session
	 * factory.
	 */
	private SessionImplementor fetchSessionImplementor() throws HibernateException {
		Object o = TransactionSynchronizationManager.getResource(sessionFactory);
		if (o == null)
			throw new HibernateException("No Thread-bound hibernate session could be found.");
		if (!(o instanceof SessionHolder))
			throw new HibernateException("Thread-bound object in not of type SessionHolder.");
		SessionHolder sh = (SessionHolder) o;
		Session session = sh.getSession();
		if (!(session instanceof SessionImplementor))
			throw new HibernateException("Thread-bound hibernate session in not of type SessionImplementor.");
		return (SessionImplementor) session;
	}

	/**
	 * @see RemoteSessionContext#immediateLoad(String, Serializable)
	 */
	public Object immediateLoad(String entityName, Serializable id) throws HibernateException {
		SessionImplementor session = fetchSessionImplementor();
		return session.immediateLoad(entityName, id);
	}

	/**
	 * @see RemoteSessionContext#initializeCollection(String, Serializable,
	 *      boolean)
	 */
	public PersistentCollection initializeCollection(String role, Serializable key, boolean writing)
			throws HibernateException {
		SessionImplementor session = fetchSessionImplementor();

		/* Create the CollectionKey as needed by SessionImpl */
		CollectionPersister cp = session.getFactory().getCollectionPersister(role);
		CollectionKey collectionKey = new CollectionKey(cp, key, session.getEntityMode());
		PersistentCollection ret = session.getPersistenceContext().getCollection(collectionKey);

		session.initializeCollection(ret, writing);
		return ret;
	}

	/**
	 * @see RemoteSessionContext#isConnected()
	 */
	public boolean isConnected() {
		return fetchSessionImplementor().isConnected();
	}

	/**
	 * @see RemoteSessionContext#isEventSource()
	 */
	public boolean isEventSource() {
		return fetchSessionImplementor().isEventSource();
	}

	/**
	 * @see RemoteSessionContext#isOpen()
	 */
	public boolean isOpen() {
		return fetchSessionImplementor().isOpen();
	}

	/**
	 * The hibernate session factory must be injected by Spring.
	 * 
	 * @param sessionFactory
	 *            The new hibernate session factory.
	 */
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
}
