package org.evdevia.lingo.example;

import java.util.TreeMap;

import org.hibernate.SessionFactory;

/**
 * The server's implementation of the example's service. It works on the
 * session that the executor bound to the thread.
 */
public class OrderServiceImpl implements OrderService {
	private SessionFactory sessionFactory;

	/**
	 * @see OrderService#getOrder(Long)
	 */
	public Order getOrder(Long id) {
		return (Order) sessionFactory.getCurrentSession().get(Order.class, id);
	}

	/**
	 * @see OrderService#describe(Order)
	 */
	public String describe(Order order) {
		return order.getCustomer().getName() + " " + new TreeMap<String, String>(order.getNotes());
	}

	/**
	 * @param sessionFactory
	 *            The Hibernate session factory.
	 */
	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
}
