package br.com.evvonia.seekatvoipclient.rtp.audio;

import java.util.Arrays;

/**
 * RTP packet with the fixed 12-byte header and no CSRC list or extension. One constructor builds
 * an outgoing packet and the other parses a received datagram.
 */
public class PacoteRTP {

    public int version; // numero da versao

    public int padding;
    public int extension;
    public int cc;
    public int marker;
    public int payloadType;

    public Integer sequenceNumber;// (Integer) calculado internamente
    /**
     * Shared by every instance and never synchronized, so packets built on different threads can
     * get the same sequence number.
     */
    public static Integer ultimoSequenceNumber;


    public long timeStamp;
    public int ssrc;// (int)
    public int csrc;// (int)

    public byte[] header;

    static int HEADER_SIZE = 12;

    // informaçoes de tamanhro RTP
    public int payload_size;
    public byte[] payload;

    /**
     * Cria um pacote RTP para envio.
     *
     * @param payloadtype
     *            tipo do payload do pacote (como G711)
     * @param Time
     *            marca de tempo do pacote
     * @param data
     *            dados(conteudo) do pacote, como um frame de audio G711
     * @param data_length
     *            tamanho do payload
     * @param controlaSeq
     *            se verdadeiro, incrementa o numero de sequencia global antes de usa-lo
     */
    public PacoteRTP(int payloadtype, long Time, byte[] data, int data_length,boolean controlaSeq) {

        // The first packet built starts the shared counter at 0. With controlaSeq true its number
        // is 1.
        if (ultimoSequenceNumber ==null) {
            ultimoSequenceNumber=0;
        }

        if (controlaSeq) {
            ultimoSequenceNumber++;
        }

        // The 16-bit header field keeps only the low bits. For example, 65536 is written as
        // 0x0000.
        sequenceNumber=ultimoSequenceNumber;

        version = 2; // Versao do Protocolo : RFC 3550/2
        padding = 0; // Sem Padding
        extension = 0; // Sem extensao
        cc = 0; // TODO: Revisar (Contributor CSRC -  Indica o numero de contribuintes
        marker = 0; // TODO : no caso de video pode indicar ultimo sequenciamento
        ssrc = 1337; // TODO: Revisar - Identifica Origem (valor fixo)

        timeStamp = Time; // Marca de Tempo associada ao pacote
        payloadType = payloadtype;

        // cria o cabecalho RTP
        header = new byte[HEADER_SIZE];

        // pega o conteudo de cada parte do cabecalho RTP (bytes)
        // primeiro byte
        header[0] = (byte) ((version << 6) | (padding << 5) | (extension << 4) | cc);
        // segundo byte
        header[1] = (byte) ((marker << 7) | (payloadtype & 0xFF));
        // terceiro byte
        header[2] = (byte) (sequenceNumber >> 8);
        // quarto byte
        header[3] = (byte) (sequenceNumber&0xFF);
        // 5o a 8o byte
        header[4] = (byte) (timeStamp >> 24);
        header[5] = (byte) (timeStamp >> 16);
        header[6] = (byte) (timeStamp >> 8);
        header[7] = (byte) (timeStamp & 0xFF);

        // 9o ao 12o
        header[8] = (byte) (ssrc >> 24);
        header[9] = (byte) (ssrc >> 16);
        header[10] = (byte) (ssrc >> 8);
        header[11] = (byte) (ssrc & 0xFF);

        // preenche os dados (payload) do pacote

        payload_size = data_length;
        payload = new byte[data_length];
        // copyOf replaces the array allocated on the line above. If data_length is larger than
        // data, the extra bytes are zero.
        payload = Arrays.copyOf(data,data_length);

    }

    /**
     * Writes the current number into the header and then increments it, so the header stays one
     * behind the field.
     */
    public void atualizaSeq() {
        header[2] = (byte) (sequenceNumber >> 8);
        header[3] = (byte) (sequenceNumber&0xFF);
        sequenceNumber++;

    }

    /**
     * Only the header bytes change. The timeStamp field keeps its old value.
     */
    public void setTimes(long tempo) {
        header[4] = (byte) (tempo >> 24);
        header[5] = (byte) (tempo >> 16);
        header[6] = (byte) (tempo >> 8);
        header[7] = (byte) (tempo & 0xFF);

    }

    public PacoteRTP(byte[] packet, int packet_offset, int packet_size) {
        version = 2; // Versao do Protocolo : RFC 3550/2
        padding = 0; // Sem Padding
        extension = 0; // Sem extensao
        cc = 0; // TODO: Revisar (Contributor CSRC -  Indica o numero de contribuintes
        marker = 0; // TODO : no caso de video pode indicar ultimo sequenciamento
        ssrc = 1337; // TODO: Revisar - Identifica Origem (valor fixo)


        //verificacao de consistencia
        //so processa se o pacote tem ao menos o tamanho do cabecalho
        if (packet_size >= HEADER_SIZE) {
            //pega os campos de HEADER do pacote recebido
            header = new byte[HEADER_SIZE];
            // The header starts at packet_offset in the received array.
            for (int i = packet_offset; i < HEADER_SIZE + packet_offset; i++) {
                header[i - packet_offset] = packet[i];
            }


            //e o resto é carga util
            payload_size = packet_size - HEADER_SIZE;
            payload = new byte[payload_size];

            // Copies the packet_size - 12 bytes after the header; with offset 0, bytes 12 to
            // packet_size-1.
            for (int i = packet_offset + HEADER_SIZE; i < (packet_size + packet_offset); i++) {
                payload[i - HEADER_SIZE - packet_offset] = packet[i];

            }

            //extrai o campo de VERSAO do cabecalho
            version = ((header[0] & 0xFF) >>> 6);

            //pega o payload_type
            payloadType = (header[1] & 0x7F);

            //pega o sequence number
            sequenceNumber = (header[3] & 0xFF) + ((header[2] & 0xFF) << 8);

            //pega o TimeStamp
            timeStamp = (header[7] & 0xFF) + ((header[6] & 0xFF) << 8) + ((header[5] & 0xFF) << 16) + ((long) (header[4] & 0xFF) << 24);

        }
    }

    /**
     * Bytes are not masked with 0xFF, so a negative byte sign-extends and overwrites the higher
     * bits.
     */
    protected int convertByteToInt(byte[] array) {
        int value = 0;
        for (int i = 0; i < array.length; i++) {
            value = (value << 8) | array[i];
        }
        return value;
    }

    // retorna o tamanho do pacote com cabecalho e dados
    public int getlength() {
        return (payload_size + HEADER_SIZE);
    }

    // retorna o pacote completo
    public int getpacket(byte[] packet) {
        // antes do cabecalho
        for (int i = 0; i < HEADER_SIZE; i++)
            packet[i] = header[i];

        // em seguida a carga util
        for (int i = 0; i < payload_size; i++)
            packet[i + HEADER_SIZE] = payload[i];

        // retorna o tamanho total do pacote
        return (payload_size + HEADER_SIZE);
    }

    // retorna toda a carga util (payload) do pacote
    public int getpayload(byte[] data) {

        for (int i = 0; i < payload_size; i++)
            data[i] = payload[i];

        return (payload_size);
    }

    // retorna o tamanho da carga util (payload)
    public int getpayload_length() {
        return (payload_size);
    }

    // retorna o tipo de codificacao (conforme padroes rtp) da carga util
    public int getpayloadtype() {
        return (payloadType);
    }

    // retorna o numero de sequencia do pacote
    public int getsequencenumber() {
        return (sequenceNumber);
    }

    // retorna o timestamp deste pacote
    public long gettimestamp() {
        return (timeStamp);
    }

    // retorna um resumo do header do pacote
    public String getPrintheader() {
        return ("[RTP-Header]\n" + "Version: " + version + "\n" + "Padding: " + padding + "\n" + "Extension: "
                + extension + "\n" + "CC: " + cc + "\n" + "Marker: " + marker + "\n" + "PayloadType: " + payloadType
                + "\n" + "SequenceNumber: " + sequenceNumber + "\n" + "TimeStamp: " + timeStamp + "\n");
    }

    // imprime o header na consola
    public void printheader() {
        System.out.print("[RTP-Header] ");
        System.out.println("Version: " + version + ", " + "Padding: " + padding + ", " + "Extension: "
                + extension + ", " + "CC: " + cc + ", " + "Marker: " + marker + ", " + "PayloadType: " + payloadType
                + ", " + "SequenceNumber: " + sequenceNumber + ", " + "TimeStamp: " + timeStamp);

    }

    /**
     * Returns a new array holding the header followed by the payload.
     */
    public byte[] getBytes() {
        byte[] packet = new byte[HEADER_SIZE + payload_size];

        for (int i = 0; i < HEADER_SIZE; i++) {
            packet[i] = header[i];
        }
        for (int i = 0; i < payload_size; i++) {
            packet[HEADER_SIZE + i] = payload[i];

        }
        return packet;
    }
}
