// Stand-in for synnapps' CarouselView click listener (no registry serves it).
package com.synnapps.carouselview;

public interface ImageClickListener {
    void onClick(int position);
}
