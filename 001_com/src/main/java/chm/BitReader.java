/*
 * Reads bits and little-endian integers from a byte array that setInput supplies. Bits are kept
 * left-aligned in a 32-bit int and refilled 16 bits at a time, from two bytes taken low byte
 * first. readBits and decodeSymbol first top up the buffer, then read from its high end and shift
 * out what they use. setInput must be called before any read, and it resets the position and the
 * buffered bits.
 */
package chm;

import com.android.internal.util.Predicate;

public final class BitReader {
	public static final int[] EMPTY_TABLE = new int[]{};
	public static final short WORD_BITS = Integer.SIZE;

	/**
	 * Index of the next byte to load from data; refills and the direct 32-bit reads both advance
	 * it.
	 */
	protected int bytePos = 0;

	/**
	 * Unconsumed bits sit at the top of this int, so peekBits needs only an unsigned right shift.
	 */
	protected int bitBuffer = 0;
	protected int bitCount = 0;
	
	protected byte[] data = null;
	
	public BitReader() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	public void setInput(byte buffer[]) {
		this.bytePos = 0;
		this.bitBuffer = 0;
		this.bitCount = 0;
		this.data = buffer;
	}
	
	
	public void resetBits () {
		this.bitBuffer = 0;
		this.bitCount = 0;
	}

	/**
	 * Loads one 16-bit word, low byte first, only when fewer than quantity bits are buffered. With
	 * bitCount 0 the word is shifted left by 16 into the top half; with bitCount 8 it is shifted
	 * by 8, just below the bits already held.
	 */
	public void fillBuffer(int quantity) {
		if (this.bitCount < quantity) {
			int Low = this.byteAt(bytePos++);
			int High = this.byteAt(bytePos++);

			this.bitBuffer |= ((Low| (High<<8)) << (WORD_BITS-16 - this.bitCount));
			this.bitCount += 16;
		}
	}

	/**
	 * Returns the top quantity bits without consuming them; for example quantity 4 shifts right by
	 * 28.
	 */
	public int peekBits(int quantity){
		return this.bitBuffer >>> (WORD_BITS - quantity);
	}

	public void skipBits(int quantity){
		this.bitBuffer = this.bitBuffer << quantity;
		this.bitCount -= quantity;
	}

	/**
	 * Bytes past the end of data count as zero, so reading beyond the input yields zero bits.
	 */
	public int readBits(int quantity) {
		int out = 0;

		if (this.bitCount < quantity) {
			int Low = 0;
			int High = 0;

			if (this.bytePos < this.data.length) {
				Low = this.data[this.bytePos++]&0xFF;
			}
			if (this.bytePos < this.data.length) {
				High = this.data[this.bytePos++]&0xFF;
			}

			this.bitBuffer |= ((Low| (High<<8)) << (WORD_BITS-16 - this.bitCount));
			this.bitCount += 16;
		}

		out = this.bitBuffer >>> (WORD_BITS - quantity);

		this.bitBuffer = this.bitBuffer << quantity;
		this.bitCount -= quantity;

		return out;
	}



	/**
	 * Uses the top tableBits bits as an index into table. A value at or above leadByteLimit is a
	 * tree node: each further bit from the buffer picks entry node*2+bit until a symbol below the
	 * limit comes out. Length[symbol] bits are then consumed.
	 */
	public int decodeSymbol(int[] table, short[] Length, int tableBits, int leadByteLimit) {
		if (bitCount < 16) {
			int Low = 0;
			int High = 0;

			if (this.bytePos < this.data.length) {
				Low = this.data[this.bytePos++]&0xFF;
			}
			if (this.bytePos < this.data.length) {
				High = this.data[this.bytePos++]&0xFF;
			}

			this.bitBuffer |= ((Low| (High<<8)) << (WORD_BITS-16 - this.bitCount));
			this.bitCount += 16;
		}

		int shiftQty = 32-tableBits;
		int symbol = table[this.bitBuffer >>> shiftQty];

		if (symbol < leadByteLimit) {
		}
		else {
			// walk the overflow tree one bit at a time
			while (symbol >= leadByteLimit) {
				// Tests the bit just below the ones already used; with tableBits 10 the first test
				// is bit 21.
				int bitTest = (bitBuffer & (1 << (shiftQty-- - 1)))==0?0:1;
				symbol <<= 1;
				symbol |= bitTest;

				symbol = table[symbol];
				if (shiftQty<0)
					break;
			}
		}

		this.bitBuffer <<= Length[symbol];
		this.bitCount -= Length[symbol];
		return symbol;
	}

	public byte readByte(){
		if (this.bytePos < this.data.length)
			return this.data[this.bytePos++];
		else
			return 0;
	}
	public int byteAt(int position){
		if (position < this.data.length)
			return (int)this.data[position]&0xFF;
		else
			return 0;
	}

	public long readUInt32Aligned(){
		// If more than 16 bits remain after the fill, the last 16-bit word loaded is still unread,
		// so the position steps back two bytes and the value is read straight from data.
		this.fillBuffer(16); // Reget any full Words to make Byte Align
		if (this.bitCount > 16)
			bytePos-=2;
		// Direct read of bytes
		return (((long)(this.data[this.bytePos++]&0xFF)) | (((long)(this.data[this.bytePos++]&0xFF))<<8) | (((long)(this.data[this.bytePos++]&0xFF))<<16) | (((long)(this.data[this.bytePos++]&0xFF))<<24));
	}


	public long readUInt32(){
		return (((long)(this.data[this.bytePos++]&0xFF)) | (((long)(this.data[this.bytePos++]&0xFF))<<8) | (((long)(this.data[this.bytePos++]&0xFF))<<16 | (((long)(this.data[this.bytePos++]&0xFF))<<24)));
	}


	public long readUInt32Unbuffered() {
			return (((long)(this.data[bytePos++]&0xFF)) | (((long)(this.data[bytePos++]&0xFF))<<8) | (((long)(this.data[bytePos++]&0xFF))<<16) | (((long)(this.data[bytePos++]&0xFF))<<24));
	}
}
