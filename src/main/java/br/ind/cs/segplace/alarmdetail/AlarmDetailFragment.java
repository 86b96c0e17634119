/*
 * Shows one alarm panel's state and event history and sends commands to it through
 * MainActivity.voipListener. onResume starts a monitor thread that fetches new events and the
 * panel state at once and then every 5 seconds, posting all view changes to the UI thread; onPause
 * stops it. Arm, disarm, partition, PGM and zone commands each run on their own worker thread and
 * are counted in pendingActions, so routine refreshes skip while a command is under way, and most
 * successful commands end with a forced refresh. The history list grows at the top with new events
 * and at the bottom, when scrolled to its end, with older ones.
 */
package br.ind.cs.segplace.alarmdetail;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import androidx.core.view.ViewCompat;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.alarme.Alarme;
import br.com.evvonia.seekatvoipclient.alarme.EventoAlarmeDesc;
import br.com.evvonia.seekatvoipclient.alarme.EventoAlarmeUpdate;
import br.com.evvonia.seekatvoipclient.alarme.PGM;
import br.com.evvonia.seekatvoipclient.alarme.Particao;
import br.com.evvonia.seekatvoipclient.alarme.Zona;
import br.ind.cs.segplace.CustomAlarmeButton;
import br.ind.cs.segplace.CustomRecyclerView;
import br.ind.cs.segplace.MainActivity;
import br.ind.cs.segplace.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AlarmDetailFragment extends Fragment {
  /**
   * The alarm shown. Each successful fetch in updateAlarmState replaces it, and its id goes with
   * every command and fetch.
   */
  private Alarme alarm;

  private CustomAlarmeButton armButton;
  private TextView armLabel;
  private CustomAlarmeButton disarmButton;
  private TextView disarmLabel;
  private ScrollView moreControls;
  private AppCompatButton zoneButton1;
  private AppCompatButton zoneButton2;
  private AppCompatButton zoneButton3;
  private AppCompatButton zoneButton4;
  private AppCompatButton zoneButton5;
  private AppCompatButton zoneButton6;
  private AppCompatButton zoneButton7;
  private AppCompatButton zoneButton8;
  private Switch pgmSwitch1;
  private Switch pgmSwitch2;
  private Switch pgmSwitch3;
  private CustomAlarmeButton partitionButtonA;
  private CustomAlarmeButton partitionButtonB;
  private CustomAlarmeButton partitionButtonC;
  private CustomAlarmeButton partitionButtonD;
  private TextView emptyHistoryText;
  private EventoAlarmeAdapter eventAdapter;
  /**
   * Last general state drawn by setGeneralState. It is -1 until the first draw, so the initial
   * state 4 from onCreateView is not skipped. Zone clicks are refused while it is 1.
   */
  private int alarmState = -1;
  /**
   * Loop flag for the monitor thread and for the older-events retry loop. onResume sets it and
   * onPause clears it.
   */
  private boolean monitoring = false;
  private Thread monitorThread;
  /**
   * True while updatePgmSwitch sets a switch from fetched state, so the listener from
   * bindPgmSwitch does not send that change back as a command.
   */
  private boolean updatingSwitches = false;

  /**
   * Event list passed in the arguments. When it is null, no adapter is created and a not-available
   * message is shown instead.
   */
  private ArrayList<EventoAlarmeDesc> history;
  private boolean detailsExpanded = false;
  private CustomRecyclerView historyList;
  /**
   * Count of commands in flight. Routine refreshes in updateAlarmState are skipped while it is
   * nonzero, and zone clicks need it to be exactly 0.
   */
  private AtomicInteger pendingActions = new AtomicInteger(0);
  /**
   * Held true while one older-events load runs, so further end-reached callbacks start no second
   * load.
   */
  private AtomicBoolean loadingMore = new AtomicBoolean(false);

  /**
   * Event time cursor in seconds, sent with each new-events fetch and moved to the horario of each
   * reply. For example, 12,345 ms since the epoch starts the cursor at 12.
   */
  private long lastEventTime = System.currentTimeMillis() / 1000;



  /**
   * Sends activate or deactivate for pgmId on a worker thread whenever the switch is flipped, and
   * shows a toast only on error. Unlike the other commands it triggers no refresh, so the switch
   * keeps the user's position until a monitor pass redraws it from fetched state.
   */
  private void bindPgmSwitch(final Switch pgmSwitch, final String pgmId) {
    pgmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Changes made by updatePgmSwitch also arrive here. Ignoring them keeps a refresh from
        // echoing back as a command.
        if(updatingSwitches) {
          return;
        }
        // Counted before the thread starts, so a monitor pass that begins meanwhile already sees
        // the command as pending.
        pendingActions.incrementAndGet();
        (new Thread(new Runnable() {
          @Override
          public void run() {
            if (isChecked) {
              // Like every voipListener command used here, a null return means success and any
              // other value is the error text to show.
              String error = MainActivity.voipListener.activatePgm(alarm.getId(), pgmId);
              if (error != null) {
                final Activity act = getActivity();
                if (act != null) {
                  act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(act, "Erro ao ativar PGM\n " + error, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              }
            } else {
              String error = MainActivity.voipListener.deactivatePgm(alarm.getId(), pgmId);
              if (error != null) {
                final Activity act = getActivity();
                if (act != null) {
                  act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(act, "Erro ao desativar PGM\n " + error, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              }
            }
            // Reached on both success and error, so the counter returns to its prior value.
            pendingActions.decrementAndGet();
          }
        })).start();
      }
    });
  }

  /**
   * Toggles one partition when the button's progress completes: a DESARMADA partition is armed and
   * any other state is disarmed. particao is only the letter used in messages, while particaoId is
   * parsed and matched against Particao.getID().
   */
  private void bindPartitionButton(CustomAlarmeButton partitionButton, final String particao, final String particaoId) {
    partitionButton.setOnProgressComplete(new CustomAlarmeButton.ProgressCompleteListener() {
      @Override
      public void onComplete() {
        // Counted before the lookup, so each early return below must give the count back.
        pendingActions.incrementAndGet();
        Particao partToEdit = null;
        // Searches the current alarm snapshot. The loop has no break, so if several partitions
        // share the id, the last match is used.
        for(Particao p : alarm.getParticoes()) {
              if(p.getID() == Integer.parseInt(particaoId)) {
                partToEdit = p;
              }
        }
        if(partToEdit == null) {
          Trace.e("Interface", "Partição Invalida - nome:"+particao + " id:" + particaoId);
          pendingActions.decrementAndGet();
          return;
        }
        // The choice uses the state from the last fetched snapshot, not a fresh query.
        if(partToEdit.getEstado() == Particao.ESTADO_PARTICAO.DESARMADA) {
          Toast.makeText(getContext(), "Armando Partição " + particao + "...", Toast.LENGTH_SHORT).show();
          (new Thread(new Runnable() {
            @Override
            public void run() {
              final Activity act = getActivity();
              String error = MainActivity.voipListener.armPartition(alarm.getId(), particaoId);
              if (error != null) {
                if (act != null) {
                  act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(act, "Erro ao armar partição " + particao + "\n " + error, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              } else {
                // Forced because this command stays counted in pendingActions until the next line.
                updateAlarmState(act, true);
              }
              pendingActions.decrementAndGet();
            }
          })).start();
        } else {
          Toast.makeText(getContext(), "Desarmando Partição " + particao + "...", Toast.LENGTH_SHORT).show();
          (new Thread(new Runnable() {
            @Override
            public void run() {
              final Activity act = getActivity();
              String error = MainActivity.voipListener.disarmPartition(alarm.getId(), particaoId);
              if (error != null) {
                if (act != null) {
                  act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(act, "Erro ao desarmar partição " + particao + "\n " + error, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              } else {
                updateAlarmState(act, true);
              }
              pendingActions.decrementAndGet();
            }
          })).start();
        }
      }
    });
  }

  private void bindZoneButton(AppCompatButton zoneButton, final String zoneId, final View v) {
    zoneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // compareAndSet checks that nothing is pending and claims the slot in one step, so two
        // quick clicks cannot both pass. For example, with one PGM command running the counter is
        // 1 and the click is refused.
        if(pendingActions.compareAndSet(0,1) == false) {
          Toast.makeText(getContext(), "Outra ação em andamento, aguarde.", Toast.LENGTH_SHORT).show();
          return;
        }
        // alarmState is the state last drawn. updateAlarmState draws partially armed as 1, so
        // zones are locked in that state too.
        if(alarmState == 1) {
          Toast.makeText(getContext(), "Zonas não podem ser modificadas com o alarme Armado", Toast.LENGTH_SHORT).show();
          pendingActions.decrementAndGet();
          return;
        }
        Zona zoneToEdit = null;
        for(Zona p : alarm.getZonas()) {
          if(p.getID() == Integer.parseInt(zoneId)) {
            zoneToEdit = p;
          }
        }
        if(zoneToEdit == null) {
          Trace.e("Interface", "Zona Inválida ID:" + zoneId);
          pendingActions.decrementAndGet();
          return;
        } else if(zoneToEdit.estado == Zona.ESTADO_ZONA.DESCONHECIDO) {
          Toast.makeText(getContext(), "Não é possível realizar a ação. O estado da zona é desconhecido", Toast.LENGTH_SHORT).show();
          pendingActions.decrementAndGet();
          return;
        }
        // Any known state other than ANULADA, including VIOLADA, leads to a bypass; ANULADA leads
        // to a cancel.
        if(zoneToEdit.estado != Zona.ESTADO_ZONA.ANULADA) {
          Toast.makeText(getContext(), "Anulando zona " + zoneId + "...", Toast.LENGTH_SHORT).show();
          (new Thread(new Runnable() {
            @Override
            public void run() {
              final Activity act = getActivity();
              String error = MainActivity.voipListener.bypassZone(alarm.getId(), zoneId);
              if (error != null) {
                if(act != null) {
                  act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(act, "Erro ao anular zona " + zoneId + "\n " + error, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              } else {
                if(act != null) {
                  act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(act, "Zona " + zoneId + " anulada", Toast.LENGTH_SHORT).show();
                    }
                  });
                  // The forced refresh runs only when an activity is attached, because
                  // updateAlarmState posts its drawing through it.
                  updateAlarmState(act, true);
                }
              }
              // Releases the slot taken by compareAndSet.
              pendingActions.decrementAndGet();
            }
          })).start();
        } else {
          Toast.makeText(getContext(), "Cancelar zona " + zoneId + "...", Toast.LENGTH_SHORT).show();
          (new Thread(new Runnable() {
            @Override
            public void run() {
              final Activity act = getActivity();
              String error = MainActivity.voipListener.cancelZoneBypass(alarm.getId(), zoneId);
              if (error != null) {
                if(act != null) {
                  act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    Toast.makeText(act, "Erro ao cancelar zona " + zoneId + "\n " + error, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
              } else if(act != null) {
                act.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(act, "Zona " + zoneId + " cancelada", Toast.LENGTH_SHORT).show();
                  }
                });
                updateAlarmState(act, true);
              }
              pendingActions.decrementAndGet();
            }
          })).start();
        }
      }
    });
  }

  /**
   * Fetches the alarm by id on the calling thread; in this class it is only called from background
   * threads. It stores the fresh snapshot in alarm and posts the drawing to the UI thread. force
   * lets a command's own refresh run while pendingActions is nonzero. Any exception is logged and
   * swallowed.
   */
  private void updateAlarmState(final Activity act, boolean force) {
    Trace.d("Interface","UpdateEstado force:"+force);
    try {
      // Checked before the fetch to avoid a request while a command runs.
      if(pendingActions.get() != 0 && force == false) {
        return;
      }
      final Alarme updated = MainActivity.voipListener.fetchAlarm(alarm.getId());
      if(updated != null) {
        Trace.d("Interface","Estado geral do alarme: "+updated.getEstadoGeral());
        // Stored even when the draw below is skipped, so later commands act on the fresh snapshot.
        alarm = updated;
        final ArrayList<Particao> partitions = alarm.getParticoes();
        final ArrayList<PGM> pgms = alarm.getPGMs();
        final ArrayList<Zona> zonas = alarm.getZonas();
        // Checked again because a command may have started during the fetch, and drawing this
        // snapshot could then show the state from before that command.
        if(pendingActions.get() != 0 && force == false) {
          return;
        }
        act.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            int estadoGeral = updated.getEstadoGeral();
            // partially armed (2) is shown as armed (1)
            if(estadoGeral == 2) {
              estadoGeral = 1;
            }
            setGeneralState(null, estadoGeral);
            // Only detailed alarms have these controls filled in. The lists are read by position:
            // buttons A to D take partitions 0 to 3, switches 1 to 3 take PGMs 0 to 2, and zone
            // buttons 1 to 8 take zones 0 to 7.
            if(alarm.isDetalhado()) {
              updatePartitionButton(null, partitionButtonA, partitions.get(0).getEstado());
              updatePartitionButton(null, partitionButtonB, partitions.get(1).getEstado());
              updatePartitionButton(null, partitionButtonC, partitions.get(2).getEstado());
              updatePartitionButton(null, partitionButtonD, partitions.get(3).getEstado());
              updatePgmSwitch(null, pgmSwitch1, pgms.get(0).getEstado());
              updatePgmSwitch(null, pgmSwitch2, pgms.get(1).getEstado());
              updatePgmSwitch(null, pgmSwitch3, pgms.get(2).getEstado());
              updateZoneButton(null, zoneButton1, zonas.get(0).getEstado());
              updateZoneButton(null, zoneButton2, zonas.get(1).getEstado());
              updateZoneButton(null, zoneButton3, zonas.get(2).getEstado());
              updateZoneButton(null, zoneButton4, zonas.get(3).getEstado());
              updateZoneButton(null, zoneButton5, zonas.get(4).getEstado());
              updateZoneButton(null, zoneButton6, zonas.get(5).getEstado());
              updateZoneButton(null, zoneButton7, zonas.get(6).getEstado());
              updateZoneButton(null, zoneButton8, zonas.get(7).getEstado());
            }
          }
        });


      } else {
        Trace.d("Interface","Estado geral do alarme: -1");
        // A failed fetch blanks the display only on the first pass after a resume. Later failures
        // leave the last drawn state in place.
        if(firstLoad == false) {
          return;
        }
        act.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            setGeneralState(null, -1);
            if (alarm.isDetalhado()) {
              setAllUnknown();
            }
          }
        });
      }
    }  catch (Exception e) {
      Trace.e("Interface", "ERRO", e);
    }
  }

  /**
   * True on the first monitor pass after onResume, so that pass fetches at once without the 5 s sleep.
   * The finally block in the monitor loop clears it after the first iteration.
   */
  boolean firstLoad = true;

  /**
   * Asks for events newer than the top list entry, adds them to the top of the adapter's list and
   * replaces changed ones, making every list edit on the UI thread. When no history was given,
   * eventAdapter is null and the resulting exception is caught and logged, so each pass skips
   * events.
   */
  private void fetchNewEvents(final Activity act) {
   try {
     // New events are asked for after the id of the top list entry (0 for an empty list) and after
     // lastEventTime.
     final EventoAlarmeUpdate atualizado = MainActivity.voipListener.fetchEventUpdates(alarm.getId(),
             eventAdapter.getEvents().isEmpty() ? 0 : eventAdapter.getEvents().get(0).getId(), lastEventTime);
     if(atualizado != null) {
       // The cursor moves on any reply, even one with no new events.
       lastEventTime = atualizado.getHorario();
     }
     if(atualizado != null && atualizado.eventosNovos.isEmpty() == false) {
       // Hides the empty-history text once the first events arrive.
       if(emptyHistoryText.getVisibility() == View.VISIBLE) {
         act.runOnUiThread(new Runnable() {
           @Override
           public void run() {
             emptyHistoryText.setVisibility(View.GONE);
           }
         });
       }
       // The list changes on the UI thread, each with its notify. For an empty list, a full
       // refresh follows. Otherwise the new events are inserted at the top and the view is
       // notified of that range.
       act.runOnUiThread(new Runnable() {
         @Override
         public void run() {
           if(eventAdapter.getEvents().isEmpty()) {
             eventAdapter.getEvents().addAll(0,atualizado.eventosNovos);
             eventAdapter.notifyDataSetChanged();
           } else {
             eventAdapter.getEvents().addAll(0,atualizado.eventosNovos);
             eventAdapter.notifyItemRangeInserted(0,atualizado.eventosNovos.size());
             // The former top entry now sits at the index equal to the number of new events, for
             // example at 3 after three inserts, and is rebound there.
             eventAdapter.notifyItemChanged(atualizado.eventosNovos.size());
             // Jumps to the newest events only if the user is already at the top.
             if(!historyList.canScrollVertically(-1)) {
               historyList.smoothScrollToPosition(0);
             }
           }
         }
       });
     }
     if(atualizado != null && atualizado.eventosAlterados.isEmpty() == false) {
       System.out.println("Atualizado não vazio");
       // Each changed event replaces the first entry with the same id, searched and set on the UI
       // thread.
       act.runOnUiThread(new Runnable() {
         @Override
         public void run() {
           for (int i = 0; i < atualizado.eventosAlterados.size(); i++) {
             for(int j = 0; j < eventAdapter.getEvents().size(); j++) {
               System.out.println("j:" + eventAdapter.getEvents().get(j).getId() + ", i:" + atualizado.eventosAlterados.get(i).getId());
               if (eventAdapter.getEvents().get(j).getId() == atualizado.eventosAlterados.get(i).getId()) {
                 System.out.println("Atualizando evento index " + j);
                 eventAdapter.getEvents().set(j, atualizado.eventosAlterados.get(i));
                 eventAdapter.notifyItemChanged(j);
                 break;
               }
             }
           }
         }
       });
     }
   } catch (Exception e) {
     Trace.e("Interface", "ERRO", e);
   }
 }

  /**
   * Draws the header color, title and arm/disarm buttons for a state code: 0 disarmed, 1 armed, 2
   * partial, 3 "Disparando", 4 "Buscando..." and any other value "Desconhecido". Repeating the
   * last drawn state returns at once. Codes 3, 4 and unknown change only color and text, leaving
   * button visibility as it was. When v is null, getView() is used.
   */
  public synchronized void setGeneralState(View v, int state) {
    if(alarmState == state) {
      return;
    }
    alarmState = state;
    if(v == null) {
      v = getView();
    }
    if(v == null) {
      return;
    }

    ConstraintLayout cl = (ConstraintLayout)v.findViewById(R.id.constraintLayout5);
    TextView name = (TextView)v.findViewById(R.id.alarmeDetalhesNome);

    // getResources throws IllegalStateException once the fragment is detached; that is logged
    // instead of crashing.
    try {
      switch (state) {
        case 1:
          cl.setBackgroundColor(getResources().getColor(R.color.orange));
          name.setTextColor(getResources().getColor(R.color.dark_white));
          name.setText("Armado");
          armButton.setVisibility(View.GONE);
          armLabel.setVisibility(View.GONE);
          disarmButton.setVisibility(View.VISIBLE);
          disarmLabel.setVisibility(View.VISIBLE);
          break;
        case 0:
          cl.setBackgroundColor(getResources().getColor(R.color.green));
          name.setTextColor(getResources().getColor(R.color.dark_white));
          name.setText("Desarmado");
          armButton.setVisibility(View.VISIBLE);
          armLabel.setVisibility(View.VISIBLE);
          disarmButton.setVisibility(View.GONE);
          disarmLabel.setVisibility(View.GONE);
          break;
        case 2:
          cl.setBackgroundColor(getResources().getColor(R.color.yellow_dark));
          name.setTextColor(getResources().getColor(R.color.dark_white));
          name.setText("Parcial");
          armButton.setVisibility(View.VISIBLE);
          armLabel.setVisibility(View.VISIBLE);
          disarmButton.setVisibility(View.VISIBLE);
          disarmLabel.setVisibility(View.VISIBLE);
          break;
        case 3:
          cl.setBackgroundColor(getResources().getColor(R.color.red));
          name.setTextColor(getResources().getColor(R.color.dark_white));
          name.setText("Disparando");
          break;
        case 4:
          cl.setBackgroundColor(getResources().getColor(R.color.secundaria));
          name.setTextColor(getResources().getColor(R.color.dark_white));
          name.setText("Buscando...");
          break;
        default:
          cl.setBackgroundColor(getResources().getColor(R.color.secundaria));
          name.setTextColor(getResources().getColor(R.color.dark_white));
          name.setText("Desconhecido");
          break;
      }
    } catch(IllegalStateException e) {
      Trace.e("Interface", "ERRO", e);
    }
  }

  public synchronized void updatePgmSwitch(View v, Switch pgmSwitch, PGM.ESTADO_PGM pgm) {
    // The update is skipped when the switch already shows the state. A known state is shown only
    // while the switch is enabled; an unknown state is treated as shown once it is disabled.
    if((pgmSwitch.isEnabled() && pgmSwitch.isChecked() && pgm == PGM.ESTADO_PGM.ATIVADA)
      || (pgmSwitch.isEnabled() && !pgmSwitch.isChecked() && pgm == PGM.ESTADO_PGM.DESATIVADA)
      || (!pgmSwitch.isEnabled() && pgm == PGM.ESTADO_PGM.DESCONHECIDO)) {
            return;
    }
    if(v == null) {
      v = getView();
    }
    if(v == null) {
      return;
    }
    // Set around the setChecked calls so the checked-change listener ignores them. The reset
    // follows the catch, so the flag is cleared even after a caught exception.
    updatingSwitches = true;
    try {
      switch (pgm) {
        case ATIVADA:
          pgmSwitch.setAlpha(1f);
          pgmSwitch.setEnabled(true);
          pgmSwitch.setChecked(true);
          break;
        case DESATIVADA:
          pgmSwitch.setAlpha(1f);
          pgmSwitch.setEnabled(true);
          pgmSwitch.setChecked(false);
          break;
        // Unknown dims and disables the switch but keeps its checked position.
        case DESCONHECIDO:
          pgmSwitch.setAlpha(0.3f);
          pgmSwitch.setEnabled(false);
          break;
      }
    } catch(IllegalStateException e) {
      Trace.e("Interface", "ERRO", e);
    }
    updatingSwitches = false;
  }

  /**
   * Colors and enables a partition button from its state. An unknown state removes the icon and
   * disables the button.
   */
  public synchronized void updatePartitionButton(View v, CustomAlarmeButton partitionButton, Particao.ESTADO_PARTICAO particao) {
    if(v == null) {
      v = getView();
    }
    if(v == null) {
      return;
    }
    try {
      switch (particao) {
        case ARMADA:
          partitionButton.setColor(getResources().getColor(R.color.orange));
          partitionButton.setIcon(getResources().getDrawable(R.drawable.ic_lock_24dp));
          partitionButton.setEnabled(true);
          break;
        case DESARMADA:
          partitionButton.setColor(getResources().getColor(R.color.green));
          partitionButton.setIcon(getResources().getDrawable(R.drawable.ic_lock_open_24dp));
          partitionButton.setEnabled(true);
          break;
        case DESCONHECIDO:
          partitionButton.setColor(getResources().getColor(R.color.secundaria));
          partitionButton.setIcon(null);
          partitionButton.setEnabled(false);
          break;
      }
    } catch(IllegalStateException e) {
      Trace.e("Interface", "ERRO", e);
    }
  }

  /**
   * Tints a zone button by state: red for VIOLADA, secundaria for ANULADA, primaria for NORMAL,
   * and grey for DESCONHECIDO or any other value. Buttons are never disabled here; bindZoneButton
   * refuses unknown zones itself.
   */
  public synchronized void updateZoneButton(View v, AppCompatButton zoneButton, Zona.ESTADO_ZONA zone) {
    if(v == null) {
      v = getView();
    }
    if(v == null) {
      return;
    }
    try {
      ColorStateList colorList;
      switch (zone) {
        case VIOLADA:
          colorList = getResources().getColorStateList(R.color.red);
          break;
        case ANULADA:
          colorList = getResources().getColorStateList(R.color.secundaria);
          break;
        case NORMAL:
          colorList = getResources().getColorStateList(R.color.primaria);
          break;
        case DESCONHECIDO:
        default:
          colorList = getResources().getColorStateList(R.color.grey);
          break;
      }
      ViewCompat.setBackgroundTintList(zoneButton, colorList);
    } catch(IllegalStateException e) {
      Trace.e("Interface", "ERRO", e);
    }
  }




  /**
   * Reads the alarm from the argument "alarme" and the initial history from "historico".
   * onCreateView calls alarm.isDetalhado(), so it relies on the alarm argument being present.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if(args != null) {
      history = args.getParcelableArrayList("historico");
      alarm = args.getParcelable("alarme");
    }
  }

  /**
   * Starts a new polling thread and keeps it in monitorThread so onPause can interrupt it. Each
   * pass waits 5 s unless firstLoad is set, then fetches events before state. Passes do nothing
   * while no activity is attached.
   */
  public void startMonitorThread() {
    monitorThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // The loop ends only when monitoring turns false. An interrupt from onPause breaks the sleep,
        // and continue then re-checks the flag.
        while(monitoring) {
          try {
            if(firstLoad == false) {
              Thread.sleep(5000);
            }
            final androidx.fragment.app.FragmentActivity act = getActivity();
            if(act != null) {
              fetchNewEvents(act);
              // Not forced, so it yields to any command in flight.
              updateAlarmState(act,false);
            }
          } catch (InterruptedException e) {
            Trace.d("Interface","Thread de monitoramento de historico de alarme interrompida.");
            continue;
          } catch(Exception e) {
            Trace.e("Interface", "ERRO", e);
          } finally {
            firstLoad = false;
          }
        }
      }
    });
    monitorThread.start();
  }

  /**
   * Puts every partition, PGM and zone control into its unknown look. It touches views, and its
   * caller here runs it on the UI thread.
   */
  public void setAllUnknown() {
    updatePartitionButton(null, partitionButtonA, Particao.ESTADO_PARTICAO.DESCONHECIDO);
    updatePartitionButton(null, partitionButtonB, Particao.ESTADO_PARTICAO.DESCONHECIDO);
    updatePartitionButton(null, partitionButtonC, Particao.ESTADO_PARTICAO.DESCONHECIDO);
    updatePartitionButton(null, partitionButtonD, Particao.ESTADO_PARTICAO.DESCONHECIDO);
    updatePgmSwitch(null,pgmSwitch1,PGM.ESTADO_PGM.DESCONHECIDO);
    updatePgmSwitch(null,pgmSwitch2,PGM.ESTADO_PGM.DESCONHECIDO);
    updatePgmSwitch(null,pgmSwitch3,PGM.ESTADO_PGM.DESCONHECIDO);
    updateZoneButton(null,zoneButton1, Zona.ESTADO_ZONA.DESCONHECIDO);
    updateZoneButton(null,zoneButton2, Zona.ESTADO_ZONA.DESCONHECIDO);
    updateZoneButton(null,zoneButton3, Zona.ESTADO_ZONA.DESCONHECIDO);
    updateZoneButton(null,zoneButton4, Zona.ESTADO_ZONA.DESCONHECIDO);
    updateZoneButton(null,zoneButton5, Zona.ESTADO_ZONA.DESCONHECIDO);
    updateZoneButton(null,zoneButton6, Zona.ESTADO_ZONA.DESCONHECIDO);
    updateZoneButton(null,zoneButton7, Zona.ESTADO_ZONA.DESCONHECIDO);
    updateZoneButton(null,zoneButton8, Zona.ESTADO_ZONA.DESCONHECIDO);
  }

  /**
   * Inflates the layout, wires every control and the history list, and draws state 4 until the
   * first fetch.
   */
  @Override
  public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_alarme_detalhes_simples, container, false);
    moreControls = root.findViewById(R.id.alarmeControlesMais);
    historyList = root.findViewById(R.id.historicoList);

    moreControls.setVisibility(View.GONE);
    getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);

    final ImageButton moreButton = root.findViewById(R.id.alarmeButtonMais);

    // Simple alarms hide the toggle, so the extra controls stay hidden.
    if(alarm.isDetalhado() == false) {
      moreButton.setVisibility(View.GONE);
    } else {
      moreButton.setVisibility(View.VISIBLE);
      moreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Switches between the extra controls and the arm area plus history; this handler never
          // shows both at once.
          detailsExpanded = !detailsExpanded;
          if (detailsExpanded) {
            moreButton.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            root.findViewById(R.id.constraintLayout10).setVisibility(View.GONE);
            root.findViewById(R.id.alarmeDetalhesHistoricoLayout).setVisibility(View.GONE);
            moreControls.setVisibility(View.VISIBLE);
          } else {
            moreButton.setImageResource(R.drawable.ic_more_horiz_black_24dp);
            moreControls.setVisibility(View.GONE);
            root.findViewById(R.id.constraintLayout10).setVisibility(View.VISIBLE);
            root.findViewById(R.id.alarmeDetalhesHistoricoLayout).setVisibility(View.VISIBLE);
          }
        }
      });
    }

    armButton = root.findViewById(R.id.alarmeDetalhesArmar);
    armLabel = root.findViewById(R.id.armarTextView);
    disarmButton = root.findViewById(R.id.alarmeDetalhesDesarmar);
    disarmLabel = root.findViewById(R.id.desarmarTextView);
    armButton.setOnProgressComplete(new CustomAlarmeButton.ProgressCompleteListener() {
      @Override
      public void onComplete() {
        Toast.makeText(getContext(), "Enviando comando de arme...", Toast.LENGTH_SHORT).show();
        (new Thread(new Runnable() {
          @Override
          public void run() {
            final Activity act = getActivity();
            // Unlike the partition and PGM commands, the count is raised inside the worker thread
            // rather than before it starts.
            pendingActions.incrementAndGet();
            final String error = MainActivity.voipListener.armAlarm(alarm.getId());
            if(error == null) {
              if(act != null) {
                act.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(act, "Alarme ARMADO!", Toast.LENGTH_SHORT).show();
                  }
                });
                // Forced because this command is still counted until the decrement below.
                updateAlarmState(act, true);
              }
            } else  {
              if(act != null) {
                act.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    // The error text from armAlarm is shown as it is.
                    Toast.makeText(act, error, Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
            pendingActions.decrementAndGet();
          }
        })).start();
      }
    });
    disarmButton.setOnProgressComplete(new CustomAlarmeButton.ProgressCompleteListener() {
      @Override
      public void onComplete() {
        Toast.makeText(getContext(), "Enviando comando de desarme...", Toast.LENGTH_SHORT).show();
        (new Thread(new Runnable() {
          @Override
          public void run() {
            final Activity act = getActivity();
            pendingActions.incrementAndGet();
            final String error = MainActivity.voipListener.disarmAlarm(alarm.getId());
            if(error == null) {
              if(act != null) {
                act.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(act, "Alarme DESARMADO!", Toast.LENGTH_SHORT).show();
                  }
                });
                updateAlarmState(act, true);
              }
            }  else  {
              if(act != null) {
                act.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(act, error, Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
            pendingActions.decrementAndGet();
          }
        })).start();
      }
    });

    emptyHistoryText = root.findViewById(R.id.historicoAlarmeVazioText);
    if(history != null) {
      historyList.setLayoutManager(new LinearLayoutManager(getContext()));
      eventAdapter = new EventoAlarmeAdapter(history, getContext());
      historyList.setAdapter(eventAdapter);
      // Loads older events below the list on a worker thread. The list is expected to end in a
      // trailing entry. The entry before it supplies the id to page from, and a trailing code of
      // -2222 means nothing older exists.
      historyList.setOnEndReached(new CustomRecyclerView.EndReachedListener() {
        @Override
        public void onEndReached() {
          (new Thread(new Runnable() {
            @Override
            public void run() {
              // Needs the trailing entry plus at least one real event.
              if(eventAdapter.getEvents().size() > 1) {
                EventoAlarmeDesc lastLoaded =
                        eventAdapter.getEvents().get(eventAdapter.getEvents().size() - 2);
                // -2222 marks the end of the history
                if(eventAdapter.getEvents().get(eventAdapter.getEvents().size() - 1).getCodEvento() != -2222 &&
                        loadingMore.compareAndSet(false, true)) {
                  final Activity act = getActivity();
                  if (act != null) {
                    act.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                      }
                    });
                  }
                  Trace.d("Interface", "Carregando mais eventos...");
                  boolean loop = true;
                  // Stops when monitoring ends, for example after onPause.
                  while (loop && monitoring) {
                    loop = false;
                    ArrayList<EventoAlarmeDesc> moreEvents =
                            MainActivity.voipListener.fetchOlderEvents(alarm.getId(), lastLoaded.getId());
                    if (act != null) {
                      if (moreEvents != null) {
                        act.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            // Taken here, with the list as the view knows it.
                            final int size = eventAdapter.getEvents().size();
                            // Drops the trailing entry before appending, and adds a new one unless
                            // the batch ends with -2222. For example, with size 11 and 5 fetched,
                            // the list goes to 10, then 15, then 16; position 10 is marked changed
                            // and positions 11 to 15 inserted.
                            eventAdapter.getEvents().remove(eventAdapter.getEvents().size() - 1);
                            eventAdapter.getEvents().addAll(moreEvents);
                            if (eventAdapter.getEvents().get(eventAdapter.getEvents().size() - 1).getCodEvento() != -2222) {
                              eventAdapter.getEvents().add(new EventoAlarmeDesc(true));
                            }
                            eventAdapter.notifyItemChanged(size - 1);
                            eventAdapter.notifyItemRangeInserted(size, eventAdapter.getEvents().size() - size);
                          }
                        });
                      } else {
                        // retry while the list is still scrolled to its end
                        loop = true;
                        try {
                          Thread.sleep(5000);
                        } catch (InterruptedException e) {
                          e.printStackTrace();
                        }
                        // Stops retrying once the user has scrolled away from the end.
                        if (historyList.canScrollVertically(1)) {
                          loop = false;
                        }
                      }
                    }
                  }

                  // Released even when the loop ended without data, so the next end-reached
                  // callback can try again.
                  loadingMore.set(false);
                }
              }
            }
          })).start();
        }
      });
      // The header and toggle are visible only while the list is at its top; leaving the top hides
      // them again.
      historyList.setOnTopReached(new CustomRecyclerView.TopReachedListener() {
        @Override
        public void onTopReached() {
          root.findViewById(R.id.constraintLayout10).setVisibility(View.VISIBLE);
          root.findViewById(R.id.constraintLayout5).setVisibility(View.VISIBLE);
          root.findViewById(R.id.alarmeButtonMais).setVisibility(View.VISIBLE);
        }
      });
      historyList.setOnLeaveTop(new CustomRecyclerView.LeaveTopListener() {
        @Override
        public void onLeaveTop() {
          root.findViewById(R.id.constraintLayout10).setVisibility(View.GONE);
          root.findViewById(R.id.constraintLayout5).setVisibility(View.GONE);
          root.findViewById(R.id.alarmeButtonMais).setVisibility(View.GONE);
        }
      });
      if(history.isEmpty()) {
        emptyHistoryText.setVisibility(View.VISIBLE);
      } else {
        emptyHistoryText.setVisibility(View.GONE);
      }
    } else {
      emptyHistoryText.setVisibility(View.VISIBLE);
      emptyHistoryText.setText("Não foi possivel obter o histórico");
    }

    // The letters label the toasts. The numeric ids are what each command sends and what is
    // matched against Particao.getID().
    partitionButtonA = root.findViewById(R.id.buttonParticaoA);
    bindPartitionButton(partitionButtonA,"A","1");
    partitionButtonB = root.findViewById(R.id.buttonParticaoB);
    bindPartitionButton(partitionButtonB,"B","2");
    partitionButtonC = root.findViewById(R.id.buttonParticaoC);
    bindPartitionButton(partitionButtonC,"C","3");
    partitionButtonD = root.findViewById(R.id.buttonParticaoD);
    bindPartitionButton(partitionButtonD,"D","4");

    pgmSwitch1 = root.findViewById(R.id.switchPGM1);
    bindPgmSwitch(pgmSwitch1,"1");
    pgmSwitch2 = root.findViewById(R.id.switchPGM2);
    bindPgmSwitch(pgmSwitch2,"2");
    pgmSwitch3 = root.findViewById(R.id.switchPGM3);
    bindPgmSwitch(pgmSwitch3,"3");

    zoneButton1 = root.findViewById(R.id.botaoAnularZona1);
    bindZoneButton(zoneButton1,"1",root);
    zoneButton2 = root.findViewById(R.id.botaoAnularZona2);
    bindZoneButton(zoneButton2,"2",root);
    zoneButton3 = root.findViewById(R.id.botaoAnularZona3);
    bindZoneButton(zoneButton3,"3",root);
    zoneButton4 = root.findViewById(R.id.botaoAnularZona4);
    bindZoneButton(zoneButton4,"4",root);
    zoneButton5 = root.findViewById(R.id.botaoAnularZona5);
    bindZoneButton(zoneButton5,"5",root);
    zoneButton6 = root.findViewById(R.id.botaoAnularZona6);
    bindZoneButton(zoneButton6,"6",root);
    zoneButton7 = root.findViewById(R.id.botaoAnularZona7);
    bindZoneButton(zoneButton7,"7",root);
    zoneButton8 = root.findViewById(R.id.botaoAnularZona8);
    bindZoneButton(zoneButton8,"8",root);

    // alarmState starts at -1, so this draw is not skipped. The root is passed in because
    // getView() is still null during onCreateView.
    setGeneralState(root, 4);
    return root;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clearing the flag before interrupting lets a sleeping monitor wake, re-check the flag and
    // exit.
    monitoring = false;
    if(monitorThread != null) {
      monitorThread.interrupt();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A fresh thread is started on every resume, and firstLoad makes its first pass fetch without
    // waiting.
    monitoring = true;
    firstLoad = true;
    startMonitorThread();
  }
}
