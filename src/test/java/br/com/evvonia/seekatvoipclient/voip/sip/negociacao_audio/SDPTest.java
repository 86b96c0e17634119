/*
 * Checks SDP text handling in three ways. TrataSDP.toString must build a single session
 * description with the audio block before the video block, and fall back to the local address when
 * no NAT address is given. A received offer parsed by SDP must be written back with its timing and
 * media lines. An SDP whose video was switched off must mark it inactive, so that
 * setSendRecvDestino clears both of a Chamada's video flags.
 */
package br.com.evvonia.seekatvoipclient.voip.sip.negociacao_audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.rtp.audio.G711A;
import br.com.evvonia.seekatvoipclient.rtp.audio.H264;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.chamadas.ContatoChamada;

@RunWith(RobolectricTestRunner.class)
public class SDPTest {

    private static final String OFERTA = "v=0\r\no=1001 1 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 4000 RTP/AVP 8 101\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\n";

    @Test
    public void construtorAntigo() throws Exception {
        ArrayList<CodecAudio> audio = new ArrayList<>(List.of(new G711A()));
        ArrayList<CodecVideo> video = new ArrayList<>(List.of(new H264()));
        // audio and video: one session section before both media
        String texto = TrataSDP.toString("127.0.0.1", 4000, "ana", "127.0.0.1", "IP4", 4000, audio, 5000, video);
        // Splitting on "v=0" with limit -1 keeps trailing empty strings, so the piece count minus
        // one is exactly the number of occurrences; with both audio and video it must still be 1.
        assertEquals(texto, 1, texto.split("v=0", -1).length - 1);
        int m = texto.indexOf("m=audio 4000 RTP/AVP 8 101\r\na=rtpmap:8 PCMA/8000");
        // m >= 0 rejects a missing audio block, since indexOf returns -1 then; the comparison then
        // requires the audio lines to come before the video lines.
        assertTrue(texto, m >= 0 && m < texto.indexOf("m=video 5000 RTP/AVP 96\r\na=rtpmap:96 H264"));
        // no NAT address and no STUN reply: the local address
        texto = TrataSDP.toString(null, 0, "ana", "127.0.0.1", "IP4", 4000, audio, 0, new ArrayList<>());
        assertTrue(texto, texto.contains("c=IN IP4 127.0.0.1") && texto.contains("m=audio 4000"));
    }

    @Test
    public void sdpRecebidoVoltaATexto() throws Exception {
        String texto = new SDP(OFERTA).getString();
        assertTrue(texto, texto.contains("t=0 0") && texto.contains("m=audio 4000 RTP/AVP 8 101"));
    }

    @Test
    public void videoDesativadoEInactive() throws Exception {
        SDP sdp = new SDP("ana", 1, "127.0.0.1", "IP4", "Evvonia", 4000, 5000,
                new CodecAudio[]{new G711A()}, new CodecVideo[]{new H264()});
        sdp.desativaVideo();
        String texto = sdp.getString();
        assertTrue(texto, texto.contains("a=inactive"));
        // the peer given this offer neither sends nor receives video
        Chamada c = Chamada.criaNovaChamadaSainte(new ContatoChamada("ana", "ana", null),
                new ContatoChamada("1001", "1001", null), 2, 4000, 5000, null, null, null, null);
        // Both flags start true so that the final assertion shows setSendRecvDestino cleared them
        // rather than leaving them untouched.
        c.setDestinoEnviandoVideo(true);
        c.setDestinoRecebendoVideo(true);
        new SDP(texto).setSendRecvDestino(c);
        assertFalse(c.isDestinoEnviandoVideo() || c.isDestinoRecebendoVideo());
    }
}
