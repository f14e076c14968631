// Stand-in for the Android Image Cropper library's CropImageView: shows an image fitted to the view
// with a crop rectangle on top that the user moves (drag inside) or resizes (drag a corner), optionally
// held to a fixed aspect ratio; reports the rectangle when a drag ends and hands out the cropped bitmap.
// Rectangles are in the image's own pixels.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends View {

    public interface OnSetCropOverlayReleasedListener {
        void onCropOverlayReleased(Rect rect);
    }

    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius = 24 * getResources().getDisplayMetrics().density;
    private final RectF crop = new RectF();
    private Bitmap bitmap;
    private boolean fixAspectRatio = false;
    private int aspectRatioX = 1, aspectRatioY = 1;
    private OnSetCropOverlayReleasedListener releasedListener;
    private int dragMode = 0;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    /** Decodes the image (downsampled to at most 2048 px a side, turned upright by its EXIF) off the main thread. */
    public void setImageUriAsync(Uri uri) {
        Context context = getContext();
        new Thread(() -> {
            Bitmap decoded = decode(context, uri);
            // If decoding fails, decode returns null, and this stub then clears the image without
            // telling anyone. The library reports such errors through its
            // OnSetImageUriCompleteListener.
            new Handler(Looper.getMainLooper()).post(() -> setImageBitmap(decoded));
        }).start();
    }

    private static Bitmap decode(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            Bitmap decoded;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            int degrees;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                degrees = new ExifInterface(in).getRotationDegrees();
            }
            if (decoded == null || degrees == 0) return decoded;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) return null;
        Rect rect = getCropRect();
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, Math.max(rect.width(), 1), Math.max(rect.height(), 1));
    }

    /** The crop rectangle in image pixels; empty when there is no image. */
    public Rect getCropRect() {
        if (bitmap == null) return new Rect();
        // After setImageUriAsync has downsampled the image, this rectangle is in the decoded
        // bitmap's pixels. The Android Image Cropper library instead scales the crop rectangle
        // back to the full-size source image.
        Rect rect = new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    /** Back to the starting rectangle: the image inset by 10% on each side. */
    public void resetCropRect() {
        if (bitmap == null) {
            crop.setEmpty();
        } else {
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            crop.set(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
            applyAspectRatio();
        }
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        applyAspectRatio();
    }

    public boolean isFixAspectRatio() {
        return fixAspectRatio;
    }

    /** Width to height of the crop rectangle is x to y; this also fixes the ratio. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) throw new IllegalArgumentException("Aspect ratio values must be positive");
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        setFixedAspectRatio(true);
    }

    public void setOnSetCropOverlayReleasedListener(OnSetCropOverlayReleasedListener listener) {
        releasedListener = listener;
    }

    /** Reshapes the rectangle to the fixed ratio around its centre, inside the image. */
    private void applyAspectRatio() {
        if (bitmap == null || !fixAspectRatio) return;
        float ratio = (float) aspectRatioX / aspectRatioY;
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float w = crop.width(), h = w / ratio;
        if (h > bh) { h = bh; w = h * ratio; }
        if (w > bw) { w = bw; h = w / ratio; }
        float cx = Math.max(w / 2, Math.min(crop.centerX(), bw - w / 2));
        float cy = Math.max(h / 2, Math.min(crop.centerY(), bh - h / 2));
        crop.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        invalidate();
    }

    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private RectF viewRect(RectF r) {
        float s = scale(), ox = (getWidth() - bitmap.getWidth() * s) / 2, oy = (getHeight() - bitmap.getHeight() * s) / 2;
        return new RectF(ox + r.left * s, oy + r.top * s, ox + r.right * s, oy + r.bottom * s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        RectF image = viewRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        canvas.drawBitmap(bitmap, null, image, paint);
        RectF viewCrop = viewRect(crop);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(image.left, image.top, image.right, viewCrop.top, paint);
        canvas.drawRect(image.left, viewCrop.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, viewCrop.top, viewCrop.left, viewCrop.bottom, paint);
        canvas.drawRect(viewCrop.right, viewCrop.top, image.right, viewCrop.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(touchRadius / 12);
        canvas.drawRect(viewCrop, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                RectF viewCrop = viewRect(crop);
                boolean nearLeft = Math.abs(x - viewCrop.left) < touchRadius, nearRight = Math.abs(x - viewCrop.right) < touchRadius;
                boolean nearTop = Math.abs(y - viewCrop.top) < touchRadius, nearBottom = Math.abs(y - viewCrop.bottom) < touchRadius;
                // Only a corner press resizes here. The library also lets the user drag a single
                // edge of the crop window.
                if ((nearLeft || nearRight) && (nearTop || nearBottom)) {
                    dragMode = (nearLeft ? LEFT : RIGHT) | (nearTop ? TOP : BOTTOM);
                } else if (viewCrop.contains(x, y)) {
                    dragMode = MOVE;
                } else {
                    return false;
                }
                lastX = x;
                lastY = y;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 0) return false;
                float s = scale(), dx = (x - lastX) / s, dy = (y - lastY) / s;
                lastX = x;
                lastY = y;
                if (dragMode == MOVE) {
                    dx = Math.max(-crop.left, Math.min(dx, bitmap.getWidth() - crop.right));
                    dy = Math.max(-crop.top, Math.min(dy, bitmap.getHeight() - crop.bottom));
                    crop.offset(dx, dy);
                } else {
                    resizeCorner(dx, dy, touchRadius * 2 / s);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode == 0) return false;
                dragMode = 0;
                if (releasedListener != null) releasedListener.onCropOverlayReleased(getCropRect());
                return true;
        }
        return false;
    }

    /** Moves the dragged corner, keeping the opposite corner where it is and the ratio when fixed. */
    private void resizeCorner(float dx, float dy, float min) {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float left = crop.left, top = crop.top, right = crop.right, bottom = crop.bottom;
        if ((dragMode & LEFT) != 0) left = Math.max(0, Math.min(left + dx, right - min));
        if ((dragMode & RIGHT) != 0) right = Math.min(bw, Math.max(right + dx, left + min));
        if ((dragMode & TOP) != 0) top = Math.max(0, Math.min(top + dy, bottom - min));
        if ((dragMode & BOTTOM) != 0) bottom = Math.min(bh, Math.max(bottom + dy, top + min));
        if (fixAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            float w = right - left, h = w / ratio;
            float maxH = (dragMode & TOP) != 0 ? bottom : bh - top;
            if (h > maxH) { h = maxH; w = h * ratio; }
            if ((dragMode & LEFT) != 0) left = right - w; else right = left + w;
            if ((dragMode & TOP) != 0) top = bottom - h; else bottom = top + h;
        }
        crop.set(left, top, right, bottom);
    }
}
