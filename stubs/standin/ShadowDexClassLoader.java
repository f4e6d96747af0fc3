// Stand-in: the device runtime's dex loading. A Robolectric shadow of what dalvik.system.DexClassLoader
// runs (its constructor and findClass, both declared in BaseDexClassLoader): it loads the classes of a
// plain jar through a URLClassLoader with the given parent. Tests and the start register it with
// @Config(shadows = ShadowDexClassLoader.class).
package standin;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaseDexClassLoader.class)
public class ShadowDexClassLoader {

    private URLClassLoader jar;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
            throws Exception {
        // Loads plain class jars, ignoring librarySearchPath; the platform reads dex and searches
        // that path for libraries.
        jar = new URLClassLoader(new URL[] {new File(dexPath).toURI().toURL()}, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jar.loadClass(name);
    }
}
