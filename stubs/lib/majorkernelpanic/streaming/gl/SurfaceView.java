// Stand-in for libstreaming's gl.SurfaceView (OpenGL camera preview): a plain SurfaceView for layouts.
package majorkernelpanic.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {
    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
