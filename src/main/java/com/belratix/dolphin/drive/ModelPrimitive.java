/*
 * Names a model file to draw, with a uniform scale that stays 1 until setScale changes it.
 */
package com.belratix.dolphin.drive;

public class ModelPrimitive extends Primitive {
    public final String modelFile;
    public float scale = 1;

    public ModelPrimitive(String modelFile) {
        this.modelFile = modelFile;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
