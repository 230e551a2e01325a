package com.belratix.dolphin.drive;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a model in the engine; the billboards attached to it are drawn with it.
 */
public class DriveStar {
    private final Object model;
    public final List<BillboardPrimitive> billboards = new ArrayList<BillboardPrimitive>();

    public DriveStar(Object model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }

    public void dealloc() {
    }

    public void refresh() {
    }
}
