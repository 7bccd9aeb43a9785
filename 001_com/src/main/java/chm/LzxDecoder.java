/*
 * Decodes LZX-compressed frames into a circular history window and returns each frame's plain
 * bytes through getOutput. initWindow must run first to size the window and the tables.
 * decompressFrame is then called once per frame: it reads block headers, rebuilds the Huffman
 * trees with readCodeLengths and buildDecodeTable, and fills the window through
 * decompressVerbatim, decompressAligned or a raw copy. It then copies the frame out and may pass
 * it through translateE8. The window, its position, the repeat offsets and the tree lengths carry
 * over between frames until resetFrame starts a new interval.
 */
package chm;

import com.android.internal.util.Predicate;

import java.math.BigInteger;
import java.util.Arrays;

public final class LzxDecoder {

    public static final short BLOCK_TYPE_ALIGNED = 2;

    public static final short FIRST_LENGTH_SYMBOL = 257;
    public static final short NUM_CHARS = 256;
    public static  final short ZERO_VALUE = 0;
    public static  final short ONE_VALUE = 1;
    public static  final short TWO_VALUE = 2;
    public static  final short THREE_VALUE = 3;

    public static final short PRETREE_SIZE = 20;
    public static final short ALIGNED_TREE_SIZE = 8;
    public static final short ALIGNED_LEN_BITS = 7;
    public static final short SECONDARY_SIZE = 249;
    public static final short PRETREE_TABLE_SIZE = 20;
    public static final short PRETREE_LEN_BITS = 6; // 2^x>SIZE
    /**
     * This is the upper bound of the main tree: 256 literals plus 8 length headers for each of at
     * most 50 position slots. mainTreeSize holds the count actually used for the current window.
     */
    public static final short MAIN_TREE_SIZE = NUM_CHARS+8*50;
    public static final short MAIN_LEN_BITS = 12;
    public static final short LENGTH_TREE_SIZE = SECONDARY_SIZE+1;
    public static final short LENGTH_LEN_BITS = 12;
    public static final short ALIGNED_ELEMENTS = 8;
    public static final short ALIGNED_MAX_LEN = 7;
    public static final short CHUNK_SIZE = 64;
    /**
     * Indexed by position slot, this gives how many extra offset bits follow the slot in the
     * stream.
     */
    public static final byte[] EXTRA_BITS_TABLE = {
            0,0,0,0, 1,1,2,2, 3,3,4,4, 5,5,6,6, 7,7,8,8, 9, 9,10,10,11,
            11,12,12,13,13,14,14,15,15,16,16,17,17,17,17,17,17,17,17,17,
            17,17,17,17,17,17
    };
    /**
     * Indexed by position slot, this gives the base of the match offset; the offset is the base
     * minus 2 plus the extra bits. Slot 4 has base 4 and 1 extra bit, which gives offsets 2 or 3.
     */
    public static final long[] POSITION_BASE_TABLE = {
            0L,1L,2L,3L,4L,6L,8L,12L,16L,24L,32L,48L,64L,96L,128L,192L,
            256L,384L,512L,768L,1024L,1536L,2048L,3072L,4096L,6144L,8192L,
            12288L,16384L,24576L,32768L,49152L,65536L,98304L,131072L,196608L,
            262144L,393216L,524288L,655360L,786432L,917504L,1048576L,1179648L,
            1310720L,1441792L,1572864L,1703936L,1835008L,1966080L,2097152L
    };
    protected int blockType;
    /**
     * After a decode loop this holds the count still unfilled, which is zero or below when a match
     * ran past the request. readRawBytes starts at this index and moves it to its end offset.
     */
    protected int remaining; // for decompress used
    protected int frameSize;
    protected int blockLength;
    protected int mainTreeSize;
    protected int blockRemaining;
    /**
     * These are the three most recent match offsets, most recent first. All start at 1, and each
     * decode loop reads and writes them through local copies.
     */
    protected long repeatOffset0;
    protected long repeatOffset1;
    protected long repeatOffset2;
    protected long frameCount;
    /**
     * This is read from the stream header when its first bit is 1; zero leaves translateE8 off.
     */
    protected long intelFileSize;
    /**
     * This is the total of output bytes from earlier frames since the reset; translateE8 uses it
     * as the stream position of each frame's first byte.
     */
    protected long counter;


    /**
     * In each decode table the first 2^bits entries map a peeked bit pattern to a symbol, and the
     * rest hold child pairs for codes longer than bits. The lengths arrays give each symbol's code
     * length. They are kept between blocks because new lengths are coded as deltas.
     */
    protected int[] preTreeTable;
    protected short[] preTreeLengths;

    protected int[] mainTreeTable;
    protected short[] mainTreeLengths;

    protected int[] lengthTreeTable;
    protected short[] lengthTreeLengths;

    protected int[] alignedTreeTable;
    protected short[] alignedTreeLengths;

    /**
     * This is set when the main tree gives a code to byte 0xE8 or an uncompressed block appears;
     * translateE8 does nothing while it is false.
     */
    protected boolean e8Used;
    protected boolean headerRead;
    /**
     * The window is circular: decompressFrame masks windowPos with windowSize - 1 before each
     * chunk, so windowSize must be a power of two.
     */
    protected byte[] window;
    public int windowSize;
    public int windowPos;

    protected BitReader bits = new BitReader();
    protected int currentFrame = -1;
    /**
     * decompressFrame swaps these two on each call, so previousOutput keeps the prior frame's
     * bytes until the next frame.
     */
    protected byte[] output = null;
    protected byte[] previousOutput = null;

    public int getCurrentFrame() {
        return currentFrame;
    }

    public byte[] getOutput() {
        return output;
    }

    public LzxDecoder() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The window size comes from the value as passed; the 15 to 21 range check below only changes
     * the slot count. For 16 bits that is 32 slots and a main tree of 256 + 32*8 = 512 symbols; 20
     * and 21 bits use 42 and 50 slots. An existing window that is large enough is reused without
     * being cleared, while all decoder state and tables are reset.
     */
    public boolean initWindow(int windowBitSize) {
        int wSize = 1 << windowBitSize;
        int posSlots;
        if ( (windowBitSize< 15) ||
                (windowBitSize> 21) ){
            windowBitSize = 16;
        }

        if (window == null || window.length < wSize) {
            window = new byte[wSize];
        }

        windowSize=wSize;

        if (windowBitSize == 20) {
            posSlots=42;
        } else if (windowBitSize == 21) {
            posSlots = 50;
        }else {
            posSlots = windowBitSize <<1;
        }

        repeatOffset0 = repeatOffset1= repeatOffset2= 1;
        mainTreeSize = NUM_CHARS + (posSlots << 3);

        headerRead= false;
        frameCount=0;
        blockRemaining=0;
        blockType= 0;
        counter=0;
        e8Used=false;
        windowPos=0;
        blockLength=0;
        output = null;
        currentFrame = -1;

        // length arrays get 64 extra entries as room for overruns
        preTreeTable = new int[(1 << PRETREE_LEN_BITS) + (PRETREE_TABLE_SIZE << 1)];
        preTreeLengths = new short[ PRETREE_SIZE + 64 ];

        mainTreeTable = new int[(1 << MAIN_LEN_BITS) + (MAIN_TREE_SIZE << 1)];
        mainTreeLengths = new short[ MAIN_TREE_SIZE + 64 ];

        lengthTreeTable = new int[(1 << LENGTH_LEN_BITS) + (LENGTH_TREE_SIZE << 1)];
        lengthTreeLengths = new short[ LENGTH_TREE_SIZE + 64 ];

        alignedTreeTable = new int[(1 << ALIGNED_LEN_BITS) + (ALIGNED_ELEMENTS << 1)];
        alignedTreeLengths = new short[ALIGNED_ELEMENTS + 64 ];

        return true;
    }

    /**
     * Starts a new reset interval at newFrame: the repeat offsets go back to 1, the next frame
     * rereads the stream header, and writing restarts at window position 0. The main and length
     * tree lengths are zeroed because readCodeLengths codes every length as a change from the
     * previous value. The window bytes themselves stay.
     */
    public void resetFrame(int newFrame) {
        repeatOffset0 = repeatOffset1 = repeatOffset2 = 1;
        headerRead= false;
        frameCount=0;
        blockRemaining=0;
        blockType=0 ;
        counter=0;
        e8Used=false;
        windowPos=0;
        output = null;
        remaining=0;
        currentFrame = newFrame;

        Arrays.fill(mainTreeLengths, (short) 0);
        Arrays.fill(lengthTreeLengths, (short) 0);

        if (output != null) {
            Arrays.fill(output, (byte) 0);
        }

        if (previousOutput != null) {
            Arrays.fill(previousOutput, (byte) 0);
        }
    }

    /**
     * Builds a canonical Huffman lookup table from code lengths. Codes no longer than numberOfBits
     * fill runs of 2^(numberOfBits - length) direct entries, symbol by symbol, shortest lengths
     * first; with 6 bits a 2-bit code takes 16 entries. Longer codes go into a binary tree stored
     * after the direct entries. The result is false only when the long codes overflow.
     */
    protected boolean buildDecodeTable(int tableSize, int numberOfBits, short[] length,int[] table) {
        final int size = 1 << numberOfBits;
        long allTable = size;
        long half = allTable >> 1;
        long nextSymbol = half;
        long bit = half;

        int currentTablePos = 0;
        int currentBit;
        for (currentBit = 1; currentBit <= numberOfBits; currentBit++, bit >>= 1) {
            for (int i = 0; i < tableSize; i++) {
                if (length[i] == currentBit) {
                    long next = currentTablePos + bit;
                    if (next > allTable) {
                        return true;
                    }
                    for (long k = bit - 1; k >= 0; k--) {
                        table[currentTablePos] = i;
                        currentTablePos++;
                    }
                    currentTablePos = (int) next;
                }
            }
        }

        // The table is not full here. The unused direct entries are cleared, which also marks them
        // as having no subtree, and the positions are scaled by 2^16 so each extra bit of code
        // length halves the step.
        if (currentTablePos != allTable) {
            for (long k = currentTablePos; k < allTable; k++) {
                table[(int) k] = 0;
            }

            currentTablePos <<= 16;
            allTable <<= 16;
            bit = 32768;// drop to 15 base

            for (currentBit = numberOfBits + 1; currentBit <= 16; currentBit++, bit >>= 1) {
                for (int i = 0; i < tableSize; i++) {
                    if (length[i] == currentBit) {
                        int pos = currentTablePos >> 16;
                        for (int k = 0; k < currentBit - numberOfBits; k++) {
                            if (table[pos] == 0) {
                                table[(int) (nextSymbol << 1)] = table[(int) (nextSymbol << 1) + 1] = 0;
                                table[pos] = (int) nextSymbol;
                                nextSymbol++;
                            }
                            pos = table[pos] << 1;
                            if ((currentTablePos >> (15 -k) & 1) != 0) {
                                pos++;
                            }
                        }
                        table[pos] = i;

                        currentTablePos += bit;
                        if (currentTablePos > allTable) {
                            ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXBlock", "makeDecodeTable", "table overflow");
                            return false;
                        }
                    }
                }
            }
        }

        if (currentTablePos == allTable) {
            return true;
        }

        // The table is incomplete here, and any nonzero length is only logged. An all-zero length
        // set is accepted as an empty tree, and the result is true either way.
        for (int i = 0; i < tableSize; i++) {
            if (length[i] != 0)
                ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXBlock", "makeDecodeTable", "length table not 0");
        }
        return true;
    }

    /**
     * Reads a fresh 20-entry pre-tree, then decodes the code lengths for indices first up to last.
     * Symbols 0 to 16 give the new length as (old - symbol) mod 17. Symbol 17 writes 4 to 19
     * zeros, 18 writes 20 to 51 zeros, and 19 writes 4 or 5 copies of one length taken from the
     * next pre-tree symbol. Runs are not clipped at last, so they may fill the padding entries.
     */
    protected boolean readCodeLengths(short[] lengthArray, int first, int last) {

        for (int x = 0; x < PRETREE_SIZE; x++) {
            preTreeLengths[x] = (short) bits.readBits(4);
        }

        if (!buildDecodeTable(PRETREE_SIZE, PRETREE_LEN_BITS, preTreeLengths, preTreeTable)) {
            return false;
        }

        for (int i = first; i < last; ) {
            int j = bits.decodeSymbol(preTreeTable, preTreeLengths, PRETREE_LEN_BITS, PRETREE_SIZE);
            if (17 == j) {
                j = bits.readBits(4) + 4;
                for (int k = j; k > 0; k--) {
                    lengthArray[i] = 0;
                    i++;
                }
                continue;
            }
            if (18 == j) {
                j = bits.readBits(5) + 20;
                for (int k = j; k > 0; k--) {
                    lengthArray[i] = 0;
                    i++;
                }
                continue;
            }
            if (19 == j) {
                j = bits.readBits(1) + 4;
                int k = lengthArray[i] - bits.decodeSymbol(preTreeTable, preTreeLengths, PRETREE_LEN_BITS, PRETREE_SIZE);
                if (k < 0) {
                    k += 17;
                }

                for (; j > 0; j--) {
                    lengthArray[i] = (short) k;
                    i++;
                }
                continue;
            }
            // The new length is a delta against the previous one, wrapped into 0..16: an old
            // length of 3 with symbol 5 gives 3 - 5 + 17 = 15.
            int k = lengthArray[i] - j;
            if (k < 0)
                k += 17;
            lengthArray[i] = (short) k;
            i++;
        }
        return true;
    }

    /**
     * Decodes main-tree symbols into the window until dataLength bytes are produced. The repeat
     * offsets are worked on as locals and stored back only on success, so a failed call leaves the
     * fields as they were. A match may end past dataLength, and the surplus leaves remaining at
     * zero or below.
     */
    protected boolean decompressVerbatim( int dataLength ){
        short primarySlot;
        short numExtra;
        int rLength;
        int rOffset;
        int matchPos;
        int streamDataLen = dataLength;
        int newDecodeSym;

        long rOffset0 = repeatOffset0;
        long rOffset1 = repeatOffset1;
        long rOffset2 = repeatOffset2;

        while (streamDataLen > 0) {
            newDecodeSym = bits.decodeSymbol(mainTreeTable, mainTreeLengths, MAIN_LEN_BITS, MAIN_TREE_SIZE);
            if (newDecodeSym < NUM_CHARS) { // Unmatched Symbol
                if (windowPos >= windowSize) {
                    ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXBlock", "decompressVerbatim","wPos:"+windowPos+" >= wSize:"+windowSize); //out of block dictionary
                    return false;
                }
                window[windowPos++] = (byte) (newDecodeSym);
                streamDataLen--;
            } else { // Match
                // find match length slot
                newDecodeSym = newDecodeSym - NUM_CHARS;
                // The main symbol minus 256 packs the length header into its low 3 bits and the
                // position slot above them. Symbol 291 gives header 3, so length 5, and slot 4.
                // Header 7 adds a length-tree symbol, and every length gets 2 added.
                primarySlot = (short) (newDecodeSym & 7);

                // find match length
                rLength = primarySlot;
                if (7 == rLength) {
                    rLength = rLength + bits.decodeSymbol(lengthTreeTable, lengthTreeLengths, LENGTH_LEN_BITS, LENGTH_TREE_SIZE);
                }
                rLength = rLength + 2;
                primarySlot =(short)( newDecodeSym >>> 3);


                // find match offset
                if (primarySlot > ZERO_VALUE) {
                    // Slots 1 and 2 swap the chosen older offset to the front. Slot 3 and higher
                    // push a new offset and shift the history down. Slot 0 reuses the latest
                    // offset unchanged.
                    if (ONE_VALUE == primarySlot) {
                        rOffset = (int) rOffset1;
                        rOffset1 = rOffset0;
                    } else if (TWO_VALUE == primarySlot) {
                        rOffset = (int) rOffset2;
                        rOffset2 = rOffset0;
                    } else if (THREE_VALUE == primarySlot) {
                        rOffset = ONE_VALUE;
                        rOffset2 = rOffset1 ;
                        rOffset1 = rOffset0;
                    } else {
                        numExtra = EXTRA_BITS_TABLE[primarySlot];
                        rOffset = (int) (POSITION_BASE_TABLE[primarySlot] - TWO_VALUE + bits.readBits(numExtra));
                        rOffset2= rOffset1 ;
                        rOffset1 = rOffset0;
                    }
                    rOffset0 = rOffset;
                }else {
                    rOffset = (int) rOffset0;
                }

                // windowPos advances before the checks. A match must end inside the window because
                // writes never wrap; only the source may wrap.
                int writePos = windowPos;
                matchPos = writePos - rOffset;
                windowPos += rLength;
                if (windowPos > windowSize) {
                    ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXBlock", "decompressVerbatim","wPos:"+windowPos+" > wSize:"+windowSize); //out of block dictionary
                    return false;
                }
                if (rOffset < 0 || matchPos < -windowSize) {
                    ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXBlock", "decompressVerbatim","rOffset:"+rOffset+" out of wSize:"+windowSize);
                    return false;
                }
                streamDataLen -= rLength;
                // A source before position 0 reads the older data at the end of the window. Bytes
                // are copied one at a time so that an overlapping match repeats itself: offset 1
                // with length 5 writes the previous byte five times.
                for (; matchPos < 0 && rLength > 0; rLength--, matchPos++, writePos++) {
                    window[writePos] = window[windowSize + matchPos]; // pointe to another bank from the dictionary
                }
                for (; rLength > 0; rLength--, writePos++, matchPos++) {
                    window[writePos] = window[matchPos]; // match
                }
            }
        }
        remaining = streamDataLen;
        repeatOffset0 = rOffset0;
        repeatOffset1 = rOffset1;
        repeatOffset2 = rOffset2;
        return true;
    }

    /**
     * Works like decompressVerbatim except for new offsets, whose low 3 bits may come from the
     * aligned tree. With more than 3 extra bits, the high extra - 3 bits are read raw and shifted
     * left 3 before the aligned symbol is added. With exactly 3, all three come from the aligned
     * tree. With 1 or 2 they are read raw, and with none, as at slot 3, the offset is 1.
     */
    protected boolean decompressAligned( int dataLength){
        short primarySlot;
        short numExtra;
        int rLength;
        int rOffset;
        int matchPos;
        int streamDataLen = dataLength;
        int newDecodeSym;

        long rOffset0 = repeatOffset0;
        long rOffset1 = repeatOffset1;
        long rOffset2 = repeatOffset2;

        while (streamDataLen > 0) {
            newDecodeSym = bits.decodeSymbol(mainTreeTable, mainTreeLengths, MAIN_LEN_BITS, MAIN_TREE_SIZE);
            if (newDecodeSym < NUM_CHARS) { // Unmatched Symbol
                if (windowPos >= windowSize) {
                    ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXBlock", "decompressAlignedBlk","wPos:"+windowPos+" >= wSize:"+windowSize); //out of block dictionary
                    return false;
                }
                window[windowPos++] = (byte) (newDecodeSym);
                streamDataLen--;
            } else { // Match
                // find match length slot
                newDecodeSym = newDecodeSym - NUM_CHARS;
                primarySlot = (short) (newDecodeSym & 7);

                // find match length
                rLength = primarySlot;
                if (7 == rLength) {
                    rLength = rLength + bits.decodeSymbol(lengthTreeTable, lengthTreeLengths, LENGTH_LEN_BITS, LENGTH_TREE_SIZE);
                }
                rLength = rLength + 2;
                primarySlot =(short) (newDecodeSym >>> 3);


                // find match offset
                if (primarySlot > ZERO_VALUE) {
                    if (ONE_VALUE == primarySlot) {
                        rOffset = (int) rOffset1;
                        rOffset1 = rOffset0;
                        rOffset0 = rOffset;
                    } else if (TWO_VALUE == primarySlot) {
                        rOffset = (int) rOffset2;
                        rOffset2 = rOffset0;
                        rOffset0 = rOffset;
                    } else {
                        numExtra = EXTRA_BITS_TABLE[primarySlot];
                        // For example, slot 10 has base 32 and 4 extra bits, so the offset is 30
                        // plus one raw bit times 8 plus an aligned symbol from 0 to 7.
                        rOffset = (int) (POSITION_BASE_TABLE[primarySlot] - TWO_VALUE);
                        if (numExtra > 3) {
                            numExtra -= 3;
                            rOffset += bits.readBits(numExtra) << 3;
                            rOffset += bits.decodeSymbol(alignedTreeTable, alignedTreeLengths, ALIGNED_LEN_BITS, LENGTH_TREE_SIZE);
                        } else {
                            if (3 == numExtra) {
                                rOffset += bits.decodeSymbol(alignedTreeTable, alignedTreeLengths, ALIGNED_LEN_BITS, LENGTH_TREE_SIZE);
                            } else if (numExtra > 0) {
                                rOffset += bits.readBits(numExtra);
                            } else {
                                rOffset = ONE_VALUE;
                            }
                        }

                        rOffset2= rOffset1;
                        rOffset1=rOffset0;
                        rOffset0 = rOffset;
                    }
                }else {
                    rOffset = (int) rOffset0;
                }

                int writePos = windowPos;
                matchPos = writePos - rOffset;
                windowPos += rLength;
                if (windowPos > windowSize) {
                    ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXBlock", "decompressAlignedBlk","wPos:"+windowPos+" > wSize:"+windowSize); //out of block dictionary
                    return false;
                }
                if (rOffset < 0 || matchPos < -windowSize) {
                    ErrorLogger.getInstance().set(ErrorLogger.LEVEL_ERROR, "LZXBlock", "decompressAlignedBlk","rOffset:"+rOffset+" out of wSize:"+windowSize);
                    return false;
                }
                streamDataLen -= rLength;

                for (; matchPos < 0 && rLength > 0; rLength--, matchPos++, writePos++) {
                    window[writePos] = window[windowSize + matchPos]; // point to another bank from the dictionary
                }

                for (; rLength > 0; rLength--, writePos++, matchPos++) {
                    window[writePos] = window[matchPos]; // match
                }
            }
        }

        remaining = streamDataLen;
        repeatOffset0 = rOffset0;
        repeatOffset1 = rOffset1;
        repeatOffset2 = rOffset2;
        return true;
    }

    /**
     * Reverses the LZX E8 translation in output. The 4 bytes after each 0xE8 byte are read as a
     * little-endian signed value. If the value lies in [-offset, intelFileSize), a non-negative
     * value becomes value - offset and a negative one becomes value + intelFileSize. offset is
     * counter plus the byte's index, so the value 100 after an 0xE8 at index 10 of the first
     * frame, with size 1000, becomes 90.
     */
    public void translateE8() {
        if (frameSize> 6 && e8Used){
            long filesize = intelFileSize;
            long offset = counter;
            counter += frameSize;
            // Scanning stops 10 bytes short of the end so the four value bytes always lie inside
            // output.
            final int tempSize = frameSize - 10;

            // loop for each #E8 byte
            for (int i = 0; i < tempSize; ) {
                if ((byte) 0xe8 == output[i]) {
                    i++;
                    byte[] tempLong = new byte[4];
                    tempLong[0] = (output[i + 3]);
                    tempLong[1] = (output[i + 2]);
                    tempLong[2] = (output[i + 1]);
                    tempLong[3] = (output[i]);

                    long test = new BigInteger(tempLong).longValue();

                    if (test >= -offset && test < filesize) {
                        if (test >= 0) {
                            test -= offset;
                        } else {
                            test += filesize;
                        }

                        // from long to bytes
                        output[i] = (byte) (test);
                        output[i + 1] = (byte) (test >>> 8);
                        output[i + 2] = (byte) (test >>> 16);
                        output[i + 3] = (byte) (test >>> 24);
                    }
                    i += 4;
                    offset += 5;
                }else{
                    i++;
                    offset++;
                }
            }
        } else {
            counter += frameSize;
        }
    }

    /**
     * Decodes one frame of frameRemaining plain bytes from the compressed bytes in buf. Blocks may
     * span frames, so blockRemaining, blockType and the tree state carry over. It returns false on
     * an unknown block type, a table failure, or data that does not fit the window; on success the
     * frame's bytes are in output.
     */
    public boolean decompressFrame(int frameNo, byte[] buf, int frameRemaining){
        if(previousOutput == null) {
            previousOutput = new byte[frameRemaining];
        }

        if(output == null) {
            output = new byte[frameRemaining];
        }

        // swap output and previousOutput
        byte[] temp = previousOutput;
        previousOutput = output;
        output = temp;

        // output is reallocated when the frame size changed, so it is always exactly frameSize
        // long.
        if(output.length != frameRemaining) {
            output = new byte[frameRemaining];
        }

        this.remaining = 0;
        this.frameSize = frameRemaining;
        this.currentFrame = frameNo;

        bits.setInput(buf);

        // Only the first frame after a reset starts with the header bit and the optional 32-bit
        // file size, which is read as two 16-bit halves.
        if (!headerRead){
            headerRead =true;

            if (1 == bits.readBits(1)){
                intelFileSize=(bits.readBits(16) <<16);
                intelFileSize |=bits.readBits(16);
            }
        }

        while(frameRemaining > 0)
        {
            if (blockRemaining == 0) {
                // An uncompressed block of odd length is followed by one pad byte. That byte is
                // skipped before the bit reader is realigned for the next header.
                if (blockType == 3) { // uncompressed
                    if ((blockLength & 1) == 1) {
                        bits.bytePos++;
                    }
                    bits.resetBits();
                }

                blockType = bits.readBits(3);
                blockLength = ((bits.readBits(16) << 8))
                        | bits.readBits(8);
                blockRemaining = blockLength;

                switch (blockType) {
                    // There is no break here: an aligned block also carries the main and length
                    // trees, so it continues into the verbatim reading.
                    case 2: // aligned
                        for (int i = 0; i< ALIGNED_TREE_SIZE; i++) { // 3 bit lengths
                            alignedTreeLengths[i] = (short)bits.readBits(3);
                        }
                        if (!buildDecodeTable(ALIGNED_TREE_SIZE, ALIGNED_LEN_BITS, alignedTreeLengths, alignedTreeTable)){
                            return false;
                        }

                    case 1: // verbatim

                        // The main tree lengths come in two runs, literals first and then match
                        // symbols up to mainTreeSize, each run with its own pre-tree.
                        if (!readCodeLengths(mainTreeLengths, 0, NUM_CHARS)) {
                            return false;
                        }
                        if (!readCodeLengths(mainTreeLengths, NUM_CHARS, mainTreeSize)) {
                            return false;
                        }
                        if (!buildDecodeTable(MAIN_TREE_SIZE, MAIN_LEN_BITS, mainTreeLengths, mainTreeTable)){
                            return false;
                        }
                        if (mainTreeLengths[0xE8] != 0)
                            e8Used =true;

                        if (!readCodeLengths(lengthTreeLengths, 0, SECONDARY_SIZE)){
                            return false;
                        }
                        if (!buildDecodeTable(LENGTH_TREE_SIZE, LENGTH_LEN_BITS, lengthTreeLengths, lengthTreeTable)){
                            return false;
                        }
                        break;
                    case 3: // uncompressed
                        e8Used =true;
                        repeatOffset0=bits.readUInt32Aligned();
                        repeatOffset1 =bits.readUInt32();
                        repeatOffset2 =bits.readUInt32Unbuffered();
                        break;
                    default:
                        return false;
                }
            }

            int towrite = blockRemaining;
            if (towrite > frameRemaining) {
                towrite = frameRemaining;
            }

            // The position wraps to the window start once the previous chunk has filled the window
            // to its end.
            windowPos &= (windowSize) - 1;

            frameRemaining -= towrite;
            blockRemaining -= towrite;
            boolean err;
            switch (blockType) {
                case 1: // verbatim
                    err =decompressVerbatim(towrite);
                    break;
                case 2: // aligned
                    err = decompressAligned(towrite);
                    break;
                case 3: // uncompressed
                    if (towrite > windowSize - windowPos) {
                        return false;
                    }
                    for (int i = 0; i < towrite; i++) {
                        window[windowPos++] = bits.readByte();
                    }
                    err = true;
                    break;
                default:
                    return false;
            }

            if(!err) {
                return false;
            }
        }

        // The frame is the frameSize bytes that end at windowPos. When fewer than frameSize bytes
        // precede windowPos, the last frameSize bytes of the window are taken instead. With
        // windowPos 65536 and frameSize 32768 the copy starts at 32768.
        int e = windowPos;
        if (e >= frameSize)
            e -= frameSize;
        else
            e = windowSize - frameSize;

        System.arraycopy(window, e, output, 0, frameSize);


        if  ( (frameCount++<32768) && (0 != intelFileSize) ){
            translateE8();
        }
        return true;
    }

    /**
     * Fills output from index remaining up to offset with bytes from the bit reader and then
     * records offset, so repeated calls continue where the last one stopped. Nothing is read when
     * offset is not above remaining.
     */
    public void readRawBytes(int offset) {
        for(int i = remaining; i < offset; i++) {
            output[i] = bits.readByte();
        }

        this.remaining = offset;
    }

}
