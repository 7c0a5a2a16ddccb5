/* Stand-in for the game server's PersistentDataType: the Java type a value is kept as. */
package org.bukkit.persistence;

public record PersistentDataType<P, C>(Class<C> type) {
    public static final PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
}
