package org.evdevia.lingo.hibernate;

import java.io.Serializable;
import java.security.SecureRandom;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQMessage;
import org.logicblaze.lingo.LingoInvocation;
import org.logicblaze.lingo.jms.Requestor;
import org.logicblaze.lingo.jms.marshall.HeaderMarshaller;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * Server-side header marshaller passing the id of the hibernate session. An
 * invocation without session id gets a new one, and the session id of a
 * request is copied to its response.
 */
public class SessionAwareServerHeaderMarshaller implements HeaderMarshaller {
	private SecureRandom random = new SecureRandom();

	/** Package-private constructor. */
	SessionAwareServerHeaderMarshaller() {
	}

	/**
	 * @see HeaderMarshaller#addResponseMessageHeaders(ObjectMessage,
	 *      RemoteInvocationResult, Message)
	 */
	public void addResponseMessageHeaders(ObjectMessage answer, RemoteInvocationResult result, Message requestMessage)
			throws JMSException {
		Serializable sessionId = (Serializable) requestMessage.getObjectProperty(Constants.SESSION_ID_PROPERTY);
		if (sessionId != null) {
			answer.setObjectProperty(Constants.SESSION_ID_PROPERTY, sessionId);
		}
	}

	/**
	 * @see HeaderMarshaller#appendMessageHeaders(Message, Requestor,
	 *      LingoInvocation)
	 */
	public void appendMessageHeaders(Message message, Requestor requestor, LingoInvocation invocation)
			throws JMSException {
	}

	/**
	 * @see HeaderMarshaller#appendMessageHeaders(Message, Session, Object)
	 */
	public void appendMessageHeaders(Message message, Session session, Object value) {
	}

	private synchronized long getNextSessionId() {
		return random.nextLong();
	}

	/**
	 * @see HeaderMarshaller#handleInvocationHeaders(Message)
	 */
	public void handleInvocationHeaders(Message message) {
		try {
			Serializable sessionId = (Serializable) message.getObjectProperty(Constants.SESSION_ID_PROPERTY);
			if (sessionId != null) {
				return;
			}
		} catch (JMSException e) {
		}
		try {
			if (message instanceof ActiveMQMessage) {
				ActiveMQMessage am = (ActiveMQMessage) message;
				am.setReadOnlyProperties(false);
			}
			message.setObjectProperty(Constants.SESSION_ID_PROPERTY, new Long(getNextSessionId()));
		} catch (JMSException e) {
			throw new RuntimeException("Unexpected JMS exception", e);
		}
	}

	/**
	 * @see HeaderMarshaller#handleInvocationResultHeaders(Message)
	 */
	public void handleInvocationResultHeaders(Message message) {
	}

	/**
	 * @see HeaderMarshaller#handleMessageHeaders(Message)
	 */
	public void handleMessageHeaders(Message message) {
	}
}
