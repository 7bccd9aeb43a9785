/*
 * Outgoing packet types of group 1. Each is identified by a code and a name, and its writeBody
 * fills the buffer set on it through OutboundPacket. Codes are 0 heartbeat, 1 auth, 2 message ack,
 * 3 get tag list, 4 HTTP proxy request and 5 save alias. The receiving side must read the fields
 * in the same order writeBody writes them.
 */
package app.protocol;

import java.util.List;
import java.util.Map;

import app.proxy.HttpProxyRequest;

public class OutboundMessages {

    /**
     * The constructor takes appId before timestamp, while the body writes timestamp first.
     */
    public static class AuthPacket extends OutboundPacket {
        private int platform;
        private long timestamp;
        private String appId;
        private String deviceId;
        private String token;
        private String signature;

        public AuthPacket(int platform, String appId, long timestamp, String deviceId, String token,
                          String signature) {
            this.platform = platform;
            this.appId = appId;
            this.timestamp = timestamp;
            this.deviceId = deviceId;
            this.token = token;
            this.signature = signature;
        }

        public void writeBody() {
            // The platform id is cut to one byte, which fits the small ids in PlatformNames.
            writeByte((byte) platform);
            writeLong(timestamp);
            writeString(appId);
            writeString(deviceId);
            writeString(token);
            writeString(signature);
        }

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 1;
        }

        public String getName() {
            return "auth";
        }
    }


    public static class HeartbeatPacket extends OutboundPacket {

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 0;
        }

        public String getName() {
            return "heartbeat";
        }

        public void writeBody() {
        }
    }


    /**
     * The three arrays are parallel: entry i gives one message's high id, low id and tag.
     */
    public static class MessageAckPacket extends OutboundPacket {

        private String topic;
        private int count;
        private long[] highIds;
        private long[] lowIds;
        private String[] tags;

        public MessageAckPacket(String topic, int count, long[] highIds, long[] lowIds, String[] tags) {
            this.topic = topic;
            this.count = count;
            this.highIds = highIds;
            this.lowIds = lowIds;
            this.tags = tags;
        }

        public String[] getTags() {
            return tags;
        }

        public String getTopic() {
            return topic;
        }

        public int getCount() {
            return count;
        }

        public long[] getHighIds() {
            return highIds;
        }

        public long[] getLowIds() {
            return lowIds;
        }

        public void writeBody() {
            writeString(topic);
            // count is written as one byte, so values above 255 wrap, e.g. 256 is sent as 0. Each
            // array needs at least count elements, otherwise the loop throws
            // ArrayIndexOutOfBoundsException.
            writeByte((byte) count);
            for (int i = 0; i < count; i++) {
                writeLong(highIds[i]);
                writeLong(lowIds[i]);
                writeString(tags[i]);
            }
        }

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 2;
        }

        public String getName() {
            return "message_ack";
        }
    }


    public static class GetTagListPacket extends OutboundPacket {

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 3;
        }

        public String getName() {
            return "get_tag_list";
        }

        public void writeBody() {
        }
    }


    /**
     * Writes an HttpProxyRequest as request id, timestamp, method and URL, then three counted
     * lists of key/value string pairs: headers, query parameters and body parameters.
     */
    public static class HttpProxyRequestPacket extends OutboundPacket {

        private HttpProxyRequest request;

        public HttpProxyRequestPacket(HttpProxyRequest request) {
            this.request = request;
        }

        /**
         * Counts individual values, not keys, because each value is written as its own pair; e.g.
         * {a: [1, 2], b: [3]} gives 3.
         */
        private int countEntries(Map<String, List<String>> map) {
            int total = 0;
            for (List<String> list : map.values()) {
                total += list.size();
            }
            return total;
        }

        public void writeBody() {
            writeInt(request.getRequestId());
            writeLong(request.getTimestamp());
            writeString(request.getMethod());
            writeString(request.getUrl());

            // Each list count is a single byte, so at most 255 entries can be described.
            writeByte((byte) request.getHeaders().size());
            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                writeString(entry.getKey());
                writeString(entry.getValue());
            }

            // Multi-valued parameters are flattened: key a with values 1 and 2 becomes the pairs
            // (a, 1) and (a, 2), which matches the count from countEntries.
            writeByte((byte) countEntries(request.getQueryParameters()));
            for (Map.Entry<String, List<String>> entry : request.getQueryParameters().entrySet()) {
                String key = entry.getKey();
                for (String value : entry.getValue()) {
                    writeString(key);
                    writeString(value);
                }
            }

            writeByte((byte) countEntries(request.getBodyParameters()));
            for (Map.Entry<String, List<String>> entry : request.getBodyParameters().entrySet()) {
                String key = entry.getKey();
                for (String value : entry.getValue()) {
                    writeString(key);
                    writeString(value);
                }
            }
        }

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 4;
        }

        public String getName() {
            return "http_proxy_request";
        }
    }

    public static class SaveAliasPacket extends OutboundPacket {

        private String alias;

        public SaveAliasPacket(String alias) {
            this.alias = alias;
        }

        public void writeBody() {
            writeString(alias);
        }

        public byte getGroup() {
            return 1;
        }

        public byte getCode() {
            return 5;
        }

        public String getName() {
            return "save_alias";
        }
    }

}
