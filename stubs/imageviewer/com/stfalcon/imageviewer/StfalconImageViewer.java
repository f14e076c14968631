// Stand-in for the StfalconImageViewer library: a full-screen dialog paging horizontally through the
// images (each loaded through the app's ImageLoader), with the app's overlay view on top. It zooms in
// from the transition image, which stays hidden while the viewer is open, and reports page changes and
// dismissal.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.Arrays;
import java.util.List;

public class StfalconImageViewer<T> {

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Dialog dialog;
    private final FrameLayout root;
    private ImageView transitionView;
    private int currentPosition;

    private StfalconImageViewer(Builder<T> builder) {
        transitionView = builder.transitionView;
        currentPosition = builder.startPosition;

        ViewPager2 pager = new ViewPager2(builder.context);
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(parent.getContext());
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Each page is a plain ImageView. So unlike the StfalconImageViewer library, this
                // stub gives no pinch zoom and no swipe-to-dismiss.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return new RecyclerView.ViewHolder(imageView) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                builder.imageLoader.loadImage((ImageView) holder.itemView, builder.images.get(position));
            }

            @Override
            public int getItemCount() {
                return builder.images.size();
            }
        });
        pager.setCurrentItem(builder.startPosition, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (position != currentPosition) {
                    currentPosition = position;
                    if (builder.imageChangeListener != null) builder.imageChangeListener.onImageChange(position);
                }
            }
        });

        root = new FrameLayout(builder.context);
        root.setBackgroundColor(builder.backgroundColor);
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (builder.overlayView != null) {
            root.addView(builder.overlayView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            if (transitionView != null) transitionView.setVisibility(View.VISIBLE);
            if (builder.dismissListener != null) builder.dismissListener.onDismiss();
        });
    }

    public void show() {
        show(true);
    }

    public void show(boolean animate) {
        if (animate && transitionView != null) {
            int[] location = new int[2];
            transitionView.getLocationOnScreen(location);
            root.setPivotX(location[0] + transitionView.getWidth() / 2f);
            root.setPivotY(location[1] + transitionView.getHeight() / 2f);
            // This stub only scales the whole viewer up from half size around the transition
            // image's centre. The library instead grows the image out of the transition image's
            // own bounds.
            root.setScaleX(0.5f);
            root.setScaleY(0.5f);
            root.setAlpha(0f);
            root.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(250);
        }
        dialog.show();
        if (transitionView != null) transitionView.setVisibility(View.INVISIBLE);
    }

    public void updateTransitionImage(ImageView imageView) {
        if (transitionView != null) transitionView.setVisibility(View.VISIBLE);
        transitionView = imageView;
        if (transitionView != null && dialog.isShowing()) transitionView.setVisibility(View.INVISIBLE);
    }

    public void dismiss() {
        // This stub closes the dialog at once. The library first animates the image back into the
        // transition image.
        dialog.dismiss();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private int startPosition = 0;
        private int backgroundColor = Color.BLACK;
        private ImageView transitionView;
        private OnImageChangeListener imageChangeListener;
        private View overlayView;
        private OnDismissListener dismissListener;

        public Builder(Context context, T[] images, ImageLoader<T> imageLoader) {
            this(context, Arrays.asList(images), imageLoader);
        }

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> withStartPosition(int position) { startPosition = position; return this; }
        public Builder<T> withBackgroundColor(int color) { backgroundColor = color; return this; }
        public Builder<T> withTransitionFrom(ImageView imageView) { transitionView = imageView; return this; }
        public Builder<T> withImageChangeListener(OnImageChangeListener listener) { imageChangeListener = listener; return this; }
        public Builder<T> withOverlayView(View view) { overlayView = view; return this; }
        public Builder<T> withDismissListener(OnDismissListener listener) { dismissListener = listener; return this; }

        public StfalconImageViewer<T> build() {
            return new StfalconImageViewer<>(this);
        }

        public StfalconImageViewer<T> show() {
            return show(true);
        }

        public StfalconImageViewer<T> show(boolean animate) {
            StfalconImageViewer<T> viewer = build();
            viewer.show(animate);
            return viewer;
        }
    }
}
