// Stand-in for synnapps' CarouselView page filler (no registry serves it).
package com.synnapps.carouselview;

import android.widget.ImageView;

public interface ImageListener {
    void setImageForPosition(int position, ImageView imageView);
}
