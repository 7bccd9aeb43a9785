/*
 * Alignment values in which none means "no preference": OR keeps the receiver unless the argument
 * names a real alignment.
 */
package com.torbedor.iReader.read.Core.Class;

public enum AlignType {
	none, left, right, center;

	public AlignType OR(AlignType one) {
		if (one == none)
			return this;
		return one;
	}

	public boolean isLeft() {
		return this == left;
	}

	public boolean isRight() {
		return this == right;
	}

	public boolean isCenter() {
		return this == center;
	}

}
