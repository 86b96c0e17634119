/*
 * Persists the softphone's accounts, call history, supported video qualities and network settings
 * in one private SharedPreferences file, and reads them back with defaults from
 * ConfiguracoesPadrao. Lists are stored as string sets through armazenaLista. Each item is turned
 * into a line by its own class (Conta.toLine, Registro.toString, or the quality id) and parsed
 * back on load. Scalar settings are kept as strings and parsed to int when read. Every write goes
 * through the single editor created in the constructor and is committed at once.
 */
package br.com.evvonia.seekatvoipclient.armazenamento;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.evvonia.seekatvoipclient.historico.Registro;
import br.com.evvonia.seekatvoipclient.rtp.audio.QualidadeVideo;
import br.com.evvonia.seekatvoipclient.telecom.GerenteQualidadeVideo;
import br.com.evvonia.seekatvoipclient.voip.GatewaySip;
import br.com.evvonia.seekatvoipclient.voip.contas.Conta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 Classe responsável pelo armazenamento em disco das configurações, contas, historicos e etc...
 */
public class GerenteArmazenamento {
    protected static String DEFINE_CONTAS ="EVVONIA_CONTAS";
    protected static String DEFINE_HISTORICO = "EVVONIA_HISTORICO";
    protected static String DEFINE_QUALIDADES_DE_VIDEO ="EVVONIA_QUALIDADES_DE_VIDEO2";
    protected static String DEFINE_AVALIA_REDE= "EVVONIA_CONFIG_AVALIA_REDE";
    protected static String DEFINE_ID_QUALIDADE="EVVONIA_CONFIG_QUALIDADE_VIDEO";
    protected static String DEFINE_INICIO_FAIXA_RTP = "EVVONIA_CONFIG_PORTA_RTP_INICIO";
    protected static String DEFINE_FIM_FAIXA_RTP = "EVVONIA_CONFIG_PORTA_RTP_FIM";
    protected static String DEFINE_PORTA_SIP_LOCAL= "EVVONIA_CONFIG_PORTA_SIP_LOCAL";
    /**
     * This field is static and reassigned in each constructor; getLogger returns the same named
     * logger, so all instances log through it.
     */
    public static Logger logger;

    protected SharedPreferences base;
    protected Context contexto;
    /**
     * The editor is shared, so a put not followed by commit would be flushed by the next save
     * method's commit.
     */
    SharedPreferences.Editor ed;
    /**
     * All data lives in the private "Evvonia_SoftPhone" preferences file; one editor is shared by
     * every save method.
     */
    public GerenteArmazenamento(Context context)
    {
        logger = Logger.getLogger("Evvonia-Base");
        this.contexto = context;
        base= context.getSharedPreferences("Evvonia_SoftPhone",Context.MODE_PRIVATE);
        ed = base.edit();

    }


    /**
     * Going through a HashSet drops duplicate lines and loses order, so loaded lists come back in
     * no fixed order; for example, two identical history lines are stored once. The set replaces
     * the whole previous value under the key.
     */
    public void armazenaLista(String identificador, ArrayList<String>lItens){
        Set<String> conjunto = new HashSet<String>(lItens);
        ed.putStringSet(identificador, conjunto);
        ed.commit();
    }

    /**
     * Método que carrega as contas através dos dados persistidos em disco.
     */
    public ArrayList<Conta> carregaContas(GatewaySip sip)
    {
        ArrayList<Conta>lContas = new ArrayList<Conta>();
        // The null default separates "never saved" from an empty set; in either case an empty list
        // is returned.
        Set<String>lContasText = base.getStringSet(DEFINE_CONTAS,null);

        if(lContasText != null)
        {
            ArrayList<String>_lContasText = new ArrayList<String>(lContasText);

            logger.info("carregaContas");
            for(String conta: _lContasText)
            {
                logger.info(conta);
                // Lines that getContaForLine turns into null are skipped rather than failing the
                // load.
                Conta contaEntidade =Conta.getContaForLine(conta,sip);
                if (contaEntidade!=null){
                    lContas.add(contaEntidade);
                    logger.info("adicionou uma conta!!!");
                }
            }
        }
        return lContas;
    }

    /**
     * Método que carrega o histórico através dos dados persistidos em disco.
     */
    public ArrayList<Registro> carregaHistorico()
    {
        ArrayList<Registro>lregistros = null;
        Set<String>lregistrosStr = base.getStringSet(DEFINE_HISTORICO,null);

        // Unlike getQualidadesSuportadas, this returns a list even when nothing was saved, in
        // which case the list is empty.
        lregistros = new ArrayList<Registro>();
        if(lregistrosStr != null)
        {
            ArrayList<String>_lregistrosStr = new ArrayList<String>(lregistrosStr);
            for(String registroStr: _lregistrosStr)
            {
                Registro registro = new Registro(registroStr);
                lregistros.add(registro);
            }
        }
        return lregistros;
    }


    public boolean getAvaliaRede() {
        return  base.getBoolean(DEFINE_AVALIA_REDE, ConfiguracoesPadrao.avaliaRede);
    }
    public int getFimFaixaRTP() {
        // Values are stored as strings, so a saved value that is not an integer makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt( base.getString(DEFINE_FIM_FAIXA_RTP, ConfiguracoesPadrao.faixaRTPFim));

    }
    public int getIDQualidade() {
        return Integer.parseInt(base.getString(DEFINE_ID_QUALIDADE, ConfiguracoesPadrao.idQualidade));
    }

    public int getIniFaixaRTP() {
        return Integer.parseInt(base.getString(DEFINE_INICIO_FAIXA_RTP, ConfiguracoesPadrao.faixaRTPInicio));

    }

    public int getPortaLocalSip() {
        int porta =Integer.parseInt( base.getString(DEFINE_PORTA_SIP_LOCAL, ConfiguracoesPadrao.portaSipLocal));
        // -1 asks for a random port. Math.random() lies in [0,1), so 40000 + r*2000 truncates to
        // 40000..41999; for example, r=0.5 gives 41000. A new port is drawn on every call while -1
        // is stored.
        if (porta== -1) {//random!!!

            porta = (int) (40000 + Math.random() * 2000);

        }
        return porta;
    }

    public ArrayList<QualidadeVideo> getQualidadesSuportadas() {
        Set<String>lQualidadesStr =  base.getStringSet(DEFINE_QUALIDADES_DE_VIDEO, null);
        // This stays null when nothing was saved, so callers must handle null as well as an empty
        // list. Ids that GerenteQualidadeVideo does not resolve are skipped.
        ArrayList<QualidadeVideo>lQualidades = null;

        if(lQualidadesStr != null) {
            lQualidades = new ArrayList<>();
            ArrayList<String> _lQualidadesStr = new ArrayList<String>(lQualidadesStr);

            logger.info("Carrega Qualidades");
            for (String idqualidade : _lQualidadesStr) {
                logger.info(idqualidade);
                QualidadeVideo qualidade = GerenteQualidadeVideo.getQualidade(Integer.parseInt(idqualidade));
                if (qualidade != null) {
                    lQualidades.add(qualidade);
                    logger.info("adicionou nova qualidade id:"+idqualidade);
                }
            }
        }

        return lQualidades;
    }


    public void persisteContas(ArrayList<Conta>lContas)
    {
        ArrayList<String>_lContasTxt = new ArrayList<String>();
        logger.info("persisteContas Total de contas:"+lContas.size());
        for (Conta conta: lContas)
        {
            logger.info("Conta: "+conta.getLogin());
            // Each account becomes one text line via toLine; carregaContas relies on
            // getContaForLine reading that same format.
            _lContasTxt.add(conta.toLine());
        }

        armazenaLista(DEFINE_CONTAS,_lContasTxt);
    }

    /**
     * Método que persiste em disco todos os registros do histórico.
     */
    public void persisteRegistrosHistorico(ArrayList<Registro>lRegistros)
    {
        logger.info("Persiste em disco histórico");
        ArrayList<String>lRegistrosStr = new ArrayList<String>();
        for(Registro reg:lRegistros)
        {
            // Registro's toString is the stored form, and its String constructor parses it back in
            // carregaHistorico.
            lRegistrosStr.add(reg.toString());
        }

        armazenaLista(DEFINE_HISTORICO,lRegistrosStr);
        logger.info("Armazenou!!!");
    }

    public void salvaAvaliaRede(boolean selectedItem) {

        // Each save commits at once, writing to the preferences file synchronously before
        // returning.
        ed.putBoolean(DEFINE_AVALIA_REDE,selectedItem);
        ed.commit();
    }

    public void salvaFimFaixaRTP(String itemSelecionado) {
        ed.putString(DEFINE_FIM_FAIXA_RTP,itemSelecionado);
        ed.commit();
     }

    public void salvaIDQualidade(String itemSelecionado) {
        ed.putString(DEFINE_ID_QUALIDADE,itemSelecionado);
        ed.commit();

    }

    public void salvaIniFaixaRTP(String itemSelecionado) {

        ed.putString(DEFINE_INICIO_FAIXA_RTP,itemSelecionado);
        ed.commit();
    }

    public void salvaPortaLocalSip(String itemSelecionado) {
        ed.putString(DEFINE_PORTA_SIP_LOCAL,itemSelecionado);
        ed.commit();
    }

    public void salvaQualidadesSuportadas(ArrayList<QualidadeVideo> qualidades) {
        ArrayList<String>_lQualidadesTxt = new ArrayList<String>();
        logger.info("salvaQualidadesSuportadas Total de qualidades:"+qualidades.size());

        for (QualidadeVideo qualidade: qualidades)
        {
            // Only the numeric id is stored; getQualidadesSuportadas maps it back through
            // GerenteQualidadeVideo.
            _lQualidadesTxt.add(String.valueOf(qualidade.getId()));
        }

        armazenaLista(DEFINE_QUALIDADES_DE_VIDEO,_lQualidadesTxt);

    }
}
