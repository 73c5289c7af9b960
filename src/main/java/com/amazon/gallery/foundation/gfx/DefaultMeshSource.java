/*
 * Name-based mesh factory; the only name it recognises is "Quad", which yields a fresh QuadMesh on
 * each call.
 */
package com.amazon.gallery.foundation.gfx;

/**
 * Supplies the meshes drawables use, by name. Each call returns a new mesh, since drawables size
 * their own.
 */
public class DefaultMeshSource {
    private static final DefaultMeshSource instance = new DefaultMeshSource();

    private DefaultMeshSource() {
    }

    public static DefaultMeshSource getInstance() {
        return instance;
    }

    /**
     * @return a new mesh of the given name ("Quad"), or null for an unknown name
     */
    public static Mesh getMesh(String name) {
        // Calling equals on the literal means a null name simply gives null instead of throwing.
        return "Quad".equals(name) ? new QuadMesh() : null;
    }
}
