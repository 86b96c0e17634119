/*
 * A camera preview view: the constructor reads the given camera's supported preview sizes once,
 * logs each, and registers itself as its own surface holder callback, while the surface callbacks
 * only log. During layout, onMeasure passes the view's resolved width and height to
 * getOptimalPreviewSize and sizes the view to keep that preview's aspect ratio.
 */
package br.com.evvonia.seekatvoipclient;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";
    /**
     * Overwritten by every constructor call and never cleared in this class, so it holds the last
     * view created.
     */
    public static CameraPreview instancia;

    private Camera mCamera;
    private SurfaceHolder mHolder;
    private List<Camera.Size> mSupportedPreviewSizes;
    /**
     * Chosen again on every measure pass; null until onMeasure runs with a non-null size list.
     */
    private Camera.Size mPreviewSize;
    private Context mContext;
    protected InputStream inputStream;


    MediaRecorder rec;
    public CameraPreview(Context context, Camera camera) {
        super(context);
        Trace.d("IG", "CameraPreview");
        mContext = context;
        mCamera = camera;
        // The camera must already be open: its parameters are read here, so a null camera fails
        // construction.
        mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();

        Iterator<Camera.Size> it = mSupportedPreviewSizes.iterator();
        while (it.hasNext()){
            Camera.Size size = it.next();
            Trace.e(TAG, "Teodoro"+ size.width +"/"+size.height);
        }
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Android ignores this type from API level 11, where it is set automatically when needed.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        instancia = this;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Trace.d("IG", "Busca Camera");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Trace.e(TAG, "surfaceChanged" + " => w=" + w + ", h=" + h);
    }

    /**
     * Picks from sizes the entry whose width/height ratio (camera sizes are landscape, the view is
     * portrait) is within 0.1 of h/w and whose height is closest to h. For example, with w=720 and
     * h=1280 the target ratio is 1.78, as for a 1280x720 size. Returns null only
     * when sizes is null. An empty list leads to optimalSize.height being read while optimalSize
     * is still null.
     */
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {

        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Primeiro procura um tamanho com proporção próxima à desejada
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            // The strict less-than keeps the earlier size when two matching sizes are equally
            // close in height.
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Sem proporção compatível: usa apenas a altura mais próxima
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            // With w=h=1000 the target is 1.0, so 640x480 (1.33) and 1280x720 (1.78) both fail the
            // first pass and 1280x720 wins here, its height being 280 from 1000 against 520.
            for (Camera.Size size: sizes){
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        Trace.d(TAG, "Optimal h" + optimalSize.height+ " w" + optimalSize.width);

        return optimalSize;
    }

    public void paraGravacao() {
    }    
    
    public void iniciaGravacao() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // resolveSize returns the spec's size when it is exact, otherwise the suggested minimum
        // capped by an at-most limit.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        if (mSupportedPreviewSizes != null) {
            mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, width, height);
        }

        if(mPreviewSize != null) {
            float ratio;
            // The ratio is always long side over short side, so the view is at least as tall as
            // wide; 1920x1080 gives 1.78 and a 1080 width yields 1920.
            if(mPreviewSize.height >= mPreviewSize.width)
                ratio = (float) mPreviewSize.height / (float) mPreviewSize.width;
            else
                ratio = (float) mPreviewSize.width / (float) mPreviewSize.height;

            setMeasuredDimension(width, (int) (width * ratio));
        }
    }
    public List<Camera.Size> getmSupportedPreviewSizes() {
        return mSupportedPreviewSizes;
    }
    /**
     * A list set here takes effect at the next onMeasure; null skips the search and leaves the
     * earlier choice in mPreviewSize.
     */
    public void setmSupportedPreviewSizes(List<Camera.Size> mSupportedPreviewSizes) {
        this.mSupportedPreviewSizes = mSupportedPreviewSizes;
    }
    public InputStream getInputStream() {
        return inputStream;
    }


}
