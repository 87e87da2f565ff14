/*
 * A Serializable chat message holding the sender's nickname and its text. Kullanici sends and
 * reads it as one object per stream, and its class is one of the two the reader's filter allows.
 */
package cynerix;

import java.io.Serializable;

public class Mesaj implements Serializable  {
    
    private String rumuz = "";
    private String mesaj = "";
    
    public Mesaj(String rumuz, String mesaj) {
        this.rumuz = rumuz;
        this.mesaj = mesaj;
    }
    
    public String getRumuz() {
        return rumuz;
    }

    public void setRumuz(String rumuz) {
        this.rumuz = rumuz;
    }

    public String getMesaj() {
        return mesaj;
    }

    public void setMesaj(String mesaj) {
        this.mesaj = mesaj;
    }
    
}
