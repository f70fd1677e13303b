package org.evdevia.lingo.hibernate;

import java.io.Serializable;

import org.hibernate.engine.SessionImplementor;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Provides a SessionImplementor backed by a RemoteSessionContext. The
 * RemoteSessionContext is looked up in the Spring application context by the
 * id of a Spring bean and wrapped in a RemoteSessionContextAdaptor.
 */
public class RemoteSessionContextFactory implements SessionContextFactory, ApplicationContextAware {
	/*
	 * The implementor returned to the calling routines.
	 */
	SessionImplementor theImplementor;

	/*
	 * The bean-id of the RemotableSessionContext bean returning the
	 * thread-bound instance.
	 */
	String contextBean;

	/*
	 * The Spring application context. This field is supposed to be injected.
	 */
	ApplicationContext applicationContext;

	/**
	 * @see org.evdevia.lingo.hibernate.SessionContextFactory#getSessionContext(Serializable)
	 */
	public synchronized SessionImplementor getSessionContext(Serializable sessionId) throws DataAccessResourceFailureException {
		if (theImplementor == null) {
			theImplementor = new RemoteSessionContextAdaptor(getRemoteContext());
		}
		return theImplementor;
	}

	/**
	 * @see org.evdevia.lingo.hibernate.SessionContextFactory#getRemoteContext()
	 */
	public RemoteSessionContext getRemoteContext() {
		return (RemoteSessionContext) applicationContext.getBean(contextBean);
	}

	/**
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * @param contextBean
	 *            The Spring bean-id of the RemotableSessionContext bean.
	 */
	public synchronized void setContextBean(String contextBean) {
		this.contextBean = contextBean;
		theImplementor = null;
	}
}
