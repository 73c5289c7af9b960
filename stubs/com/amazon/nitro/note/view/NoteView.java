// Stand-in for the Fire OS pen-note SDK's NoteView: a transparent view that draws the strokes made
// on it in black ink and hands them back as an image (getPNG).
package com.amazon.nitro.note.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amazon.nitro.note.controller.NoteController;

public class NoteView extends View {
    private final NoteController noteController = new NoteController();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path strokes = new Path();

    public NoteView(final Context context) {
        this(context, null);
    }

    public NoteView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoteView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ink.setColor(Color.BLACK);
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        ink.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public NoteController getNoteController() {
        return noteController;
    }

    /** Display attributes of the notes; the stand-in has one look for all. */
    public void setNoteViewAttributes(final int attributes) {
    }

    public void clear() {
        strokes.reset();
        invalidate();
        noteController.notesChanged(false);
    }

    public void dispose() {
        strokes.reset();
    }

    /** The notes on a transparent image of the view's size. */
    public Bitmap getPNG() {
        final Bitmap png = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        new Canvas(png).drawPath(strokes, ink);
        return png;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokes.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                strokes.lineTo(event.getX(), event.getY());
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    noteController.notesChanged(true);
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawPath(strokes, ink);
    }
}
