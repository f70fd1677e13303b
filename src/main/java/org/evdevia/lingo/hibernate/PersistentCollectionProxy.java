package org.evdevia.lingo.hibernate;

import java.io.Serializable;

import org.hibernate.collection.PersistentCollection;

/**
 * Interface used in the clientside dynamic proxy to control serialisation of
 * the contained collection. When a proxy is serialised, the contained
 * collection is written instead of the proxy.
 */
public interface PersistentCollectionProxy extends Serializable {
	/**
	 * Set the proxied collection.
	 * 
	 * @param col
	 *            The proxied collection.
	 */
	public void setDelegate(PersistentCollection col);

	/**
	 * Get the proxied collection.
	 * 
	 * @return The proxied collection.
	 */
	public PersistentCollection getDelegate();

	/**
	 * Magic method to control object serialisation. If an interface has a
	 * method with this signature, then the return value of the method is
	 * serialised instead of the object.
	 * 
	 * @return The proxied collection.
	 */
	public Object writeReplace();
}
