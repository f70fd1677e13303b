package org.evdevia.lingo.hibernate;

import java.io.Serializable;

import org.hibernate.engine.SessionImplementor;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Abstract factory to create an adapter to a session implementor.
 */
public interface SessionContextFactory {
	/**
	 * Get a session context.
	 */
	public SessionImplementor getSessionContext(Serializable sessionId) throws DataAccessResourceFailureException;

	/**
	 * Get the remote context.
	 */
	public RemoteSessionContext getRemoteContext();
}
