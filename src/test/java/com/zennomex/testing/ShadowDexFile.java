/*
 * A Robolectric shadow of DexFile whose getClassNameList ignores the dex cookie. Instead it
 * searches every class-path root holding the ARouter routes package, whether a jar or a folder. It
 * returns the dotted names of the classes lying directly in that package, so nested packages are
 * left out.
 */
package com.zennomex.testing;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ARouter finds its route tables by listing the app's dex files, which the JVM has not: every dex
 * file lists the route classes found on the class path instead.
 */
@Implements(className = "dalvik.system.DexFile")
public class ShadowDexFile {
    private static final String ROUTES = "com/alibaba/android/arouter/routes/";

    @Implementation
    protected static String[] getClassNameList(Object cookie) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        // One URL comes back for each jar or folder that contains the package, so routes from
        // several modules are gathered into one list.
        Enumeration<URL> roots = ShadowDexFile.class.getClassLoader().getResources(ROUTES);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("jar".equals(root.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        add(names, entries.nextElement().getName());
                    }
                }
            } else {
                // list() gives null when the path is not a readable folder; that root then adds
                // nothing.
                String[] files = new File(root.toURI()).list();
                for (String file : files == null ? new String[0] : files) {
                    // The package prefix is put back so folder entries pass the same checks in add
                    // as jar entries.
                    add(names, ROUTES + file);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    private static void add(List<String> names, String path) {
        // Keeps only class files directly under the prefix. For example, routes/X.class is kept,
        // while routes/sub/Y.class and the folder entry routes/ itself are not.
        if (path.startsWith(ROUTES) && path.endsWith(".class") && path.indexOf('/', ROUTES.length()) < 0) {
            // Removes the six characters of ".class" and turns the path into a class name, so
            // routes/X.class becomes com.alibaba.android.arouter.routes.X.
            names.add(path.substring(0, path.length() - 6).replace('/', '.'));
        }
    }
}
