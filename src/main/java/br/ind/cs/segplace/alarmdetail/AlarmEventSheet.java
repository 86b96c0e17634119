/*
 * Shows the details of one alarm event in a bottom sheet. The event is read from the fragment
 * arguments in onCreate. onCreateView then fills a carousel in one of three media modes and
 * appends one detail row per available field. The media modes are clips from getDisparos, images
 * from getMidias with tipo 1, and videos from getMidias with tipo 2. Clip thumbnails and images
 * are fetched on background threads through MainActivity.voipListener and posted back to the UI
 * thread. Tapping a page replaces R.id.mainView with a player or image fragment and dismisses the
 * sheet.
 */
package br.ind.cs.segplace.alarmdetail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.content.ContextCompat;

import br.com.evvonia.seekatvoipclient.alarme.EventoAlarmeDesc;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

/**
 * onCreateView reads alarmEvent with no null check, so the sheet must be created with arguments
 * holding a parcelable under "evento" before it is shown.
 */
public class AlarmEventSheet extends BottomSheetDialogFragment {
    /**
     * Alias of this, so the anonymous click listeners can call sheet.dismiss(). Inside those
     * listeners, a bare this would refer to the listener, not the fragment.
     */
    public final BottomSheetDialogFragment sheet = this;
    /**
     * Set once in onCreate. Read later by the carousel listeners and the background threads, so
     * every branch indexes the same arrays.
     */
    private EventoAlarmeDesc alarmEvent;
    private CarouselView carousel;
    private LinearLayout detailsContainer;
    private ImageView placeholderImage;
    private ImageView playIcon;
    private ConstraintLayout mediaContainer;

    /**
     * Appends one title/value row to detailsContainer. Rows appear in call order, so
     * onCreateView's call order is the display order. A null value adds no row, but an empty
     * string still adds one. An icon of -1 means no icon; any other value is passed to
     * applyStatusIcon as a group code.
     */
    private void addDetailRow(String title, String value, int icon, LayoutInflater inflater) {
        if (value == null) return;
        // The row is inflated without a parent, so the container's default layout params apply
        // when it is added.
        View row = inflater.inflate(R.layout.dialog_bottom_sheet_historico_alarme_detalhes_item, null);
        TextView tvTitle = row.findViewById(R.id.tvTitulo);
        TextView tvValue = row.findViewById(R.id.tvValor);
        ImageView ivIcon = row.findViewById(R.id.ivIcone);
        tvTitle.setText(title);
        tvValue.setText(value);
        if (icon == -1) {
            // No icon: anchor the value to the container's start edge
            ivIcon.setVisibility(View.GONE);
            ConstraintLayout container = row.findViewById(R.id.infoContainer);
            ConstraintSet cs = new ConstraintSet();
            cs.clone(container);

            // The existing start constraint is cleared first so that the connect below replaces
            // it. Otherwise the view would keep its old start anchor. applyTo then writes the
            // edited set back to the same container.
            cs.clear(tvValue.getId(), ConstraintSet.START);
            cs.connect(tvValue.getId(), ConstraintSet.START, container.getId(), ConstraintSet.START, 0);
            cs.applyTo(container);
        } else {
            // Here icon carries the event's group code, not a drawable id.
            applyStatusIcon(icon, ivIcon);
        }
        detailsContainer.addView(row);
    }

    // Picks the icon and tint color for the event group
    private void applyStatusIcon(int status, ImageView imageView) {
        // If the fragment is no longer attached there is no context for resolving colors, so the
        // icon keeps its layout default.
        FragmentActivity context = getActivity();
        if (context == null) return;

        imageView.setImageTintList(ContextCompat.getColorStateList(context, R.color.white));
        int iconResource;
        int iconColor;

        // Maps group codes 1 to 24 to a drawable and a color. Several codes share a drawable and
        // differ only in color; for example, 4, 5 and 6 all use the lock icon with primaria,
        // orange and vivid_green. Any other code, including 0 or a negative, takes the default.
        switch (status) {
            case 1:
                iconResource = R.drawable.outline_info_nocircle_24;
                iconColor = R.color.secundaria;
                break;
            case 2:
                iconResource = R.drawable.outline_info_nocircle_24;
                iconColor = R.color.vivid_green;
                break;
            case 3:
                iconResource = R.drawable.outline_info_nocircle_24;
                iconColor = R.color.purple;
                break;
            case 4:
                iconResource = R.drawable.outline_lock_24;
                iconColor = R.color.primaria;
                break;
            case 5:
                iconResource = R.drawable.outline_lock_24;
                iconColor = R.color.orange;
                break;
            case 6:
                iconResource = R.drawable.outline_lock_24;
                iconColor = R.color.vivid_green;
                break;
            case 7:
                iconResource = R.drawable.outline_lock_open_24;
                iconColor = R.color.primaria;
                break;
            case 8:
                iconResource = R.drawable.outline_lock_open_24;
                iconColor = R.color.orange;
                break;
            case 9:
                iconResource = R.drawable.outline_lock_open_24;
                iconColor = R.color.vivid_green;
                break;
            case 10:
                iconResource = R.drawable.outline_report_problem_24;
                iconColor = R.color.yellow_dark;
                break;
            case 11:
                iconResource = R.drawable.outline_priority_high_24;
                iconColor = R.color.red;
                break;
            case 12:
                iconResource = R.drawable.outline_notification_important_24;
                iconColor = R.color.red;
                break;
            case 13:
                iconResource = R.drawable.outline_error_outline_24;
                iconColor = R.color.red;
                break;
            case 14:
                iconResource = R.drawable.outline_query_builder_24;
                iconColor = R.color.secundaria;
                break;
            case 15:
                iconResource = R.drawable.outline_query_builder_24;
                iconColor = R.color.primaria;
                break;
            case 16:
                iconResource = R.drawable.baseline_signal_cellular_off_24;
                iconColor = R.color.yellow_dark;
                break;
            case 17:
                iconResource = R.drawable.outline_signal_cellular_null_24;
                iconColor = R.color.yellow_dark;
                break;
            case 18:
                iconResource = R.drawable.outline_battery_alert_24;
                iconColor = R.color.yellow_dark;
                break;
            case 19:
                iconResource = R.drawable.outline_battery_alert_24;
                iconColor = R.color.red;
                break;
            case 20:
                iconResource = R.drawable.outline_sync_24;
                iconColor = R.color.secundaria;
                break;
            case 21:
                iconResource = R.drawable.outline_sync_24;
                iconColor = R.color.purple;
                break;
            case 22:
                iconResource = R.drawable.outline_done_24;
                iconColor = R.color.primaria;
                break;
            case 23:
                iconResource = R.drawable.outline_done_24;
                iconColor = R.color.vivid_green;
                break;
            case 24:
                iconResource = R.drawable.outline_done_24;
                iconColor = R.color.purple;
                break;
            default:
                iconResource = R.drawable.outline_info_nocircle_24;
                iconColor = R.color.primaria;
        }
        // The color tints both the image and its background.
        imageView.setImageResource(iconResource);
        imageView.setImageTintList(ContextCompat.getColorStateList(context, iconColor));
        imageView.setBackgroundTintList(ContextCompat.getColorStateList(context, iconColor));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, alarmEvent stays null.
        if (getArguments() != null) {
            alarmEvent = getArguments().getParcelable("evento");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is set on the inflater's context before inflating, so the views inflated next
        // resolve their attributes under that style.
        inflater.getContext().setTheme(R.style.BottomSheetDialog);
        // attachToRoot is false because the fragment returns the view, and the framework attaches
        // it.
        View root = inflater.inflate(R.layout.dialog_bottom_sheet_historico_alarme_detalhes, container, false);
        detailsContainer = root.findViewById(R.id.detalhes); // The LinearLayout container
        placeholderImage = root.findViewById(R.id.imageView4); // The placeholder image
        playIcon = root.findViewById(R.id.imageViewPlayIcon); // Play icon overlay
        mediaContainer = root.findViewById(R.id.constraintLayout11); // The media container
        carousel = root.findViewById(R.id.carouselView);
        // The carousel calls this for each page position. Each page first shows the dimmed logo.
        // The source is then chosen in the same order as the branches below: clips first, then
        // tipo 1 images. For tipo 2, the logo stays and no fetch runs.
        ImageListener imageListener = new ImageListener() {
            @Override
            public void setImageForPosition(final int position, final ImageView imageView) {
                imageView.setImageResource(R.drawable.segplace_logo_nome);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setAlpha(.3f);
                // Each branch that reaches thread.start() assigns this variable; the branch that
                // assigns nothing returns early.
                Thread thread;
                // position indexes getDisparos, which matches the page count set from its length
                // further down.
                if (alarmEvent.getDisparos() != null && alarmEvent.getDisparos().length > 0) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread so fetching the clip thumbnail does not block
                            // the carousel. The result is posted back, and nothing is posted if
                            // getActivity() has returned null by then.
                            Bitmap bmp = MainActivity.voipListener.getClipThumbnail(alarmEvent.getDisparos()[position]);
                            Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Opacity is restored in both outcomes, so a failed fetch
                                    // (null bitmap) shows the logo at full opacity instead of
                                    // dimmed.
                                    imageView.setAlpha(1f);
                                    if (bmp != null) {
                                        imageView.setImageBitmap(bmp);
                                    } else {
                                        imageView.setImageResource(R.drawable.segplace_logo_nome);
                                    }
                                }
                            });
                        }
                    });
                } else if (alarmEvent.getMidias() != null && alarmEvent.getMidias().length > 0 && alarmEvent.getMidias()[0].tipo == 1) {
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // id + "" turns the numeric id into the string key that getMediaImage
                            // takes.
                            Bitmap bitmap = MainActivity.voipListener.getMediaImage(alarmEvent.getMidias()[position].id + "");
                            Activity activity = getActivity();
                            if (activity == null) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setAlpha(1f);
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                } else {
                    // A tipo 2 page keeps the dimmed logo and starts no fetch.
                    if (alarmEvent.getMidias() != null && alarmEvent.getMidias().length > 0 && alarmEvent.getMidias()[0].tipo == 2) {
                        imageView.setImageResource(R.drawable.segplace_logo_nome);
                        imageView.setAlpha(.3f);
                    }
                    return;
                }
                thread.start();
            }
        };
        carousel.setImageListener(imageListener);
        // Hidden by default; only the clip and tipo 2 branches make it visible.
        playIcon.setVisibility(View.GONE);
        Thread thread;
        // Must use the same priority as the listener above, because the page count and both
        // listeners index the array chosen here.
        if (alarmEvent.getDisparos() != null && alarmEvent.getDisparos().length > 0) {
            carousel.setPageCount(alarmEvent.getDisparos().length);
            // The listener is attached through runOnUiThread. If getActivity() returns null, the pages show
            // but clicks do nothing.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Activity ac = getActivity();
                    if (ac != null) {

                        ac.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                playIcon.setVisibility(View.VISIBLE);
                                placeholderImage.setVisibility(View.GONE);
                                carousel.setImageClickListener(new ImageClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        Bundle bundle = new Bundle();
                                        // The clip id goes under "videoID" with tipo "clipe".
                                        // ExoVideoFragment receives only these two strings.
                                        bundle.putString("videoID", alarmEvent.getDisparos()[position]);
                                        bundle.putString("tipo", "clipe");
                                        ExoVideoFragment playerFragment = new ExoVideoFragment();
                                        playerFragment.setArguments(bundle);
                                        // The transaction replaces R.id.mainView in the sheet's
                                        // fragment manager and goes on the back stack, so Back
                                        // pops the player. commitAllowingStateLoss lets the commit
                                        // run even after state has been saved.
                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                        transaction.addToBackStack(null);
                                        transaction.replace(R.id.mainView, playerFragment);
                                        transaction.commitAllowingStateLoss();
                                        sheet.dismiss();
                                    }
                                });
                            }
                        });
                    }
                }
            });
            thread.start();
        } else if (alarmEvent.getMidias() != null && alarmEvent.getMidias().length > 0 && alarmEvent.getMidias()[0].tipo == 1) {
            carousel.setPageCount(alarmEvent.getMidias().length);
            // Unlike the clip branch, the placeholder is hidden right away. The play icon stays
            // hidden because these pages are still images.
            placeholderImage.setVisibility(View.GONE);
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Activity ac = getActivity();
                    if (ac != null) {
                        ac.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                carousel.setImageClickListener(new ImageClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        // Each tap fetches the image for that position on a new
                                        // thread. It then opens ImageFragment on the UI thread
                                        // with the fetched bitmap under "image".
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Bitmap bmp = MainActivity.voipListener.getMediaImage(alarmEvent.getMidias()[position].id + "");
                                                Activity activity = getActivity();
                                                if (activity == null) return;
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Bundle bundle = new Bundle();
                                                        // The bitmap is passed as returned by getMediaImage,
                                                        // so it can be null here.
                                                        bundle.putParcelable("image", bmp);
                                                        ImageFragment imageFragment = new ImageFragment();
                                                        imageFragment.setArguments(bundle);
                                                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                        transaction.addToBackStack(null);
                                                        transaction.replace(R.id.mainView, imageFragment);
                                                        transaction.commitAllowingStateLoss();
                                                        sheet.dismiss();
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                });
                            }
                        });
                    }
                }
            });
            thread.start();
        } else if (alarmEvent.getMidias() != null && alarmEvent.getMidias().length > 0 && alarmEvent.getMidias()[0].tipo == 2) {
            // Nothing is fetched in this mode, so the click listener is set directly on the
            // calling thread, with no background step.
            carousel.setPageCount(alarmEvent.getMidias().length);
            playIcon.setVisibility(View.VISIBLE);
            placeholderImage.setVisibility(View.GONE);
            carousel.setImageClickListener(new ImageClickListener() {
                @Override
                public void onClick(int position) {
                    Bundle bundle = new Bundle();
                    // The media id is converted to a string and sent with tipo "midia", so the
                    // player can tell it apart from a clip.
                    bundle.putString("videoID", alarmEvent.getMidias()[position].id + "");
                    bundle.putString("tipo", "midia");
                    ExoVideoFragment playerFragment = new ExoVideoFragment();
                    playerFragment.setArguments(bundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.mainView, playerFragment);
                    transaction.commitAllowingStateLoss();
                    sheet.dismiss();
                }
            });
        } else {
            // With no clips and no media of tipo 1 or 2, the whole media area is hidden and the
            // page count is never set.
            mediaContainer.setVisibility(View.GONE);
        }
        // A non-empty label is preferred over the event description. The group code picks the
        // row's icon. If the label is empty and the description is null, no row is added.
        addDetailRow("Descrição", alarmEvent.getLabelEvento() != null && !alarmEvent.getLabelEvento().equals("") ? alarmEvent.getLabelEvento() : alarmEvent.getDescricaoEvento(), alarmEvent.getGrupo(), inflater);
        // getData is in seconds and is multiplied by 1000L to get milliseconds in long arithmetic.
        // For example, 86400 becomes 86,400,000 ms, shown as 02/01/1970 00:00 on a device set to
        // UTC.
        addDetailRow("Horário", DateFormat.format("dd/MM/yyyy HH:mm", alarmEvent.getData() * 1000L).toString(), -1, inflater);
        // getUsuarioIcom wins over getUsuarioLabel. An empty string counts as absent, so at most
        // one "Usuário" row is added.
        if (alarmEvent.getUsuarioIcom() != null && !alarmEvent.getUsuarioIcom().equals("")) {
            addDetailRow("Usuário", alarmEvent.getUsuarioIcom() + "", -1, inflater);
        } else if (alarmEvent.getUsuarioLabel() != null && !alarmEvent.getUsuarioLabel().equals("")) {
            addDetailRow("Usuário", alarmEvent.getUsuarioLabel() + "", -1, inflater);
        }
        // A non-empty zone label wins. Otherwise, the numeric zone is shown only if it is
        // non-zero, so zone 0 with no label adds no row.
        if (alarmEvent.getZonaLabel() != null && !alarmEvent.getZonaLabel().equals("")) {
            addDetailRow("Zona", alarmEvent.getZonaLabel() + "", -1, inflater);
        } else if (alarmEvent.getZona() != 0) {
            addDetailRow("Zona", alarmEvent.getZona() + "", -1, inflater);
        }
        // A partition of 0 adds no row even if a label exists.
        if (alarmEvent.getParticao() != 0) {
            // The ternary mixes a String with a number, and + "" turns the result into text. For
            // example, an empty label with partition 3 shows "3".
            addDetailRow("Partição", (alarmEvent.getParticaoLabel() != null && !alarmEvent.getParticaoLabel().equals("") ? alarmEvent.getParticaoLabel() : alarmEvent.getParticao()) + "", -1, inflater);
        }
        if (alarmEvent.getPgm() != 0) {
            // Same rule as the partition row: PGM 0 adds no row, and a non-empty label replaces
            // the number.
            addDetailRow("PGM", (alarmEvent.getPgmLabel() != null && !alarmEvent.getPgmLabel().equals("") ? alarmEvent.getPgmLabel() : alarmEvent.getPgm()) + "", -1, inflater);
        }
        // These checks skip empty strings too; addDetailRow alone checks only for null, so it
        // would still add a row with an empty value.
        if (alarmEvent.getConta() != null && !alarmEvent.getConta().equals("")) {
            addDetailRow("Conta", alarmEvent.getConta(), -1, inflater);
        }
        if (alarmEvent.getIdCentral() != null && !alarmEvent.getIdCentral().equals("")) {
            addDetailRow("ID da Central", alarmEvent.getIdCentral(), -1, inflater);
        }
        if (alarmEvent.getObservacao() != null && !alarmEvent.getObservacao().equals("")) {
            addDetailRow("Observação", alarmEvent.getObservacao(), -1, inflater);
        }
        return root;
    }
}
