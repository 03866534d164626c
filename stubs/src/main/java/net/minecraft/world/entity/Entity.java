// Stand-in for Minecraft's entity (host not served by any registry): a position that can be removed.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private Vec3 position;
    private boolean alive = true;

    public Entity(Vec3 position) {
        this.position = position;
    }

    public boolean isAlive() {
        return alive;
    }

    public void discard() {
        alive = false;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }
}
