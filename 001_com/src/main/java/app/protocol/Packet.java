/*
 * Identifies a packet type by a group byte, a code byte and a readable name.
 */
package app.protocol;

/**
 * 所有入站包类型的父接口
 */
public interface Packet {

    byte getGroup();

    byte getCode();

    String getName();
}
