/*
 * Draws one image either as a single textured quad through SourcedDrawable, as a grid of
 * TileDrawable children, or both, as chosen by displayMode. When a texture arrives, setTexture
 * hands that same texture to every tile and gives each tile a translate and scale so that it
 * samples only its own cell. In tile mode the full image stays on screen until the children array
 * exists. Tiles are drawn under this drawable's model matrix and can be revealed one by one with a
 * rotation animation, in the order given by zigzag.
 */
package com.amazon.gallery.foundation.gfx.drawable;

import com.amazon.gallery.foundation.anim.DrawableRotationAnim;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.Texture;

public class TiledImageDrawable extends SourcedDrawable {

    private static final String TAG = TiledImageDrawable.class.getName();

    // tiles of the image
    protected TileDrawable[] children = null;

    // tile boundaries
    protected float tileDefaultWidth = 256.0f; // hard coded
    protected float tileDefaultHeight = 256.0f; // hard coded

    private int numTileRows = 0;
    private int numTileColumns = 0;

    private boolean doFlipAnim = false;
    private int currentFlipIndex = 0;
    private int delay = 0;
    private int[] zigzag = null;

    /**
     * Any value other than 0, 1 or 2 makes draw render nothing at all.
     */
    protected int displayMode = 0; // 0 -- full, 1 -- tiles, 2 -- both

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(final GfxRenderer r) {
        switch (displayMode) {
            case 0:
                // Only draw full image
                super.draw(r);
                break;
            case 1:
                // Only draw tiles
                if (childrenReady()) {
                    drawChildren(r);
                } else {
                    super.draw(r);
                }
                break;
            case 2:
                // Draw both
                super.draw(r);

                if (childrenReady()) {
                    drawChildren(r);
                }

                break;
        }
    }

    private void drawChildren(final GfxRenderer r) {
        if (!isVisible()) {
            return;
        }

        // do animation
        if (doFlipAnim) {
            // A tile fires when delay is zero or less, then delay becomes 2 and is decremented at
            // once to 1, so a new tile starts rotating every second frame; zigzag maps each step
            // to a child index.
            if (delay <= 0) {
                delay = 2;
                TileDrawable d = children[zigzag[currentFlipIndex]];
                currentFlipIndex++;
                // Ends the reveal after each of the rows times columns steps has run, so zigzag
                // must hold at least that many entries.
                if (currentFlipIndex >= numTileRows * numTileColumns) {
                    doFlipAnim = false;
                }
                DrawableRotationAnim rotationAnim = new DrawableRotationAnim(d);
                rotationAnim.start();
            }
            delay--;
        }

        // Children are drawn inside this push/pop pair, so their own transforms are relative to
        // this drawable's position.
        calcModelMatrix(r);

        // Push to top of matrix stack
        r.pushModelMatrix(modelMatrix);

        int numChildren = children.length;
        for (int i = 0; i < numChildren; i++) {
            // Draw the sprite.
            children[i].draw(r);
        }
        // Pop back matrix to parent state
        r.popModelMatrix();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTexture(Texture t) {
        super.setTexture(t);
        if (children != null) {
            // tsw and tsh give the texture-space extent of one mesh unit. For example, with
            // textureScale[0] = 1 and a mesh 1024 wide, tsw is 1/1024, so a 256-wide tile spans tx
            // = 0.25.
            float tsw = textureScale[0] / getMeshWidth();
            float tsh = textureScale[1] / getMeshHeight();
            float tx = tileDefaultWidth * tsw;
            float ty = tileDefaultHeight * tsh;

            for (int r = 0; r < numTileRows; r++) {
                for (int c = 0; c < numTileColumns; c++) {
                    // Children are stored row-major, so the tile at row r and column c sits at
                    // index c + r * numTileColumns.
                    ImageDrawable tex = children[c + r * numTileColumns];
                    tex.setTexture(t);

                    float texw = tex.getWidth();
                    float texh = tex.getHeight();

                    // Each tile's texture origin is its grid position times the tile step.
                    // Continuing the example, column 2 starts at 0.5. The scale comes from the
                    // tile's own size, which lets edge tiles smaller than 256 sample less.
                    float minx = c * tx;
                    float miny = r * ty;

                    tex.setTexTranslate(minx, miny);
                    tex.setTexScale(texw * tsw, texh * tsh);
                }
            }
        }
    }

    private boolean childrenReady() {
        return children != null;
    }
}
