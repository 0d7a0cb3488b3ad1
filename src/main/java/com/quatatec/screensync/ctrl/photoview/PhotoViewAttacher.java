package com.quatatec.screensync.ctrl.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Pinch-zoom and pan of a TextureView showing a video of a known size. The video is drawn
 * fit-centred in the view; zoom (1x to 3x) and pan go through TextureView.setTransform.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
    private static final float MAX_SCALE = 3f;

    private WeakReference<TextureView> viewRef;
    private final int videoWidth;
    private final int videoHeight;
    /** Zoom and pan, applied on top of the fit-centre. */
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    public PhotoViewAttacher(TextureView view, int videoWidth, int videoHeight) {
        this.viewRef = new WeakReference<>(view);
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        scaleDetector = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float[] values = new float[9];
                        zoomMatrix.getValues(values);
                        float scale = values[Matrix.MSCALE_X];
                        float factor = Math.max(1f / scale,
                                Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                        zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        apply();
                        return true;
                    }
                });
        view.setOnTouchListener(this);
        apply();
    }

    /** The view, or null after cleanup or once it is gone. */
    public TextureView getView() {
        return viewRef == null ? null : viewRef.get();
    }

    /** The video's rect in view coordinates, after zoom and pan. */
    public RectF getDisplayRect() {
        TextureView view = getView();
        if (view == null) {
            return null;
        }
        RectF rect = fitRect(view);
        zoomMatrix.mapRect(rect);
        return rect;
    }

    public void cleanup() {
        TextureView view = getView();
        if (view != null) {
            view.setOnTouchListener(null);
        }
        viewRef = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            apply();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** Keeps the zoomed video covering its fit rect, then sets the view's transform. */
    private void apply() {
        TextureView view = getView();
        if (view == null) {
            return;
        }
        RectF fit = fitRect(view);
        RectF shown = new RectF(fit);
        zoomMatrix.mapRect(shown);
        zoomMatrix.postTranslate(Math.min(0, fit.left - shown.left) + Math.max(0, fit.right - shown.right),
                Math.min(0, fit.top - shown.top) + Math.max(0, fit.bottom - shown.bottom));
        // The video fills the view unless transformed: map the view onto the fit rect, then zoom.
        Matrix transform = new Matrix();
        transform.setRectToRect(new RectF(0, 0, view.getWidth(), view.getHeight()), fit,
                Matrix.ScaleToFit.FILL);
        transform.postConcat(zoomMatrix);
        view.setTransform(transform);
    }

    private RectF fitRect(View view) {
        float scale = Math.min(view.getWidth() / (float) videoWidth, view.getHeight() / (float) videoHeight);
        float w = videoWidth * scale;
        float h = videoHeight * scale;
        float left = (view.getWidth() - w) / 2;
        float top = (view.getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }
}
