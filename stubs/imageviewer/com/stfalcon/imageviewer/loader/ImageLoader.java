// Stand-in for the StfalconImageViewer library's ImageLoader: the app's callback that loads one image
// of the viewer into the ImageView the viewer hands it.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
