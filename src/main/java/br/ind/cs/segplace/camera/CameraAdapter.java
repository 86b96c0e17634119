/*
 * Binds a list of RTSP cameras to rows showing a thumbnail or loading bar, the camera name, an
 * online or offline label and a coloured status LED. Rows read the camera's loading flag and
 * snapshot at bind time, so a caller that changes them must call notifyItemChanged to refresh the
 * row. Tapping a row opens the camera through MainActivity, at once when online or after a
 * confirmation dialog when offline. The context passed in must therefore be a MainActivity.
 */
package br.ind.cs.segplace.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtsp.CameraRTSP;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import java.util.ArrayList;

public class CameraAdapter extends RecyclerView.Adapter<CameraAdapter.CameraViewHolder> {

    /**
     * Held by reference and not copied, so the adapter reads the same list the caller passed in.
     */
    private final ArrayList<CameraRTSP> cameras;
    private Context context;

    public CameraAdapter(final ArrayList<CameraRTSP> cameras, final Context context) {
        this.cameras = cameras;
        this.context = context;
    }

    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_camera, viewGroup, false);
        return new CameraViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return cameras.size();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBindViewHolder(CameraViewHolder viewHolder, int i) {
        Trace.d("Interface", "onBindViewHolder " + i);
        bindCamera(viewHolder, cameras.get(i));
    }

    private void bindCamera(CameraViewHolder viewHolder, final CameraRTSP camera) {

        Bitmap snap = camera.getSnapshot();

        // While a snapshot is loading the thumbnail is hidden and the loading bar shown; once
        // loading ends, a null snapshot clears the image a recycled view may still hold.
        if (camera.carregandoSnap.get() != true) {
            if (snap != null) {
                Trace.d("Interface - Bitmap", "bytes:" + snap.getByteCount() + " width:" + snap.getWidth() + " height:" + snap.getHeight());
                viewHolder.thumbnail.setImageBitmap(snap);
            } else {
                viewHolder.thumbnail.setImageBitmap(null);
            }
            viewHolder.loadingBar.setVisibility(View.GONE);
            viewHolder.thumbnail.setVisibility(View.VISIBLE);
        } else {
            viewHolder.loadingBar.setVisibility(View.VISIBLE);
            viewHolder.thumbnail.setVisibility(View.INVISIBLE);
        }

        viewHolder.nameText.setText(camera.getNome());

        // The LED is one layer of the row's LayerDrawable. Recolouring it affects only this row
        // because the holder mutated the background.
        GradientDrawable indicatorLed = (GradientDrawable) viewHolder.ledDrawable.findDrawableByLayerId(R.id.camera_status_indicator_led);

        // Both branches set alpha, so a recycled row never keeps the dimmed or full look of the
        // camera it showed before. Online rows fade to full opacity, over 500 ms for the
        // background and 700 ms for the thumbnail. Offline rows drop to 0.3 at once.
        if (camera.isOnline()) {
            viewHolder.backgroundLayout.animate().alpha(1.0f).setDuration(500).start();
            viewHolder.thumbnail.animate().alpha(1.0f).setDuration(700).start();
            viewHolder.statusText.setText("Online");

            indicatorLed.setColor(ContextCompat.getColor(context, R.color.green));

        } else {
            viewHolder.backgroundLayout.setAlpha(0.3f);
            viewHolder.thumbnail.setAlpha(0.3f);
            viewHolder.statusText.setText("Offline");

            indicatorLed.setColor(ContextCompat.getColor(context, R.color.red));

        }

        // A new listener is attached on each bind, so a click always acts on the camera the row
        // now shows, not on the one it held before recycling.
        viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (camera.isOnline()) {
                    ((MainActivity) context).openCamera(camera);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // The dialog names the camera and asks whether to try connecting anyway. Sim
                    // opens it exactly as an online tap would, and Não only dismisses the dialog.
                    builder.setMessage("A câmera \"" + camera.getNome() + "\" parece estar offline.\n" + "Deseja tentar conectar mesmo assim?");
                    builder.setTitle("Câmera Offline");
                    builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) context).openCamera(camera);
                        }
                    });
                    builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        private final ImageView thumbnail;
        private final ProgressBar loadingBar;
        private final TextView nameText, statusText;
        private final LayerDrawable ledDrawable;
        private ConstraintLayout backgroundLayout;

        public CameraViewHolder(View view) {
            super(view);
            rootView = view;

            backgroundLayout = rootView.findViewById(R.id.cameraBGLayout);
            thumbnail = rootView.findViewById(R.id.cameraThumbnail);
            loadingBar = rootView.findViewById(R.id.cameraCarregandoThumbnail);
            nameText = rootView.findViewById(R.id.cameraNome);
            statusText = rootView.findViewById(R.id.cameraStatus);
            // mutate() gives this row its own drawable state, so setting the LED colour does not
            // change other views that share the same background resource.
            ledDrawable = (LayerDrawable) rootView.findViewById(R.id.cameraLedView).getBackground().mutate();
        }
    }
}
