package org.evdevia.lingo.example;

import java.io.Serializable;

/**
 * A customer of the example's model.
 */
public class Customer implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String name;

	/** @return The id. */
	public Long getId() {
		return id;
	}

	/** @param id The id. */
	public void setId(Long id) {
		this.id = id;
	}

	/** @return The name. */
	public String getName() {
		return name;
	}

	/** @param name The name. */
	public void setName(String name) {
		this.name = name;
	}
}
