// Stand-in for the loader's transforming class loader (the loaders are hosts no registry serves).
// Installed as the JVM's system class loader, it defines the game's and the mod's classes itself and
// passes their bytes through the real mixin transformer, with the mixin configs the mods name.
package host.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinClassLoader extends ClassLoader {
    /** The JDK, the mixin library with what it uses, and this loader stay with the parent. */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
        "com.google.", "org.apache.logging.", "host.loader."
    };
    private static final Pattern MODS_TOML_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");

    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;

    public MixinClassLoader(ClassLoader parent) {
        super("mixin", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                URL resource = getParent().getResource(name.replace('.', '/') + ".class");
                // Only classes from the class path are defined here; the rest are the JDK's.
                if (resource == null || !(resource.getProtocol().equals("file") || resource.getProtocol().equals("jar"))) {
                    return super.loadClass(name, resolve);
                }
                byte[] bytes = transformer().transformClassBytes(name, name, read(resource));
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private static byte[] read(URL resource) {
        try (InputStream in = resource.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            // This host is a client with its own integrated server, so client mixins apply too.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            mixinConfigs().forEach(Mixins::addConfiguration);
            try {
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start the mixin environment", e);
            }
            transformer = ((StandInMixinService) MixinService.getService()).transformerFactory().createTransformer();
        }
        return transformer;
    }

    /** The mixin configs named by NeoForge's mods.toml files and by Forge's MixinConfigs manifest entries. */
    private Set<String> mixinConfigs() {
        Set<String> configs = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(getParent().getResources("META-INF/neoforge.mods.toml"))) {
                Matcher matcher = MODS_TOML_CONFIG.matcher(new String(read(url), java.nio.charset.StandardCharsets.UTF_8));
                while (matcher.find()) configs.add(matcher.group(1));
            }
            for (URL url : Collections.list(getParent().getResources("META-INF/MANIFEST.MF"))) {
                try (InputStream in = url.openStream()) {
                    String named = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (named != null) {
                        for (String config : named.split(",")) configs.add(config.trim());
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }
}
