/*
 * Provides the secret key that ShortDramaApi uses to sign requests, as a byte array computed once
 * when the class is first loaded.
 */
package unnamed;

import java.util.ArrayList;

public abstract class SignKeys {

   public static final byte[] secretKey;

   static {
      // Placeholder key material; each byte is XOR-ed with 0x5a at load time.
      byte[] obfuscated = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
      byte mask = 90;
      ArrayList list = new ArrayList<>(30);

      // The loop bound of 30 must equal the stored array's length, or class initialization fails
      // with an index error.
      for(int index = 0; index < 30; ++index) {
         byte decoded = (byte)(obfuscated[index] ^ mask);
         list.add(decoded);
      }

      // The boxed bytes are converted back into a byte array in their original order.
      secretKey = kotlin.collections.CollectionsKt.toByteArray(list);
   }
}
