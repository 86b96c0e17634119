/*
 * Shows one EventoPortaDesc, passed under the "evento" argument, as a bottom sheet with a media
 * carousel on top and label/value rows below. onCreate reads the event, and onCreateView sets up
 * the carousel according to the tipo of the first media item. onCreateView then appends the rows
 * through addDetailItem, which calls applyStatusIcon for the row icon. Images are fetched through
 * MainActivity.voipListener on background threads and applied on the UI thread. Tapping a page
 * replaces the activity's mainView container with ImageFragment or MidiaFragment and dismisses the
 * sheet.
 */
package br.ind.cs.segplace.porta;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import br.com.evvonia.seekatvoipclient.controledeacesso.EventoPortaDesc;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;
import br.ind.cs.segplace.alarmdetail.ImageFragment;
import br.ind.cs.segplace.alarmdetail.MidiaFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

public class PortaDetailsSheet extends BottomSheetDialogFragment {
    /**
     * Row container that addDetailItem fills; it is only set in onCreateView, so rows can be added
     * only after the layout is inflated.
     */
    private LinearLayout detailsContainer;

    /**
     * Read from the arguments in onCreate; every part of onCreateView and the carousel callbacks
     * reads it.
     */
    private EventoPortaDesc evento;
    private ImageView imageView;
    private ConstraintLayout constraintLayout;
    private ImageView playIcon;
    private CarouselView carousel;
    /**
     * Reference to this sheet so the anonymous listeners below can dismiss it, since a bare this
     * inside them would name the listener.
     */
    public final BottomSheetDialogFragment dialog = this;

    /**
     * Inflates one row and appends it to detailsContainer. A null value adds no row at all, while
     * an empty string still adds one. A status of -1 means no icon; any other value goes to
     * applyStatusIcon.
     */
    private void addDetailItem(String desc, String value, int status, LayoutInflater inflater) {
        if (value == null) return;
        // Inflated without a parent, so the row takes default layout params when it is added to
        // detailsContainer.
        View itemDetail = inflater.inflate(R.layout.dialog_bottom_sheet_historico_porta_detalhes_item, null);
        TextView tvTitulo = itemDetail.findViewById(R.id.tvTitulo);
        TextView tvValor = itemDetail.findViewById(R.id.tvValor);
        ImageView ivIcone = itemDetail.findViewById(R.id.ivIcone);

        tvTitulo.setText(desc);
        tvValor.setText(value);

        if (status == -1) {
            //Oculta o ícone
            ivIcone.setVisibility(View.GONE);
            ConstraintLayout constraintLayout = itemDetail.findViewById(R.id.infoContainer);
            ConstraintSet constraintSet = new ConstraintSet();

            // Moves the value's start constraint onto the container's own start, replacing
            // whatever it was attached to in the layout; clone copies the existing constraints
            // first, so applyTo changes only this one.
            constraintSet.clone(constraintLayout);
            constraintSet.clear(tvValor.getId(), ConstraintSet.START);
            constraintSet.connect(tvValor.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START, 0);
            constraintSet.applyTo(constraintLayout);
        } else {
            applyStatusIcon(status, ivIcone);
        }
        detailsContainer.addView(itemDetail);
    }

    /**
     * Picks an icon and a colour for a status code and applies the colour as both image and
     * background tint. It returns early if the sheet is detached, because colours are resolved
     * from the activity. Codes 5 and 8 keep the orange default colour, 20 and 21 keep the sync
     * icon, and codes outside 1 to 24 get the info icon in primaria.
     */
    private void applyStatusIcon(int status, ImageView ivIcone) {

        FragmentActivity act = getActivity();
        if (act == null) {
            return;
        }
        int icon = R.drawable.outline_sync_24;
        int colorId = R.color.orange;
        ivIcone.setImageTintList(androidx.core.content.ContextCompat.getColorStateList(act, R.color.white));

        // For example, status 7 gives outline_lock_open_24 tinted primaria, and status 5 gives
        // outline_lock_24 tinted orange.
        switch (status) {
            case 1:
                icon = R.drawable.outline_info_nocircle_24;
                colorId = R.color.secundaria;
                break;
            case 2:
                icon = R.drawable.outline_info_nocircle_24;
                colorId = R.color.vivid_green;
                break;
            case 3:
                icon = R.drawable.outline_info_nocircle_24;
                colorId = R.color.purple;
                break;
            case 4:
                icon = R.drawable.outline_lock_24;
                colorId = R.color.primaria;
                break;
            case 5:
                icon = R.drawable.outline_lock_24;
                break;
            case 6:
                icon = R.drawable.outline_lock_24;
                colorId = R.color.vivid_green;
                break;
            case 7:
                icon = R.drawable.outline_lock_open_24;
                colorId = R.color.primaria;
                break;
            case 8:
                icon = R.drawable.outline_lock_open_24;
                break;
            case 9:
                icon = R.drawable.outline_lock_open_24;
                colorId = R.color.vivid_green;
                break;
            case 10:
                icon = R.drawable.outline_report_problem_24;
                colorId = R.color.yellow_dark;
                break;
            case 11:
                icon = R.drawable.outline_priority_high_24;
                colorId = R.color.red;
                break;
            case 12:
                icon = R.drawable.outline_notification_important_24;
                colorId = R.color.red;
                break;
            case 13:
                icon = R.drawable.outline_error_outline_24;
                colorId = R.color.red;
                break;
            case 14:
                icon = R.drawable.outline_query_builder_24;
                colorId = R.color.secundaria;
                break;
            case 15:
                icon = R.drawable.outline_query_builder_24;
                colorId = R.color.primaria;
                break;
            case 16:
                icon = R.drawable.baseline_signal_cellular_off_24;
                colorId = R.color.yellow_dark;
                break;
            case 17:
                icon = R.drawable.outline_signal_cellular_null_24;
                colorId = R.color.yellow_dark;
                break;
            case 18:
                icon = R.drawable.outline_battery_alert_24;
                colorId = R.color.yellow_dark;
                break;
            case 19:
                icon = R.drawable.outline_battery_alert_24;
                colorId = R.color.red;
                break;
            case 20:
                colorId = R.color.secundaria;
                break;
            case 21:
                colorId = R.color.purple;
                break;
            case 22:
                icon = R.drawable.outline_done_24;
                colorId = R.color.primaria;
                break;
            case 23:
                icon = R.drawable.outline_done_24;
                colorId = R.color.vivid_green;
                break;
            case 24:
                icon = R.drawable.outline_done_24;
                colorId = R.color.purple;
                break;
            default:
                icon = R.drawable.outline_info_nocircle_24;
                colorId = R.color.primaria;
                break;
        }

        // These tints replace the white tint set above, so the drawable and its background end up
        // sharing colorId.
        ivIcone.setImageResource(icon);
        ivIcone.setImageTintList(androidx.core.content.ContextCompat.getColorStateList(act, colorId));
        ivIcone.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(act, colorId));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, evento stays null.
        if (getArguments() != null) {
            evento = getArguments().getParcelable("evento");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme is set on the inflater's context before inflating, so views created by this
        // inflate resolve attributes against BottomSheetDialog.
        inflater.getContext().setTheme(R.style.BottomSheetDialog);
        View view = inflater.inflate(R.layout.dialog_bottom_sheet_historico_porta_detalhes, container, false);

        detailsContainer = view.findViewById(R.id.detalhes);
        imageView = view.findViewById(R.id.imageView4);
        playIcon = view.findViewById(R.id.imageViewPlayIcon);
        constraintLayout = view.findViewById(R.id.constraintLayout11);
        carousel = view.findViewById(R.id.carouselView);


        // Fills each carousel page. Every page starts as the faded logo; when the first media item
        // has tipo 1, a background thread fetches the bitmap for this page and shows it at full
        // opacity. Item 0's tipo decides for all pages. Position indexes getMidias directly, which
        // holds because the page count is set to the media array's length.
        ImageListener imageListener = new ImageListener() {
            @Override
            public void setImageForPosition(int position, ImageView imageView) {
                imageView.setImageResource(R.drawable.segplace_logo_nome);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                imageView.setAlpha(0.3f);
                if (evento.getMidias() != null && evento.getMidias().length > 0) {
                    if (evento.getMidias()[0].tipo == 1) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Fetched off the main thread so the call does not block the UI;
                                // the ImageView is touched again only inside runOnUiThread.
                                Bitmap bitmap = MainActivity.voipListener.getMediaImage(evento.getMidias()[position].id + "");
                                Activity activity = getActivity();
                                // The sheet may have been detached during the fetch; the bitmap is
                                // then dropped.
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setAlpha(1f);
                                        imageView.setImageBitmap(bitmap);
                                    }
                                });


                            }

                        }).start();
                    } else {
                        // Tipo 2 pages keep the faded logo as a placeholder, the same state
                        // already set above.
                        if (evento.getMidias()[0].tipo == 2) {
                            imageView.setImageResource(R.drawable.segplace_logo_nome);
                            imageView.setAlpha(0.3f);
                        }
                    }
                }
            }
        };
        carousel.setImageListener(imageListener);
        // The play icon starts hidden and is shown only in the tipo 2 branch.
        playIcon.setVisibility(View.GONE);
        // Branches on the first media item's tipo: 1 gives an image carousel that opens
        // ImageFragment, 2 gives a carousel that opens MidiaFragment, and any other tipo or no
        // media hides the media area.
        if (evento.getMidias() != null && evento.getMidias().length > 0 && evento.getMidias()[0].tipo == 1) {
            carousel.setPageCount(evento.getMidias().length);
            // The single ImageView is hidden whenever the carousel shows media.
            imageView.setVisibility(View.GONE);
            // The click listener is installed by posting back to the UI thread from a new thread,
            // so it is set after onCreateView has returned.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            carousel.setImageClickListener(new ImageClickListener() {
                                @Override
                                public void onClick(int position) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Fetches the bitmap for the tapped page off the main
                                            // thread before navigating.
                                            Bitmap bitmap = MainActivity.voipListener.getMediaImage(evento.getMidias()[position].id + "");
                                            Activity current = getActivity();
                                            if (current == null) {
                                                return;
                                            }
                                            current.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Bundle bundle = new Bundle();
                                                    // The fetched bitmap travels to ImageFragment as a
                                                    // Parcelable argument.
                                                    bundle.putParcelable("image", bitmap);
                                                    Fragment destinationFragment = new ImageFragment();
                                                    destinationFragment.setArguments(bundle);
                                                    // Replaces the mainView container and adds the
                                                    // change to the back stack, so Back returns to the
                                                    // previous screen. commitAllowingStateLoss lets the
                                                    // commit go through even if the activity saved its
                                                    // state while the fetch ran. The sheet then closes.
                                                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                    transaction.addToBackStack(null);
                                                    transaction.replace(R.id.mainView, destinationFragment);
                                                    transaction.commitAllowingStateLoss();
                                                    dialog.dismiss();
                                                }
                                            });
                                        }
                                    }).start();


                                }
                            });
                        }
                    });

                }
            }).start();

        } else {
            if (evento.getMidias() != null && evento.getMidias().length > 0 && evento.getMidias()[0].tipo == 2) {
                carousel.setPageCount(evento.getMidias().length);
                playIcon.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                carousel.setImageClickListener(new ImageClickListener() {
                    @Override
                    public void onClick(int position) {
                        //open video player
                        Bundle bundle = new Bundle();
                        // Pages here pass the tapped item's id as a string and fetch nothing, so
                        // navigation happens straight from the click.
                        bundle.putString("videoID", evento.getMidias()[position].id + "");
                        bundle.putString("tipo", "midia");
                        //fragment de destino
                        Fragment destinationFragment = new MidiaFragment();
                        destinationFragment.setArguments(bundle);
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.mainView, destinationFragment);
                        transaction.commitAllowingStateLoss();
                        dialog.dismiss();

                    }
                });


            } else {
                // With no usable media, the whole media area is hidden and no page count is set.
                constraintLayout.setVisibility(View.GONE);
            }
        }

        //showInfo
        addDetailItem("Descrição", evento.getLabelEvento() != null && !evento.getLabelEvento().equals("") ? evento.getLabelEvento() : evento.getDescricaoEvento(), evento.getIcone(), inflater);
        // getData is multiplied by 1000L to turn seconds into milliseconds, and the long literal
        // makes the product a long whatever type getData returns; for example, 90 becomes 90000.
        // The -1 status gives a row with no icon.
        addDetailItem("Horário", DateFormat.format("dd/MM/yyyy HH:mm", evento.getData() * 1000L).toString(), -1, inflater);
        // The Icom user name takes precedence, and the CTL name is used only when the Icom one is
        // null or empty, so at most one Usuário row appears.
        if (evento.getUsuarioIcom() != null && !evento.getUsuarioIcom().equals("")) {
            addDetailItem("Usuário", evento.getUsuarioIcom() + "", -1, inflater);
        } else {
            if (evento.getUsuarioCTL() != null && !evento.getUsuarioCTL().equals("")) {
                addDetailItem("Usuário", evento.getUsuarioCTL() + "", -1, inflater);
            }
        }

        // Each remaining field adds a row only when it is non-null and non-empty.
        if (evento.getUsuarioId() != null && !evento.getUsuarioId().equals("")) {
            addDetailItem("Usuário ID", evento.getUsuarioId() + "", -1, inflater);
        }
        if (evento.getPin() != null && !evento.getPin().equals("")) {
            addDetailItem("PIN", evento.getPin() + "", -1, inflater);
        }
        if (evento.getCartao() != null && !evento.getCartao().equals("")) {
            addDetailItem("Cartão", evento.getCartao() + "", -1, inflater);
        }
        if (evento.getObservacao() != null && !evento.getObservacao().equals("")) {
            addDetailItem("Observação", evento.getObservacao(), -1, inflater);
        }

        return view;
    }
}
