/*
 * addUrl exposes the protected addURL so jars can be added after construction. As with any
 * URLClassLoader, the parent is asked first.
 */
package com.melritia.internal;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the jars that the destination platform adds at run time.
 */
class MelritiaClassLoader extends URLClassLoader {

    public MelritiaClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void addUrl(URL url) {
        addURL(url);
    }
}
