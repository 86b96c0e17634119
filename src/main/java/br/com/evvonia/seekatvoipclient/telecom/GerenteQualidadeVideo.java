/*
 * Holds a static catalogue of three video qualities, built on first lookup, and per instance the
 * list the storage object reports as supported. Lookups scan the catalogue by id; setting the
 * supported list also saves it through storage.
 */
package br.com.evvonia.seekatvoipclient.telecom;

import br.com.evvonia.seekatvoipclient.armazenamento.GerenteArmazenamento;
import br.com.evvonia.seekatvoipclient.rtp.audio.QualidadeVideo;

import java.util.ArrayList;

public class GerenteQualidadeVideo {
    public static ArrayList<QualidadeVideo> qualidades;
    protected ArrayList<QualidadeVideo> qualidadesSuportadas;
    public GerenteArmazenamento base;

    public GerenteQualidadeVideo(GerenteArmazenamento b) {
        base = b;

        qualidadesSuportadas = base.getQualidadesSuportadas();
    }

    public static void carrregaQualidades() {
        qualidades = new ArrayList<>();
        // Ids 1 to 3 are the keys getQualidade matches; the other arguments go to QualidadeVideo
        // unchanged.
        qualidades.add(new QualidadeVideo(1, 176, 144, 15, 100000, 18, "", "Baixa", "144x176"));
        qualidades.add(new QualidadeVideo(2, 352, 288, 20, 500000, 21, "", "Média", "288x352"));
        qualidades.add(new QualidadeVideo(3, 640, 480, 30, 1000000, 23, "", "Alta", "480X640"));
    }

    /**
     * Linear scan; e.g. getQualidade(2) returns the entry labelled Média, and getQualidade(4)
     * returns null.
     */
    public static QualidadeVideo getQualidade(int id) {
        if (qualidades == null) {
            carrregaQualidades();
        }

        for (QualidadeVideo q : qualidades) {
            if (q != null && q.getId() == id) {
                return q;
            }
        }
        return null;

    }

    public static ArrayList<QualidadeVideo> getQualidades() {
        if (qualidades == null) {
            carrregaQualidades();
        }

        return qualidades;
    }

    public ArrayList<QualidadeVideo> getQualidadesSuportadas() {
        return qualidadesSuportadas;
    }

    public void setQualidadesSuportadas(ArrayList<QualidadeVideo> qS) {
        this.qualidadesSuportadas = qS;
        base.salvaQualidadesSuportadas(qualidadesSuportadas);
    }

}
