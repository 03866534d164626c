// Stand-in for Minecraft's sound definition (host not served by any registry).
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public record Sound(ResourceLocation location, boolean stream) {
}
