/*
 * A seek bar that acts as a slide switch: a touch must start on the thumb, and on release the bar
 * snaps to an end and fires the matching listener callback, or returns to the middle.
 */
package br.ind.cs.segplace;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SlideButton extends AppCompatSeekBar {
  public SlideButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public interface SlideButtonListener {
    void onSlideToEnd();
    void onSlideToStart();
  }

  private SlideButtonListener listener;
  private Drawable thumb;

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // This reads the bounds of the thumb saved by setThumb, so a thumb must be set first.
    // Returning false outside it declines the whole gesture.
    if (event.getAction() == MotionEvent.ACTION_DOWN){
      if (!(this.thumb.getBounds().contains((int)event.getX(), (int)event.getY()))){
        return false;
      }

      this.setPressed(true);
    } else if (event.getAction() == MotionEvent.ACTION_UP){
      // Usuario liberou o botao, verifica se chegou a uma das extremidades
      if (this.getProgress() > 95) {
        // For example, a release at 97 snaps to 100 and calls onSlideToEnd. A listener must be
        // registered before either end is reached.
        this.setProgress(100);
        listener.onSlideToEnd();
      } else if (this.getProgress() < 5) {
        this.setProgress(0);
        listener.onSlideToStart();
      } else {
        // Volta para o meio
        this.setProgress(50);
      }
      this.setPressed(false);
      return true;
    }

    // Moves and other actions pass to the seek bar, so the progress follows the finger.
    super.onTouchEvent(event);
    return true;
  }

  public void setSlideButtonListener(SlideButtonListener listener){
      this.listener = listener;
  }

  @Override
  public void setThumb(Drawable thumb) {
    super.setThumb(thumb);

    this.thumb = thumb;
  }
}
