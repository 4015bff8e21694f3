/*
 * Holds one row of the tree list: its tag (ancestor, child or sibling of the current set), its
 * type (element or set), its id and its description. It is Serializable so rows can be kept inside
 * the saved adapter.
 */
package com.ixrira.collectmydatasmartphone;

import java.io.Serializable;

public class NavigationArborescenceObject implements Serializable
{
	/**
	 * Tag and type codes compared by the adapter; 0 marks a child row.
	 */
	public static final int TAG_ASCENDANT = 1;
	public static final int TAG_ENFANT = 0;
	public static final int TAG_FRERE = 2;

	public static final int TYPE_ELEMENT = 1;
	public static final int TYPE_ENSEMBLE = 2;
	
	private int tag_;
	private long id_;
	private int type_;
	private String description_;
	private boolean isCompleted_;
	private boolean yaObservation_;
    
	public int tag() { return tag_; }
	public long id() { return id_; }
	public int type() { return type_; }
	public String description() { return description_; }
	public boolean isCompleted() { return isCompleted_; }
	public boolean yaObservation() { return yaObservation_; }
	public void setCompleted(boolean isCompleted) { isCompleted_ = isCompleted; }
	public void setYaObservation(boolean yaObservation) { yaObservation_ = yaObservation; }
	
	NavigationArborescenceObject(int tag,
								 long id,
								 int type,
								 String description) {
		tag_ = tag;
		id_ = id;
		type_ = type;
		description_ = description;
	}
}
