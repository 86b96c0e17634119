/*
 * Holds one video quality profile: width, height, frame rate, bit rate, minimum version and three
 * text fields. All of them are set once in the constructor and read back through getters. Nothing
 * checks the values, so zero, negative or null inputs are stored exactly as given.
 */
package br.com.evvonia.seekatvoipclient.rtp.audio;

public class QualidadeVideo {

    protected int id;
    protected int largura;
    protected int altura;
    protected int frameRate;
    protected int bitRate;
    protected int versaoMin;
    protected String licenca;
    protected String descricao;
    protected String detalhes;

    /**
     * Stores each argument unchanged in its matching field. There is no setter, so after
     * construction only subclasses or same-package code can change these protected fields.
     */
    public QualidadeVideo(int id,int largura,int altura, int frameRate,int bitRate, int versaoMin,
                          String licenca, String descricao, String detalhes) {
        this.id=id;
        this.largura=largura;
        this.altura=altura;
        this.frameRate=frameRate;
        this.bitRate=bitRate;
        this.versaoMin=versaoMin;

        this.licenca=licenca;
        this.descricao=descricao;
        this.detalhes=detalhes;

    }

    public int getAltura() {
        return altura;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getDetalhes() {
        return detalhes;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getId() {
        return id;
    }

    public int getLargura() {
        return largura;
    }

    public String getLicenca() {
        return licenca;
    }

    public int getVersaoMin() {
        return versaoMin;
    }
}
