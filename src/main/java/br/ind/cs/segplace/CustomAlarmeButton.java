/*
 * Hold-to-confirm button: a press starts a worker that raises progress by 1 every 10 ms, so a full
 * hold takes about one second. Reaching 100 vibrates, calls the completion listener and resets the
 * bar to 0. An early release starts a worker that lowers progress by 3 every 10 ms back to 0. The
 * running flag, shared by the touch thread and both workers, decides which animation may continue,
 * and every step is posted to the Activity's UI thread.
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

public class CustomAlarmeButton extends be.appfoundry.progressbutton.ProgressButton {
    public ProgressCompleteListener onProgressComplete = null;

    /**
     * True from a press until the next release; compareAndSet on it lets only one fill thread
     * start per press and one decay thread per release.
     */
    public AtomicBoolean running = new AtomicBoolean(false);

    public CustomAlarmeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Walks the chain of wrapped contexts up to the hosting Activity, returning null if there is
     * none; both animation loops then stop at their first step.
     */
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

    public ProgressCompleteListener getOnProgressComplete() { return onProgressComplete; }

    public void onRelease() {
        float progress = this.getProgress();
        // A release with progress strictly between 0 and 25 shows a hint; a release at 0 shows
        // nothing.
        if(progress < 25 && progress != 0)
            Toast.makeText(this.getContext(), "Mantenha o botão pressionado", Toast.LENGTH_SHORT).show();
        if (running.compareAndSet(true, false)) {
            Activity act = this.getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    float progress = CustomAlarmeButton.this.getProgress();

                    // Decay ends at 0 or as soon as a new press sets running again; from 60 it
                    // takes 20 steps of 3, about 200 ms.
                    while(progress > 0 && !CustomAlarmeButton.this.running.get()) {
                        progress -= 3;
                        progress = progress < 0 ? 0 : progress;
                        if(act == null)
                            break;
                        final float value = progress;
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomAlarmeButton.this.setProgress(value);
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
        if (running.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stops when a release clears running; a full hold posts 101 values ending at
                    // 100, which triggers completion in setProgress.
                    for(float i = 0; i <= 100 && CustomAlarmeButton.this.running.get(); i += 1) {
                        if(act == null)
                            break;
                        final float value = i;
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomAlarmeButton.this.setProgress(value);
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
                // A disabled button still consumes the touch and shows a warning instead of
                // starting the fill; the later release finds running false and starts no decay.
                if(this.isEnabled())
                    onPress();
                else
                    Toast.makeText(this.getContext(), "Partição em estado desconhecido.", Toast.LENGTH_SHORT).show();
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

    public void setOnProgressComplete(ProgressCompleteListener l) {
        this.onProgressComplete = l;
    }

    @Override
    public void setProgress(float progress) {
        // Any value of 100 or more fires completion and is stored as 0, so the release after a
        // completed hold finds progress 0 and the decay loop exits at once.
        if(progress >= 100) {
            Vibrator v = (Vibrator) this.getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
            v.vibrate(100);

            // The listener is read once so the null check and the call see the same instance.
            ProgressCompleteListener handler = onProgressComplete;
            if(handler != null) {
                handler.onComplete();
            }
            progress = 0;
        }
        super.setProgress(progress);
    }

    public static abstract class ProgressCompleteListener {
        public abstract void onComplete();
    }
}
