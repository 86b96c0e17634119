/*
 * Holds the state of one SIP call: the two parties, an audio and a video media flow, the Call-ID,
 * the current dialog and transactions, a BilheteChamada with timestamps and call type, the
 * STUN-derived NAT address and four video flags. An incoming call is built from the request's From
 * and To headers, with ready media flows, and starts in INICIANDO. An outgoing call gets prepared
 * contacts, only local media ports and a state chosen by the caller. Setting a transaction also
 * replaces the dialog with that transaction's dialog. setChamadaEmAndamento moves the state to
 * CONVERSACAO or FINALIZADA and stamps the answer or hang-up time.
 */
package br.com.evvonia.seekatvoipclient.voip.chamadas;

import android.javax.sip.ClientTransaction;
import android.javax.sip.header.ToHeader;
import android.javax.sip.header.CallIdHeader;
import android.javax.sip.header.FromHeader;
import android.javax.sip.Dialog;
import android.javax.sip.RequestEvent;
import android.javax.sip.ServerTransaction;
import android.javax.sip.Transaction;

import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.rtp.audio.Codec;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.voip.GatewaySip.ESTADO_CHAMADA;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface.MessageAttributeType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Chamada {
	protected ContatoChamada cLocal;
	protected ContatoChamada cRemoto;
	protected FluxoMedia mediaAudio;
	protected FluxoMedia mediaVideo;
	/**
	 * Call-ID header of the call. setId can replace it after construction.
	 */
	protected CallIdHeader id;
	/**
	 * Follows the most recent non-null transaction given to a setter or constructor. It stays null
	 * until a transaction supplies one.
	 */
	protected Dialog dialogo;
	protected ESTADO_CHAMADA estadoChamada;
	/**
	 * Keeps the start, answer and hang-up timestamps, the owner account and the call type. The
	 * duration, owner and time getters below all delegate to it.
	 */
	BilheteChamada bilhete;
	/**
	 * Log tag. The incoming-call constructor also passes it into both ContatoChamada objects it
	 * creates.
	 */
	protected String TAG = "CHAMADA";
	protected ClientTransaction transacaoCliente;
	protected ServerTransaction transacaoServidor;
	/**
	 * ipNat and portaNat are written only by consultaStun. Until a STUN reply has been parsed they
	 * are null and 0.
	 */
	protected String ipNat;
	protected int portaNat;
	/**
	 * The first two flags describe the local side sending and receiving video. The destino pair
	 * describes the remote side.
	 */
	protected boolean enviandoVideo;
	protected boolean recebendoVideo;
	protected boolean destinoRecebendoVideo;
	protected boolean destinoEnviandoVideo;
	protected RequestEvent requestEvent;
	/**
	 * False by default. setChamadaEmAndamento toggles it and drives the state change that goes
	 * with it.
	 */
	protected boolean chamadaEmAndamento;

	/**
	 * Incoming call: the From header is the remote party and the To header is the local one. Both
	 * headers and their addresses must be non-null because ContatoChamada reads them. The media
	 * flows are stored as given.
	 */
	protected Chamada(FromHeader contatoRemoto, ToHeader contatoLocal, int tipoChamada,
			FluxoMedia mediaAudio, FluxoMedia mediaVideo, CallIdHeader id,
			ESTADO_CHAMADA estadoChamada, ServerTransaction transacaoServidor,
			Conta contaLocal) {
		this.mediaAudio = mediaAudio;
		this.mediaVideo = mediaVideo;
		this.id = id;
		this.estadoChamada = estadoChamada;
		// The start time is taken at construction, not when the call is answered.
		this.bilhete = new BilheteChamada(System.currentTimeMillis(),
				contaLocal, tipoChamada);
		this.cLocal = new ContatoChamada(contatoLocal.getTag(),
				contatoLocal.getAddress(), TAG);
		this.cRemoto = new ContatoChamada(contatoRemoto.getTag(),
				contatoRemoto.getAddress(), TAG);
		this.transacaoServidor = transacaoServidor;
		// Without a server transaction the dialog stays null until a setter provides one.
		if (transacaoServidor != null) {
			this.dialogo = transacaoServidor.getDialog();
		}
		// An incoming call starts with recebendoVideo true and the other three flags false. The
		// outgoing constructor leaves all four at Java's default of false.
		this.enviandoVideo = false;
		this.recebendoVideo = true;
		this.destinoRecebendoVideo = false;
		this.destinoEnviandoVideo = false;
	}

	/**
	 * Outgoing call: the contacts are stored as given, and each media flow knows only its local
	 * port.
	 */
	protected Chamada(ContatoChamada contatoLocal,
			ContatoChamada contatoRemoto, int tipoChamada, int portaMediaAudio,
			int portaMediaVideo, CallIdHeader id,
			ESTADO_CHAMADA estadoChamada, ClientTransaction transacaoCliente,
			Conta contaLocal) {
		// -1 marks the destination port as unknown, with null IP and codec, until
		// mudaDestinoDeAudio or mudaDestinoDeVideo fills them from the remote side.
		this.mediaAudio = new FluxoMedia(portaMediaAudio, -1, null, null, null);
		this.mediaVideo = new FluxoMedia(portaMediaVideo, -1, null, null, null);
		this.id = id;
		this.estadoChamada = estadoChamada;
		this.bilhete = new BilheteChamada(System.currentTimeMillis(),
				contaLocal, tipoChamada);
		this.cRemoto = contatoRemoto;
		this.cLocal = contatoLocal;
		this.transacaoCliente = transacaoCliente;
		if (transacaoCliente != null) {
			this.dialogo = transacaoCliente.getDialog();
		}
	}

	/**
	 * Always creates the call in state INICIANDO, whatever the transaction's state.
	 */
	public static Chamada criaNovaChamadaEntrante(FromHeader contatoRemoto,
			ToHeader contatoLocal, int tipoChamada, FluxoMedia mediaAudio,
			FluxoMedia mediaVideo, CallIdHeader id, ServerTransaction transacaoServidor,
			Conta contaLocal) {
		return new Chamada(contatoRemoto, contatoLocal, tipoChamada,
				mediaAudio, mediaVideo, id, ESTADO_CHAMADA.INICIANDO,
				transacaoServidor, contaLocal);
	}

	/**
	 * Unlike the incoming factory, the caller chooses the initial state here.
	 */
	public static Chamada criaNovaChamadaSainte(ContatoChamada cLocal,
			ContatoChamada cRemoto, int tipoChamada, int portaMediaAudio,
			int portaMediaVideo, CallIdHeader id,
			ESTADO_CHAMADA estadoChamada, ClientTransaction transacaoCliente,
			Conta contaLocal) {
		return new Chamada(cLocal, cRemoto, tipoChamada, portaMediaAudio,
				portaMediaVideo, id, estadoChamada, transacaoCliente,
				contaLocal);
	}

	/**
	 * Formats the dialog's id, Call-ID, both sequence numbers and state into one trace entry. The
	 * argument must be non-null.
	 */
	private void printDialogo(Dialog dialogoAImprimir) {
		String sDialog = "";
		sDialog += "---------------------------------------------\n";
		sDialog += "ID         : " + dialogoAImprimir.getDialogId() + "\n";
		sDialog += "CallID     : " + dialogoAImprimir.getCallId() + "\n";
		sDialog += "Seq Local  : " + dialogoAImprimir.getLocalSeqNumber() + "\n";
		sDialog += "Seq Remoto : " + dialogoAImprimir.getRemoteSeqNumber() + "\n";
		sDialog += "STATE      : " + dialogoAImprimir.getState() + "\n";
		sDialog += "---------------------------------------------\n";

		Trace.v(TAG, sDialog);
	}

	/**
	 * Expects the transaction to have a dialog, because the dialog id line dereferences
	 * getDialog().
	 */
	private void printTransaction(Transaction transacao) {
		String sDialog = "";
		sDialog += "---------------------------------------------\n";
		sDialog += "TEMPO_RETRANSMISSAO         : "
				+ transacao.getRetransmitTimer() + "\n";
		sDialog += "BRANCH                      : "
				+ transacao.getBranchId() + "\n";
		sDialog += "STATE                       : " + transacao.getState()
				+ "\n";
		sDialog += "DIALOG_ID                   : "
				+ transacao.getDialog().getDialogId() + "\n";
		sDialog += "---------------------------------------------\n";

		Trace.v(TAG, sDialog);
	}

	/**
	 * Matches the id against the local party first and then the remote one. If both have the same
	 * id, only the local one is updated. An unknown id is ignored. idContato must be non-null
	 * because equals is called on it.
	 */
	public void atualizaContato(String idContato, String tag,
			android.javax.sip.address.Address urlP) {
		Trace.v(TAG, "atualizaContato id=" + idContato + " tag=" + tag
				+ " url=" + urlP);
		ContatoChamada contatoASerAtualizado = null;
		if (idContato.equals(this.cLocal.getId())) {
			contatoASerAtualizado = cLocal;
		} else if (idContato.equals(this.cRemoto.getId())) {
			contatoASerAtualizado = cRemoto;
		} else {
			return;
		}
		// ContatoChamada only applies tag and url when the id matches, which this method already
		// checked.
		contatoASerAtualizado.atualizaContato(idContato, tag, urlP);
	}

	/**
	 * Sends a STUN Binding Request to a public server on port 3478 and stores the mapped address
	 * in ipNat, and the local RTP audio port in portaNat (the mapped port is the throwaway
	 * socket's, not the RTP socket's). Any failure is only logged, so both keep their previous
	 * values, which are null and 0 if never set.
	 */
	public void consultaStun() {
		de.javawi.jstun.header.MessageHeader stunMess = new de.javawi.jstun.header.MessageHeader(
				de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType.BindingRequest);
		byte[] btStunMsg;
		DatagramSocket ds = null;
		try {

			stunMess.addMessageAttribute(new de.javawi.jstun.attribute.ChangeRequest());

			btStunMsg = stunMess.getBytes();

			ds = new DatagramSocket();
			ds.setReuseAddress(true);
			ds.setSoTimeout(5000);
			DatagramPacket dp = new DatagramPacket(btStunMsg, btStunMsg.length,
					InetAddress.getByName("stun.voipstunt.com"), 3478);
			ds.send(dp);

			// A reply longer than 500 bytes is cut to the buffer size by DatagramPacket.
			byte[] b2 = new byte[500];
			DatagramPacket dp2 = new DatagramPacket(b2, b2.length);
			// This gives up after 5 s without a reply.
			ds.receive(dp2);

			de.javawi.jstun.header.MessageHeader resposta = new de.javawi.jstun.header.MessageHeader(
					de.javawi.jstun.header.MessageHeaderInterface.MessageHeaderType.BindingResponse);

			byte[] resp = dp2.getData();
			String textoResposta = resp.toString();
			Trace.d("STUN", textoResposta + " size:" + dp2.getLength());
			resposta.parseAttributes(resp);
			MappedAddress address = (MappedAddress) resposta
					.getMessageAttribute(MessageAttributeType.MappedAddress);
			ipNat = address.getAddress().toString();
			// portaNat is set only after a mapped address was parsed, so both fields change
			// together or not at all.
			portaNat = getPortaRTPAudioLocal();

		} catch (Exception ex) {
			Trace.e(TAG, "Exception ao acessar Stun", ex);
		} finally {
			// Closing in finally releases the socket on success, timeout or any other failure.
			if (ds != null) ds.close();
		}
	}

	/**
	 * Returns null until a codec has been set, as for an outgoing call before mudaDestinoDeAudio.
	 * Any other Codec subtype in the flow would throw ClassCastException.
	 */
	public CodecAudio getCodecAudio() {
		return (CodecAudio) mediaAudio.getCodec();
	}

	public CodecVideo getCodecVideo() {
		return (CodecVideo) mediaVideo.getCodec();
	}

	/**
	 * Traces the contact and, when a dialog exists, the dialog's view of the local party and tag.
	 * It returns the stored object itself, so changes to it affect this call.
	 */
	public ContatoChamada getContatoLocal() {
		Trace.v(TAG, "getContatoLocal");
		String texto = "";
		texto += "---------------------------------------------\n";
		texto += "ID         : " + cLocal.getId() + "\n";
		texto += "DisplayNome: " + cLocal.getDisplayNome() + "\n";
		texto += "Nome       : " + cLocal.getNome() + "\n";
		texto += "TAG        : " + cLocal.getTag() + "\n";
		texto += "URL        : " + cLocal.getUrl() + "\n";
		texto += "---------------------------------------------\n";
		if (this.dialogo != null) {
			texto += "ID         : "
					+ this.dialogo.getLocalParty() + "\n";
			texto += "TAG        : "
					+ this.dialogo.getLocalTag() + "\n";
			texto += "---------------------------------------------\n";
		}

		Trace.v(TAG, texto);
		return cLocal;
	}

	/**
	 * Same as getContatoLocal for the remote side, and it also traces the dialog's remote target.
	 */
	public ContatoChamada getContatoRemoto() {
		Trace.v(TAG, "getContatoRemoto");
		String texto = "";
		texto += "---------------------------------------------\n";
		texto += "ID         : " + cRemoto.getId() + "\n";
		texto += "DisplayNome: " + cRemoto.getDisplayNome() + "\n";
		texto += "Nome       : " + cRemoto.getNome() + "\n";
		texto += "TAG        : " + cRemoto.getTag() + "\n";
		texto += "URL        : " + cRemoto.getUrl() + "\n";
		texto += "---------------------------------------------\n";
		if (this.dialogo != null) {
			texto += "ID         : "
					+ this.dialogo.getRemoteParty() + "\n";
			texto += "TAG        : "
					+ this.dialogo.getRemoteTag() + "\n";
			texto += "URL        : " + this.dialogo.getRemoteTarget()
					+ "\n";
			texto += "---------------------------------------------\n";
		}

		Trace.v(TAG, texto);
		return cRemoto;
	}

	/**
	 * May return null, as in an outgoing call created without a transaction.
	 */
	public Dialog getDialogo() {
		Trace.v(TAG, "Get Dialogo de Chamada");
		if (dialogo == null) {
			Trace.v(TAG, "Dialogo da Chamada é null");
		} else {
			printDialogo(dialogo);
		}
		return dialogo;
	}

	public Conta getDonoChamada() {
		return bilhete.getDonoChamada();
	}

	public long getDuracao() {
		return bilhete.getDuracao();
	}

	public ESTADO_CHAMADA getEstadoChamada() {
		return estadoChamada;
	}

	public CallIdHeader getId() {
		return id;
	}

	public long getInicioChamada() {
		return bilhete.getInicioChamada();
	}

	/**
	 * Null for an outgoing call until mudaDestinoDeAudio has run.
	 */
	public InetAddress getIpDestinoAudio() {
		return mediaAudio.getIpDestino();
	}

	public InetAddress getIpDestinoVideo() {
		return mediaVideo.getIpDestino();
	}

	/**
	 * Null until a successful consultaStun.
	 */
	public String getIpNat() {
		return ipNat;
	}

	public int getPortaNat() {
		return portaNat;
	}

	/**
	 * -1 for an outgoing call until the remote port is known.
	 */
	public int getPortaRTPAudioDestino() {
		return mediaAudio.getPortaDestino();
	}

	public int getPortaRTPAudioLocal() {
		return mediaAudio.getPortaOrigem();
	}

	public int getPortaRTPVideoDestino() {
		return mediaVideo.getPortaDestino();
	}

	public int getPortaRTPVideoLocal() {
		return mediaVideo.getPortaOrigem();
	}

	public long getTempAtendimento() {
		return bilhete.getTempAtendimento();
	}

	public int getTipoChamada() {
		return bilhete.getTipoChamada();
	}

	/**
	 * Traces the transaction's timers, branch, state and dialog id. For an incoming call it is
	 * null unless setTransacaoCliente was called.
	 */
	public ClientTransaction getTransacaoCliente() {
		Trace.v(TAG, "Get Transacao Cliente");
		if (transacaoCliente == null) {
			Trace.v(TAG, "Transacao Cliente é null");
		} else {
			printTransaction(transacaoCliente);

		}
		return transacaoCliente;
	}

	public ServerTransaction getTransacaoServidor() {
		Trace.v(TAG, "Get Transacao Servidor");
		if (transacaoServidor == null) {
			Trace.v(TAG, "Transacao Servidor é null");
		} else {
			printTransaction(transacaoServidor);

		}
		return transacaoServidor;
	}

	public boolean isChamadaEmAndamento() {
		return chamadaEmAndamento;
	}

	public boolean isDestinoEnviandoVideo() {
		return destinoEnviandoVideo;
	}

	public boolean isDestinoRecebendoVideo() {
		return destinoRecebendoVideo;
	}

	public boolean isEnviandoVideo() {
		return enviandoVideo;
	}

	public boolean isRecebendoVideo() {
		return recebendoVideo;
	}

	/**
	 * Applies the remote media in order: port, then IP, then codec. If ipDestino cannot be
	 * resolved, UnknownHostException is thrown after the port has already changed, leaving the IP
	 * and codec as before.
	 */
	public void mudaDestinoDeAudio(int portaRTP, String ipDestino, int codecId)
			throws UnknownHostException {
		Trace.v(TAG, "Chamada - mudaDestinoDeAudio:" + portaRTP);
		mediaAudio.setPortaDestino(portaRTP);
		mediaAudio.setIpDestino(InetAddress.getByName(ipDestino));
		// The codec is rebuilt from its numeric id through Codec.criaCodec each time.
		mediaAudio.setCodec(Codec.criaCodec(codecId));
	}

	/**
	 * Same order and partial-update behaviour as mudaDestinoDeAudio, applied to the video flow.
	 */
	public void mudaDestinoDeVideo(int portaRTP, String ipDestino, int codecId)
			throws UnknownHostException {
		Trace.v(TAG, "Chamada - mudaDestinoDeVideo:" + portaRTP);
		mediaVideo.setPortaDestino(portaRTP);
		mediaVideo.setIpDestino(InetAddress.getByName(ipDestino));
		mediaVideo.setCodec(Codec.criaCodec(codecId));
	}

	/**
	 * true stamps the answer time and sets CONVERSACAO. false stamps the hang-up time and sets
	 * FINALIZADA. Calling true twice overwrites the earlier answer time, so the call's duration
	 * data changes with it.
	 */
	public void setChamadaEmAndamento(boolean chamadaEmAndamento) {
		this.chamadaEmAndamento = chamadaEmAndamento;

		// att estado da chamada
		ESTADO_CHAMADA estado;
		if (!chamadaEmAndamento) {
			// -------------------------------------------------------
			// Marca a chamada nessa condicao como Finalizada
			// -------------------------------------------------------
			Trace.v(TAG, "Marca a chamada como finalizada");
			Trace.v(TAG, "Atualiza o temp de desligamento da chamada");
			// Recorded in the bilhete so the call record has an end time.
			bilhete.setTempDesligamento(System.currentTimeMillis());
			estado = ESTADO_CHAMADA.FINALIZADA;

		} else {
			// -------------------------------------------------------
			// Marca a chamada nessa condicao como Iniciada
			// -------------------------------------------------------
			Trace.v(TAG, "Marca a chamada como iniciada");
			Trace.v(TAG, "Atualiza o temp de atendimento da chamada");
			setTempAtendimento();
			estado = ESTADO_CHAMADA.CONVERSACAO;
		}
		this.setEstadoChamada(estado);

	}

	public void setDestinoEnviandoVideo(boolean destinoEnviandoVideo) {
		this.destinoEnviandoVideo = destinoEnviandoVideo;
	}

	public void setDestinoRecebendoVideo(boolean destinoRecebendoVideo) {
		this.destinoRecebendoVideo = destinoRecebendoVideo;
	}

	/**
	 * The old and new dialogs are compared by toString only to choose what to log. The new value
	 * is always stored, null included.
	 */
	public void setDialogo(Dialog novoDialogo) {
		Trace.v(TAG, "atualiza Dialogo de Chamada");
		if (this.dialogo != null) {
			Trace.v(TAG, "Dialogo era " + this.dialogo.toString());
			if (novoDialogo == null) {
				Trace.e(TAG, "Novo valor de Dialogo é null");
			} else {
				if (!this.dialogo.toString().equals(
						novoDialogo.toString())) {
					Trace.e(TAG, "Novo Dialogo é "
							+ novoDialogo.toString());
					printDialogo(novoDialogo);

				} else {
					Trace.v(TAG, "Novo Dialogo igual a anterior");
				}
			}
		} else {
			Trace.v(TAG, "Dialogo era null");
		}
		this.dialogo = novoDialogo;
	}

	/**
	 * Ownership lives in the bilhete, not in this class.
	 */
	public void setDonoChamada(Conta contaDonaDaChamada) {
		bilhete.setDonoChamada(contaDonaDaChamada);
	}

	public void setEnviandoVideo(boolean enviandoVideo) {
		this.enviandoVideo = enviandoVideo;
	}

	public void setEstadoChamada(ESTADO_CHAMADA estadoChamada) {
		this.estadoChamada = estadoChamada;
	}

	public void setId(CallIdHeader id) {
		this.id = id;
	}

	/**
	 * Changes only the flow's local port. portaNat keeps the value from the last consultaStun.
	 */
	public void setPortaRTPAudioLocal(int portaRTP) {
		mediaAudio.setPortaOrigem(portaRTP);

	}

	public void setPortaRTPVideoLocal(int portaRTP) {
		mediaVideo.setPortaOrigem(portaRTP);
	}

	public void setRecebendoVideo(boolean recebendoVideo) {
		this.recebendoVideo = recebendoVideo;
	}

	/**
	 * Same logging rules as setDialogo. The event is stored, null included, and the dialog and
	 * transactions are left untouched.
	 */
	public void setRequest(RequestEvent novoRequestEvent) {
		Trace.v(TAG, "atualiza RequestEvent de Chamada");
		if (this.requestEvent != null) {
			Trace.v(TAG, "RequestEvent era " + this.requestEvent.toString());
			if (novoRequestEvent != null) {
				if (!this.requestEvent.toString().equals(
						novoRequestEvent.toString())) {
					Trace.e(TAG, "Novo RequestEvent é "
							+ novoRequestEvent.toString());

				} else {
					Trace.v(TAG, "Novo RequestEvent igual a anterior");
				}
			} else {
				Trace.e(TAG, "Novo valor de requestEvent é null");
			}
		} else {
			Trace.v(TAG, "RequestEvent era null");
		}
		this.requestEvent = novoRequestEvent;
	}

	/**
	 * Public, so it can also be stamped directly. Each call overwrites the previous answer time.
	 */
	public void setTempAtendimento() {
		bilhete.setTempAtendimento(System.currentTimeMillis());
	}

	/**
	 * The transaction is always stored, even null. Only a non-null one then replaces the dialog,
	 * so a null transaction leaves the old dialog in place.
	 */
	public void setTransacaoCliente(ClientTransaction novoTransacaoCliente) {
		Trace.v(TAG, "atualiza ClientTransaction de Chamada");
		if (this.transacaoCliente != null) {
			Trace.v(TAG,
					"ClientTransaction era " + this.transacaoCliente.toString());
			if (novoTransacaoCliente == null) {
				Trace.e(TAG, "Novo valor ClientTransaction é null");
			} else {
				if (!this.transacaoCliente.toString().equals(
						novoTransacaoCliente.toString())) {
					Trace.e(TAG, "Novo ClientTransaction é "
							+ novoTransacaoCliente.toString());
					printTransaction(novoTransacaoCliente);

				} else {
					Trace.v(TAG, "Novo ClientTransaction igual a anterior");
				}
			}
		} else {
			Trace.v(TAG, "ClientTransaction era null");
		}
		this.transacaoCliente = novoTransacaoCliente;
		if (novoTransacaoCliente != null) {
			// Keeps getDialogo in step with the transaction in use. Without it the call would keep
			// the dialog from construction.
			this.setDialogo(novoTransacaoCliente.getDialog());
		}
	}

	/**
	 * Same rules as setTransacaoCliente for the server side.
	 */
	public void setTransacaoServidor(ServerTransaction novoTransacaoServidor) {
		Trace.v(TAG, "atualiza ServerTransaction de Chamada");
		if (this.transacaoServidor != null) {
			Trace.v(TAG,
					"ServerTransaction era " + this.transacaoServidor.toString());
			if (novoTransacaoServidor == null) {
				Trace.e(TAG, "Novo valor ServerTransaction é null");
			} else {
				if (!this.transacaoServidor.toString().equals(
						novoTransacaoServidor.toString())) {
					Trace.e(TAG, "Novo ServerTransaction é "
							+ novoTransacaoServidor.toString());
					printTransaction(novoTransacaoServidor);

				} else {
					Trace.v(TAG, "Novo ServerTransaction igual a anterior");
				}
			}
		} else {
			Trace.v(TAG, "ServerTransaction era null");
		}
		this.transacaoServidor = novoTransacaoServidor;
		if (novoTransacaoServidor != null) {
			this.setDialogo(novoTransacaoServidor.getDialog());
		}
	}
}
