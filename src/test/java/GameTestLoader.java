import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.microemu.app.classloader.ClassPreprocessor;
import org.microemu.app.classloader.InstrumentationConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * System class loader of the test JVM. It defines the default-package classes itself: the game's
 * classes from target/classes rewritten the way MicroEmulator's MIDlet class loader rewrites them
 * (so "".getClass().getResourceAsStream finds the game's resources), and the tests beside them in
 * the same runtime package. Everything else comes from the parent.
 */
public class GameTestLoader extends ClassLoader {
    public GameTestLoader(ClassLoader parent) {
        super(parent);
        // MicroEmulator's resource loading goes through this loader.
        MIDletResourceLoader.classLoader = this;
    }

    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Classes in packages, and this loader itself, come from the parent, so only one
        // GameTestLoader class exists.
        if (name.indexOf('.') >= 0 || name.equals(GameTestLoader.class.getName())) {
            return super.loadClass(name, resolve);
        }
        // Each class is defined once; later requests get the same Class.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
            // The parent supplies only the bytes. Defining here puts game and tests in one runtime
            // package, so package-private members are shared.
            URL url = getParent().getResource(name + ".class");
            if (url == null) {
                throw new ClassNotFoundException(name);
            }
            try (InputStream in = url.openStream()) {
                byte[] bytes = in.readAllBytes();
                // Only game classes are rewritten; test classes are defined unchanged.
                if (url.getPath().contains("/target/classes/")) {
                    bytes = ClassPreprocessor.instrument(new ByteArrayInputStream(bytes), new InstrumentationConfig());
                }
                c = defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        if (resolve) {
            resolveClass(c);
        }
        return c;
    }
}
