package org.evdevia.lingo.hibernate;

import java.io.IOException;
import java.io.InputStream;

import org.apache.activemq.util.ClassLoadingAwareObjectInputStream;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.CollectionKey;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * This input stream resolves deserialised objects and provides access to
 * Hibernate proxies and persistent collections by adjusting the session.
 */
public class SessionAwareObjectInputStream extends ClassLoadingAwareObjectInputStream {
	private SessionImplementor session;
	private RemoteSessionContext context;

	/**
	 * @param in
	 *            The stream to read from.
	 * @param session
	 *            The session attached to the deserialised objects.
	 * @param context
	 *            The remote session context used for lazy collections, or
	 *            null.
	 * @throws IOException
	 * @throws SecurityException
	 */
	protected SessionAwareObjectInputStream(InputStream in, SessionImplementor session, RemoteSessionContext context)
			throws IOException, SecurityException {
		super(in);
		this.session = session;
		this.context = context;
		super.enableResolveObject(true);
	}

	/**
	 * Provide support for recursive resolution of objects by passing the
	 * current hibernate session to hibernate proxies.
	 */
	@Override
	protected Object resolveObject(Object obj) throws IOException {
		if (obj instanceof HibernateProxy) {
			HibernateProxy proxy = (HibernateProxy) obj;
			LazyInitializer li = proxy.getHibernateLazyInitializer();
			if (li != null)
				li.setSession(session);
			return obj;
		}
		if (obj instanceof PersistentCollection) {
			PersistentCollection pc = (PersistentCollection) obj;
			if (context == null && !pc.wasInitialized()) {
				/* By initializing the collection with the entry from the
				 * local SessionImplementor, we avoid having duplicates. A
				 * collection the session doesn't hold stays as it came. */
				CollectionPersister cp = session.getFactory().getCollectionPersister(pc.getRole());
				CollectionKey key = new CollectionKey(cp, pc.getKey(), session.getEntityMode());
				PersistentCollection own = session.getPersistenceContext().getCollection(key);
				return own != null ? own : obj;
			}
			pc.setCurrentSession(session);
			if (context != null && !pc.wasInitialized())
				return PersistentCollectionProxyFactory.getProxy(pc, context);
		}
		return obj;
	}
}
