/*
 * Maps element-rotation objects to the transforms recorded for them; keys are weak, so an entry
 * disappears once its key object is garbage collected.
 */
package dev.juke.client;

import com.google.common.collect.MapMaker;

import java.util.Map;

import org.joml.Matrix4fc;

/** Transforms recorded per element rotation, held with weak keys. */
public final class ModelRotations {
    /**
     * Weak keys match by identity; an object never recorded gives null.
     */
    private static final Map<Object, Matrix4fc> TRANSFORMS = new MapMaker().weakKeys().makeMap();

    private ModelRotations() {}

    public static void record(Object elementRotation, Matrix4fc transform) { TRANSFORMS.put(elementRotation, transform); }

    public static Matrix4fc transform(Object elementRotation) { return TRANSFORMS.get(elementRotation); }
}
