// Stand-in for FancyGifDialog (no registry serves it): an AlertDialog with title, message, the gif as an image and two coloured buttons.
package com.shashank.sony.fancygifdialoglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.ImageView;

public class FancyGifDialog {
    public static class Builder {
        private final Activity activity;
        private String title, message, positiveText, negativeText, positiveColor, negativeColor;
        private int gifResource;
        private boolean cancellable;
        private FancyGifDialogListener positive, negative;

        public Builder(Activity activity) { this.activity = activity; }
        /**
         * These setters return void, so calls cannot be chained as they are with the library's
         * builder.
         */
        public void setTitle(String title) { this.title = title; }
        public void setMessage(String message) { this.message = message; }
        public void setPositiveBtnText(String text) { positiveText = text; }
        public void setNegativeBtnText(String text) { negativeText = text; }
        public void setPositiveBtnBackground(String color) { positiveColor = color; }
        public void setNegativeBtnBackground(String color) { negativeColor = color; }
        public void setGifResource(int gifResource) { this.gifResource = gifResource; }
        public void isCancellable(boolean cancellable) { this.cancellable = cancellable; }
        public void OnPositiveClicked(FancyGifDialogListener listener) { positive = listener; }
        public void OnNegativeClicked(FancyGifDialogListener listener) { negative = listener; }

        public void build() {
            // A plain ImageView draws the gif resource as a still image, so this dialog shows no
            // animation, unlike the library, which plays the gif.
            ImageView gif = new ImageView(activity);
            gif.setImageResource(gifResource);
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(gif)
                    .setCancelable(cancellable)
                    .setPositiveButton(positiveText, (d, w) -> { if (positive != null) positive.OnClick(); })
                    .setNegativeButton(negativeText, (d, w) -> { if (negative != null) negative.OnClick(); })
                    .show();
            if (positiveColor != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.parseColor(positiveColor));
            if (negativeColor != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.parseColor(negativeColor));
        }
    }
}
