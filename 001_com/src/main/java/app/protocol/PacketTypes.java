/*
 * Incoming packet types of group 1, created by PacketParser with the buffer positioned just after
 * the header. Each readBody pulls its fields in wire order and stores them for the getters, so the
 * getters return 0 or null until readBody has run. OK and online packets carry no body.
 */
package app.protocol;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import app.message.MessageInfo;

public class PacketTypes {

    public static final class OkPacket extends InboundPacket {

        public OkPacket(ByteBuffer buffer) {
            super(buffer);
        }

        @Override
        public byte getGroup() {
            return 1;
        }

        @Override
        public byte getCode() {
            return 0;
        }

        @Override
        public String getName() {
            return "ok";
        }

        @Override
        public void readBody() {
        }
    }


    public static final class ErrorPacket extends InboundPacket {
        private int errorCode;
        private String errorMessage;

        public ErrorPacket(ByteBuffer buffer) {
            super(buffer);
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public void readBody() {
            // The code is read as a signed short and widened to int, so codes above 32767 arrive
            // negative, e.g. 0xFFFF reads as -1.
            errorCode = readShort();
            errorMessage = readString();
        }

        @Override
        public byte getGroup() {
            return 1;
        }

        @Override
        public byte getCode() {
            return 1;
        }

        @Override
        public String getName() {
            return "error";
        }
    }


    public static class MetaPacket extends InboundPacket {
        private int count;

        public MetaPacket(ByteBuffer buffer) {
            super(buffer);
        }

        public int getCount() {
            return count;
        }

        public void readBody() {
            // The count is an unsigned two-byte value, from 0 to 65535.
            count = readUnsignedShort();
        }

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 2;
        }

        public String getName() {
            return "meta";
        }
    }


    public static class MessagePacket extends InboundPacket {
        private MessageInfo message;

        public MessagePacket(ByteBuffer buffer) {
            super(buffer);
        }

        public MessageInfo getMessage() {
            return message;
        }

        public void readBody() {
            message = new MessageInfo();
            // MessageInfo.readFrom reads through this packet's helpers, so the message fields
            // start right after the header.
            message.readFrom(this);
        }

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 3;
        }

        public String getName() {
            return "message";
        }
    }


    public static class OnlinePacket extends InboundPacket {

        public OnlinePacket(ByteBuffer buffer) {
            super(buffer);
        }

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 4;
        }

        public String getName() {
            return "online";
        }

        public void readBody() {
        }
    }

    public static class TagListPacket extends InboundPacket {

        private Set<String> tags;

        public TagListPacket(ByteBuffer buffer) {
            super(buffer);
        }

        public Set<String> getTags() {
            return tags;
        }

        @Override
        public void readBody() {
            // The tag count is one unsigned byte, so there are at most 255 tags. Each tag is a
            // length-prefixed UTF-8 string, and duplicates collapse in the set.
            short size = readUnsignedByte();
            tags = new HashSet<>(size);
            for (int i = 0; i < size; i++) {
                tags.add(readString());
            }
        }

        @Override
        public byte getGroup() {
            return 1;
        }

        @Override
        public byte getCode() {
            return 5;
        }

        @Override
        public String getName() {
            return "tag_list";
        }
    }


    public static class HttpProxyResponse extends InboundPacket {

        private long timestamp;
        private short statusCode;
        private String body;

        public HttpProxyResponse(ByteBuffer buffer) {
            super(buffer);
        }

        public long getTimestamp() {
            return timestamp;
        }

        public short getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }

        @Override
        public void readBody() {
            timestamp = readLong();
            // The status is a signed short, so HTTP codes up to 599 fit without loss.
            statusCode = readShort();
            // The body is limited to 65535 bytes by the two-byte length prefix.
            body = readString();
        }

        @Override
        public byte getGroup() {
            return 1;
        }

        @Override
        public byte getCode() {
            return 6;
        }

        @Override
        public String getName() {
            return "http_proxy_response";
        }
    }
}
