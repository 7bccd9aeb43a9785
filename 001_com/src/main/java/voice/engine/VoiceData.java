/*
 * A plain holder; readers must stop at length, not at data.length.
 */
package voice.engine;

/**
 * 词典发音查询结果: data 中前 length 个字节为发音音频
 */
public final class VoiceData {
    public byte[] data;
    public int length;
}
