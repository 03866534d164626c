// Stand-in for Minecraft's entity (host not served by any registry): a position.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private final Vec3 position;

    public Entity(Vec3 position) {
        this.position = position;
    }

    public boolean isAlive() {
        return true;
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
}
