/*
 * Starts a TXAudio thread with DTMF packets queued and an RTCP test thread, both on sockets that
 * are closed before the threads start. It expects both threads to have finished after waiting up
 * to 3 s each. finally interrupts both and ends the call, so a failure leaves nothing running.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import static org.junit.Assert.assertFalse;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RTP threads end once their socket is closed. */
@RunWith(RobolectricTestRunner.class)
public class SocketFechadoTest {

    @Test
    public void txAudioComDtmfNaFilaERtcpTerminam() throws Exception {
        DSP dsp = new DSP("teste", null, false);
        TXAudio tx = new TXAudio(dsp.microfone, dsp, dsp.RTPsocket, new G711U());
        tx.adicionaConteudoBuffer(GeradorDTMF.createDtmfPackets('1'));
        DatagramSocket rtcp = new DatagramSocket();
        RTCPTeste rtcpTeste = new RTCPTeste(rtcp);
        Thread tTx = new Thread(tx), tRtcp = new Thread(rtcpTeste);
        try {
            // Closing first means the threads' first send or receive on these sockets fails.
            dsp.RTPsocket.close();
            rtcp.close();
            tTx.start();
            tRtcp.start();
            tTx.join(3000);
            tRtcp.join(3000);
            assertFalse(tTx.isAlive());
            assertFalse(tRtcp.isAlive());
        } finally {
            tx.interrupt();
            rtcpTeste.interrupt();
            dsp.finalizaChamada();
        }
    }
}
