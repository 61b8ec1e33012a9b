/*
 * Turns a package name into a resource path and asks the class loader for every root with that
 * path. From folder roots it gathers class names by walking files, and from jar roots by matching
 * entry names. The names then pass the filter, are loaded without static init, and are kept when
 * they are parent or a subtype of it. Scan and load failures are logged, not thrown, so the caller
 * gets whatever was found, possibly an empty set.
 */
package com.syroren._internals.utility;

import android.content.Context;

import com.syroren._internals.log.Log;
import com.syroren._internals.log.trace.Trace;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds classes by package in the code that the context's class loader sees: the folders and jars
 * of its class path.
 */
public final class ReflectionExt {

    public interface Filter {
        boolean shouldAccept(String className);
    }

    /**
     * The classes under packageName, subpackages included, whose full names the filter accepts
     * and that are parent or below it. version names the library version that asks, for the log.
     */
    public static Set<Class<?>> loadClasses(Context context, String version, String packageName,
                                            Class<?> parent, Filter filter) {
        ClassLoader loader = context.getClassLoader();
        Set<String> names = new HashSet<>();
        // For example, com.a becomes com/a, the form that resource lookups and jar entries use.
        String path = packageName.replace('.', '/');
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    // The URL path is percent-encoded, so it is decoded before it becomes a File
                    // path.
                    collectFromFolder(new File(URLDecoder.decode(root.getPath(), "UTF-8")), packageName, names);
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    collectFromJar(jar, path, names);
                }
            }
        } catch (Exception e) {
            // The first failure ends the scan of all roots; names gathered before it are still
            // loaded below.
            Log.e("ReflectionExt", Trace.method("loadClasses").info("exception", e.getMessage()));
        }

        Set<Class<?>> classes = new HashSet<>();
        for (String name : names) {
            if (!filter.shouldAccept(name)) continue;
            try {
                // false means the class is loaded but not initialized, so no static blocks run for
                // classes that are then dropped.
                Class<?> clazz = Class.forName(name, false, loader);
                if (parent.isAssignableFrom(clazz)) {
                    classes.add(clazz);
                }
            } catch (Throwable e) {
                // Throwable is caught so that a class whose linking fails is skipped without
                // losing the rest.
                Log.e("ReflectionExt", Trace.method("loadClasses").info("class", name).info("exception", e.getMessage()));
            }
        }
        Log.i("ReflectionExt", Trace.method("loadClasses").info("version", version)
                .info("package", packageName).info("classes", classes));
        return classes;
    }

    private static void collectFromFolder(File folder, String packageName, Set<String> names) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // The package name grows with each folder: com.a plus folder b holding C.class
                // gives com.a.b.C.
                collectFromFolder(file, packageName + "." + name, names);
            } else if (name.endsWith(".class")) {
                names.add(packageName + "." + name.substring(0, name.length() - ".class".length()));
            }
        }
    }

    private static void collectFromJar(JarFile jar, String path, Set<String> names) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The trailing slash keeps sibling packages out: path com/a takes com/a/b/Y.class but
            // not com/ab/Z.class.
            if (name.startsWith(path + "/") && name.endsWith(".class")) {
                names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
            }
        }
    }
}
