/*
 * SurfaceView that forwards each size change to a listener, or to MainActivity's VoIP listener
 * when none is set; measuring only logs the incoming specs.
 */
package br.ind.cs.segplace;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import br.com.evvonia.seekatvoipclient.Trace;

public class CustomSurfaceView extends SurfaceView {
    public CustomSurfaceView(Context c, AttributeSet a) {
        super(c, a);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Trace.d("Interface","medindo: w-"+widthMeasureSpec+" h-"+heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Trace.d("Interface", "Mudando tamanho do surface view - w"+w+" ,h"+h+" ,oldw"+oldw+" ,oldh"+oldh);
        // The size is delivered on a new thread each time, off the UI thread, so receivers must
        // not touch views directly from the callback.
        new Thread(){
            @Override
            public void run() {
                super.run();
                if(sfListener!=null){
                    sfListener.onSurfaceResized(w, h);
                }else {
                    MainActivity.voipListener.mudaTamanhoStream(w, h);
                }
            }
        }.start();

    }

    public void setSfListener(SizeChangedListener sfListener) {
        this.sfListener = sfListener;
    }

    private SizeChangedListener sfListener;

    public interface SizeChangedListener{

        public void onSurfaceResized(int w, int h);
    }
}
