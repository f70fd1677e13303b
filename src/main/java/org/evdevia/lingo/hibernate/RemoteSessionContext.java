package org.evdevia.lingo.hibernate;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.collection.PersistentCollection;

/**
 * This interface mimics a hibernate session, but with remoting capability and
 * without a fixed session.
 */
public interface RemoteSessionContext {
	/**
	 * @see org.hibernate.engine.SessionImplementor#immediateLoad(String,
	 *      Serializable)
	 */
	public Object immediateLoad(String entityName, Serializable id) throws HibernateException;

	/**
	 * @see org.hibernate.engine.SessionImplementor#initializeCollection(PersistentCollection,
	 *      boolean)
	 */
	public PersistentCollection initializeCollection(String role, Serializable key, boolean writing)
			throws HibernateException;

	/**
	 * @see org.hibernate.engine.SessionImplementor#isConnected()
	 */
	public boolean isConnected();

	/**
	 * @see org.hibernate.engine.SessionImplementor#isEventSource()
	 */
	public boolean isEventSource();

	/**
	 * @see org.hibernate.engine.SessionImplementor#isOpen()
	 */
	public boolean isOpen();
}
