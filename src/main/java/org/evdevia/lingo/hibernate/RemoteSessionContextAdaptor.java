package org.evdevia.lingo.hibernate;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.CacheMode;
import org.hibernate.EntityMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Transaction;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.engine.EntityKey;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.query.sql.NativeSQLQuerySpecification;
import org.hibernate.event.EventListeners;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.jdbc.Batcher;
import org.hibernate.jdbc.JDBCContext;
import org.hibernate.loader.custom.CustomQuery;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;

/**
 * Client-side SessionImplementor handing the calls that Hibernate's lazy
 * proxies and persistent collections make to a RemoteSessionContext, so that
 * they load through the server's session. It is no local session: the members
 * that RemoteSessionContext does not mirror throw an
 * UnsupportedOperationException.
 */
public class RemoteSessionContextAdaptor implements SessionImplementor {
	private static final long serialVersionUID = 1L;

	/*
	 * The remote session context the calls are handed to. A remote proxy does
	 * not travel, hence transient.
	 */
	private transient RemoteSessionContext context;

	/**
	 * @param context
	 *            The remote session context to hand the calls to.
	 */
	public RemoteSessionContextAdaptor(RemoteSessionContext context) {
		this.context = context;
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("A RemoteSessionContextAdaptor is no local session.");
	}

	/** Unsupported: this is no local session. */
	public Interceptor getInterceptor() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public void setAutoClear(boolean enabled) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public boolean isTransactionInProgress() {
		throw unsupported();
	}

	/**
	 * @see RemoteSessionContext#initializeCollection(String, Serializable, boolean)
	 */
	public void initializeCollection(PersistentCollection collection, boolean writing) throws HibernateException {
		context.initializeCollection(collection.getRole(), collection.getKey(), writing);
	}

	/** Unsupported: this is no local session. */
	public Object internalLoad(String entityName, Serializable id, boolean eager, boolean nullable) throws HibernateException {
		throw unsupported();
	}

	/**
	 * @see RemoteSessionContext#immediateLoad(String, Serializable)
	 */
	public Object immediateLoad(String entityName, Serializable id) throws HibernateException {
		return context.immediateLoad(entityName, id);
	}

	/** Unsupported: this is no local session. */
	public long getTimestamp() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public SessionFactoryImplementor getFactory() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Batcher getBatcher() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public List list(String query, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Iterator iterate(String query, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public ScrollableResults scroll(String query, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public ScrollableResults scroll(CriteriaImpl criteria, ScrollMode scrollMode) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public List list(CriteriaImpl criteria) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public List listFilter(Object collection, String filter, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Iterator iterateFilter(Object collection, String filter, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public EntityPersister getEntityPersister(String entityName, Object object) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Object getEntityUsingInterceptor(EntityKey key) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public void afterTransactionCompletion(boolean successful, Transaction tx) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public void beforeTransactionCompletion(Transaction tx) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Serializable getContextEntityIdentifier(Object object) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public String bestGuessEntityName(Object object) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public String guessEntityName(Object entity) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Object instantiate(String entityName, Serializable id) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public List listCustomQuery(CustomQuery customQuery, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public ScrollableResults scrollCustomQuery(CustomQuery customQuery, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public List list(NativeSQLQuerySpecification specification, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public ScrollableResults scroll(NativeSQLQuerySpecification specification, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Object getFilterParameterValue(String filterParameterName) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Type getFilterParameterType(String filterParameterName) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Map getEnabledFilters() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public int getDontFlushFromFind() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public EventListeners getListeners() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public PersistenceContext getPersistenceContext() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public int executeUpdate(String query, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public int executeNativeUpdate(NativeSQLQuerySpecification specification, QueryParameters queryParameters) throws HibernateException {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public EntityMode getEntityMode() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public CacheMode getCacheMode() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public void setCacheMode(CacheMode cacheMode) {
		throw unsupported();
	}

	/**
	 * @see RemoteSessionContext#isOpen()
	 */
	public boolean isOpen() {
		return context.isOpen();
	}

	/**
	 * @see RemoteSessionContext#isConnected()
	 */
	public boolean isConnected() {
		return context.isConnected();
	}

	/** Unsupported: this is no local session. */
	public FlushMode getFlushMode() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public void setFlushMode(FlushMode flushMode) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Connection connection() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public void flush() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Query getNamedQuery(String queryName) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public Query getNamedSQLQuery(String queryName) {
		throw unsupported();
	}

	/**
	 * @see RemoteSessionContext#isEventSource()
	 */
	public boolean isEventSource() {
		return context.isEventSource();
	}

	/** Unsupported: this is no local session. */
	public void afterScrollOperation() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public void setFetchProfile(String name) {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public String getFetchProfile() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public JDBCContext getJDBCContext() {
		throw unsupported();
	}

	/** Unsupported: this is no local session. */
	public boolean isClosed() {
		throw unsupported();
	}
}
