package org.evdevia.lingo.hibernate;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.logicblaze.lingo.LingoInvocation;
import org.logicblaze.lingo.jms.Requestor;
import org.logicblaze.lingo.jms.marshall.HeaderMarshaller;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * Client-side header marshaller passing the id of the hibernate session. The
 * session id received with an invocation result is remembered and appended to
 * the following requests.
 */
public class SessionAwareClientHeaderMarshaller implements HeaderMarshaller {
	private Serializable sessionId;

	/**
	 * @see HeaderMarshaller#addResponseMessageHeaders(ObjectMessage,
	 *      RemoteInvocationResult, Message)
	 */
	public void addResponseMessageHeaders(ObjectMessage answer, RemoteInvocationResult result, Message requestMessage)
			throws JMSException {
	}

	/**
	 * @see HeaderMarshaller#appendMessageHeaders(Message, Requestor,
	 *      LingoInvocation)
	 */
	public void appendMessageHeaders(Message message, Requestor requestor, LingoInvocation invocation)
			throws JMSException {
		if (sessionId != null) {
			message.setObjectProperty(Constants.SESSION_ID_PROPERTY, sessionId);
		}
	}

	/**
	 * @see HeaderMarshaller#appendMessageHeaders(Message, Session, Object)
	 */
	public void appendMessageHeaders(Message message, Session session, Object value) {
	}

	/**
	 * @see HeaderMarshaller#handleInvocationHeaders(Message)
	 */
	public void handleInvocationHeaders(Message message) {
	}

	/**
	 * @see HeaderMarshaller#handleInvocationResultHeaders(Message)
	 */
	public void handleInvocationResultHeaders(Message message) {
		try {
			sessionId = (Serializable) message.getObjectProperty(Constants.SESSION_ID_PROPERTY);
		} catch (Exception e) {
			/* Keep the previous session id. */
		}

	}

	/**
	 * @see HeaderMarshaller#handleMessageHeaders(Message)
	 */
	public void handleMessageHeaders(Message message) {
	}
}
