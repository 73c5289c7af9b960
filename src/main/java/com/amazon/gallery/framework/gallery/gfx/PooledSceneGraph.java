/*
 * Reuses 16-float matrices from a pool instead of allocating one per transformation: getNewMatrix
 * borrows from it, and updateTransformation returns the matrix that the base update replaced. init
 * must run before either, because it builds the pool. A failed borrow falls back to the base
 * allocation, and a failed return is only logged.
 */
package com.amazon.gallery.framework.gallery.gfx;

import com.amazon.gallery.foundation.gfx.SimpleSceneGraph;
import com.amazon.gallery.foundation.utils.log.GLogger;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A scenegraph that pools matrices
 */
public class PooledSceneGraph extends SimpleSceneGraph {

    //fields
    private String TAG = PooledSceneGraph.class.getName();
    private ObjectPool<float[]> matrixPool;

    @Override
    public final void init() {
        // Commons-pool arguments: at most 5 matrices lent out, exhausted action 0 (fail), no wait
        // limit, and up to 5 kept idle. A sixth outstanding borrow therefore throws, and
        // getNewMatrix falls back.
        matrixPool = new GenericObjectPool(new BasePoolableObjectFactory() {

            @Override
            public Object makeObject() throws Exception {
                // Nothing resets a returned matrix, so a reused one still holds its previous
                // values.
                return new float[16];
            }

            @Override
            public void destroyObject(Object obj) throws Exception {
            }

            @Override
            public boolean validateObject(Object obj) {
                return true;
            }
        }, 5, (byte) 0, -1L, 5);
        super.init();
    }

    @Override
    public final float[] getNewMatrix() {
        float[] ret;
        try {
            ret = matrixPool.borrowObject();
        } catch (Exception e) {
            GLogger.ex(TAG, "unable to get matrix", e);
            ret = super.getNewMatrix();
        }
        return ret;
    }

    @Override
    public final void updateTransformation() {
        // the update replaces the current matrix, so the previous one goes back to the pool
        float[] oldMatrix = matrix;
        super.updateTransformation();
        try {
            matrixPool.returnObject(oldMatrix);
        } catch (Exception e) {
            GLogger.ex(TAG, "unable to return matrix", e);
        }
    }
}
