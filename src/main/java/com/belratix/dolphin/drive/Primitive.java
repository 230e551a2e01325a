package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * What a renderer draws of a DriveStar; the fields hold what it needs.
 */
public abstract class Primitive {
    public DriveStar owner;
    public final Vertex position = Vertex.make();
    public String textureFile;

    public void setPosition(Vertex vertex) {
        copy(vertex, position);
    }

    protected static void copy(Vertex from, Vertex to) {
        to.x = from.x;
        to.y = from.y;
        to.z = from.z;
    }

    public void setTextureFile(String name) {
        textureFile = name;
    }

    public void dealloc() {
        owner = null;
        textureFile = null;
    }
}
