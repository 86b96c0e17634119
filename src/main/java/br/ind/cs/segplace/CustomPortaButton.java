/*
 * Hold-to-open button with the same fill and decay animation as the alarm button: a press raises
 * progress by 1 every 10 ms, an early release lowers it by 3 every 10 ms, and the running flag
 * decides which worker may continue. It differs from the alarm button in three ways. Every press
 * starts the fill without checking whether the view is enabled, and the early-release hint
 * mentions opening the door. Completion also fires only while the press is still held.
 */
package br.ind.cs.segplace;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import br.com.evvonia.seekatvoipclient.Trace;

import java.util.concurrent.atomic.AtomicBoolean;

public class CustomPortaButton extends be.appfoundry.progressbutton.ProgressButton {
    public DoorOpenListener onProgressComplete = null;

    /**
     * Set by a press and cleared by a release; the fill loop, the decay loop and setProgress all
     * read it.
     */
    public AtomicBoolean running = new AtomicBoolean(false);

    public CustomPortaButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public DoorOpenListener getOnProgressComplete() { return onProgressComplete; }

    public void onRelease() {
        float progress = this.getProgress();
        // Only a release between 0 and 25, both excluded, shows the hint.
        if(progress < 25 && progress != 0)
            Toast.makeText(this.getContext(), "Mantenha o botão pressionado para abrir a porta", Toast.LENGTH_SHORT).show();
        if (running.compareAndSet(true, false)) {
            Activity act = this.getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    float progress = CustomPortaButton.this.getProgress();

                    // From progress 30 the decay takes 10 steps of 3, about 100 ms, and a new
                    // press stops it early.
                    while(progress > 0 && !CustomPortaButton.this.running.get()) {
                        progress -= 3;
                        progress = progress < 0 ? 0 : progress;
                        if(act == null)
                            break;
                        final float value = progress;
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomPortaButton.this.setProgress(value);
                            }
                        });
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Trace.e("Interface", "ERRO", e);
                        }
                    }
                }
            }).start();
        }
    }

    public void onPress() {
        setProgress(0);
        Activity act = this.getActivity();
        // compareAndSet keeps a second press from starting another fill thread while the flag is
        // already set.
        if (running.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for(float i = 0; i <= 100 && CustomPortaButton.this.running.get(); i += 1) {
                        if(act == null)
                            break;
                        final float value = i;
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomPortaButton.this.setProgress(value);
                            }
                        });
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Trace.e("Interface", "ERRO", e);
                        }
                    }
                }
            }).start();

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onPress();
                return true;
            case MotionEvent.ACTION_UP:
                onRelease();
                return true;
            case MotionEvent.ACTION_CANCEL:
                onRelease();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnProgressComplete(DoorOpenListener l) {
        this.onProgressComplete = l;
    }

    @Override
    public void setProgress(float progress) {
        // Completion needs running to still be true, so a queued fill step of 100 that reaches the
        // UI thread after a release has cleared the flag is stored as is and opens nothing.
        if(progress >= 100 && running.get()) {
            Vibrator v = (Vibrator) this.getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
            v.vibrate(100);

            // The toast shows only when a listener is set, just before it is called; the bar then
            // resets to 0 either way.
            if(onProgressComplete != null) {
                Toast.makeText(this.getContext(), "Abrindo porta...", Toast.LENGTH_SHORT).show();
                onProgressComplete.onComplete();
            }
            progress = 0;
        }
        super.setProgress(progress);
    }

    public static abstract class DoorOpenListener {
        public abstract void onComplete();
    }
}
