package org.norvirix.playtv;

import android.graphics.Bitmap;

/**
 * Class Chaine - Qui contient toutes les infos d'une chaine
 */
public class Chaine
{

    private String name;           // Nom de la chaine
    private String logo;           // URL du logo
    private String infos;          // Categorie
    private String programme;      // Programme en cours
    private Bitmap logoBitmap;     // Bitmap du logo
    private Integer id = 0;        // ID de la chaine, tiré de la fin de l'UUID
    /**
     * The stream URL ends with "service=". getUrl appends the numeric id to it, so setUuid has to
     * run first or the URL ends in 0.
     */
    private String url = "rtsp://mafreebox.freebox.fr/fbxtv_pub/stream?namespace=1&service=";
    private String uuid;           // UUID court pour reconnaitre la chaine
    private Bitmap picture;        // Image du prog (si dispo)

    private Integer favoris = 0;

    /**
     * Constructor for objects of class Chaine
     */
    public Chaine(String nom)
    {
        // Initialisation des variables d'instances
        this.name = nom;

    }

    //------- Getters/Setters ------------
    public String getName() { return name;}
    public Integer getId() { return id;}
    /**
     * Example: for a uuid ending in "-201", id is 201 and the URL ends with "service=201".
     */
    public String getUrl() { return url + getId().toString().trim();}
    public String getLogo() { return logo;}
    public Bitmap getLogoBitmap() { return logoBitmap;}
    public String getUuid() { return uuid; }
    public String getInfos() { return infos; }
    public String getProgramme() { return programme; }
    public Bitmap getPicture() { return picture; }
    public Integer getFavoris() { return favoris; }

    public void setName(String name) {
        this.name = name;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;

        // Only the text after the last dash becomes the id. A string made only of dashes splits to
        // an empty array and leaves id unchanged. A non-numeric suffix makes parseInt throw
        // NumberFormatException.
        String[] parts = uuid.split("-");
        if (parts.length > 0) {
            this.id = Integer.parseInt(parts[parts.length - 1]);
        }
    }
    public void setLogo(String url) { this.logo = url; }
    public void setInfos(String infos) { this.infos = infos; }
    public void setProgramme(String prog) { this.programme = prog; }
    public void setLogoBitmap(Bitmap bm) { this.logoBitmap = bm; }
    public void setPicture(Bitmap pic) { this.picture = pic; }
    public void setFavoris(Integer fav) { this.favoris = fav; }
}
