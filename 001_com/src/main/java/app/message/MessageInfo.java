/*
 * Holds a single pushed message and converts it to and from two forms: a binary packet read and
 * written in a fixed field order, and a JSON object with snake_case keys. readFrom and writeTo
 * must stay in step, field for field: id, type, jobId, tag, title, a compressed flag with content
 * bytes, createTs, expireTs. Content may arrive gzipped; the compressed bytes are kept alongside
 * the decoded text and sent back unchanged when the message is written out.
 */
package app.message;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.protocol.InboundPacket;
import app.protocol.OutboundPacket;
import com.torbedor.iReader.cache.CacheUtils;

public class MessageInfo {
    public final static int DEFAULT_TTL = 60;

    private long id;
    private byte type;
    private long jobId;
    private String tag;
    private String title;
    private String content;
    /**
     * Gzipped content bytes as received. transient keeps them out of Java serialization, and
     * toJson leaves them out too; in this class only readFrom assigns them.
     */
    private transient byte[] compressedContent;
    private long createTs;
    private long expireTs;

    public MessageInfo() {
    }

    public MessageInfo(long id, byte type, String tag, String title, String content, long createTs,
                       long expireTs) {
        this.id = id;
        this.type = type;
        this.tag = tag;
        this.title = title;
        this.content = content;
        this.createTs = createTs;
        this.expireTs = expireTs;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getJobId() {
        return jobId;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters, which return void.
     */
    public MessageInfo setJobId(long jobId) {
        this.jobId = jobId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getExpireTs() {
        return expireTs;
    }

    public void setExpireTs(long expireTs) {
        this.expireTs = expireTs;
    }

    public long getCreateTs() {
        return createTs;
    }

    public void setCreateTs(long createTs) {
        this.createTs = createTs;
    }

    public String getTag() {
        return tag;
    }

    public byte getType() {
        return type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /**
     * True when the tag is neither empty nor the marker. Throws if tag is null, which the
     * no-argument constructor leaves it as until readFrom or fromJson sets it.
     */
    public boolean hasTag() {
        return !tag.isEmpty() && !tag.equals(NetConstants.TAG_MARKER);
    }

    public boolean isTagMarker() {
        return tag.equals(NetConstants.TAG_MARKER);
    }

    public boolean isEmptyTag() {
        return tag.isEmpty();
    }

    /**
     * A null result from CacheUtils.gunzip leaves content null rather than empty.
     */
    public void decompressContent() {
        byte[] data = CacheUtils.gunzip(this.compressedContent);
        this.content = data == null ? null : new String(data, NetConstants.CHARSET);
    }

    /**
     * Each string and byte array is read as a two-byte length followed by that many bytes, in the
     * exact order writeTo emits the fields.
     */
    public void readFrom(InboundPacket packet) {
        id = packet.readLong();
        type = packet.readByte();
        jobId = packet.readLong();
        tag = packet.readString();
        title = packet.readString();

        // One flag byte chooses between gzipped and plain content. The plain branch decodes the
        // bytes directly and leaves compressedContent null.
        boolean isCompressed = packet.readBoolean();
        if (isCompressed) {
            compressedContent = packet.readByteArray();
            decompressContent();
        } else {
            content = new String(packet.readByteArray(), NetConstants.CHARSET);
        }
        createTs = packet.readLong();
        expireTs = packet.readLong();
    }

    /**
     * Missing keys fall back to 0 or an empty string through the opt methods. type keeps only its
     * low byte, e.g. 300 becomes 44. compressedContent is not touched.
     */
    public void fromJson(JSONObject json) {
        id = json.optLong("id");
        type = (byte) json.optInt("type");
        jobId = json.optLong("job_id");
        tag = json.optString("tag");
        title = json.optString("title");
        content = json.optString("content");
        createTs = json.optLong("create_ts");
        expireTs = json.optLong("expire_ts");
    }

    /**
     * Mirror of readFrom. When compressedContent is set, those original bytes are sent instead of
     * re-encoding content, so changes made to content after reading a compressed message are not
     * written.
     */
    public void writeTo(OutboundPacket packet) {
        packet.writeLong(id);
        packet.writeByte(type);
        packet.writeLong(jobId);
        packet.writeString(tag);
        packet.writeString(title);
        if (compressedContent != null) {
            packet.writeBoolean(true);
            packet.writeByteArray(compressedContent);
        } else {
            packet.writeBoolean(false);
            // content must be non-null on this path, otherwise getBytes throws.
            packet.writeByteArray(content.getBytes(NetConstants.CHARSET));
        }
        packet.writeLong(createTs);
        packet.writeLong(expireTs);
    }

    /**
     * The JSON form stores type as a number and omits the compressed bytes. A JSONException is
     * only printed, so a partly filled object can be returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("type", type);
            json.put("job_id", jobId);
            json.put("tag", tag);
            json.put("title", title);
            json.put("content", content);
            json.put("create_ts", createTs);
            json.put("expire_ts", expireTs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Includes the raw compressed bytes, so the string can be long for large messages.
        return "MessageInfo{" +
                "id=" + id +
                ", type=" + type +
                ", jobId=" + jobId +
                ", tag='" + tag + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", createTs=" + createTs +
                ", expireTs=" + expireTs +
                ", compressedContent=" + Arrays.toString(compressedContent) +
                '}';
    }
}
