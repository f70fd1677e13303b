package org.evdevia.lingo.hibernate;

/**
 * Define constants used in this package.
 */
public class Constants {
	/**
	 * The message attribute holding the session id. This attribute contains the
	 * id of the hibernate session connected to the current thread of execution.
	 */
	static final String SESSION_ID_PROPERTY = "org.evdevia.lingo.hibernate.sessionId";
}
