/*
 * Parses Android's binary nine-patch chunk into stretch divisions, region colours and padding.
 * Fields are read in order from a buffer in native byte order.
 */
package app.ui.theme;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk {

  public int[] xDivs;
  public int[] yDivs;
  public int[] colors;
  public Rect padding = new Rect();

  public NinePatchChunk() {
  }

  private static void readInts(int[] array, ByteBuffer buffer) {
    for (int x=0, len = array.length; x < len; x++) {
      array[x] = buffer.getInt();
    }
  }

  private static void checkDivision(int divisions) {
    // Division counts come in start/end pairs, so zero or any odd count throws.
    if (divisions == 0 || (divisions & 0x01) != 0) {
      throw new RuntimeException("invalid nine-patch: " + divisions);
    }
  }
  
  public static NinePatchChunk decode(byte[] chunk) {
    ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());

    byte wasDeserialized = buffer.get();

    // A zero first byte yields null instead of a chunk.
    if (wasDeserialized == 0) {
      return null;
    }

    NinePatchChunk data = new NinePatchChunk();
    // Counts are signed bytes, so a value above 127 becomes a negative size and the array
    // allocation throws.
    data.xDivs = new int[buffer.get()];
    data.yDivs = new int[buffer.get()];
    data.colors = new int[buffer.get()];

    checkDivision(data.xDivs.length);
    checkDivision(data.yDivs.length);

    // skip 64 bits
    buffer.getInt();
    buffer.getInt();

    data.padding.left = buffer.getInt();
    data.padding.right = buffer.getInt();
    data.padding.top = buffer.getInt();
    data.padding.bottom = buffer.getInt();

    // skip 32 bits
    buffer.getInt();

    readInts(data.xDivs, buffer);
    readInts(data.yDivs, buffer);
    readInts(data.colors, buffer);
    
    return data;
  }
}
