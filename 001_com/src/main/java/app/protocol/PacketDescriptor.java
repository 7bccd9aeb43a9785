/*
 * The same group, code and name identity, implemented by outgoing packets.
 */
package app.protocol;

public interface PacketDescriptor {

    byte getGroup();

    byte getCode();

    String getName();
}
