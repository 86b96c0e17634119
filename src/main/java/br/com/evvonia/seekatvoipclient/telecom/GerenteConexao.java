/*
 * Tracks the device's Wi-Fi and mobile networks through ConnectivityManager callbacks and keeps a
 * VoIP listener bound to the preferred IPv4 address. The change callbacks funnel into mudouRede,
 * which takes the network's address from buscaMelhorIP and compares link-property hashes and
 * addresses with what was last stored, so only real changes reach mudouIP. mudouIP updates the
 * per-network fields, picks Wi-Fi over mobile as the active IP, then stops, restarts or starts the
 * listener through the service. The active IP and the latest instance are static, so getIP and
 * getLocalIpAddress work without a reference and share that state.
 */
package br.com.evvonia.seekatvoipclient.telecom;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import br.com.evvonia.seekatvoipclient.InterfaceServico;
import br.com.evvonia.seekatvoipclient.Trace;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class GerenteConexao extends ConnectivityManager.NetworkCallback {
    public static String TAG = "CONEXAO";

    /**
     * Host address last stored for each network type; null when that type has no IPv4 address, and
     * ip3G is also cleared whenever Wi-Fi gets one.
     */
    protected String ipWIFI;
    protected String ip3G;

    /**
     * hashCode of the LinkProperties last stored per type, letting mudouRede skip callbacks whose
     * properties did not change; set to a fixed value when the type loses its address.
     */
    protected int hashPropriedadesWIFI;
    protected int hashPropriedades3G;

    /**
     * Address the listener should use: Wi-Fi if present, else mobile, else null.
     */
    protected static String ipAtivo;
    /**
     * Last constructed manager; getLocalIpAddress queries the active network through it on API 23
     * and above, and only while it is non-null.
     */
    protected static GerenteConexao instancia;

    public enum EstadosConexao {
        DESCONECTADO(0), CONECTADO(1), REGISTRADO(2), INICIANDO_REDE(3),
        FALHA_INICIAR_SIP(-1), FALHA_LOGIN(-2);

        protected int valor;

        EstadosConexao(int v) {
            this.valor = v;
        }
    }

    protected InterfaceServico servico;
    /**
     * Network handles stored together with each address; onLost compares against them to know
     * which type went away.
     */
    protected Network networkWIFI;
    protected Network network3G;

    public GerenteConexao(InterfaceServico serv) {
        servico = serv;
        instancia = this;
    }

    public String getIp3G() {
        return ip3G;
    }

    public String getIpWIFI() {
        return ipWIFI;
    }

    private boolean estaCorretoIPListener(){
        String ipRegistrado = servico.getIPListener();
        if(ipRegistrado!=null && ipRegistrado.equals(ipAtivo)){
            return true;
        }
        if(ipRegistrado==null && ipAtivo==null){
            return true;
        }
        return false;
    }

    /**
     * Decides whether a callback carries a real change. If the properties hash changed but the
     * best address equals the stored one, nothing happens; if the hash is unchanged, it goes on
     * only when the listener is not bound to ipAtivo. Every other case reaches mudouIP, with the
     * Wi-Fi flag set from the network type.
     */
    protected void mudouRede(Network network) {
        ConnectivityManager cm = (ConnectivityManager) servico.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);


        NetworkInfo ni = cm.getNetworkInfo(network);
        LinkProperties np = cm.getLinkProperties(network);


        // Either lookup can return null for a network the system does not know; no state is
        // touched then.
        if (ni == null) {
            Trace.e(TAG, "cm.getNetworkInfo retornou null - REDE DESCONHECIDA");
            return;
        }
        if (np == null) {
            Trace.e(TAG, "cm.getLinkProperties retornou null - REDE DESCONHECIDA");
            return;
        }

        Trace.d(TAG, "Verifica se Nova rede é 3G ou WIFI...");
        if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
            Trace.d(TAG, "É uma conexão WIFI...");
            Trace.d(TAG, "Verifica teve mudanças nas propriedades...");

            LinkAddress la = buscaMelhorIP(np);
            // A new hash with the same address is ignored; a new hash with a different address, or
            // with no IPv4 address at all, goes on to mudouIP.
            if (hashPropriedadesWIFI != np.hashCode()) {
                Trace.d(TAG, "Houve mudança nas propriedades da conexão. Iremos verificar....");
                if (ipWIFI != null && la != null && ipWIFI.equals(la.getAddress().getHostAddress())) {
                    Trace.d(TAG, "Não houve mudança de IP. Nã faz nada!!!:");
                    return;
                }
            }else{
                Trace.d(TAG, "Não houve mudança Propriedades!!!:");
                if (estaCorretoIPListener()){
                    return;
                }
            }


            //Houve mudança IP. Processa
            mudouIP(network, la, np, true);
        } else {
            Trace.d(TAG, "É uma conexão 3G...");
            //é uma conexão 3G? Verificar o IP mudou também.
            Trace.d(TAG, "Verifica teve mudanças nas propriedades...");

            LinkAddress la = buscaMelhorIP(np);
            if (hashPropriedades3G != np.hashCode()) {
                Trace.d(TAG, "Houve mudança nas propriedades da conexão. Iremos verificar....");
                if (ip3G != null && la != null && ip3G.equals(la.getAddress().getHostAddress())) {
                    Trace.d(TAG, "Não houve mudança de IP. Nã faz nada!!!:");
                    return;
                }
            }else{
                Trace.d(TAG, "Não houve mudança Propriedades!!!:");
                if (estaCorretoIPListener()){
                    return;
                }
            }
            //Houve mudança IP. Processa
            mudouIP(network, la, np, false);
        }
    }

    /**
     * Stores the result for one network type, recomputes ipAtivo and drives the listener. A null
     * la means that type has no address; from onLost np is null as well, and it is only read when
     * la is non-null.
     */
    private void mudouIP(Network network, LinkAddress la, LinkProperties np, boolean wifi) {
        if (wifi) {
            if (la == null) {
                ipWIFI = null;
                hashPropriedadesWIFI = 1;
                networkWIFI = null;
            } else {
                ipWIFI = la.getAddress().getHostAddress();
                hashPropriedadesWIFI = np.hashCode();
                networkWIFI = network;

                //Se tem WIFI, zere o 3G.
                ip3G = null;
                hashPropriedades3G = -1;
                network3G = null;
            }
        } else {
            //Se não tem WIFI, grave o 3G.
            if (ipWIFI == null) {
                if (la == null) {
                    ip3G = null;
                    hashPropriedades3G = -1;
                    network3G = null;
                } else {
                    ip3G = la.getAddress().getHostAddress();
                    hashPropriedades3G = np.hashCode();
                    network3G = network;
                }
            }
        }

        Trace.d(TAG, "Mudou Configuração de  IPWIFI=" + ipWIFI + " IP3G=" + ip3G);
        // Previous active IP, kept to tell loss, switch and first connection apart below.
        String ipAntigo = ipAtivo;
        if (ipWIFI != null) {
            Trace.d(TAG, "Tem Conexao com WIFI. Vamos usa-lá");
            ipAtivo = ipWIFI;
        } else {
            if (ip3G == null) {
                Trace.d(TAG, "Sem Rede....");
                ipAtivo = null;
            } else {
                Trace.d(TAG, "Só tem 3G. Pode ser....");
                ipAtivo = ip3G;
            }
        }


        // Loss: there was an address and now there is none, so the listener is stopped with a
        // message and nothing is started.
        if (ipAtivo == null && ipAntigo != null) {
            Trace.d(TAG, "Tinha Conexão e agora está sem.");
            Trace.d(TAG, "Está sem conexão. Derruba Listener VoIP");

            servico.finalizaListernerVoIP("Perdeu conexão de rede durante a chamada.\n A chamada foi finalizada");
            return;
        }

        if (ipAntigo != null && !ipAntigo.equals(ipAtivo)) {
            Trace.d(TAG, "Tinha Conexão. Foi um troca de IP. Novo  IP:" + ipAtivo);
            try {
                servico.iniciaListenerVoIP(ipAtivo);
            } catch (Exception ex) {
                Trace.e(TAG, "ERRO AO MUDAR IP DO LISTENER", ex);
            }
            return;
        }


        // Also reached when ipAtivo is unchanged and non-null (e.g. a mobile callback while Wi-Fi
        // is active); the listener is then restarted only when it is not bound to ipAtivo.
        if (ipAtivo != null && (ipAntigo == null || !estaCorretoIPListener())) {
            Trace.d(TAG, "Não tinha Conexão. Foi uma conexão IP:" + ipAtivo);
            try {
                servico.iniciaListenerVoIP(ipAtivo);
            } catch (Exception ex) {
                Trace.e(TAG, "ERRO AO MUDAR IP DO LISTENER", ex);
            }
            // Only this path calls iniciaLib, after the listener start whether it succeeded or
            // not.
            servico.iniciaLib();
            return;
        }

    }

    /**
     * With novaBusca true it always queries again; otherwise the cached ipAtivo is returned, and a
     * query runs only when it is null.
     */
    public static String getIP(boolean novaBusca) {
        if (novaBusca) {
            return getLocalIpAddress();
        }
        if (ipAtivo != null) {
            return ipAtivo;
        }
        return getLocalIpAddress();
    }

    protected LinkAddress buscaMelhorIP(LinkProperties lP) {
        LinkAddress ip = null;
        Trace.d(TAG, "Verifica IP da nova Conexão");

        List<LinkAddress> las = lP.getLinkAddresses();

        Trace.v(TAG, "Lista de IPs associados a rede e busca melhor IP:");
        for (int i = 0; i < las.size(); i++) {
            LinkAddress linkAddress = las.get(i);
            Trace.v(TAG, "IP" + i + ": " + linkAddress.getAddress());
            if (!linkAddress.getAddress().isLoopbackAddress() && linkAddress.getAddress() instanceof Inet4Address) {
                ip = linkAddress;
            }
        }

        Trace.v(TAG, ip != null ? "Melhor IP Encontrado:" + ip.toString() : "Não encontrou IP");
        return ip;
    }

    /**
     * On API 23+ with an instance it runs the active network through mudouRede, which may restart
     * the listener, and returns the resulting ipAtivo. Otherwise it returns the first IPv4 address
     * of any up, non-loopback interface, leaving ipAtivo untouched. Any exception gives null.
     */
    public static String getLocalIpAddress() {
        ArrayList<String> ips = new ArrayList<String>();
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && instancia != null) {
                ConnectivityManager cm = (ConnectivityManager) instancia.servico.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                Network net = cm.getActiveNetwork();
                instancia.mudouRede(net);
                return ipAtivo;
            } else {

                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                int count = 0;
                Trace.d(TAG, "Identifica Interfaces");
                while (interfaces.hasMoreElements()) {
                    count++;
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                        Enumeration<InetAddress> enderecos = networkInterface.getInetAddresses();

                        Trace.d(TAG, "Total de Interfaces Encontradas:" + count);
                        while (enderecos.hasMoreElements()) {
                            InetAddress endereco = enderecos.nextElement();

                            if (endereco instanceof Inet4Address) {
                                ips.add(endereco.getHostAddress());
                            }
                        }
                    }
                }

                Trace.d(TAG, "######################################################################");
                Trace.d(TAG, "Total de Interfaces Encontradas:" + ips.size());
                for (String ip : ips) {
                    Trace.d(TAG, "IP:" + ip);
                }
                Trace.d(TAG, "######################################################################");

                if (ips.size() > 0) {
                    return ips.get(0);
                }
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Erro", ex);
        }
        return null;
    }

    /**
     * This and the two callbacks below delegate to mudouRede, whose checks make repeated callbacks
     * with unchanged properties do nothing.
     */
    @Override
    public void onAvailable(Network network) {
        Trace.d(TAG, "onAvailable INICIO Network:" + network.toString());
        mudouRede(network);
        Trace.d(TAG, "onAvailable FIM");
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Trace.d(TAG, "onCapabilitiesChanged INICIO Network:" + network.toString() + "\nnetworkCapabilities:" + networkCapabilities.toString());
        mudouRede(network);
        Trace.d(TAG, "onCapabilitiesChanged FIM");
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Trace.d(TAG, "onLinkPropertiesChanged INICIO Network:" + network.toString() + "\nlinkProperties:" + linkProperties.toString());
        mudouRede(network);
        Trace.d(TAG, "onLinkPropertiesChanged FIM");
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        Trace.d(TAG, "onLosing");
        Trace.d(TAG, "A rede será desconectado em " + maxMsToLive + " ms");
    }

    /**
     * Clears whichever stored type matches the lost network. A network not stored, such as mobile
     * while Wi-Fi held the address, is only logged.
     */
    @Override
    public void onLost(Network network) {
        Trace.d(TAG, "onLost INICIO network:" + network.toString());


        Trace.d(TAG, "Verifica se perdeu conexão 3G ou WIFI...");
        if (networkWIFI != null && networkWIFI.equals(network)) {

            Trace.d(TAG, "É uma conexão WIFI...");
            Trace.d(TAG, "Finaliza Listener VoIP...");

            mudouIP(network, null, null, true);
        } else if (network3G != null && network3G.equals(network)) {
            Trace.d(TAG, "É uma conexão 3G...");
            Trace.d(TAG, "Finaliza Listener VoIP...");

            mudouIP(network, null, null, false);
        } else {
            Trace.e(TAG, "Rede Desconhecida...");
        }
        Trace.d(TAG, "onLost FIM");
    }

    @Override
    public void onUnavailable() {
        Trace.d(TAG, "onUnavailable");
        super.onUnavailable();
    }
}
