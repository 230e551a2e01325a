/*
 * A billboard adds itself to its owner's billboards list on construction and removes itself
 * through ownerRelease; the setters only store size, layer and a copied offset.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A flat picture facing the camera, attached to the DriveStar that draws it.
 */
public class BillboardPrimitive extends Primitive {
    public final Vertex offset = Vertex.make();
    public float width, height;
    public int layer;

    public BillboardPrimitive(DriveStar owner) {
        this.owner = owner;
        owner.billboards.add(this);
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setOffset(Vertex vertex) {
        // Copies the coordinates, so later changes to the argument do not move the billboard.
        copy(vertex, offset);
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Clearing owner after removal makes a repeated call do nothing.
     */
    public void ownerRelease() {
        if (owner != null) {
            owner.billboards.remove(this);
            owner = null;
        }
    }
}
