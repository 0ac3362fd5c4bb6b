/*
 * Stand-in for Minecraft's RegistryFriendlyByteBuf: carries the ints written into it to the reader,
 * in order.
 */
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Queue;

public class RegistryFriendlyByteBuf {
    private final Queue<Integer> values = new ArrayDeque<>();

    public RegistryFriendlyByteBuf writeInt(int value) {
        values.add(value);
        return this;
    }

    public int readInt() {
        return values.remove();
    }
}
