/*
 * Mutable 3D point; make returns a new one at the origin.
 */
package com.belratix.dolphin.drive.geometry;

public class Vertex {
    public float x, y, z;

    public static Vertex make() {
        return new Vertex();
    }
}
