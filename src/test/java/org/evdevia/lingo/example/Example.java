package org.evdevia.lingo.example;

import java.util.ArrayList;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Wires server and client from example.xml and, as the client, reads orders
 * whose customer and notes load lazily through the server's session.
 */
public class Example {
	/** The example's Spring XML, shared by the tests. */
	public static final String CONTEXT = "org/evdevia/lingo/example/example.xml";

	/**
	 * Run the example.
	 * 
	 * @param args
	 *            Not used.
	 */
	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(CONTEXT);
		int status = 1;
		try {
			OrderService service = (OrderService) context.getBean("orderService");
			Order order = service.getOrder(1L);
			/* A lazy proxy and a lazy map: both load through the remote session context */
			System.out.println("Order 1, customer: " + order.getCustomer().getName());
			System.out.println("Order 1, note colour: " + order.getNotes().get("colour"));
			order.getNotes().put("gift", "yes");
			System.out.println("Order 1 as the server reads it back: " + service.describe(order));
			Order second = service.getOrder(2L);
			System.out.println("Order 2, customer: " + second.getCustomer().getName() + ", notes: "
					+ new ArrayList<String>(second.getNotes().values()));
			status = 0;
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			/* The executor's destroy closes the server sessions */
			context.close();
		}
		/* Lingo's requestors leave non-daemon timer threads behind */
		System.exit(status);
	}
}
