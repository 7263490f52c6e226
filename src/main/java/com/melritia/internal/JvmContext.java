/*
 * Holds the state that command handlers share: a class loader that grows, loaded types and cached
 * actions addressed by list index, and live objects addressed by string key. Each collection has
 * its own read-write lock, so reads of one collection can run together while writes are exclusive.
 * The type and action lists are only appended to, so an index handed out stays valid for the life
 * of the context, while objects can be removed by key.
 */
package com.melritia.internal;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class JvmContext {
    /**
     * A type's index in this list is the id that callers later pass to GetType.
     */
    List<Class<?>> _types = new ArrayList<>();
    List<File> _assemblies = new ArrayList<>();
    Map<String, Object> _objects = new HashMap<>();
    /**
     * Created with no URLs and with this class's own loader as its parent.
     */
    MelritiaClassLoader _classLoader;
    List<ICachedAction> _cachedActions = new ArrayList<>();
    final ReadWriteLock libraryLock = new ReentrantReadWriteLock();
    final ReadWriteLock typesLock = new ReentrantReadWriteLock();
    final ReadWriteLock objectsLock = new ReentrantReadWriteLock();
    final ReadWriteLock cachedActionsLock = new ReentrantReadWriteLock();

    public JvmContext() {
        _classLoader = new MelritiaClassLoader(new URL[0], getClass().getClassLoader());
    }

    public MelritiaClassLoader getClassLoader() {
        return _classLoader;
    }

    /**
     * Returns the URL count read just before adding, so the first library added returns 0. The
     * write lock keeps the count and the add together against other AddLibrary calls.
     */
    public int AddLibrary(URL path) {
        libraryLock.writeLock().lock();
        try {
            int pos = _classLoader.getURLs().length;
            _classLoader.addUrl(path);
            return pos;
        } finally {
            libraryLock.writeLock().unlock();
        }
    }

    /**
     * Returns the index the action is stored at, and that index is the id that getCachedAction
     * expects.
     */
    public int addCachedAction(ICachedAction action) {
        cachedActionsLock.writeLock().lock();
        try {
            int pos = _cachedActions.size();
            _cachedActions.add(action);
            return pos;
        } finally {
            cachedActionsLock.writeLock().unlock();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an id that addCachedAction never returned.
     */
    public ICachedAction getCachedAction(int id) {
        cachedActionsLock.readLock().lock();
        try {
            return _cachedActions.get(id);
        } finally {
            cachedActionsLock.readLock().unlock();
        }
    }

    public int AddType(Class<?> type) {
        typesLock.writeLock().lock();
        try {
            int pos = _types.size();
            _types.add(type);
            return pos;
        } finally {
            typesLock.writeLock().unlock();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position that AddType never returned.
     */
    public Class<?> GetType(int pos) {
        typesLock.readLock().lock();
        try {
            return _types.get(pos);
        } finally {
            typesLock.readLock().unlock();
        }
    }

    /**
     * Storing under an existing key replaces the earlier object.
     */
    public void AddObject(String key, Object obj) {
        objectsLock.writeLock().lock();
        try {
            _objects.put(key, obj);
        } finally {
            objectsLock.writeLock().unlock();
        }
    }

    /**
     * Returns null for a key that was never added or has been removed.
     */
    public Object GetObject(String key) {
        objectsLock.readLock().lock();
        try {
            return _objects.get(key);
        } finally {
            objectsLock.readLock().unlock();
        }
    }

    /**
     * Removing a key that is not present changes nothing.
     */
    public void RemoveObjectWithCache(String key) {
        objectsLock.writeLock().lock();
        try {
            _objects.remove(key);
        } finally {
            objectsLock.writeLock().unlock();
        }
    }

}
