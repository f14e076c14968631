// Stand-in for the banner slider library's Slider: a horizontal pager of image slides (a ViewPager2)
// whose images are loaded through the ImageLoadingService installed with init; reports slide taps and
// slide changes and lets the app select a slide.
package ss.com.bannerslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public class Slider extends FrameLayout {

    public interface OnSlideClickListener {
        void onSlideClick(int position);
    }

    public interface OnSlideChangeListener {
        void onSlideChange(int position);
    }

    private static ImageLoadingService imageLoadingService;

    private final ViewPager2 pager;
    private OnSlideClickListener onSlideClickListener;
    private OnSlideChangeListener slideChangeListener;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        // Unlike the banner slider library, this stub reads no XML attributes from attrs. So
        // settings such as looping, indicators or auto-play given in layout XML have no effect
        // here.
        super(context, attrs);
        pager = new ViewPager2(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (slideChangeListener != null) slideChangeListener.onSlideChange(position);
            }
        });
    }

    public static void init(ImageLoadingService service) {
        imageLoadingService = service;
    }

    public static ImageLoadingService getImageLoadingService() {
        if (imageLoadingService == null) {
            throw new IllegalStateException("Call Slider.init(ImageLoadingService) before using the slider");
        }
        return imageLoadingService;
    }

    public void setAdapter(SliderAdapter sliderAdapter) {
        pager.setAdapter(new RecyclerView.Adapter<ImageSlideViewHolder>() {
            @NonNull
            @Override
            public ImageSlideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(parent.getContext());
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageSlideViewHolder holder = new ImageSlideViewHolder(imageView);
                imageView.setOnClickListener(v -> {
                    int position = holder.getAdapterPosition();
                    if (onSlideClickListener != null && position != RecyclerView.NO_POSITION) {
                        onSlideClickListener.onSlideClick(position);
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull ImageSlideViewHolder holder, int position) {
                sliderAdapter.onBindImageSlide(position, holder);
            }

            @Override
            public int getItemCount() {
                return sliderAdapter.getItemCount();
            }
        });
    }

    public void setOnSlideClickListener(OnSlideClickListener listener) {
        onSlideClickListener = listener;
    }

    public void setSlideChangeListener(OnSlideChangeListener listener) {
        slideChangeListener = listener;
    }

    public void setSelectedSlide(int position) {
        pager.setCurrentItem(position, false);
    }

    public int getSelectedSlidePosition() {
        return pager.getCurrentItem();
    }
}
