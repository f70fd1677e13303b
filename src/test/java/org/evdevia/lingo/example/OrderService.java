package org.evdevia.lingo.example;

/**
 * The example's remote service.
 */
public interface OrderService {
	/**
	 * @param id
	 *            The id of the order.
	 * @return The order read in the client's server session.
	 */
	public Order getOrder(Long id);

	/**
	 * @param order
	 *            An order sent back by the client.
	 * @return Its customer's name and its notes, as the server reads them.
	 */
	public String describe(Order order);
}
