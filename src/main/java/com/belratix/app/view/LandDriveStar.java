/*
 * Renders a land plot as one ground model scaled to the board width, plus a ring of billboard
 * sprites along its four edges. Sizes come from the board manager's pixel dimensions divided by
 * the tile size. The whole set of primitives is rebuilt whenever the tile width differs from the
 * one last built. The constructor and refresh both go through that same check, and dealloc frees
 * everything the class owns.
 */
package com.belratix.app.view;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Land;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.ModelPrimitive;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;

public class LandDriveStar extends DriveStar {
    /**
     * Lazily built ground model; null after dealloc, which forces the next farmPlotPrimitive call
     * to rebuild.
     */
    private ModelPrimitive farmPlotPrimitive = null;
    /**
     * Board width in tiles at the last build, compared with the current width to decide whether to
     * rebuild.
     */
    private int currentWidth;
    /**
     * Edge billboards, two per column and two per row, so a board 10 tiles wide and 8 high holds
     * 2*10 + 2*8 = 36 of them.
     */
    private ArrayList<BillboardPrimitive> borderBillboards = null;
    /**
     * Scratch vertices reused for every billboard placement; they are zeroed before each edge
     * loop, so the y component, never set inside the loops, stays 0.
     */
    Vertex billboardPosition = Vertex.make();
    Vertex billboardOffset = Vertex.make();

    public LandDriveStar(Land model) {
        super(model);
        borderBillboards = new ArrayList<BillboardPrimitive>();
        // Builds the ground and border primitives at once; the list created just above is replaced
        // during that build.
        farmPlotPrimitive();
    }

    public Land land() {
        // Returns null rather than throwing when the model is not a Land.
        return getModel() instanceof Land ? (Land) getModel() : null;
    }

    @Override
    public void dealloc() {
        if (farmPlotPrimitive != null) {
            farmPlotPrimitive.dealloc();
            farmPlotPrimitive = null;
        }
        if (borderBillboards != null) {
            // Each billboard is released from its owner before being freed, matching the owner
            // passed when it was constructed with this.
            for (BillboardPrimitive billboard : borderBillboards) {
                billboard.ownerRelease();
                billboard.dealloc();
            }
            borderBillboards.clear();
            // Nulling the list lets a repeated dealloc skip the loop; farmPlotPrimitive creates a
            // fresh list when it rebuilds.
            borderBillboards = null;
        }
    }

    public ModelPrimitive farmPlotPrimitive() {
        int allowedWidth = BoardManager.instance().allowedWidth() / BoardManager.TILE;
        // Only a width change triggers a rebuild; a change in height alone keeps the existing
        // primitives.
        if (farmPlotPrimitive == null || currentWidth != allowedWidth) {
            // Frees the old ground model and billboards before allocating their replacements.
            dealloc();
            borderBillboards = new ArrayList<BillboardPrimitive>();
            farmPlotPrimitive = new ModelPrimitive("ground.obj");
            farmPlotPrimitive.owner = this;
            currentWidth = BoardManager.instance().allowedWidth() / BoardManager.TILE;
            int ht = BoardManager.instance().allowedHeight() / BoardManager.TILE;
            billboardPosition.x = 0;
            billboardPosition.y = 0;
            billboardPosition.z = 0;
            billboardOffset.x = 0;
            billboardOffset.y = 0;
            billboardOffset.z = 0;
            // Front and back edges. For each column, ii 0 places a billboard at z 0 with a small
            // negative z offset, and ii 1 places one beyond the far row at z = ht + 1, shifted a
            // quarter tile in x. With ht 8 the back row sits at z 9.
            for (int i = 0; i < currentWidth; i++) {
                for (int ii = 0; ii < 2; ii++) {
                    BillboardPrimitive billboard = new BillboardPrimitive(this);
                    billboard.setWidth(1.0f);
                    billboard.setHeight(1.0f);
                    if (ii == 0) {
                        billboardPosition.x = i;
                        billboardPosition.z = 0;
                        billboardOffset.x = 0;
                        billboardOffset.z = -0.14f;
                    } else {
                        billboardPosition.x = i + 0.25F;
                        billboardPosition.z = ht + 1;
                        billboardOffset.x = 0.1F;
                        billboardOffset.z = -0.75F;
                    }
                    billboard.setPosition(billboardPosition);
                    billboard.setOffset(billboardOffset);
                    billboard.setTextureFile("ghost_border1.s8i");
                    billboard.setLayer(100);
                    borderBillboards.add(billboard);
                }
            }
            billboardPosition.x = 0;
            billboardPosition.y = 0;
            billboardPosition.z = 0;
            billboardOffset.x = 0;
            billboardOffset.y = 0;
            billboardOffset.z = 0;
            // Left and right edges. For each row, ii 0 sits just left of column 0 at x -0.14, and
            // ii 1 sits beyond the last column at x = currentWidth + 1.
            for (int i = 0; i < ht; i++) {
                for (int ii = 0; ii < 2; ii++) {
                    BillboardPrimitive billboard = new BillboardPrimitive(this);
                    billboard.setWidth(1.0f);
                    billboard.setHeight(1.0f);
                    if (ii == 0) {
                        billboardPosition.x = -0.14f;
                        billboardPosition.z = i + 0.15F;
                        billboardOffset.x = 0;
                        billboardOffset.z = 0;
                    } else {
                        billboardPosition.x = currentWidth + 1;
                        billboardPosition.z = i;
                        billboardOffset.x = -0.75F;
                        billboardOffset.z = 0.3F;
                    }
                    billboard.setPosition(billboardPosition);
                    billboard.setOffset(billboardOffset);
                    billboard.setTextureFile("ghost_border2.s8i");
                    billboard.setLayer(100);
                    borderBillboards.add(billboard);
                }
            }
            // Positions and scales the newly created ground model; it must run after
            // farmPlotPrimitive is assigned.
            resize();
        }
        return farmPlotPrimitive;
    }

    @Override
    public void refresh() {
        farmPlotPrimitive();
    }

    public void resize() {
        float textureScale = 1.0f;
        // A single scale factor, taken from the width alone, is used for the ground model.
        float scale = textureScale * currentWidth;

        Vertex position = Vertex.make();
        // Centres the model under the tile grid. With width 10 the scale is 10 and the centre
        // lands at 4.5, halfway between tile indices 0 and 9.
        position.x = scale / 2 - 0.5f;
        // Just below the y = 0 plane, under anything placed at height 0.
        position.y = -0.01f;
        position.z = scale / 2 - 0.5f;
        farmPlotPrimitive.setPosition(position);
        farmPlotPrimitive.setScale(scale);
        farmPlotPrimitive.setTextureFile("groundloop.s8i");
    }
}
