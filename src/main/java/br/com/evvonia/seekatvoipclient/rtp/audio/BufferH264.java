/*
 * Receives H.264 over RTP on a datagram socket in its own loop and inserts NAL units into a list
 * ordered by RTP timestamp, which a consumer drains through getProximoFrame. run reads one packet
 * per pass, recomputes the frame interval about once a second, and marks the buffer ready once the
 * head frame has waited longer than timeDeBuffer; from then on it drops head frames older than
 * delayMaximo. Single NAL units, FU-A fragments (type 28), STAP-A aggregates (type 24) and SPS/PPS
 * (7 and 8) are handled, with the latest SPS and PPS also kept apart for decoder setup. The frames
 * list is shared by both threads and guarded by its own lock.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

import br.com.evvonia.seekatvoipclient.Trace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public class BufferH264 extends RX {

	protected byte[] bufferPPS;

	protected byte[] bufferSPS;

	/**
	 * Milliseconds per frame, set by calculaFPS; zero until the first window with frames ends.
	 */
	protected long intervaloEntreFrame;

	/**
	 * Count of frames other than SPS and PPS added since the last calculaFPS.
	 */
	protected int fpsTemp;

	protected PacoteRTP rtp;
	protected byte[] dadosRede;
	protected byte[] payload;

	/**
	 * How long the head frame must wait before the buffer counts as ready and the consumer may
	 * take frames.
	 */
	protected long timeDeBuffer = 800; // em millisegundos

	/**
	 * Head frames that have waited longer than this, in milliseconds, are discarded.
	 */
	protected long delayMaximo = 4000;

	protected byte[] bufferRede;

	protected LinkedList<FrameH264> frames;

	/**
	 * Set to true by run once and never reset to false afterwards.
	 */
	protected boolean bufferPronto;

	public BufferH264(QualidadeVideo qualidade, DatagramSocket RTPsocket) {
		super(RTPsocket, "BUFFER_H264");

		try {
			// Larger kernel buffer so bursts of video packets are not lost between reads; a
			// failure is only logged.
			RTPsocket.setReceiveBufferSize(150000);
		} catch (SocketException e) {
			Trace.e(TAG, "Erro", e);
		}

		Trace.d(TAG, "Cria Buffer de RXVideo");
		// Each datagram is read into 1500 bytes; a longer datagram has its excess discarded by
		// DatagramPacket.
		this.bufferRede = new byte[1500];
		this.rcvdp = new DatagramPacket(bufferRede, 1500);
		frames = new LinkedList<FrameH264>();
		this.bufferPronto = false;

		Trace.d(TAG, "Cria Buffer de RXVideo");
	}

	protected void adicionaAoBuffer(FrameH264 frame) {
		synchronized (frames) {
			FrameH264 temp;
			boolean adicionou = false;
			// Scans from the newest end, because most frames arrive in order, and inserts after
			// the last frame with a smaller or equal timestamp. If none is, the frame is older than
			// all and goes to the front.
			for (int i = frames.size() - 1; i >= 0; i--) {
				temp = frames.get(i);
				if (temp.getTime() <= frame.getTime()) {
					frames.add((i + 1), frame);
					adicionou = true;
					break;
				}
			}
			if (!adicionou) {
				frames.addFirst(frame);
			}
			// SPS and PPS are not pictures, so they are kept out of the frame-rate count.
			if (frame.getTipo() != 7 && frame.getTipo() != 8) {
				this.fpsTemp++;
			}
		}
	}

	protected boolean adicionaFrameFragmentado(byte[] b, PacoteRTP rtp) {
		synchronized (frames) {
			// In an FU-A packet the low five bits of the second byte carry the type of the NAL
			// unit being fragmented.
			int tipo = b[1] & 0x1F;
			for (FrameH264 frame : frames) {
				// A fragment joins the frame with the same RTP timestamp and NAL type.
				if (frame.getTime() == rtp.gettimestamp()
						&& frame.getTipo() == tipo) {
					return frame.addPayloadRTP(b, this.rtp.gettimestamp(),
							this.rtp.getsequencenumber());
				}
			}
			if (RXVideo.debugVideo)
				Trace.d(TAG, "PRIMEIRO PACOTE DE FRAME");
			// No matching frame, so this fragment starts a new frame marked incomplete.
			adicionaAoBuffer(new FrameH264(b, this.rtp.gettimestamp(),
					this.rtp.getsequencenumber(), false));
			return false;
		}
	}

	protected void calculaFPS(long intervalo) {
		synchronized (frames) {
			if (this.fpsTemp > 0) {
				// Long division: 25 frames counted over a 1000 ms window gives 40 ms per frame.
				// With no frames the previous interval is kept.
				this.intervaloEntreFrame = intervalo / this.fpsTemp;
				this.fpsTemp = 0;
				Trace.d(TAG, "Novo FPS=" + this.intervaloEntreFrame);
			}
		}
	}

	/**
	 * Retorna Buffer de Picture Parameter Set ou null caso ainda nao tenha
	 * recebido um.
	 * 
	 * @return
	 */
	public byte[] getBufferPPS() {
		return this.bufferPPS;
	}

	public byte[] getBufferSPS() {
		return this.bufferSPS;
	}

	public long getIntervaloEntreFrame() {
		return this.intervaloEntreFrame;
	}

	/**
	 * Retorna o proximo Frame H264, ou null caso nao tenha em buffer.
	 * 
	 * @return
	 * @throws InterruptedException
	 */
	public FrameH264 getProximoFrame() throws InterruptedException {
		// Polls every 10 ms until run marks the buffer ready, with no timeout.
		while (!this.bufferPronto) {
			if (RXVideo.debugBuffer)
				Trace.d(TAG, "Esperando buffer encher...");
			Thread.sleep(10);
		}
		// verifica tempo do frame mais antigo (sob o lock, pois a thread de recepcao altera a lista)
		while (!this.frames.isEmpty() && !verificaSeBufferPronto()) {
			if (RXVideo.debugBuffer)
				Trace.d(TAG, "Esperando buffer ....");
			Thread.sleep(5);
		}
		FrameH264 frame;

		synchronized (frames) {
			if (RXVideo.debugBuffer)
				Trace.d(TAG, "GET PROXIMO FRAME:");
			try {
				frame = this.frames.removeFirst();
				if (RXVideo.debugBuffer)
					Trace.d(TAG, "GET PROXIMO FRAME: RETORNA FRAME TIPO="
							+ frame.getTipo());
				// An incomplete frame has already been removed, so it is discarded and the caller
				// gets null.
				if (!frame.isCompleto()) {
					if (RXVideo.debugBuffer)
						Trace.d(TAG,
								"GET PROXIMO FRAME: FRAME ESTA INCOMPLETO RETORNA FRAME NULL");
					return null;
				}
			} catch (NoSuchElementException e) {
				if (RXVideo.debugBuffer)
					Trace.d(TAG,
							"GET PROXIMO FRAME: ERRO AO BUSCAR PROXIMO ELEMENTO");
				return null;
			}
			// Remembers the last frame handed out.
			this.ultimoFrame = frame;
			if (RXVideo.debugBuffer)
				Trace.d(TAG, "GET PROXIMO FRAME: GET PROXIMO FRAME TIME:"
						+ this.ultimoFrame.getTime() + " TIPO:"
						+ this.ultimoFrame.getTipo());

			return frame;
		}
	}

	FrameH264 ultimoFrame;

	/**
	 * Logs the bytes as lowercase hex pairs.
	 */
	protected void imprimeArray(byte[] nal, String id) {
		Formatter formatter = new Formatter();
		for (byte b : nal) {
			formatter.format("%02x", b);
		}
		Trace.d(TAG, "[IMPRIME]" + id + " - " + formatter.toString());
	}

	protected void imprimeLista() {
		String str = "";
		for (FrameH264 frame : this.frames) {
			str += "\nTime:" + frame.getTime() + " tipo:" + frame.getTipo();
		}
		if (RXVideo.debugVideo)
			Trace.d("LISTA_FRAMES", str);
	}

	@Override
	public void interrupt() {
		this.forcaParada = true;
	}

	protected boolean lePacoteRede() throws IOException {

		// crida o objeto DatagramPacket para a recepcao do pacote UDP
		// pelo socket RTP
		if (this.RTPsocket == null && RXVideo.debugRede) {
			Trace.d(TAG + "LE_PACOTE", "RTP IS NULLLLLLLLL");
		}
		if(RXVideo.debugRede)Trace.d(TAG + "LE_PACOTE",
				"Le dados da rede Buffer: "
						+ this.RTPsocket.getReceiveBufferSize());

		// A new array per packet keeps dadosRede, which is the packet's backing array, from being
		// overwritten by the next read.
		bufferRede = new byte[1500];
		rcvdp = new DatagramPacket(bufferRede, 1500);
		RTPsocket.receive(rcvdp);

		// Se alguma coisa chegou
		if (rcvdp.getLength() > 0) {
			dadosRede = rcvdp.getData();

			// cria um Pacote RTP para poder
			rtp = new PacoteRTP(dadosRede, rcvdp.getOffset(), rcvdp.getLength());

			int type = 0;

			// extrai carga do pacote RTP
			payload = new byte[rtp.getpayload_length()];
			rtp.getpayload(payload);

			if (RXVideo.debugRede)
				Trace.d(TAG + "LE_PACOTE", "Leu " + payload.length + " bytes");

			// An RTP packet with no payload is ignored.
			if (payload.length == 0) {
				return false;
			}
			// Low five bits of the first payload byte are the NAL unit type.
			type = payload[0] & 0x1f;
			if (RXVideo.debugRede)
				Trace.d(TAG + "LE_PACOTE", "TIPO: " + type + " Seq: "
						+ rtp.getsequencenumber() + " Time: " + rtp.gettimestamp());
			if (type == 28) {
				// pacote fragmentado
				if (payload.length < 2) {
					return false;
				}
				int subtype = payload[1] & 0x1f;
				if (RXVideo.debugRede)
					Trace.d(TAG + "LE_PACOTE", "Recebeu tipo " + subtype
							+ "fragmentado");
				if (subtype == 7) {
					imprimeArray(payload, "");
				}
				// run ignores this return value; the fragment is stored either way.
				return adicionaFrameFragmentado(payload, rtp);
			} else if (type == 7) {
				if (RXVideo.debugRede)
					Trace.d(TAG + "LE_PACOTE", "Recebeu tipo 7 SPS");
				this.bufferSPS = FrameH264.trataBuffer(payload);
				adicionaAoBuffer(new FrameH264(payload, rtp.gettimestamp(), rtp
						.getsequencenumber(), true));
			} else if (type == 8) {
				if (RXVideo.debugRede)
					Trace.d(TAG + "LE_PACOTE", "Recebeu tipo 8 PPS");
				this.bufferPPS = FrameH264.trataBuffer(payload);
				adicionaAoBuffer(new FrameH264(payload, rtp.gettimestamp(), rtp
						.getsequencenumber(), true));
			} else if (type == 24) {
				// The first aggregated unit is taken as SPS and the second as PPS; fewer than two
				// units drops the packet. Both frames are added with the whole payload and the
				// same timestamp.
				ArrayList<byte[]> lista = trataNALType24(payload);
				if (lista.size() <= 1) {
					return false;
				}
				this.bufferSPS = lista.get(0);
				adicionaAoBuffer(new FrameH264(payload, rtp.gettimestamp(), rtp
						.getsequencenumber(), true));
				
				this.bufferPPS = lista.get(1);
				adicionaAoBuffer(new FrameH264(payload, rtp.gettimestamp(), rtp
						.getsequencenumber(), true));
			} else {

				if (RXVideo.debugRede) {
					Trace.d(TAG + "LE_PACOTE", "Recebeu tipo " + type);
					Trace.d(TAG + "LE_PACOTE", "Não é Pacote fragmentado");
				}

				// Any other type is one whole NAL unit, so the frame is stored as complete.
				adicionaAoBuffer(new FrameH264(payload, rtp.gettimestamp(), rtp
						.getsequencenumber(), true));
				return true;
			}
		}
		return false;
	}

	@Override
	public void run() {

		this.forcaParada = false;
		if(RXVideo.debugVideo)Trace.d(TAG, "Inicia Execucao do Buffer");
		// Start of the current frame-rate window.
		long timeInicio = System.currentTimeMillis();
		// Thread que faz com que o objeto nao termine:
		while (!Thread.interrupted() && !this.forcaParada) {
			try {
				lePacoteRede();

				// Once at least 1000 ms have passed, the elapsed time (say 1003 ms) is divided by
				// the frames counted and a new window starts.
				if (System.currentTimeMillis() - timeInicio >= 1000) {
					calculaFPS(System.currentTimeMillis() - timeInicio);
					timeInicio = System.currentTimeMillis();
				}
				// Before readiness only the head age is checked; afterwards the head is trimmed to
				// delayMaximo.
				if (!this.bufferPronto) {
					this.bufferPronto = verificaSeBufferPronto();
				} else {
					verificaTempoDeBuffer();
				}
			} catch (SocketException e) {
				this.forcaParada = true;
				Trace.e(TAG, "Erro", e);

			} catch (IOException e) {
				Trace.e(TAG, "Erro", e);

			}
		}
		if(RXVideo.debugVideo)Trace.d(TAG, "Terminou Execucao");
		return;
	}

	/**
	 * Splits a STAP-A payload into its NAL units, each returned with a three-byte 00 00 01 start
	 * code in front.
	 */
	protected ArrayList<byte[]> trataNALType24(byte[] stap) {
		int tamanho, indicePayload;
		boolean terminou = false;
		ArrayList<byte[]> temp = new ArrayList<byte[]>();
		byte[] novoBuffer;
		// Begins at offset 1, after the STAP-A header byte. Each unit is a 2-byte big-endian
		// length then its bytes; bytes 0x01 0x0A give 266.
		indicePayload = 1;
		while (!terminou) {
			// Fewer than two bytes left for a length field ends parsing with the units found so
			// far.
			if (indicePayload + 2 > stap.length) {
				return temp;
			}
			tamanho = (stap[indicePayload + 1] & 0xFF)
					+ ((stap[indicePayload] & 0xFF) << 8);

			// A unit whose declared length runs past the payload is not copied; parsing stops
			// there.
			if (tamanho > stap.length - indicePayload - 2) {
				return temp;
			}
			// Three extra bytes for the start code: a 266-byte unit gives a 269-byte buffer.
			novoBuffer = new byte[tamanho + 3];

			System.arraycopy(stap, indicePayload + 2, novoBuffer, 3,
					tamanho);

			novoBuffer[0] = 0;
			novoBuffer[1] = 0;
			novoBuffer[2] = 1;

			temp.add(novoBuffer);

			// Skips the two length bytes and the unit to reach the next length field.
			indicePayload += tamanho + 2;

			if (indicePayload >= stap.length) {
				terminou = true;
			}
		}

		return temp;
	}


	/**
	 * Ready when the head frame's creation time plus timeDeBuffer is before now: created at t, it
	 * becomes ready after t + 800 ms.
	 */
	protected boolean verificaSeBufferPronto() {
		synchronized (frames) {
			if (this.frames.size() > 0
					&& this.frames.get(0).getTimeCriacao() + this.timeDeBuffer < System
							.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}


	/**
	 * The head is the frame with the lowest RTP timestamp, and frames are removed from it while
	 * its age exceeds delayMaximo.
	 */
	protected void verificaTempoDeBuffer() {
		synchronized (this.frames) {
			if (this.frames.size() > 0) {
				long tempoBuffer = System.currentTimeMillis()
						- this.frames.get(0).getTimeCriacao();
				Trace.d(TAG, "Tempo de Buffer=" + tempoBuffer);
				// Tempo de delay maximo para nao ficar buffer muito grande!!
				while (tempoBuffer > this.delayMaximo) {
					this.frames.removeFirst();
					// An emptied list counts as age zero, which ends the loop instead of reading a
					// missing head.
					tempoBuffer = this.frames.isEmpty() ? 0 : System.currentTimeMillis()
							- this.frames.get(0).getTimeCriacao();
				}
				Trace.d(TAG, "Tempo de Buffer=" + tempoBuffer);
			} else {
				Trace.d(TAG, "Tempo de Buffer=" + 0);
			}

		}
	}

}
