/*
 * Wraps a book's change count as an immutable value; lacking equals, two instances with the same
 * count are unequal.
 */
package net.teldefen.data;

import java.io.Serializable;

/**
 * The count of changes made to one stock's book.
 */
public class SequenceNumber implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long sequenceNumber;

	public SequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}
}
