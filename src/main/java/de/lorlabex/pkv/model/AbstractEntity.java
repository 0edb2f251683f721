package de.lorlabex.pkv.model;

import java.util.Date;

/**
 * Base of all stored entities. The id stays 0 until the entity is first saved. Equality is Object's
 * identity, because maps key entities while a save changes their id.
 */
public abstract class AbstractEntity {

	private int id;
	private Date created = new Date();
	private Date modified;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public void setModifiedToNow() {
		modified = new Date();
	}
}
