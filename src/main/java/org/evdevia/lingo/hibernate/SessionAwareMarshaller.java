package org.evdevia.lingo.hibernate;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.zip.InflaterInputStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.util.ByteArrayInputStream;
import org.apache.activemq.util.ByteSequence;
import org.apache.activemq.util.JMSExceptionSupport;
import org.hibernate.engine.SessionImplementor;
import org.logicblaze.lingo.jms.marshall.DefaultMarshaller;
import org.logicblaze.lingo.jms.marshall.Marshaller;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

/**
 * This marshaller has built-in support for
 * <ul>
 * <li>Sending and receiving {@link RemoteInvocation}s by marshalling the whole
 * object (not only the arguments!) recursively.</li>
 * <li>Sending and receiving {@link RemoteInvocationResult}s.</li>
 * <li>Deserialising objects with a session context implementor attached to
 * hibernate proxies and persistent collections.</li>
 * <li>Copying the hibernate session id from requests to responses.</li>
 * </ul>
 */
public class SessionAwareMarshaller extends DefaultMarshaller implements Marshaller {
	private SessionContextFactory sessionContextFactory;

	/**
	 * Extract the hibernate object from a Message.
	 * 
	 * @param message
	 *            The message containing the serialised object.
	 * @param sessionId
	 *            The hibernate session id.
	 * @return The deserialised object or null if the message is not an
	 *         ActiveMQObjectMessage.
	 * @throws JMSException
	 */
	private Object extractHibernateObject(Message message, Serializable sessionId) throws JMSException {
		if (message instanceof ActiveMQObjectMessage) {
			ActiveMQObjectMessage objectMessage = (ActiveMQObjectMessage) message;
			try {
				ByteSequence content = objectMessage.getContent();
				InputStream is = new ByteArrayInputStream(content);
				if (objectMessage.isCompressed()) {
					is = new InflaterInputStream(is);
				}
				DataInputStream dataIn = new DataInputStream(is);

				SessionImplementor ctxt = sessionContextFactory.getSessionContext(sessionId);
				RemoteSessionContext remoteContext = sessionContextFactory.getRemoteContext();
				ObjectInputStream ois = new SessionAwareObjectInputStream(dataIn, ctxt, remoteContext);
				Object object = ois.readObject();
				dataIn.close();
				return object;
			} catch (SecurityException e) {
				throw JMSExceptionSupport.create("Security error during unmarshalling. Reason: " + e, e);
			} catch (IOException e) {
				throw JMSExceptionSupport.create("Failed to build body from bytes. Reason: " + e, e);
			} catch (ClassNotFoundException e) {
				throw JMSExceptionSupport.create("Unresolvable class during unmarshalling. Reason: " + e, e);
			}
		}
		return null;
	}

	/**
	 * Extract the invocation result from the message. If no hibernate session
	 * id property is present in the message, then the implementation of the
	 * superclass is called.
	 * 
	 * @see org.logicblaze.lingo.jms.marshall.Marshaller#extractInvocationResult(Message)
	 */
	@Override
	public RemoteInvocationResult extractInvocationResult(Message message) throws JMSException {
		/* Get the session id of the hibernate session */
		Serializable sessionId = (Serializable) message.getObjectProperty(Constants.SESSION_ID_PROPERTY);
		if (sessionId == null) {
			return super.extractInvocationResult(message);
		}

		handleInvocationResultHeaders(message);
		Object object = extractHibernateObject(message, sessionId);
		if (object instanceof RemoteInvocationResult) {
			return (RemoteInvocationResult) object;
		}
		return super.onInvalidClientMessage(message);
	}

	/**
	 * Extract the invocation from the message. If no hibernate session id
	 * property is present in the message, then the object of an ObjectMessage
	 * is used as is.
	 * 
	 * @see org.logicblaze.lingo.jms.marshall.Marshaller#readRemoteInvocation(Message)
	 */
	public RemoteInvocation readRemoteInvocation(Message message) throws JMSException {
		handleInvocationHeaders(message);

		/*
		 * Get the session id of the hibernate session, but don't use the
		 * complicated hibernate session passing stuff, if absent.
		 */
		Serializable sessionId = (Serializable) message.getObjectProperty(Constants.SESSION_ID_PROPERTY);

		Object object = null;
		if (sessionId == null) {
			if (message instanceof ObjectMessage) {
				ObjectMessage objectMessage = (ObjectMessage) message;
				object = objectMessage.getObject();
			}
		} else {
			object = extractHibernateObject(message, sessionId);
		}

		if (object instanceof RemoteInvocation) {
			RemoteInvocation ri = (RemoteInvocation) object;
			ri.addAttribute(Constants.SESSION_ID_PROPERTY, sessionId);
			return ri;
		}
		return onInvalidMessage(message);
	}

	/**
	 * Produce a response message from the invocation result. This will copy the
	 * hibernate session id from the request message to the response message,
	 * unless is is null.
	 */
	@Override
	public Message createResponseMessage(Session session, RemoteInvocationResult result, Message requestMessage)
			throws JMSException {
		Message message = super.createResponseMessage(session, result, requestMessage);

		/* Copy the hibernate session id property */
		Serializable sessionId = (Serializable) requestMessage.getObjectProperty(Constants.SESSION_ID_PROPERTY);
		if (sessionId != null) {
			message.setObjectProperty(Constants.SESSION_ID_PROPERTY, sessionId);
		}
		return message;
	}

	/**
	 * Inject a somewhat complicated bean for the access to a
	 * SessionImplementor.
	 * 
	 * @param sessionContextFactory
	 *            The SessionContextFactory bean.
	 */
	public void setSessionContextFactory(SessionContextFactory sessionContextFactory) {
		this.sessionContextFactory = sessionContextFactory;
	}
}
