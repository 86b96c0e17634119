/*
 * Coordinates VoIP calls for the app. It connects a storage manager, an RTP media gateway, a SIP
 * gateway, a tone player, a call history and a busy flag. As the SIP and RTP gateways' event
 * receiver, it turns their callbacks into media start and stop, tones, history records and notices
 * to the service. Configuration JSON passed to inicia builds the SIP accounts and the intercom
 * list, which several callbacks scan while locking the list. The constructor runs first, then
 * inicia and iniciaAPI start the listener and register accounts; finalizaAPI stops registration
 * and then the listener.
 */
package br.com.evvonia.seekatvoipclient.telecom;

import android.javax.sip.header.CallIdHeader;

import android.content.Context;

import br.com.evvonia.seekatvoipclient.ExceptionLogout;
import br.com.evvonia.seekatvoipclient.ExceptionEvvonia;
import br.com.evvonia.seekatvoipclient.IntefaceNucleo;
import br.com.evvonia.seekatvoipclient.InterfaceServico;
import br.com.evvonia.seekatvoipclient.Trace;
import br.com.evvonia.seekatvoipclient.armazenamento.GerenteArmazenamento;
import br.com.evvonia.seekatvoipclient.client.UtilRede;
import br.com.evvonia.seekatvoipclient.historico.GerenteHistorico;
import br.com.evvonia.seekatvoipclient.historico.Registro;
import br.com.evvonia.seekatvoipclient.rtp.GatewayRTP;
import br.com.evvonia.seekatvoipclient.rtp.GatewayRTPImpl;
import br.com.evvonia.seekatvoipclient.rtp.ReceptorEventoRTP;
import br.com.evvonia.seekatvoipclient.rtp.audio.Codec;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecAudio;
import br.com.evvonia.seekatvoipclient.rtp.audio.CodecVideo;
import br.com.evvonia.seekatvoipclient.rtp.audio.DSP;
import br.com.evvonia.seekatvoipclient.rtp.audio.QualidadeVideo;
import br.com.evvonia.seekatvoipclient.voip.GatewaySip;
import br.com.evvonia.seekatvoipclient.voip.GatewaySipImpl;
import br.com.evvonia.seekatvoipclient.voip.ReceptorVoIP;
import br.com.evvonia.seekatvoipclient.voip.chamadas.Chamada;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;
import br.com.evvonia.seekatvoipclient.voip.contas.StatusConta;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;

import majorkernelpanic.streaming.gl.SurfaceView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GestorDeChamadasImpl implements GestorDeChamadas, ReceptorVoIP, ReceptorEventoRTP {
    protected static final String TAG = "ModuloChamadas";
    protected InterfaceServico servico;
    protected GerenteArmazenamento base;
    protected GatewayRTP rtp;
    protected GatewaySip sip;
    protected SurfaceView viewPreview;
    protected android.view.SurfaceView viewReproducao;
    protected GestorDeEstadoTelefone estado;
    /**
     * Shared intercom list, filled by inicia. Callbacks and getInterfones lock on the list object
     * itself, so replacing the field changes which object later blocks lock.
     */
    protected ArrayList<Interfone> interfones;
    /**
     * Last accepted accounts JSON; inicia compares its text with new input to skip rebuilding
     * unchanged accounts.
     */
    protected JSONArray ultimaConfigContas;
    protected JSONArray ultimaConfigInterfones;
    protected GerenteDeTons tons;
    protected GerenteHistorico historico;
    protected GerenteQualidadeVideo gerQualidade;
    protected QualidadeVideo qualidade;
    protected IntefaceNucleo nucleo;
    protected boolean finalizandoAPI;
    protected boolean iniciandoAPI;
    protected boolean habilitaVoIP;
    protected long VALIDADE_Status = 60 * 1000; // 60 s
    /**
     * Wall-clock time in milliseconds of the last successful status refresh or configuration load.
     */
    protected long ultimaAtualizacaoStatus;
    protected boolean avaliaRede;

    /**
     * Builds collaborators in dependency order: storage first, because the video quality, RTP port
     * range, SIP port and network-check flag all come from it; history before SIP, because the SIP
     * gateway receives it. Both gateways get this object, so their events come back into the
     * methods below.
     */
    public GestorDeChamadasImpl(InterfaceServico servico, IntefaceNucleo nucleo) {
        this.servico = servico;
        Trace.d(TAG, "Iniciar Armazenamento");
        base = new GerenteArmazenamento(servico.getApplicationContext());
        Trace.d(TAG, "Armazenamento OK");
        Trace.d(TAG, "Iniciar RTP");
        qualidade = GerenteQualidadeVideo.getQualidade(base.getIDQualidade());
        rtp = new GatewayRTPImpl(base.getIniFaixaRTP(), base.getFimFaixaRTP(), this);
        Trace.d(TAG, "RTP OK");
        Trace.d(TAG, "Iniciar Historico");
        historico = new GerenteHistorico(base);
        Trace.d(TAG, "Historico OK");
        Trace.d(TAG, "Iniciar Gateway SIP");
        sip = new GatewaySipImpl(this, this.historico, base.getPortaLocalSip(), base.getAvaliaRede(), this.servico);
        Trace.d(TAG, "SIP OK");
        Trace.d(TAG, "Iniciar estado telefone");
        estado = new GestorDeEstadoTelefone();
        Trace.d(TAG, "Estado telefone OK");
        tons = new GerenteDeTons();
        gerQualidade = new GerenteQualidadeVideo(base);
        this.nucleo = nucleo;
        finalizandoAPI = false;
        iniciandoAPI = false;
        habilitaVoIP = false;
    }

    /**
     * Converts each JSON account into a Conta bound to the current SIP gateway. Login, senha,
     * nome, servidor-sip, ports, tempo-registro, envio-dtmf and both codec arrays are required: a
     * missing key throws JSONException and the whole batch is dropped. descricao is optional and
     * becomes an empty string. Codec numbers go through Codec.criaCodec; a value that yields the
     * wrong codec kind fails the cast with ClassCastException.
     */
    protected ArrayList<Conta> trataJsonContas(JSONArray contas) throws JSONException {
        ArrayList<Conta> contasLocais = new ArrayList<>();
        for (int i = 0; i < contas.length(); i++) {
            JSONObject novaConta = contas.getJSONObject(i);
            String login = novaConta.getString("login");
            String senha = novaConta.getString("senha");
            String nome = novaConta.getString("nome");
            String servidor_sip = novaConta.getString("servidor-sip");
            int porta_sip_conta = novaConta.getInt("porta-sip-servidor");
            String descricao = novaConta.optString("descricao");
            int tempoRegistro = novaConta.getInt("tempo-registro");
            int envioDtmf = novaConta.getInt("envio-dtmf");
            JSONArray codecsJSONAudio = novaConta.getJSONArray("codecs-audio");
            ArrayList<CodecAudio> listCA = new ArrayList<>();
            for (int j = 0; j < codecsJSONAudio.length(); j++) {
                JSONObject codecAudioJSON = codecsJSONAudio.getJSONObject(j);
                listCA.add((CodecAudio) Codec.criaCodec(codecAudioJSON.getInt("valor")));
            }
            JSONArray codecsJSONVideo = novaConta.getJSONArray("codecs-video");
            ArrayList<CodecVideo> listCV = new ArrayList<>();
            for (int j = 0; j < codecsJSONVideo.length(); j++) {
                JSONObject codecVideoJSON = codecsJSONVideo.getJSONObject(j);
                listCV.add((CodecVideo) Codec.criaCodec(codecVideoJSON.getInt("valor")));
            }
            Conta conta = new Conta(sip, login, senha, nome, servidor_sip, descricao, true, porta_sip_conta, listCA, listCV, tempoRegistro, envioDtmf);
            contasLocais.add(conta);
        }
        return contasLocais;
    }

    /**
     * Converts each JSON intercom into an Interfone. camera-rtsp and regsegundos default to 0 and
     * conta-associada to an empty string when absent; the other keys are required. tipo-video and
     * tipo-acesso must match enum constant names exactly, otherwise valueOf throws
     * IllegalArgumentException, which is not a JSONException.
     */
    protected ArrayList<Interfone> trataJsonInterfones(JSONArray interfones) throws JSONException {
        ArrayList<Interfone> interfonesLocais = new ArrayList<>();
        for (int i = 0; i < interfones.length(); i++) {
            JSONObject novoInterfone = interfones.getJSONObject(i);
            String nome = novoInterfone.getString("nome");
            int camera_rstp = novoInterfone.optInt("camera-rtsp");
            int porta = novoInterfone.getInt("porta");
            String cifrasString = novoInterfone.getString("cifras");
            String contaAssociada = novoInterfone.optString("conta-associada");
            String tipoVideo = novoInterfone.getString("tipo-video");
            String tipoAcesso = novoInterfone.getString("tipo-acesso");
            String numeroInterfone = novoInterfone.getString("numero");
            long regsegundos = novoInterfone.optLong("regsegundos");
            int id = novoInterfone.getInt("id");
            long idamb = novoInterfone.getLong("ambiente");

            // Copies the cipher digits one char at a time. A string of length 4 gives a char array
            // of length 4, in the same order.
            char[] cifras = new char[cifrasString.length()];
            for (int j = 0; j < cifrasString.length(); j++) {
                cifras[j] = cifrasString.charAt(j);
            }
            Interfone interfone = new Interfone(nome,
                    Interfone.TIPO_VIDEO.valueOf(tipoVideo),
                    camera_rstp,
                    Interfone.TIPO_ACESSO.valueOf(tipoAcesso),
                    porta,
                    cifras,
                    contaAssociada,
                    numeroInterfone,
                    regsegundos,
                    id,
                    idamb);

            interfonesLocais.add(interfone);
        }

        return interfonesLocais;
    }

    public ArrayList<Conta> getCloneContas() {
        return sip.getCloneContas();
    }

    /**
     * Returns intercoms that have an associated account. With no list loaded it returns a new
     * empty list. The whole body runs under the list lock, so an optional network refresh blocks
     * the call callbacks that lock the same list.
     */
    public ArrayList<Interfone> getInterfones(boolean semEndereco, boolean validaUltimaAtualizacao, String ip, String porta) throws ExceptionLogout {
        if (interfones == null)
            return new ArrayList<Interfone>();

        synchronized (interfones) {
            ArrayList<Interfone> tmpIT;

            // The refresh result is ignored; on failure the previous online and registration
            // values are returned.
            if (validaUltimaAtualizacao)
                atualizaStatusInterfones(ip, porta);
            // Only the semEndereco path filters a shallow clone. Otherwise the filter below
            // removes entries from the shared list itself and returns that same object.
            if (semEndereco)
                tmpIT = (ArrayList<Interfone>) interfones.clone();
            else
                tmpIT = interfones;
            // Drops entries whose associated account is null or empty. After a removal, i is
            // stepped back so the element shifted into slot i is checked. Example: [A(""), B("x")]
            // removes A, i goes to -1 then 0, and B is kept.
            for (int i = 0; i < tmpIT.size(); i++) {
                if (tmpIT.get(i).getContaAssociada() == null || "".equals(tmpIT.get(i).getContaAssociada())) {
                    tmpIT.remove(i);
                    i--;
                }
            }
            return tmpIT;
        }
    }

    @Override
    public void abrirPorta(String login, char[] cifras) {
        Conta conta = sip.getConta(login);
        if (conta != null) {
            Trace.v(TAG, "Encontrou conta ativa");
            Chamada chamada = conta.getChamadaEmAndamento();
            if (chamada != null) {
                Trace.v(TAG, "Encontrou chamada ativa");
                for (char cifra : cifras) {
                    Trace.v(TAG, "Envia cifra " + cifra);
                    if (conta.getEnvioDTMF() == 1) {
                        Trace.v(TAG, "Modo de envio via RFC");
                        rtp.enviaDTMFRFC(chamada.getId().getCallId(), cifra);
                    } else {
                        Trace.v(TAG, "Modo de envio via INFO");
                        sip.enviaDTMFInfo(conta, cifra);
                    }

                    // Pauses 500 ms after each digit, blocking the caller, so four digits take
                    // about two seconds. An interrupt is logged and the next digit is still sent.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Trace.e(TAG, "Erro", e);
                    }
                }
            } else
                Trace.e(TAG, "Não tem chamada ativa.");
        } else
            Trace.e(TAG, "Não recebeu conta ativa");
    }

    @Override
    public void atender(String login, boolean enviaVideo, boolean reproduzVideo, SurfaceView preview, android.view.SurfaceView reproducao) {
        Conta conta = sip.getConta(login);
        tons.pararRingue();
        try {
            Chamada chamada = conta.getChamadaEmAndamento();
            Trace.v(TAG, "Inicia transmissao de audio");
            rtp.iniciaAudioChamada(chamada.getId().getCallId(), chamada.getCodecAudio(), chamada.getPortaRTPAudioDestino(), chamada.getIpDestinoAudio());
            // Video is sent only if the caller wants it and the remote side said it receives
            // video.
            if (enviaVideo && chamada.isDestinoRecebendoVideo()) {
                Trace.v(TAG, "Inicia TX de Vídeo");
                rtp.iniciaTXVideo(chamada.getId().getCallId(), qualidade, chamada.getPortaRTPVideoDestino(), chamada.getIpDestinoVideo(), chamada.getCodecVideo(), preview);
            }
            // A local video port above 0 exists only when recebendoChamada allocated one for a
            // video offer.
            if (chamada.getPortaRTPVideoLocal() > 0 && reproduzVideo) {
                Trace.v(TAG, "Inicia RX de Vídeo");
                rtp.iniciaRXVideo(chamada.getId().getCallId(), chamada.getCodecVideo(), reproducao, qualidade);
            }
            Trace.v(TAG, "Envia 200OK");
            sip.atender(login, enviaVideo);
        } catch (ExceptionEvvonia e) {
            Trace.e(TAG, "Erro", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            finalizaChamada(login, true, e.getMessage());
            this.servico.erroNoAtendimento(e.getMessage());
        }
    }

    @Override
    public void atualizaEstadoChamada(String estado) {
        this.servico.atualizaEstadoChamada(estado);
    }

    @Override
    public void atualizaMediaVideoChamada(CallIdHeader callId) {

    }

    protected boolean atualizaStatusInterfones(String ip, String porta) throws ExceptionLogout {

        Trace.d(TAG, "Atualiza de Status");
        String host = System.getProperty("segplace.servidor.interfone", "https://" + ip + ":" + porta);
        String servidorAPI = host + "/api/interfone/getStatus";
        try {
            JSONObject est = new JSONObject();
            JSONArray numeros = new JSONArray();
            // Request body shape: {"numeros":[{"numero":...}, ...]}, one entry per intercom, sent
            // with the core's API token.
            for (Interfone interfone : interfones) {
                JSONObject j = new JSONObject();
                j.put("numero", interfone.getNumeroInterfone());
                numeros.put(j);
            }
            est.put("numeros", numeros);

            String retorno = UtilRede.fazRequisicaoHTTP(servidorAPI, est, nucleo.getTokenAPI());

            if (retorno != null) {
                Trace.d(TAG, "JSON: " + retorno);

                JSONObject jsonObject = new JSONObject(retorno);

                JSONArray statusInterfones = jsonObject.getJSONArray("status");

                // Each status entry is matched by number against every intercom, so a duplicated
                // number updates all of its copies. Entries are applied one at a time: if a later
                // entry lacks regsegundos or online, the JSONException returns false, but earlier
                // updates stay applied.
                for (int i = 0; i < statusInterfones.length(); i++) {
                    JSONObject novoStatus = statusInterfones.getJSONObject(i);
                    for (Interfone interfone : this.interfones) {
                        if (novoStatus.getString("numero").equals(interfone.getNumeroInterfone())) {
                            Trace.d(TAG, "Atualizou Interfone " + interfone.getNumeroInterfone());
                            interfone.setRegistro(novoStatus.getLong("regsegundos"));
                            interfone.setOnLine(novoStatus.getBoolean("online"));
                        }
                    }
                }
                this.ultimaAtualizacaoStatus = System.currentTimeMillis();
                Trace.d(TAG, "Atualizou de Status de Interfone");
                return true;
            } else {
                Trace.e(TAG, "Erro ao carregar novas config. Irá manter anterior");
                return false;
            }
        } catch (JSONException | IOException e) {
            Trace.e(TAG, "Erro ao carregar novas config. Irá manter anterior", e);
            return false;
        }

    }

    @Override
    public void destinoAtendeu(Conta conta, Chamada chamada) {
        try {
            tons.pararTomDeControle();
            rtp.iniciaAudioChamada(chamada.getId().getCallId(), chamada.getCodecAudio(), chamada.getPortaRTPAudioDestino(), chamada.getIpDestinoAudio());
            if (chamada.isRecebendoVideo() && viewReproducao != null) {
                rtp.iniciaRXVideo(chamada.getId().getCallId(), chamada.getCodecVideo(), viewReproducao, qualidade);
            }
            if (chamada.isEnviandoVideo() && chamada.getPortaRTPVideoDestino() > 0 && viewPreview != null) {
                rtp.iniciaTXVideo(chamada.getId().getCallId(), qualidade, chamada.getPortaRTPVideoDestino(), chamada.getIpDestinoVideo(), chamada.getCodecVideo(), viewPreview);
            }

            synchronized (interfones) {
                for (Interfone interfone : interfones) {
                    if (interfone.getNumeroInterfone().equals(chamada.getContatoRemoto().getId()))
                        servico.destinoAtendeu(interfone);
                }

            }
        } catch (ExceptionEvvonia e) {
            Trace.e(TAG, "Erro", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            finalizaChamada(conta.getLogin(), true, e.getMessage());
        }
    }

    /**
     * Replaces an account: the old login is removed without persisting, then novaConta adds the
     * new one, persists the full list once and registers again. The cast requires the SIP gateway
     * to be a GatewaySipImpl, which the constructor creates.
     */
    public void editaConta(Conta conta, String contaOld) {
        removeConta(contaOld, false);
        conta.setGatewayVoIP((GatewaySipImpl) sip);
        novaConta(conta);
    }

    @Override
    public int escolhePorta() throws ExceptionEvvonia {
        int porta = base.getPortaLocalSip();
        boolean ok = false;
        while (!ok) {
            if (porta >= 65536)
                throw new ExceptionEvvonia("Sem porta disponível");
            if (portaLivre(porta))
                ok = true;
            else
                porta++;
        }

        return porta;
    }

    @Override
    public boolean esperandoAtendimentoRemoto(Conta conta, Chamada chamada) {
        tons.divulgaTomDeControle();
        return true;
    }

    /**
     * Stops account registration before turning off the listener on that address.
     */
    public void finalizaAPI(String ip_local) {
        sip.paraRegistroContas(ip_local);
        sip.desativaListener(ip_local);
    }

    @Override
    public void finalizaChamada(String login, boolean erro, String message) {
        Trace.v(TAG, "Finaliza Serviço de Primeiro Plano Com_Erro:" + erro + " msg:" + message);
        servico.finalizaServicoDePrimeiroPlano(true);
        Conta conta = sip.getConta(login);
        if (conta != null) {
            Trace.v(TAG, "Encontrou conta ativa");
            Chamada chamada = conta.getChamadaEmAndamento();
            if (chamada != null) {
                Trace.v(TAG, "Encontrou chamada ativa");
                int tipoRegistro;
                // Answered: the SIP gateway finishes the call and the RTP allocation for its
                // Call-ID is freed. Outgoing types are recorded as generated, all others as
                // received.
                if (chamada.getTempAtendimento() != 0L) {
                    sip.finalizaChamada(conta, erro, message);
                    rtp.finalizaAlocacao(chamada.getId().getCallId());
                    tipoRegistro = Registro.CHAMADA_RECEBIDA;
                    if (chamada.getTipoChamada() == TipoChamada.SAINTE_EXTERNA || chamada.getTipoChamada() == TipoChamada.SAINTE_INTERNA)
                        tipoRegistro = Registro.CHAMADA_GERADA;
                } else if (chamada.getTipoChamada() == TipoChamada.ENTRANTE_INTERNA || chamada.getTipoChamada() == TipoChamada.ENTRANTE_EXTERNA) {
                    sip.rejeitaChamada(conta, erro, message);
                    tipoRegistro = Registro.CHAMADA_RECEBIDA;
                    tons.pararRingue();
                } else {
                    tipoRegistro = Registro.CHAMADA_GERADA;
                    sip.cancelaChamada(conta);
                    tons.pararTomDeControle();
                }
                historico.adicionaNovoRegistro(chamada, tipoRegistro);
            } else {
                // No call in progress: the account is forced back to LIVRE and any busy tone is
                // stopped.
                Trace.w(TAG, "Recebeu um finalizar chamada mais não existe chamada em andamento. Força o estado da conta para livre");
                conta.setEstado(StatusConta.LIVRE);
                if (tons.emTomDeOcupado)
                    tons.pararTomDeOcupado();
            }
        } else
            Trace.e(TAG, "Não recebeu conta ativa Conta:" + login);

    }

    @Override
    public void finalizaTodasAsChamadas(ArrayList<Chamada> chamadas, String motivo) {
        Chamada chamada;
        for (Iterator<Chamada> iterador = chamadas.iterator(); iterador.hasNext(); finalizaChamada(chamada.getDonoChamada().getLogin(), true, motivo)) {
            chamada = iterador.next();
            Trace.d(TAG, "Finalizando chamada " + chamada.getId());
        }

        if (nucleo != null)
            nucleo.derrubouTodasAsChamadas(motivo);
    }

    @Override
    public void forcaNovoRegistro() {
        // Re-registers every account; with no SIP gateway it only logs.
        if (sip != null)
            sip.registraContas();
        else
            Trace.e(TAG, "SIP eh null");
    }

    @Override
    public Context getContexto() {
        return servico.getApplicationContext();
    }

    /**
     * Reads the RTP range end from storage, not from the running RTP gateway.
     */
    public int getFimFaixaRTPLocal() {
        return base.getFimFaixaRTP();
    }

    public GerenteQualidadeVideo getGerQualidade() {
        return gerQualidade;
    }

    @Override
    public String getIPListerner() {
        return sip.getIPListener();
    }

    public int getInicioFaixaRTPLocal() {
        return base.getIniFaixaRTP();
    }

    public int getPortaSipLocal() {
        return base.getPortaLocalSip();
    }

    public QualidadeVideo getQualidade() {
        return qualidade;
    }

    /**
     * Returns a shallow copy of the history list, so callers can change the list without touching
     * the history's own; entries are shared.
     */
    public ArrayList<Registro> getRegistros() {
        if (historico != null)
            return (ArrayList<Registro>) historico.getHistorico().clone();
        else
            return new ArrayList<Registro>();
    }

    @Override
    public String getVersaoAPP() {
        return servico.getVersaoAPP();
    }

    /**
     * Applies a configuration. habilita-voip and interfones are required. Accounts are rebuilt
     * only when VoIP is enabled and their JSON text differs from the last accepted one. The cache
     * is updated only after the gateway accepts the list, so a parse error makes the next call
     * retry. Any JSONException returns false, but accounts applied before a failure in the
     * intercom part remain.
     */
    public boolean inicia(JSONObject conf) {

        try {
            habilitaVoIP = conf.getBoolean("habilita-voip");
            if (habilitaVoIP) {
                JSONArray contas = conf.getJSONArray("contas");
                if (ultimaConfigContas != null && ultimaConfigContas.toString().equals(contas.toString())) {
                    Trace.d(TAG, "Novas configurações iguais anterior, não faz nada");
                } else {
                    Trace.d(TAG, "Iniciar Contas");
                    ArrayList<Conta> listaContas = trataJsonContas(contas);
                    sip.atualizaContas(listaContas, "");
                    this.ultimaConfigContas = contas;
                    Trace.d(TAG, "Contas OK");

                }
            } else {
                Trace.e(TAG, "Não tem VoIP!!!!");
                Trace.e(TAG, "Não inicia contas");
            }

            JSONArray interfones = conf.getJSONArray("interfones");

            // This comparison only logs; the intercom list is rebuilt and replaced in either case.
            // Online and registration values fetched earlier are lost, and the refresh timestamp
            // is reset to now.
            if (this.ultimaConfigInterfones != null && this.ultimaConfigInterfones.toString().equals(interfones.toString()))
                Trace.d(TAG, "Novas configurações iguais anterior, não faz nada");
            Trace.d(TAG, "Iniciar Interfones");
            ArrayList<Interfone> listaTmpInterfones = trataJsonInterfones(interfones);
            Trace.d(TAG, "Interfones OK");
            Trace.d(TAG, "Aplica novas configurações de interfone");
            this.interfones = listaTmpInterfones;
            this.ultimaAtualizacaoStatus = System.currentTimeMillis();
            this.ultimaConfigInterfones = interfones;

            return true;

        } catch (JSONException e) {
            Trace.e(TAG, "Erro ao carregar novas config. Irá manter anterior", e);
            return false;
        }
    }

    /**
     * Starts the SIP listener on the given address at the first free port from the stored one, and
     * registers accounts only if the listener started. ExceptionEvvonia from the port search
     * reaches the caller.
     */
    public boolean iniciaAPI(String ip_local) throws ExceptionEvvonia {
        Trace.v("RECUPERACAO", "iniciaAPI");
        boolean ok = sip.iniciaListener(ip_local, escolhePorta(), null);
        if (ok) {
            sip.registraContas();
        }
        return ok;
    }

    @Override
    public void iniciaChamada(String login, String contato, boolean enviaVideo, SurfaceView preview, android.view.SurfaceView reproducao) {
        if (!estado.isTelefoneOcupado()) {
            viewPreview = preview;
            viewReproducao = reproducao;
            Trace.v(TAG, "Mostra Notificacao de Chamada");
            servico.iniciaServicoDePrimeiroPlano(true);
            Trace.v(TAG, "Aloca DSP");
            try {
                // The media slot is allocated under the temporary key "temp" because no Call-ID
                // exists until the INVITE is built; it is then re-keyed with setCallID. If the
                // call cannot be created or an ExceptionEvvonia comes from either step, "temp" is
                // freed and the foreground service stops.
                DSP dsp = rtp.alocaDSP("temp", enviaVideo);
                Trace.v(TAG, "Envia Oferta de INVITE");
                Chamada chamada = sip.geraChamada(contato, login, dsp.getPortaLocalAudio(), dsp.getPortaLocalVideo(), enviaVideo);
                if (chamada != null) {
                    dsp.setCallID(chamada.getId().getCallId());
                } else {
                    Trace.w(TAG, "Nao conseguiu enviar INIVITE. Aborta Geracao");
                    servico.finalizaServicoDePrimeiroPlano(true);
                    rtp.finalizaAlocacao("temp");
                }
            } catch (ExceptionEvvonia e) {
                Trace.w(TAG, "Nao conseguiu porta livre. Aborta Geracao");
                servico.finalizaServicoDePrimeiroPlano(true);
                rtp.finalizaAlocacao("temp");
            }
        } else {
            Trace.w(TAG, "Chamada não sera gerada pois o telefone local está ocupado");
        }
    }

    public boolean isAvaliaRede() {
        return base.getAvaliaRede();
    }

    @Override
    public boolean isListernerActive() {
        return sip.isListernerActive();
    }

    @Override
    public boolean isMobileConection() {
        return false;
    }

    @Override
    public void isRecebendoVideo(boolean recebo) {

        Trace.d(TAG, recebo ? "TESTENOVO-Está recebendo video" : "TESTENOVO-Não Está recebendo video");
    }

    @Override
    public boolean isTelefoneOcupado() {
        return estado.isTelefoneOcupado();
    }

    /**
     * Toggles video on the account's call. If it is not sending video, SIP is asked to add it.
     * Otherwise SIP is asked to drop it and local video transmission for the call's Call-ID stops.
     * The account must exist and, in the second branch, have a call in progress.
     */
    @Override
    public void modificaMidiaVideo(String login) {
        Conta conta = sip.getConta(login);

        if (!conta.isEnviandoVideo()) {
            sip.modificaVideo(conta, true);
        } else {
            sip.modificaVideo(conta, false);
            rtp.finalizaTXVideo(conta.getChamadaEmAndamento().getId().getCallId());
        }
    }

    /**
     * Moves SIP to a new address. Registration stops first. The address swap and re-registration
     * run under the gateway lock, and success returns true. If the swap returns false or throws,
     * the full restart path runs: finalizaAPI, then iniciaAPI, which searches for a port again and
     * registers.
     */
    public boolean mudaIP(String ipNovo) throws ExceptionEvvonia {
        sip.paraRegistroContas("");
        try {
            synchronized (sip) {
                if (sip.mudaIP(ipNovo)) {
                    sip.registraContas();
                    return true;
                }
            }
        } catch (Exception e) {
            Trace.e(TAG, "Erro", e);
        }
        // Troca de IP falhou: reinicia o listener no novo IP
        finalizaAPI("");
        return iniciaAPI(ipNovo);
    }

    @Override
    public void mudarCamera(String login) {
        Conta conta = sip.getConta(login);
        if (conta != null) {
            Trace.v(TAG, "Encontrou conta ativa");
            Chamada chamada = conta.getChamadaEmAndamento();
            if (chamada != null) {
                Trace.v(TAG, "Encontrou chamada ativa");
                rtp.mudaCamera(chamada.getId().getCallId());
            } else
                Trace.e(TAG, "Não tem chamada ativa.");
        } else
            Trace.e(TAG, "Não recebeu conta ativa");
    }

    @Override
    public void mudouRegistro(Conta conta, boolean ok, String motivo) {
        ArrayList<Conta> contasAtivas = sip.getCloneContas();
        ArrayList<String> faltaRegistrar = new ArrayList();
        Conta contaAtiva;
        for (Iterator<Conta> iterador = contasAtivas.iterator(); iterador.hasNext(); ) {
            contaAtiva = iterador.next();
            Trace.v(TAG, (new StringBuilder()).append("Conta:").append(contaAtiva.getLogin()).append(" está ").append(contaAtiva.isAtiva()).append(" registrada=").append(contaAtiva.isRegistrado()).toString());
            if (contaAtiva.isAtiva() && !contaAtiva.isRegistrado()) {
                faltaRegistrar.add(contaAtiva.getLogin());
            }
        }

        if (faltaRegistrar.size() == 0) {
            servico.cancelaNotificacao(3);
        } else {
            Trace.v(TAG, (new StringBuilder()).append("Total de contas sem registro ").append(faltaRegistrar.size()).toString());
            String msg = "";
            // Joins several logins with commas and " e " before the last. Example: a, b, c gives
            // i=0 "a", i=1 "a, b", i=2 "a, b e c", then "Contas a, b e c sem registro". One login
            // gives "Conta a sem registro".
            if (faltaRegistrar.size() > 1) {
                for (int i = 0; i < faltaRegistrar.size(); i++) {
                    if (i == faltaRegistrar.size() - 1)
                        msg = (new StringBuilder()).append(msg).append(" e ").toString();
                    else if (!msg.equals(""))
                        msg = (new StringBuilder()).append(msg).append(", ").toString();
                    msg = msg + faltaRegistrar.get(i);
                }

                msg = (new StringBuilder()).append("Contas ").append(msg).append(" sem registro").toString();
            } else {
                msg = (new StringBuilder()).append("Conta ").append(faltaRegistrar.get(0)).append(" sem registro").toString();
            }

        }
    }

    /**
     * Binds the account to this SIP gateway, adds it in memory, persists a copy of the whole
     * account list, then re-registers all accounts. It returns the same object it received.
     */
    public Conta novaConta(Conta conta) {
        conta.setGatewayVoIP((GatewaySipImpl) sip);
        Trace.v(TAG, "Recebeu nova Conta");
        Trace.v(TAG, "ADICIONA EM MEMORIA: ");
        sip.addConta(conta);
        Trace.v(TAG, "OK!      ");
        Trace.v(TAG, "PERSISTE: ");
        base.persisteContas(sip.getCloneContas());
        Trace.v(TAG, "OK!      ");
        Trace.v(TAG, "REGISTRA: ");
        sip.registraContas();
        Trace.v(TAG, "OK!      ");
        return conta;
    }

    @Override
    public void perdeuChamada(String motivo, Conta conta) {
        historico.adicionaRegistroChamadaPerdida(conta.getId(), motivo, System.currentTimeMillis());
        servico.enviaNotificacao(0, motivo);
    }

    /**
     * Checks a port by binding a TCP ServerSocket and closing it at once. A bind IOException, or
     * IllegalArgumentException for a port outside 0–65535, counts as busy. The socket is freed in
     * finally, so the probe leaves the port unbound.
     */
    protected boolean portaLivre(int porta) {
        boolean retorno;
        java.net.ServerSocket socket;
        socket = null;
        Trace.d(TAG, (new StringBuilder()).append("Testa Porta ").append(porta).toString());

        try {
            socket = new ServerSocket(porta);
            Trace.d(TAG, (new StringBuilder()).append("Porta Livre: ").append(porta).toString());
            retorno = true;

        } catch (IOException | IllegalArgumentException e) {
            retorno = false;
            Trace.d(TAG, (new StringBuilder()).append("Porta Ocupada: ").append(porta).toString());
        } finally {
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
        }
        return retorno;
    }

    @Override
    public void recebendoChamada(Conta conta, Chamada chamada, boolean enviandoVideo) {
        try {
            Trace.v(TAG, "Aloca DSP");
            DSP dsp = rtp.alocaDSP(chamada.getId().getCallId(), enviandoVideo);
            chamada.setPortaRTPAudioLocal(dsp.getPortaLocalAudio());
            if (enviandoVideo)
                chamada.setPortaRTPVideoLocal(dsp.getPortaLocalVideo());
            Trace.v(TAG, "Divulga Ringue");
            tons.divulgaRingue(servico.getApplicationContext());
            Trace.v(TAG, "Inicia Serviço de Primeiro Plano");
            servico.iniciaServicoDePrimeiroPlano(true);
            boolean findInt = false;
            synchronized (interfones) {
                Interfone interfone;
                for (Iterator<Interfone> iterador = interfones.iterator(); iterador.hasNext(); ) {
                    interfone = iterador.next();
                    if (interfone.getNumeroInterfone().equals(chamada.getContatoRemoto().getId())) {
                        servico.recebendoChamada(interfone, chamada.getContatoRemoto().getId(), conta.getLogin());
                        findInt = true;
                        break;
                    }
                }
            }

            if (!findInt) {
                servico.recebendoChamada(null, chamada.getContatoRemoto().getId(), conta.getLogin());
            }

            chamada.consultaStun();
        } catch (ExceptionEvvonia e) {
            Trace.e(TAG, "Erro", e);
            finalizaChamada(conta.getLogin(), true, e.getMessage());
        }
    }

    @Override
    public void recebeuByeOuCancel(Chamada chamada, int motivo) {
        Trace.d(TAG, "Recebeu Bye ou Cancel");
        int temconexao = 0;
        if (chamada.getTempAtendimento() == 0L) {
            if (chamada.getTipoChamada() == TipoChamada.ENTRANTE_INTERNA || chamada.getTipoChamada() == TipoChamada.ENTRANTE_EXTERNA) {
                Trace.d(TAG, "Origem cancelou a chamada");
                tons.pararRingue();
                servico.enviaNotificacao(0, chamada.getContatoRemoto().getId());
                historico.adicionaNovoRegistro(chamada, Registro.CHAMADA_PERDIDA);
                Trace.d(TAG, "Chamada Adicionada ao historico");
            } else {
                Trace.d(TAG, "Destino rejeitou a chamada");
                tons.pararTomDeControle();
                tons.divulgaTomDeOcupado();
            }
            rtp.finalizaAlocacao(chamada.getId().getCallId());
        } else {
            if (chamada.getTipoChamada() != TipoChamada.ENTRANTE_INTERNA)
                chamada.getTipoChamada();
            rtp.finalizaAlocacao(chamada.getId().getCallId());
            tons.divulgaTomDeOcupado();
        }

        // Every intercom matching the remote id is reported to the service; temconexao marks
        // whether any matched, otherwise the service gets null. The busy tone is stopped after
        // these notices.
        synchronized (interfones) {
            Interfone interfone;
            for (Iterator<Interfone> iterador = interfones.iterator(); iterador.hasNext(); ) {
                interfone = iterador.next();
                if (interfone.getNumeroInterfone().equals(chamada.getContatoRemoto().getId())) {
                    Trace.d(TAG, "Avisa Interface");
                    servico.destinoFinalizou(interfone, chamada.getContatoRemoto().getId(), motivo);
                    temconexao = 1;
                }
            }
        }

        if (temconexao == 0) {
            servico.destinoFinalizou(null, chamada.getContatoRemoto().getId(), motivo);
        }

        Trace.d(TAG, "Para TOM");
        tons.pararTomDeOcupado();
    }

    /**
     * Removes the account from memory; the stored list is rewritten only when notifica is true.
     * editaConta passes false because novaConta persists afterwards.
     */
    public void removeConta(String login, boolean notifica) {
        Trace.v(TAG, (new StringBuilder()).append("Remove Conta: ").append(login).toString());
        sip.removeConta(login);
        Trace.v(TAG, "F-Removeu da memória");
        if (notifica) {
            base.persisteContas(sip.getCloneContas());
            Trace.v(TAG, "F-Persistiu contas");
        }
        Trace.v(TAG, "Não encontrou Conta");
    }

    @Override
    public void respIniciaEnvioDeVideo(int acao) {
    }

    /**
     * Sets the busy flag that iniciaChamada checks before placing a call.
     */
    public void setTelefoneOcupado(boolean ocupado) {
        estado.setTelefoneOcupado(ocupado);
    }
}
