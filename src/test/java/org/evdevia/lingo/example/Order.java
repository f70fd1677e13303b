package org.evdevia.lingo.example;

import java.io.Serializable;
import java.util.Map;

/**
 * An order of the example's model, with a lazy customer and lazy notes.
 */
public class Order implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private Customer customer;
	private Map<String, String> notes;

	/** @return The id. */
	public Long getId() {
		return id;
	}

	/** @param id The id. */
	public void setId(Long id) {
		this.id = id;
	}

	/** @return The customer, a lazy proxy until touched. */
	public Customer getCustomer() {
		return customer;
	}

	/** @param customer The customer. */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/** @return The notes, a lazy map until touched. */
	public Map<String, String> getNotes() {
		return notes;
	}

	/** @param notes The notes. */
	public void setNotes(Map<String, String> notes) {
		this.notes = notes;
	}
}
