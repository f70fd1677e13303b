/*
 * Checks that ChainedRemoteExecutionExecutor, when it has no next executor, runs the invocation on
 * the target itself, and when it has one, passes the invocation and target on and returns that
 * executor's result.
 */
package org.evdevia.lingo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationExecutor;

/**
 * The chained executor hands each invocation on.
 */
public class ChainedRemoteExecutionExecutorTest {
	@Test
	public void handsTheInvocationToTheNextExecutor() throws Exception {
		RemoteInvocation invocation = new RemoteInvocation("toString", new Class[0], new Object[0]);
		// With no next executor, toString is run on the string "target", and a string's toString
		// returns the string itself.
		assertEquals("target", new ChainedRemoteExecutionExecutor().invoke(invocation, "target"));
		RemoteInvocationExecutor next = new RemoteInvocationExecutor() {
			public Object invoke(RemoteInvocation invocation, Object target) {
				return "next";
			}
		};
		assertEquals("next", new ChainedRemoteExecutionExecutor(next).invoke(invocation, "target"));
	}
}
