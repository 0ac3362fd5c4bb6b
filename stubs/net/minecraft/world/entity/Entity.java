/*
 * Stand-in for Minecraft's Entity: an id, the level it belongs to and a position.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Entity {
    private static int lastId;
    private final int id = ++lastId;
    private final Level level;
    private double x;
    private double y;
    private double z;

    public Entity(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Only stores the coordinates; Minecraft's setPos also rebuilds the bounding box.
     */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
