/*
 * Decodes AMF0 script-data values from a byte reader into Java objects: numbers become Double,
 * booleans Boolean, strings String, anonymous objects and ECMA arrays HashMap, strict arrays
 * ArrayList and dates Date. readValue dispatches on a one-byte type marker and recurses for nested
 * values, sharing readString and readEcmaArray as helpers. Values that decode to null (marker 7
 * and unknown markers) are left out of maps and lists.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public final class AmfDecoder extends FlvTagReader {

   public long totalDuration;
   public long[] keyFrameFilePositions;
   public long[] keyFrameTimes;

   /**
    * Reads the payload for an already-consumed type marker, leaving the reader just past the
    * value; for example type 1 followed by byte 1 gives true, and any other byte gives false.
    */
   public static Serializable readValue(int type, ByteArrayReader reader) {
      switch (type) {
         case 0:
            // The eight bytes are the raw bits of a double, reinterpreted rather than converted.
            return Double.longBitsToDouble(reader.readLong());
         case 1:
            return reader.readUnsignedByte() == 1;
         case 2:
            return readString(reader);
         case 3:
            HashMap map = new HashMap<>();

            // The key is read before the marker because an object ends with an empty key (length
            // 0) followed by marker 9, so the loop consumes both before returning.
            while (true) {
               String key = readString(reader);
               int valueType = reader.readUnsignedByte();
               // Type 9 marks the end of an object
               if (valueType == 9) {
                  return map;
               }

               Serializable value = readValue(valueType, reader);
               if (value != null) {
                  map.put(key, value);
               }
            }
         case 8:
            return readEcmaArray(reader);
         case 10:
            // Strict arrays carry a count and no end marker; the list capacity is clamped so a
            // huge declared count cannot force a huge allocation.
            int count = reader.readUnsignedIntToInt();
            ArrayList list = new ArrayList<>(initialCapacity(count, reader));

            for (int index = 0; index < count; index++) {
               Serializable element = readValue(reader.readUnsignedByte(), reader);
               if (element != null) {
                  list.add(element);
               }
            }

            return list;
         case 11:
            // The date is stored as milliseconds in a double and truncated to a long.
            Date date = new Date((long) Double.longBitsToDouble(reader.readLong()));
            // Skip the time zone offset
            reader.skipBytes(2);
            return date;
         case 7:
         default:
            return null;
      }
   }

   /**
    * Reads exactly count key/value pairs and consumes no trailing end marker, so any such marker
    * is left for the caller.
    */
   public static HashMap readEcmaArray(ByteArrayReader reader) {
      int count = reader.readUnsignedIntToInt();
      HashMap map = new HashMap<>(initialCapacity(count, reader));

      for (int index = 0; index < count; ++index) {
         String key = readString(reader);
         Serializable value = readValue(reader.readUnsignedByte(), reader);
         if (value != null) {
            map.put(key, value);
         }
      }

      return map;
   }

   // Each element occupies at least one byte, so the remaining data bounds the element count
   private static int initialCapacity(int count, ByteArrayReader reader) {
      // For example, a declared count of 1000 with 20 bytes left gives capacity 20, and a negative
      // result is raised to 0.
      int remaining = reader.data.length - reader.position;
      return Math.max(0, Math.min(count, remaining));
   }

   /**
    * Reads a 16-bit length prefix and then that many bytes, decoded with the platform default
    * charset; the reader is advanced before the string is built.
    */
   public static String readString(ByteArrayReader reader) {
      int length = reader.readUnsignedShort();
      int start = reader.position;
      reader.skipBytes(length);
      return new String(reader.data, start, length);
   }

   public AmfDecoder(SampleOutput output) {
      super(output);
   }
}
