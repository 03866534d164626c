// Stand-in for Forge's network registry (host not served by any registry).
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    public static final class ChannelBuilder {
        private final ResourceLocation name;
        private Supplier<String> version = () -> "1";

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            this.version = version;
            return this;
        }

        /** Both sides run the same build here, so a version is only checked against this predicate. */
        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            // Forge keeps the predicate to test the remote version on connection; here this
            // channel's own version is tested at once, so set networkProtocolVersion first.
            if (!accepted.test(version.get())) throw new IllegalStateException("client refuses protocol " + version.get());
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            if (!accepted.test(version.get())) throw new IllegalStateException("server refuses protocol " + version.get());
            return this;
        }

        public SimpleChannel simpleChannel() {
            return new SimpleChannel(name, version.get());
        }
    }
}
