package br.com.evvonia.seekatvoipclient;

/**
 * Calls between the app and the core that manages the VoIP service: notifications, address and
 * port lookups, starting the API and the lib, and login state.
 */
public interface IntefaceNucleo {

    void enviaNotificacaoDetalhada(String  titulo, String conteudo, int timeout, boolean toque);

    String getIP();

    String getPorta();

    String getIPListener();

    int iniciaAPI(String token);                                     // inicia a API do APP

    void finalizaAPI(String token);                                  // finaliza a API do APP

    void forcaRegistros();

    void temNovasConfig();                                           // Informa o nucleo que há configuraçãoes novas para o serviço VOIP

    void derrubouTodasAsChamadas(String motivo);                     // Callback do serviço para informar ao App que todas as chamadas foram derrubadas no serviço

    /**
     * The same call both starts and destroys the lib. The init flag chooses which one happens.
     */
    int iniciaLib(boolean init);                                        // Iniciar ou destruir a lib

    void recebeuLogout();                                            // Informar ao núcleo que a lib recebeu um logout

    /**
     * Returns a Boolean object rather than a primitive, so callers must handle a null value.
     */
    Boolean getLogado();                                             // Informa se o framework gerenciador está logado

    String getTokenAPI();                                            // Informa o token da aplicação
}
