/*
 * Receives H.264 video and plays it on a surface supplied by dsp. A BufferH264 instance, run on
 * its own thread, supplies frames. The run loop classifies each frame with getFlagNAL, queues it
 * into a MediaCodec decoder, and then drains at most one output buffer, rendering it or releasing
 * it. The decoder is created lazily once the buffer reports both parameter sets, and it is
 * released and rebuilt after codec errors. Helper methods read RTP packets directly from the
 * socket: they rebuild fragmented units, trim trailing zeros, add start codes and split aggregated
 * units. The helpers share the sequence filter, the SPS/PPS fields and the type5 gate with the
 * decode path.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import br.com.evvonia.seekatvoipclient.Trace;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedList;

// Thread lê pacote de vídeo e reproduz a imagem
public class RXVideo extends RX {
    /**
     * Set by getFlagNAL when an IDR unit arrives after both SPS and PPS are known; from then on it
     * is the default decision for every other NAL type, so ordinary slices are only fed to the
     * codec after that first usable IDR.
     */
    protected boolean type5 = false; // flag para indicar que já recebeu configuração de
    // codificacao (pps/sps)
    protected byte[] bufferRede; // pacote UDP (tamanho máximo)
    /**
     * Parser for the packet just read; replaced on every accepted datagram in getFrame.
     */
    protected PacoteRTP rtp; // objeto que trata pacote rtp
    protected byte[] pacoteRTP; // dados do último pacote recebido

    /**
     * Last SPS (type 7) and PPS (type 8) units seen by getFlagNAL, kept as the same array
     * references; initDecodeMediaCodec uses them as csd-0/csd-1 only when both are set.
     */
    protected byte[] bufferSPS;
    protected byte[] bufferPPS;

    // MediaCodec
    protected MediaFormat format;
    protected MediaCodec mDecodeMediaCodec;
    /**
     * Legacy buffer arrays indexed by the values that dequeueInputBuffer/dequeueOutputBuffer
     * return; the output array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    protected ByteBuffer[] mDecodeInputBuffers;
    protected ByteBuffer[] mDecodeOutputBuffers;
    protected String ultimoCodec;
    protected static boolean debugVideo = false; // usado em desenvolvimento para habilitar prints desnecessários
    protected static boolean debugRede = true;
    protected static boolean debugBuffer = true;
    /**
     * Starts at -1 so that the first packet passes the out-of-order check; a receive timeout in
     * getFrame resets it to -1.
     */
    protected long seqAtual = -1; // armazena o sequencial atual usado para filtrar pacote fora de ordem
    /**
     * Counts consecutive rejected packets; on the 31st rejection the filter resynchronises to that
     * packet instead of dropping it.
     */
    protected int contPacotesForaDeOrdem = 0;

    // Buffer
    protected BufferH264 bufferH264;
    /**
     * Runs bufferH264; it is created here but only started by run and interrupted when run ends.
     */
    protected Thread TBuffer;

    // Interface Vídeo
    protected boolean interfaceAberta;
    /**
     * Reused by every dequeueOutputBuffer call; enviaParaCodec also stamps input buffers with its
     * presentationTimeUs, the timestamp of the last output.
     */
    MediaCodec.BufferInfo info;

    protected DSP dsp;
    /**
     * Consecutive failures to obtain an input buffer; a successful dequeue or a codec
     * (re)initialisation resets it to zero.
     */
    protected int falhas_codec;
    /**
     * Time of the last recovery flush. It starts at construction, so the earliest flush can come
     * 10 s after the object is created.
     */
    protected long ultimoFlush;

    /**
     * Only wires the objects together; no thread is started until run executes.
     */
    public RXVideo(DatagramSocket RTPsocket, DSP dsp, QualidadeVideo qualidade) {
        super(RTPsocket, "ModuloRXVideo");

        bufferH264 = new BufferH264(qualidade, RTPsocket);
        TBuffer = new Thread(bufferH264);
        bufferRede = new byte[3000];
        try {
            // Enlarges the socket's receive buffer to 60000 bytes, leaving room for bursts of
            // video datagrams; a failure here is only logged.
            RTPsocket.setReceiveBufferSize(60000);
        } catch (SocketException e) {
            Trace.e(TAG, "Erro", e);
        }
        // MediaCodec.BufferInfo requires API 16; on older versions info stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info = new MediaCodec.BufferInfo();
        }

        interfaceAberta = false; // controla estado da interface de vídeo
        this.dsp = dsp;

        falhas_codec = 0;
        ultimoFlush = System.currentTimeMillis();
    }

    /**
     * API 21 and later use the ALL_CODECS list; older versions read the static list entry by entry
     * through its index API.
     */
    protected static MediaCodecInfo[] getListCodecs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
        } else {
            int numCodecs = MediaCodecList.getCodecCount();
            MediaCodecInfo[] mediaCodecInfos = new MediaCodecInfo[numCodecs];
            for (int i = 0; i < numCodecs; i++) {
                mediaCodecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }
            return mediaCodecInfos;
        }
    }

    // Cria e configura o codec de decodificação H.264 na surface de reprodução
    private void initDecodeMediaCodec() throws IOException {
        byte[] SPS; // valor padrão de sps // hardcode
        byte[] PPS;

        Trace.d(TAG, "Codecs disponíveis");

        if (dsp.getViewReproducao() == null) {
            throw new IllegalStateException();
        }
        try {
            // Fixed 640x480 AVC format; the real stream dimensions come from the parameter sets
            // given as csd-0/csd-1.
            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    640, 480);

            // Declares that input buffers must hold frames of up to 100000 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 100000);

            // Prefers the parameter sets captured from the stream; otherwise it falls back to the
            // fixed pair below.
            if (bufferSPS != null && bufferPPS != null) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(bufferSPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(bufferPPS));
            } else {
                SPS = new byte[]{0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x00, 0x28, (byte) 0xAC, 0x34, (byte) 0xC5, 0x01, (byte) 0xE0, 0x11, 0x1F,
                        0x78, 0x0B, 0x50, 0x10, 0x10, 0x1F, 0x00, 0x00, 0x03, 0x03, (byte) 0xE9, 0x00, 0x00, (byte) 0xEA, 0x60, (byte) 0x94};
                PPS = new byte[]{0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xEE, 0x3C, (byte) 0x80};

                format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            }

            // Must run after format is filled in, because on API 21 and later getCodec keeps only
            // decoders whose capabilities accept this exact format.
            ArrayList<MediaCodecInfo> codecs = getCodec(MediaFormat.MIMETYPE_VIDEO_AVC);

            Trace.d(TAG, "[CODEC-DECODE]Total de codecs encontrados " + codecs.size());

            // Creates and configures a new decoder with the first entry in list order, and records
            // its name in ultimoCodec.
            if (ultimoCodec == null || codecs.size() >= 1) { // se tiver mais de uma opção, ou for o primeiro ciclo, executa todo o processo

                Trace.d(TAG, "[CODEC-DECODE]Codec Escolhido: " + codecs.get(0).getName());

                mDecodeMediaCodec = MediaCodec.createByCodecName(codecs.get(0).getName());

                if (mDecodeMediaCodec == null)
                    return;

                if (dsp.getViewReproducao() == null) {
                    throw new IllegalStateException();
                }

                // Output goes straight to the view's Surface, so decoded frames are displayed by
                // releaseOutputBuffer(index, true) rather than being copied out.
                mDecodeMediaCodec.configure(
                        format,
                        dsp.getViewReproducao().getHolder().getSurface(),
                        null, 0);

                ultimoCodec = codecs.get(0).getName();
            }

            // MediaCodec requires start after configure and before any buffer is dequeued or the
            // buffer arrays are read.
            mDecodeMediaCodec.start();
            Trace.d(TAG, "Configure started");

            // The buffer arrays are only valid after start; enviaParaCodec and run index into
            // them.
            mDecodeInputBuffers = mDecodeMediaCodec.getInputBuffers();
            mDecodeOutputBuffers = mDecodeMediaCodec.getOutputBuffers();
            falhas_codec = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Trace.d(TAG, "decode-----" + mDecodeMediaCodec.getCodecInfo().getName());
            }
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Trace.e(TAG, "Erro", e);
        }
    }

    /**
     * Ensures a 3-byte Annex B start code. For example, {0x65, 0x88, 0x10} has only three bytes
     * and is returned unchanged, while {0x65, 0x88, 0x10, 0x20} becomes {0, 0, 1, 0x65, 0x88,
     * 0x10, 0x20}. An input that already begins 00 00 01 is returned as the same array.
     */
    protected byte[] adicionaPrefixoNAL(byte[] byteArray) {
        boolean addPrefixo = false;

        if (byteArray.length > 3) { // frames com até 3 bytes não recebem prefixo
            addPrefixo = !(byteArray[0] == 0 && byteArray[1] == 0 && byteArray[2] == 1);
        }

        if (addPrefixo) {
            byte[] buffer = new byte[byteArray.length + 3];
            buffer[0] = 0;
            buffer[1] = 0;
            buffer[2] = 1;
            System.arraycopy(byteArray, 0, buffer, 3, byteArray.length);
            byteArray = buffer;
        }

        return byteArray;
    }

    /**
     * Returns true only when the frame was queued. It waits up to 20000 µs for an input buffer. On
     * repeated failure it flushes the codec, but only after at least 10 consecutive failures and
     * more than 10 s since the last flush. For example, a 10th failure 8 s after the last flush
     * just counts, and the first failure after the 10 s mark then flushes.
     */
    protected boolean enviaParaCodec(byte[] frame, int flags) {
        // run sets the codec to null after an error, so a call in that state reports failure
        // instead of throwing.
        if (mDecodeMediaCodec == null) { // codec foi resetado
            return false;
        }

        int in = mDecodeMediaCodec.dequeueInputBuffer(20000);

        if (in >= 0) {
            falhas_codec = 0;
            ByteBuffer inputBuffer;

            inputBuffer = mDecodeInputBuffers[in];
            inputBuffer.clear();
            // put throws BufferOverflowException if the frame exceeds the buffer's capacity.
            inputBuffer.put(frame);

            mDecodeMediaCodec.queueInputBuffer(
                    in,
                    0,
                    frame.length,
                    info.presentationTimeUs,
                    flags);
        } else { // falha ao tentar obter buffer para decode
            Trace.e(TAG, "Não conseguiu obter buffer de input. index=" + in);
            falhas_codec++;
            if (falhas_codec >= 10 && System.currentTimeMillis() > (ultimoFlush + 10000)) { // 10 falhas seguidas e mais de 10s desde o último flush
                Trace.w(TAG, "Atingiu 10 falhas seguidas, irá reiniciar codec");
                mDecodeMediaCodec.flush();
                falhas_codec = 0;
                ultimoFlush = System.currentTimeMillis();
            }
            return false;
        }
        return true;
    }

    // Retorna lista de codecs para um determinado MimeType
    protected ArrayList<MediaCodecInfo> getCodec(String mimeType) {
        MediaCodecInfo[] codecs = getListCodecs();

        ArrayList<MediaCodecInfo> listaCodecs = new ArrayList<>();
        for (MediaCodecInfo mci : codecs) {
            for (String type : mci.getSupportedTypes()) {
                if (type.equals(mimeType)) {
                    if (mci.isEncoder() == false) { // somente decodificadores
                        if (mci.getName().contains("secure") == false) { // ignora codecs "secure"

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Somente codec que dá suporte ao tipo de formato
                                if (mci.getCapabilitiesForType(type).isFormatSupported(format)) { // verifica se suporta o formato
                                    listaCodecs.add(mci);
                                }
                            } else {
                                listaCodecs.add(mci);
                            }
                        }
                    }
                }
            }
        }

        return listaCodecs;
    }

    /**
     * Expects data[0..2] to be a 3-byte start code, so the NAL header is data[3]; a frame shorter
     * than 4 bytes throws IndexOutOfBoundsException, which stops the run loop. Examples: header
     * 0x67 gives type 7, which stores the SPS and returns BUFFER_FLAG_CODEC_CONFIG; 0x65 gives
     * type 5, which returns 0 once SPS and PPS are known; 0x41 gives type 1, which returns 0 if
     * type5 is set and -1 otherwise.
     */
    protected int getFlagNAL(byte[] data) {
        boolean decodificar = type5;
        int flag = 0;
        int tipoNAL = data[3] & 0x1F;
        // Valores válidos do byte de NAL são:
        // 7 = SPS
        // 8 = PPS
        // 5 = IDR
        // 28 = FU-A (fragmentados)
        // 24 = STAPA - SPS/PPS nos primeiros frames

        if (tipoNAL == 7 || tipoNAL == 8) {
            // Stores the caller's array reference, not a copy.
            if (tipoNAL == 7)
                bufferSPS = data;
            else
                bufferPPS = data;

            // sps/pps vão com a flag de configuração do codec
            flag = MediaCodec.BUFFER_FLAG_CODEC_CONFIG; // value = 2
            // Parameter sets are always forwarded, even before the first IDR.
            decodificar = true;
        } else if (tipoNAL == 5) {
            // An IDR that arrives before both parameter sets are known is skipped.
            if (bufferSPS != null && bufferPPS != null) { // flag em branco, aguarda o sps/pps
                type5 = true;
                decodificar = true;
            } else {
                decodificar = false;
            }
        }

        if (!decodificar) {
            if (debugVideo) {
                Trace.v(TAG, "[FRAME]NÃO DECODIFICA  type5=" + type5);
            }
            flag = -1; // informa para não alimentar o codec com o frame
        }

        return flag;
    }

    // Monta frames completos de vídeo a partir dos pacotes da rede
    protected byte[] getFrame() {
        byte[] payload;

        if (debugVideo) {
            Trace.v(TAG, "Inicia pacote e variaveis de controle");
        }

        bufferRede = new byte[3000];
        // rcvdp is inherited; it wraps the freshly allocated buffer, so each call parses its own
        // storage.
        rcvdp = new DatagramPacket(bufferRede, bufferRede.length);
        long inicio = System.currentTimeMillis();

        payload = new byte[0];
        boolean completo = false;
        try {
            while (!completo) {
                if (debugVideo) {
                    Trace.v(TAG, "Lê dados da Rede");
                    inicio = System.currentTimeMillis();
                }
                // Blocks until a datagram arrives; a socket timeout surfaces as
                // SocketTimeoutException below.
                RTPsocket.receive(rcvdp);
                if (debugVideo) {
                    Trace.v(TAG, "Leu " + rcvdp.getLength() + " bytes em " + (System.currentTimeMillis() - inicio) + " ms");
                }
                if (rcvdp.getLength() > 0) // descarta pacotes sem dados
                {
                    pacoteRTP = rcvdp.getData();

                    if (debugVideo) {
                        Trace.v(TAG, "Inicia pacote RTP");
                    }

                    rtp = new PacoteRTP(pacoteRTP, rcvdp.getOffset(), rcvdp.getLength());

                    if (debugVideo) {
                        Trace.v(TAG, rtp.getPrintheader());
                    }

                    // Any sequence number not greater than the last accepted one is rejected. For
                    // example, with seqAtual=500, a run of older packets is dropped one by one,
                    // and the 31st consecutive one is accepted and becomes the new seqAtual.
                    if (seqAtual >= rtp.getsequencenumber()) { // detector de pacote fora de ordem
                        Trace.w(TAG, "[FRAME]Pacote RTP fora de ordem, descarta");
                        contPacotesForaDeOrdem++;

                        if (contPacotesForaDeOrdem > 30) // se passar muito sem receber dados válidos, reseta o sequencial atual
                        {
                            Trace.w(TAG, "[FRAME]Reinicia seq dos pacotes rtp");
                            seqAtual = rtp.getsequencenumber();
                        }
                        else {
                            return null;
                        }
                    } else {
                        contPacotesForaDeOrdem = 0;
                        seqAtual = rtp.getsequencenumber();
                    }

                    int type;
                    int nal;
                    int start_bit;
                    int end_bit;
                    int len = rtp.getpayload_length();
                    byte[] tmp = new byte[len];
                    byte[] header = new byte[1];

                    rtp.getpayload(tmp);

                    // The low 5 bits of the first payload byte give the unit or packetization
                    // type.
                    type = tmp[0] & 0x1f;

                    if (type == 28) { // fragmentação (FU-A)

                        // FU header layout: S bit 0x80, E bit 0x40, original type in the low 5
                        // bits.
                        nal = tmp[1] & 0x1F; // tipo original da NAL fica no cabeçalho FU
                        start_bit = tmp[1] & 0x80;
                        end_bit = tmp[1] & 0x40;

                        // inicio do pacote
                        if (start_bit == 128) {
                            // Example: FU indicator 0x7C and FU header 0x85 give (0x7C & 0xE0) + 5
                            // = 0x65. The payload is the header byte plus the len-2 bytes after
                            // the two FU bytes, hence length len-1.
                            header[0] = (byte) ((tmp[0] & 0xe0) + nal); // Reconstrói byte NAL - bits iniciais do indicador FU + type original
                            payload = new byte[tmp.length - 1];
                            payload[0] = header[0];
                            System.arraycopy(tmp, 2, payload, 1, tmp.length - 2);
                            continue; // aguarda os próximos fragmentos

                        } else {
                            // A continuation or end fragment is appended without its 2 FU bytes;
                            // with no start fragment seen, payload stays empty and the fragment is
                            // ignored.
                            if (payload.length > 0) { // recebeu o start
                                byte[] temp = new byte[payload.length + tmp.length - 2];
                                System.arraycopy(payload, 0, temp, 0, payload.length);

                                System.arraycopy(tmp, 2, temp, payload.length, tmp.length - 2);
                                payload = temp;
                            } else { // piece perdida do frame
                                continue; // enquanto não receber o inicio espera pelo próximo pacote
                            }
                        }

                        if (end_bit == 64) // fim do frame
                        {
                            completo = true;
                        }
                    } else // caso não tenha sido fragmentado retorna o pacote completo
                    {
                        // Single-unit and aggregated (type 24) payloads are returned whole;
                        // splitting aggregates is left to trataNALType24.
                        payload = tmp;
                        completo = true; // informa que o frame está pronto
                    }

                }

            }
            // Trailing zeros are trimmed before the prefix is added, so the check in
            // adicionaPrefixoNAL sees the unit's real first bytes.
            payload = retiraZeros(payload);

            payload = adicionaPrefixoNAL(payload);

            return payload;
        } catch (SocketTimeoutException s) { // deu timeout
            Trace.w(TAG, "Nao estah recebendo video");
            dsp.isRecebimentoVideo(false);
            seqAtual = -1;
            if (mDecodeMediaCodec != null) {
                mDecodeMediaCodec.flush();
            }
            interfaceAberta = false;

        } catch (SocketException se) {
            Trace.d(TAG, "Socket Fechado... encerra RXVideo");
            dsp.isRecebimentoVideo(false);
            forcaParada = true;
        } catch (IOException i) {
            Trace.e(TAG, i.getStackTrace().toString());
        }

        return null;
    }

    /**
     * Logs the array as lowercase hex with two digits per byte; for example, {0x00, 0x1A} is
     * printed as "001a".
     */
    protected void imprimeArray(byte[] dados, String origem) {
        Formatter formatter = new Formatter();
        for (byte b : dados) {
            formatter.format("%02x", b);
        }

        Trace.d(TAG, "[IMPRIME]" + origem + " - " + formatter.toString());
    }

    @Override
    public void interrupt() {
        forcaParada = true;

    }

    // Remove os bytes zero do final do frame
    protected byte[] retiraZeros(byte[] payload) {
        if (debugVideo) {
            Trace.v(TAG, "Retira Zeros");
        }
        int indice = payload.length - 1;
        int posicao = 0;

        while (indice > 0) {
            if (payload[indice] == 0) {
                posicao++;
            } else
                break;

            indice--;
        }

        byte[] temp = new byte[payload.length - posicao];
        System.arraycopy(payload, 0, temp, 0, temp.length);
        payload = temp;

        return payload;
    }


    @Override
    public void run() {

        Trace.i(TAG, "Inicia execução de RXVideo " + new Date(System.currentTimeMillis()));

        int tipoNAL = 0;
        int flags = 0;
        long t = System.currentTimeMillis();
        LinkedList<FrameH264> listaNAL = new LinkedList<>();
        long ultimoRecebimento = System.currentTimeMillis();

        Trace.d(TAG, "Inicia variaveis de controle... ");

        try {
            Thread.sleep(500);

        } catch (InterruptedException e) {
            Trace.e(TAG, "Erro", e);
        }
        // Cleared after the pause so the loop begins running.
        forcaParada = false;
        TBuffer.start();

        while (!forcaParada) {
            if (debugVideo) {
                Trace.v(TAG, "-------------------------------------------\nTime:" + System.currentTimeMillis());
            }

            // The readiness check uses bufferH264's parameter sets, but initDecodeMediaCodec uses
            // this class's fields filled by getFlagNAL, or its fixed default pair if those are not
            // set yet.
            if (mDecodeMediaCodec == null) {
                if (bufferH264.getBufferSPS() != null && bufferH264.getBufferPPS() != null) { // se não são valores nulos, significa que tem SPS/PPS válidos, logo codec inicia configurado
                    try {
                        initDecodeMediaCodec();
                    } catch (IOException | IllegalStateException ce) { // inclui CodecException e a view de reprodução ainda não criada
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                continue; // não executa o decode, pois o codec não está ativo
            }

            try {
                // mantém ExceptionCodec tratável no catch abaixo
                if (false) {
                    throw (ExceptionCodec) null;
                }

                boolean sucVideo;
                FrameH264 frameH264;

                if (debugVideo) {
                    Trace.d(TAG, "Busca p\u0155oxima NAL da rede");
                }
                // May return null, in which case nothing is queued and no output is drained on
                // this pass.
                frameH264 = bufferH264.getProximoFrame();
                sucVideo = false;
                if (frameH264 != null) {
                    tipoNAL = frameH264.getTipo(); // tipo original da NAL
                    if (debugVideo) {
                        Trace.d(TAG, "Define FLAG para decode");
                        t = System.currentTimeMillis();
                    }
                    flags = getFlagNAL(frameH264.getFrameTratado());

                    if (debugVideo) {
                        Trace.d(TAG, "Definiu FLAG=" + flags + " em " + (System.currentTimeMillis() - t) + " ms");
                    }
                    // A flag of -1 from getFlagNAL means the frame is dropped without touching the
                    // codec.
                    if (flags >= 0) {
                        if (debugVideo) {
                            Trace.d(TAG, "Envia para Codec");
                            t = System.currentTimeMillis();
                        }
                        sucVideo = enviaParaCodec(frameH264.getFrameTratado(), flags); // se conseguiu usar o buffer do codec
                        if (debugVideo) {
                            Trace.d(TAG, "Enviou para Codec em " + (System.currentTimeMillis() - t) + " ms");
                        }
                    }
                } else // frameH264 == null
                {
                    Trace.d(TAG, "Pegou frame NULL da lista");
                }
                if (sucVideo) {
                    if (debugVideo) {
                        Trace.d(TAG, "Conseguiu enviar dados para code, tenta pegar indice de buffer de saida");
                        t = System.currentTimeMillis();
                    }
                    // Output is polled only after a successful input, at most one buffer per pass,
                    // waiting up to 10000 µs.
                    int index = mDecodeMediaCodec.dequeueOutputBuffer(info,
                            10000);
                    if (debugVideo) {
                        Trace.d(TAG, "Pegou indice de buffer de saida. INDICE=" + index + " em " + (System.currentTimeMillis() - t) + " ms");
                    }
                    switch (index) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Trace.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                            mDecodeOutputBuffers = mDecodeMediaCodec
                                    .getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:

                            // Kept only for logging; a rebuilt decoder overwrites format in
                            // initDecodeMediaCodec.
                            format = mDecodeMediaCodec.getOutputFormat();
                            Trace.d(TAG, "New format " + format);
                            Trace.d(TAG, "csd-0 " + format.getByteBuffer("csd-0"));
                            Trace.d(TAG, "csd-1 " + format.getByteBuffer("csd-1"));
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            if (debugVideo) {
                                Trace.d(TAG, "[FRAME]OUT_INDEX=" + index + " NAL TYPE=" + tipoNAL + " Flags=" + flags);
                            }
                            break;
                        default:
                            if (debugVideo) {
                                Trace.d(TAG, "[FRAME]OUT_INDEX=" + index + " NAL TYPE=" + tipoNAL + " Flags=" + flags);
                            }
                            ByteBuffer outputBuffer = mDecodeOutputBuffers[index];
                            if (index >= 0) {

                                if (interfaceAberta) {
                                    if (debugVideo) {
                                        Trace.d(TAG, "Reproduz Frame");
                                        t = System.currentTimeMillis();
                                    }

                                    // An output with size 0 is returned to the codec without
                                    // rendering.
                                    if (info.size != 0) {
                                        // Renderiza no surface
                                        mDecodeMediaCodec.releaseOutputBuffer(index, true);
                                    } else {
                                        mDecodeMediaCodec.releaseOutputBuffer(index, false); // descarta frame corrompido
                                        Trace.d(TAG, "Descarta Frame corrompido");
                                    }
                                    Trace.v(TAG, "Reproduziu frame em " + (System.currentTimeMillis() - t) + " ms");
                                    Trace.v(TAG, "presentationTimeUs=" + info.presentationTimeUs + " info.size= " + info.size);

                                    try {
                                        // Sleeping after each rendered frame spaces display times
                                        // by the interval that bufferH264 reports.
                                        Thread.sleep(bufferH264.getIntervaloEntreFrame()); // Faz o tempo de exibição mais homogêneo
                                    } catch (InterruptedException e) {
                                        Trace.e(TAG, "Erro", e);
                                    }
                                } else {
                                    if (debugVideo) {
                                        Trace.d(TAG, "Não reproduziu pois interface está fechada");
                                    }
                                    // The buffer must still be released, or the codec runs out of
                                    // output buffers.
                                    mDecodeMediaCodec.releaseOutputBuffer(index, false); // devolve o buffer ao codec
                                    interfaceAberta = true;
                                    dsp.isRecebimentoVideo(true);
                                }
                            } else {
                                Trace.d(TAG, "Erro não tratado! Cod:" + index);
                            }
                            break;
                    }

                    // fim do stream, informado pelo decode via BUFFER_FLAG_END_OF_STREAM
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Trace.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                }
            } catch (IllegalStateException | ExceptionCodec | NullPointerException ce) {
                Trace.d(TAG, "marca codec para reinicio");
                mDecodeMediaCodec.release(); // libera o decodificador antes de criar outro
                mDecodeMediaCodec = null;
                if (bufferH264.forcaParada) {
                    forcaParada = true;
                }
            } catch (InterruptedException | IndexOutOfBoundsException e) {
                Trace.e(TAG, "Erro", e);
                forcaParada = true;
            }
        }
        // An IllegalStateException from stop or release only clears the reference.
        if (mDecodeMediaCodec != null) {
            try {
                mDecodeMediaCodec.stop();
                mDecodeMediaCodec.release();
            } catch (IllegalStateException ise) {
                mDecodeMediaCodec = null;
            }
        }
        // The buffer thread is stopped only after the decoder has been shut down.
        if (TBuffer.isAlive()) {
            TBuffer.interrupt();
        }
    }

    /**
     * Assumes a start code plus a STAP-A header in bytes 0..3, followed by repeated 2-byte
     * big-endian sizes and units. Example: 00 00 01 18 00 02 AA BB 00 01 CC gives [00 00 01 AA BB]
     * and [00 00 01 CC], ending at indice 11 = length. A truncated size field or an oversized unit
     * ends parsing and returns the units found so far.
     */
    protected ArrayList<byte[]> trataNALType24(byte[] frame) {
        ArrayList<byte[]> lista = new ArrayList<>();

        int indice = 4; // primeiro campo de tamanho após prefixo e cabeçalho STAP-A
        boolean fim = false;
        int tamNAL;
        byte[] novoFrame;
        while (!fim) {
            if (indice + 2 > frame.length) {
                break;
            }
            tamNAL = (frame[indice + 1] & 0xFF) + ((frame[indice] & 0xFF) << 8);

            if (tamNAL > frame.length - indice - 2) // fim dos frames
            {
                break;
            }
            novoFrame = new byte[tamNAL + 3];
            System.arraycopy(frame, (indice + 2), novoFrame, 3, tamNAL);
            novoFrame[0] = 0;
            novoFrame[1] = 0;
            novoFrame[2] = 1;

            lista.add(novoFrame);

            indice = indice + 2 + tamNAL;
            if (indice >= (frame.length)) {
                fim = true;
            }
        }

        return lista;
    }

}
