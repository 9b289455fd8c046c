/*
 * Growable byte buffer with one cursor shared by writing and reading, so after writing a caller
 * must call setDataPosition(0) before reading the data back. Writes advance the cursor and raise
 * length, and they grow the backing array by doubling. Ints and longs are stored as ZigZag values
 * in 7-bit varints, floats as four big-endian bytes and booleans as one byte. A read past length
 * either throws or yields zeros and sets a flag, depending on throwOnReadPastBufferEnd.
 */
package com.lorletix.ovrmonitormetricsservice.bluetooth;

import java.util.Arrays;

/**
 * Similar with Android's Parcel class except optimized for the case where you need more and more
 * space as you add to it (i.e. write).
 */
public class SerializationBuffer {
  /**
   * Highest position ever written; reads stop here, and moving the cursor back and overwriting
   * never lowers it.
   */
  int length;
  int index;

  public boolean throwOnReadPastBufferEnd;
  /**
   * Set by any short read, and no method here clears it, so it reports whether any read since
   * construction ran out of data.
   */
  boolean readPastBufferEnd;
  public boolean didReadPastEndOfBuffer() {
    return readPastBufferEnd;
  }
  byte[] buffer;

  public SerializationBuffer(int size) {
    length = 0;
    index = 0;
    throwOnReadPastBufferEnd = false;
    readPastBufferEnd = false;
    buffer = new byte[size];
  }
  public SerializationBuffer() {
    this(1024);
  }

  public void writeByte(byte val) {
    if (index == buffer.length) {
      // Doubling when the cursor reaches capacity keeps the cost of appending one byte at a time
      // linear overall.
      buffer = Arrays.copyOf(buffer, buffer.length * 2);
    }
    buffer[index++] = val;
    if (index > length) {
      length = index;
    }
  }

  public byte readByte() {
    if (index < length) {
      return buffer[index++];
    } else {
      if (throwOnReadPastBufferEnd) {
        throw new IndexOutOfBoundsException("Read past end of buffer!");
      } else {
        readPastBufferEnd = true;
        return 0;
      }
    }
  }

  public byte[] readBytes(int numBytes) {
    byte[] bytes = new byte[numBytes];
    readBytes(bytes, 0, numBytes);
    return bytes;
  }

  public void readBytes(byte[] bytes, int offset, int numBytes) {
    // Copies only what lies before length; on a short read the cursor stops at length and the rest
    // of the destination keeps its old contents.
    int actualBytesToRead = Math.min(numBytes, length - index);
    System.arraycopy(buffer, index, bytes, offset, actualBytesToRead);
    index += actualBytesToRead;
    if (actualBytesToRead != numBytes) {
      if (throwOnReadPastBufferEnd) {
        throw new IndexOutOfBoundsException("Read past end of buffer!");
      } else {
        readPastBufferEnd = true;
      }
    }
  }

  public void writeBytes(byte bytes[], int offset, int len) {
    int newLen = 0;
    // Doubles the capacity until index + len fits strictly below it; for example, capacity 1024,
    // index 1000 and len 100 gives 1100 >= 1024, so the capacity becomes 2048.
    for (newLen = buffer.length; index + len >= newLen; newLen = (newLen << 1)) {
    }
    if (newLen != buffer.length) {
      buffer = Arrays.copyOf(buffer, newLen);
    }
    System.arraycopy(bytes, offset, buffer, index, len);
    index += len;
    if (index > length) {
      length = index;
    }
  }

  public void writeInt(int val) {
    // ZigZag encoding
    val = (val << 1) ^ (val >> 31);
    // ZigZag maps small negatives to small unsigned values, e.g. -3 becomes (-6) ^ (-1) = 5, which
    // fits in one byte.
    writeUnsignedInt(val);
  }

  public void writeUnsignedInt(int val) {
    // Varint encoding, 7 bits per byte, high bit marks continuation
    while ((val & ~0x7F) != 0) {
      // For 300 this writes 0xAC (low bits 0x2C plus the continuation bit) and then 0x02; >>>
      // makes negative inputs end after at most five bytes.
      writeByte((byte) ((val & 0x7F) | 0x80));
      val >>>= 7;
    }
    writeByte((byte) (val & 0x7F));
  }

  public int readUnsignedInt() {
    int result = 0;
    int shift = 0;
    int tmp;
    // readByte sign-extends, so 0xAC arrives as -84, but its 0x80 bit still marks continuation;
    // for AC 02 the result is 44 | (2 << 7) = 300.
    while (((tmp = readByte()) & 0x80) != 0) {
      result |= (tmp & 0x7F) << shift;
      shift += 7;
    }
    // The final byte has its high bit clear, so it can be shifted in without masking.
    result |= tmp << shift;
    return result;
  }

  public int readInt() {
    // ZigZag decoding
    int decoded = readUnsignedInt();
    // The mask is all ones for odd values, which were negatives before encoding, and zero for even
    // ones.
    int mask = (-(decoded & 1));
    return ((mask ^ decoded) >> 1) ^ (decoded & 0x80000000);
  }

  public void writeLong(long val) {
    // ZigZag encoding
    val = (val << 1) ^ (val >> 63);
    writeUnsignedLong(val);
  }

  public void writeUnsignedLong(long val) {
    // Varint encoding, 7 bits per byte, high bit marks continuation
    while ((val & ~0x7FL) != 0) {
      writeByte((byte) ((val & 0x7F) | 0x80));
      val >>>= 7;
    }
    writeByte((byte) (val & 0x7F));
  }

  public long readUnsignedLong() {
    long result = 0;
    int shift = 0;
    long tmp;
    while (((tmp = readByte()) & 0x80L) != 0) {
      result |= (tmp & 0x7F) << shift;
      shift += 7;
    }
    result |= tmp << shift;
    return result;
  }

  public long readLong() {
    // ZigZag decoding
    long decoded = readUnsignedLong();
    long mask = (-(decoded & 1));
    return ((mask ^ decoded) >> 1) ^ (decoded & 0x8000000000000000L);
  }

  public void writeFloat(float val) {
    int intVal = Float.floatToIntBits(val);
    writeByte((byte) ((intVal >> 24) & 0xFF));
    writeByte((byte) ((intVal >> 16) & 0xFF));
    writeByte((byte) ((intVal >> 8) & 0xFF));
    writeByte((byte) ((intVal >> 0) & 0xFF));
  }

  public float readFloat() {
    int intVal = 0;
    // The & 0xFF masks stop each sign-extended byte from overwriting the higher bits already
    // assembled.
    intVal |= (readByte() & 0xFF) << 24;
    intVal |= (readByte() & 0xFF) << 16;
    intVal |= (readByte() & 0xFF) << 8;
    intVal |= (readByte() & 0xFF) << 0;
    return Float.intBitsToFloat(intVal);
  }

  public void writeBoolean(boolean val) {
    writeByte((byte) (val ? 1 : 0));
  }

  public boolean readBoolean() {
    // Any byte other than 1, including the zero returned by a read past the end, reads as false.
    return readByte() == 1;
  }

  public byte[] getData() {
    // Returns a copy that ends at length, whatever the current cursor position.
    return Arrays.copyOf(buffer, length);
  }

  public void setDataPosition(int position) {
    index = position;
  }

  public int getDataPosition() {
    return index;
  }

  public int getLength() {
    return length;
  }
}
