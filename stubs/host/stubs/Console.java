// Stand-in for the phone, for the start: MainActivity in Robolectric with the backend and SIP stand-ins
// (stubs.Telefone), driven by one command a line on stdin (touches, typing, back, push messages, intercom
// calls); after each it prints what every window shows, new toasts and notifications.
package stubs;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class Console {
    static final String USO = "commands: tap ID | hold ID [MS] | slide ID [right|left] | scroll ID [up|down] | type ID TEXT"
            + " | back | wait MS | shot FILE.png | push KEY=VALUE... | open N | alarm ZONE | call NUMERO | hangup | quit"
            + " (ID:N is the N-th shown view of that id, top to bottom)";

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Sessao.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.out.flush();
        System.exit(r.wasSuccessful() ? 0 : 1); // the app's threads may linger
    }

    /** The session, on Robolectric's main thread. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Sessao {
        Telefone t;
        int toastsVistos;
        /** The notifications printed so far, numbered in that order from 1. */
        final List<Notification> notasVistas = new ArrayList<>();

        @Test
        public void sessao() throws Exception {
            System.out.println("Segplace console: this stands in for the phone (screen, touches, keyboard, back key,"
                    + " push messages) and the intercoms calling it.\n" + USO);
            BlockingQueue<String> linhas = new LinkedBlockingQueue<>();
            Thread leitor = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String l; (l = in.readLine()) != null; ) linhas.add(l);
                } catch (Exception e) {
                    System.out.println("stdin: " + e);
                }
                linhas.add("quit");
            }, "console");
            leitor.setDaemon(true);
            leitor.start();
            t = new Telefone();
            t.abre();
            t.espera(30000, () -> tela().contains("\n  "));
            assenta(30000);
            imprime();
            while (true) {
                String l;
                while ((l = linhas.poll(30, TimeUnit.MILLISECONDS)) == null) t.passa(30);
                l = l.trim();
                if (l.isEmpty() || l.startsWith("#")) continue;
                System.out.println("> " + l);
                if (l.equals("quit")) break;
                try {
                    if (!executa(l.split("\\s+", 3), l)) {
                        System.out.println(USO);
                        continue;
                    }
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
                assenta(20000);
                imprime();
            }
            t.fecha();
            Telefone.sip.stop();
            Telefone.backend.stop();
        }

        boolean executa(String[] a, String linha) throws Exception {
            String c = a[0], arg = a.length > 1 ? a[1] : null;
            if (c.equals("tap") && arg != null) t.toque(acha(arg));
            else if (c.equals("hold") && arg != null) t.segura(acha(arg), a.length > 2 ? Long.parseLong(a[2].trim()) : 2000);
            else if (c.equals("slide") && arg != null) t.desliza(acha(arg), a.length < 3 || !a[2].trim().equals("left"));
            else if (c.equals("scroll") && arg != null) t.rola(acha(arg), a.length < 3 || !a[2].trim().equals("down"));
            else if (c.equals("type") && arg != null) {
                TextView v = (TextView) acha(arg);
                v.requestFocus();
                // The field's whole content is replaced in one step, unlike a real keyboard, which
                // inserts at the cursor one key at a time. So a text watcher sees one change here
                // rather than one per character, and any text already in the field is lost.
                v.setText(a.length > 2 ? a[2] : "");
            } else if (c.equals("back")) {
                List<View> js = janelas();
                View topo = js.get(js.size() - 1);
                topo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                topo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (c.equals("wait") && arg != null) t.espera(Long.parseLong(arg), () -> false);
            else if (c.equals("shot") && arg != null) {
                assenta(20000);
                System.out.println("saved " + foto(new File(linha.substring(4).trim())));
            }
            else if (c.equals("push") && arg != null) {
                Map<String, String> dados = new LinkedHashMap<>();
                String chave = null;
                for (String p : linha.substring(4).trim().split(" +")) { // a word without '=' goes on with the last value
                    int i = p.indexOf('=');
                    if (i > 0) dados.put(chave = p.substring(0, i), p.substring(i + 1));
                    else if (chave != null) dados.put(chave, dados.get(chave) + " " + p);
                }
                t.push(dados);
            } else if (c.equals("open") && arg != null) {
                Notification n = notasVistas.get(Integer.parseInt(arg) - 1);
                StatusBarNotification mostrada = null;
                for (StatusBarNotification sbn : notas().getActiveNotifications()) if (sbn.getNotification() == n) mostrada = sbn;
                if (mostrada == null) throw new IllegalArgumentException("notification " + arg + " is no longer shown");
                // the shade sends its content intent and, for an auto-cancel one, takes it away
                n.contentIntent.send();
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) notas().cancel(mostrada.getTag(), mostrada.getId());
                Intent i = shadowOf(n.contentIntent).getSavedIntent();
                // MainActivity is singleTop: on top it takes the intent in onNewIntent, else it opens with it
                if (t.atividade().isFinishing() || t.atividade().isDestroyed()) t.abre(i);
                else t.atividadeController.pause().newIntent(i).resume();
            } else if (c.equals("alarm") && arg != null) Telefone.backend.disparar(Integer.parseInt(arg));
            else if ((c.equals("call") || c.equals("ligar")) && arg != null) Telefone.sip.callApp(arg);
            else if (c.equals("hangup") || c.equals("desligar")) Telefone.sip.hangUp();
            else return false;
            return true;
        }

        /** The windows shown, bottom to top: the activity below its dialogs and popups. */
        List<View> janelas() {
            List<View> js = new ArrayList<>();
            for (View v : WindowManagerGlobal.getInstance().getWindowViews()) if (v.isShown()) js.add(v);
            js.sort((x, y) -> Integer.compare(tipo(x).type, tipo(y).type));
            return js;
        }

        static WindowManager.LayoutParams tipo(View janela) {
            return (WindowManager.LayoutParams) janela.getLayoutParams();
        }

        /** The shown view of that id name (NAME:N, the N-th of them top to bottom), in the topmost window first. */
        View acha(String nome) {
            int n = 1, k = nome.lastIndexOf(':');
            if (k > 0) {
                n = Integer.parseInt(nome.substring(k + 1));
                nome = nome.substring(0, k);
            }
            android.content.res.Resources r = t.app.getResources();
            int id = r.getIdentifier(nome, "id", t.app.getPackageName()), idAndroid = r.getIdentifier(nome, "id", "android");
            List<View> js = janelas();
            for (int i = js.size() - 1; i >= 0; i--) {
                List<View> vs = new ArrayList<>();
                if (id != 0) procura(js.get(i), id, vs);
                if (vs.isEmpty() && idAndroid != 0) procura(js.get(i), idAndroid, vs);
                if (vs.isEmpty()) continue;
                if (n < 1 || n > vs.size()) throw new IllegalArgumentException(vs.size() + " views shown with id " + nome);
                vs.sort(Comparator.comparingInt(v -> { int[] p = new int[2]; v.getLocationOnScreen(p); return p[1]; }));
                return vs.get(n - 1);
            }
            throw new IllegalArgumentException("no view shown with id " + nome);
        }

        static void procura(View v, int id, List<View> achadas) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v.getId() == id) achadas.add(v);
            else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                procura(((ViewGroup) v).getChildAt(i), id, achadas);
        }

        /** Lets the app work until the screen has stayed the same for a while (or max ms). */
        void assenta(long max) {
            long inicio = System.currentTimeMillis(), mudou = inicio;
            String antes = tela();
            while (System.currentTimeMillis() - inicio < max && System.currentTimeMillis() - mudou < 2000) {
                t.espera(50, () -> false);
                String agora = tela();
                if (!agora.equals(antes)) mudou = System.currentTimeMillis();
                antes = agora;
            }
        }

        /** Every window's shown texts with their id names (an enclosing view's id name in brackets). */
        String tela() {
            StringBuilder sb = new StringBuilder();
            for (View j : janelas()) {
                WindowManager.LayoutParams lp = tipo(j);
                sb.append("[window ").append(lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "activity"
                        : lp.type == WindowManager.LayoutParams.TYPE_APPLICATION ? "dialog" : "type " + lp.type)
                        .append(' ').append(lp.getTitle()).append("]\n");
                lista(j, null, sb);
            }
            sb.append(shadowOf(t.app).getShownToasts().size()).append(shadowOf(notas()).getAllNotifications().size());
            return sb.toString();
        }

        void lista(View v, String dono, StringBuilder sb) {
            if (v.getVisibility() != View.VISIBLE) return;
            String nome = nome(v);
            if (v instanceof TextView) {
                CharSequence s = ((TextView) v).getText();
                if (s.length() > 0 || v instanceof EditText)
                    sb.append("  ").append(nome != null ? nome : dono != null ? "(" + dono + ")" : "-").append(": ")
                            .append(v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? "[x] " : "[ ] " : "")
                            .append(s.length() > 0 ? s.toString().replace('\n', '|') : "(" + ((TextView) v).getHint() + ")")
                            .append('\n');
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    lista(((ViewGroup) v).getChildAt(i), nome != null ? nome : dono, sb);
            } else if (nome != null && v.getClass() != View.class && !(v instanceof android.widget.Space)) {
                sb.append("  ").append(nome).append(" <").append(v.getClass().getSimpleName())
                        .append(v.getContentDescription() != null ? " " + v.getContentDescription() : "").append(">\n");
            }
        }

        String nome(View v) {
            try {
                return v.getId() == View.NO_ID ? null : t.app.getResources().getResourceEntryName(v.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                return null;
            }
        }

        android.app.NotificationManager notas() {
            return t.app.getSystemService(android.app.NotificationManager.class);
        }

        void imprime() {
            String s = tela();
            System.out.print(s.substring(0, s.lastIndexOf('\n') + 1));
            List<Toast> toasts = shadowOf(t.app).getShownToasts();
            for (; toastsVistos < toasts.size(); toastsVistos++) {
                Toast x = toasts.get(toastsVistos);
                StringBuilder sb = new StringBuilder();
                if (x.getView() != null) lista(x.getView(), null, sb);
                else sb.append((String) ReflectionHelpers.getField(shadowOf(x), "text"));
                System.out.println("[toast] " + sb.toString().trim().replaceAll("\\s*\n\\s*", " / "));
            }
            for (Notification n : shadowOf(notas()).getAllNotifications())
                if (!notasVistas.contains(n) && notasVistas.add(n)) System.out.println("[notification " + notasVistas.size() + ", channel " + n.getChannelId() + "] "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // pages the app opens outside itself (a browser, the system's settings)
            for (Intent i; (i = shadowOf(t.app).getNextStartedActivity()) != null; )
                if (!t.app.getPackageName().equals(i.getComponent() != null ? i.getComponent().getPackageName() : i.getPackage()))
                    System.out.println("[started] " + i.getAction() + " " + (i.getData() != null ? i.getData() : i.getComponent()));
            System.out.flush();
        }

        /** The screen as the user sees it: each window drawn at its place, dimmed behind dialogs. */
        String foto(File arq) throws Exception {
            DisplayMetrics dm = t.app.getResources().getDisplayMetrics();
            Bitmap b = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.BLACK);
            boolean primeira = true;
            for (View j : janelas()) {
                WindowManager.LayoutParams lp = tipo(j);
                if (!primeira && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                    c.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
                Rect r = new Rect(); // where the window manager puts it
                Gravity.apply(lp.gravity, j.getWidth(), j.getHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()), lp.x, lp.y, r);
                c.save();
                c.translate(r.left, r.top);
                j.draw(c);
                c.restore();
                primeira = false;
            }
            try (FileOutputStream o = new FileOutputStream(arq)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            return arq.getAbsolutePath();
        }
    }
}
