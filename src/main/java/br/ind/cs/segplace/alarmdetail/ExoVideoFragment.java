/*
 * Plays one remote media item full screen with ExoPlayer, taking the id and the tipo from the
 * fragment arguments in onCreate. onCreateView only configures the player view. onResume hides the
 * toolbar and system bars, builds a fresh player through initPlayer and starts playback. onPause
 * restores the toolbar, bars and portrait orientation and releases both player and cache. Each
 * resume therefore creates a new player and a new disk cache instance, and the matching pause must
 * release them.
 */
package br.ind.cs.segplace.alarmdetail;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.NucleoEvvonia;
import br.ind.cs.segplace.R;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.Objects;

public class ExoVideoFragment extends Fragment {

    private String videoId;
    private String tipo;
    private ExoPlayer player;
    private StyledPlayerView playerView;
    private SimpleCache cache;

    public ExoVideoFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both stay null when no arguments were given, and a null tipo then selects the media
            // URL rather than the clip URL.
            videoId = getArguments().getString("videoID");
            tipo = getArguments().getString("tipo");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alarme_video_full_screen3, container, false);

        playerView = view.findViewById(R.id.exoVideoView);
        // Controls appear only on touch, and the buffering spinner shows only while playback is
        // requested.
        playerView.setControllerAutoShow(false);
        playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);

        return view;
    }

    /**
     * Builds the data path: the player's media source factory reads through a disk cache, which
     * fetches misses through HTTP sources that carry the session cookie.
     */
    public void initPlayer() {

        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        // Every HTTP request carries the session cookie
        DataSource.Factory defaultDataSourceFactory = () -> {
            HttpDataSource dataSource = httpDataSourceFactory.createDataSource();
            // The cookie is read each time a source is created, so a cookie renewed between plays
            // is picked up.
            dataSource.setRequestProperty("Cookie", MainActivity.voipListener.getCookie());
            return dataSource;
        };
        LeastRecentlyUsedCacheEvictor evictor;
        // Evicts least recently used entries once the cache exceeds 20*1024*1024 = 20,971,520
        // bytes.
        evictor = new LeastRecentlyUsedCacheEvictor(20*1024*1024);
        File cacheDir = new File(Objects.requireNonNull(getContext()).getCacheDir(), "media");
        // SimpleCache allows one instance per directory, so the release in onPause must run before
        // the next onResume calls initPlayer again.
        cache = new SimpleCache(cacheDir, evictor);
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory();
        cacheDataSourceFactory.setCache(cache);
        cacheDataSourceFactory.setUpstreamDataSourceFactory(defaultDataSourceFactory);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(Objects.requireNonNull(getContext()));
        builder.setMediaSourceFactory(new DefaultMediaSourceFactory(cacheDataSourceFactory));
        player = builder.build();
        MediaItem mediaItem;
        // Only the exact string clipe selects the clip endpoint, and the id is appended to the
        // chosen base URL.
        if ("clipe".equals(tipo))
            mediaItem = MediaItem.fromUri(Uri.parse(NucleoEvvonia.urlGetClipe + videoId));
        else
            mediaItem = MediaItem.fromUri(Uri.parse(NucleoEvvonia.urlGetMidia + videoId));
        player.setMediaItem(mediaItem);
        player.prepare(); // Start preparing the player
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        initPlayer();
        // The view is attached only after initPlayer has built the player, since the player does
        // not exist before.
        playerView.setPlayer(player);
        player.play(); // Start playing when the fragment is visible
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Locks back to portrait, undoing the sensor rotation set in onResume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (player != null) {
            player.release(); // Release the player when the fragment is not visible
        }
        if(cache != null)
            cache.release();
    }
}
