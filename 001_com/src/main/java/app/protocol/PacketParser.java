/*
 * Reads the two header bytes, group then code, and returns a packet of the matching type for group
 * 1, codes 0 to 6. The body is left unread.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class PacketParser {

    /**
     * Advances the buffer past the header. The caller must call readBody on the result, and
     * receives null for an unknown group or code, e.g. group 2 or code 7.
     */
    public static InboundPacket parse(ByteBuffer buffer) {

        byte group = buffer.get();
        byte code = buffer.get();

        switch (group) {
            case 1:
                switch (code) {
                    case 0:
                        return new PacketTypes.OkPacket(buffer);
                    case 1:
                        return new PacketTypes.ErrorPacket(buffer);
                    case 2:
                        return new PacketTypes.MetaPacket(buffer);
                    case 3:
                        return new PacketTypes.MessagePacket(buffer);
                    case 4:
                        return new PacketTypes.OnlinePacket(buffer);
                    case 5:
                        return new PacketTypes.TagListPacket(buffer);
                    case 6:
                        return new PacketTypes.HttpProxyResponse(buffer);
                }
        }

        return null;
    }
}
