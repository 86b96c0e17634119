/*
 * Shows a bitmap passed under the key image in a zoomable, pannable view, full screen while
 * resumed. onCreate reads the bitmap and onCreateView hands it to SubsamplingScaleImageView.
 * onResume and onPause hide and then restore the toolbar, system bars and orientation.
 */
package br.ind.cs.segplace.alarmdetail;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.ind.cs.segplace.R;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ImageFragment extends Fragment {

    private Bitmap bitmap;

    public ImageFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bitmap = getArguments().getParcelable("image");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alarme_image_full_screen, container, false);
        SubsamplingScaleImageView subsamplingScaleImageView = view.findViewById(R.id.imageView6);
        subsamplingScaleImageView.setImage(ImageSource.bitmap(bitmap));
        // PAN_LIMIT_CENTER lets the image pan until a corner reaches the view centre, not just the
        // view edge.
        subsamplingScaleImageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        // Sensor orientation lets the image turn with the device, and onPause locks back to
        // portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes each onResume change so the host screen gets its normal toolbar and bars back.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
