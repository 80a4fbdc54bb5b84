/*
 * Callback that receives a ByteBuffer of packet data together with its TransportInfo.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface PacketHandler {
    void onPacket(ByteBuffer buffer, TransportInfo info);
}
