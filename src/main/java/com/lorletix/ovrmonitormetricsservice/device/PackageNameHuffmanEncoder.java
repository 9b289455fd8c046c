package com.lorletix.ovrmonitormetricsservice.device;

import com.lorletix.ovrmonitormetricsservice.bluetooth.SerializationBuffer;
import com.lorletix.ovrmonitormetricsservice.log.Log;

/**
 * Simple utility class to encode and decode package names using a custom Huffman encoding.
 * We expect mostly a fixed set of fairly strange characters, so we know in advance what the frequency distribution should be.
 * Add/remove allowed characters until this class can write & read what you want.
 */
public class PackageNameHuffmanEncoder {
   /**
    * Simple node to make up a binary tree
    */
   private static class Node {
      /**
       * If value is defined, this is a leaf node with only one possible value
       */
      public char value;
      /**
       * children[0] is the path for a 0 bit
       */
      public Node[] children = new Node[2];

      /**
       * A node counts as a leaf only when it has no children. Its value means nothing otherwise,
       * and the root is never a leaf while the table has entries.
       */
      public boolean isLeaf() {
         return children[0] == null && children[1] == null;
      }
   }

   /**
    * Utility class to pair a set of bits with a specific bit length
    */
   private static class BinaryValue {
      public final int bitCount;
      public final int bits;

      /**
       * Character i of the string becomes bit i, so the first code bit is the least significant.
       * For example, "1110" gives bits 7 with bitCount 4. Codes longer than 32 characters would
       * not fit in the int.
       */
      public BinaryValue(String binaryString) {
         this.bitCount = binaryString.length();

         int tmpBits = 0;
         for (int i = 0; i < bitCount; i++) {
            tmpBits |= (binaryString.charAt(i) == '1' ? 1 : 0) << i;
         }
         this.bits = tmpBits;
      }
   }

   // The huffman tree for decoding.  Built by setEncoding() from the encoding table below.
   private static final Node huffmanTree = new Node();
   // An array mapping characters to their binary encoding.  Filled in by setEncoding()
   private static final BinaryValue[] binaryValues = new BinaryValue[256];

   static {
      // This block must stay below the huffmanTree and binaryValues initializers, because static
      // initializers run in textual order and both are used here. Codes must be prefix-free: if
      // one code were a prefix of another, its leaf would become an inner node and that character
      // could never be decoded. Characters must be below 256 to fit binaryValues.
      setEncoding('.', "1111");

      setEncoding('o', "1110");
      setEncoding('e', "1100");
      setEncoding('r', "1001");
      setEncoding('a', "1000");
      setEncoding('c', "0111");
      setEncoding('m', "0101");
      setEncoding('i', "0011");
      setEncoding('s', "0001");
      setEncoding('t', "0000");

      setEncoding(' ', "11010");
      setEncoding('n', "10111");
      setEncoding('l', "10101");
      setEncoding('u', "01100");
      setEncoding('v', "01000");

      setEncoding('d', "110111");
      setEncoding('g', "110110");
      setEncoding('p', "101100");
      setEncoding('h', "011010");
      setEncoding('b', "001011");
      setEncoding('y', "001001");

      setEncoding('f', "1011011");
      setEncoding('R', "1010011");
      setEncoding('V', "1010001");
      setEncoding('k', "1010000");
      setEncoding('w', "0100101");
      setEncoding('S', "0010000");

      setEncoding('x', "10100101");
      setEncoding('G', "10100100");
      setEncoding('C', "01101111");
      setEncoding('T', "01101101");
      setEncoding('M', "01001110");
      setEncoding('D', "01001101");
      setEncoding('z', "01001001");
      setEncoding('A', "01001000");
      setEncoding('P', "00101011");
      setEncoding('_', "00101001");
      setEncoding('F', "00101000");
      setEncoding('O', "00100010");

      setEncoding('B', "101101011");
      setEncoding('j', "101101010");
      setEncoding('E', "101101001");
      setEncoding('0', "011011101");
      setEncoding('L', "011011100");
      setEncoding('I', "011011001");
      setEncoding('H', "011011000");
      setEncoding('3', "010011111");
      setEncoding('2', "010011000");
      setEncoding('W', "001010101");
      setEncoding('N', "001010100");
      setEncoding('6', "001000110");

      setEncoding('1', "1011010000");
      setEncoding('K', "0100111100");
      setEncoding('q', "0100110011");
      setEncoding('U', "0010001111");

      setEncoding('Z', "10110100010");
      setEncoding('4', "01001111011");
      setEncoding('J', "01001111010");
      setEncoding('X', "01001100101");
      setEncoding('Y', "01001100100");
      setEncoding('7', "00100011101");

      setEncoding('8', "101101000111");
      setEncoding('5', "101101000110");
      setEncoding('Q', "001000111001");
      setEncoding('9', "001000111000");
   }

   /**
    * Convert our string of 1s and 0s into a binary number and write it into the binaryValues array, then set up the huffman tree
    *
    * @param c      The character we're encoding
    * @param binary A string of 1s and 0s representing the binary representation of c
    */
   private static void setEncoding(char c, String binary) {
      binaryValues[c] = new BinaryValue(binary);
      Node current = huffmanTree;
      for (int i = 0; i < binary.length(); i++) {
         int branch = binary.charAt(i) == '1' ? 1 : 0;
         if (current.children[branch] == null) {
            current.children[branch] = new Node();
         }
         current = current.children[branch];
      }
      current.value = c;
   }

   /**
    * Given an input string, write a more compact representation into a serialization buffer
    *
    * @param serializationBuffer The output buffer
    * @param s                   The string to serialize
    */
   public static void writeString(SerializationBuffer serializationBuffer, String s) {
      // This writes the character count, not the byte count. The final byte is padded with zero
      // bits, which could otherwise decode as extra 't' characters ("0000"). For example, "to"
      // writes 2 and then one byte, 0x70.
      serializationBuffer.writeUnsignedInt(s.length());
      int bitsCompleted = 0;
      byte b = 0;
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // Characters outside binaryValues, or without a code, are sent as '_', so they do not
         // round-trip.
         BinaryValue binaryValue = c < binaryValues.length ? binaryValues[c] : null;
         if (binaryValue == null) {
            Log.e("HuffmanEncoder", "Invalid character " + c + ", replacing with _");
            binaryValue = binaryValues['_'];
         }
         for (int bit = 0; bit < binaryValue.bitCount; bit++) {
            // A full byte is flushed only when the next bit arrives. After the loop, bitsCompleted
            // is 1 to 8 for non-empty input, and the last byte is written below. An empty string
            // writes only the length.
            if (bitsCompleted == 8) {
               serializationBuffer.writeByte(b);
               bitsCompleted = 0;
               b = 0;
            }
            b |= ((binaryValue.bits >> bit) & 1) << bitsCompleted;
            bitsCompleted++;
         }
      }
      if (bitsCompleted != 0) {
         serializationBuffer.writeByte(b);
      }
   }

   /**
    * Given an input buffer containing a huffman encoded string, decode the string and return it.
    *
    * @param serializationBuffer The input buffer to read
    * @return The decoded string
    */
   public static String readString(SerializationBuffer serializationBuffer) {
      int length = serializationBuffer.readUnsignedInt();
      StringBuilder sb = new StringBuilder();
      byte b = 0;
      // Starting at 8 forces a byte read for the first bit. A zero length reads no bytes.
      int bitsRead = 8;
      for (int i = 0; i < length; i++) {
         Node current = huffmanTree;
         do {
            if (bitsRead == 8) {
               b = serializationBuffer.readByte();
               bitsRead = 0;
            }
            // Bits are consumed from least to most significant, which matches the order
            // writeString packs them in.
            final int currentBit = (b >> bitsRead) & 1;
            bitsRead++;
            current = current.children[currentBit];
            // Reached when the bit pattern follows no path in the tree.
            if (current == null) {
               throw new IllegalArgumentException("Invalid encoded package name");
            }
         } while (!current.isLeaf());
         sb.append(current.value);
      }
      return sb.toString();
   }
}
