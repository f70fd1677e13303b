/*
 * Passes each remote invocation unchanged to a wrapped executor; the no-argument constructor wraps
 * Spring's default executor, which calls the invoked method on the target by reflection.
 */
package org.evdevia.lingo;

import java.lang.reflect.InvocationTargetException;

import org.springframework.remoting.support.DefaultRemoteInvocationExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationExecutor;

/**
 * Implement the RemoteInvocationExecutor interface by chaining to another
 * executor.
 */
public class ChainedRemoteExecutionExecutor implements RemoteInvocationExecutor {
	private RemoteInvocationExecutor next;

	public ChainedRemoteExecutionExecutor() {
		next = new DefaultRemoteInvocationExecutor();
	}

	public ChainedRemoteExecutionExecutor(RemoteInvocationExecutor next) {
		this.next = next;
	}

	public Object invoke(RemoteInvocation invocation, Object targetObject) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		// Exceptions from the delegate pass through unchanged, including an
		// InvocationTargetException wrapping the target's own exception.
		return next.invoke(invocation, targetObject);
	}
}
