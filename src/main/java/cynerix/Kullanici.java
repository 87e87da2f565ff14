/*
 * Runs one chat connection on its own thread. The constructor switches the form to the connected
 * state, logs the peer and starts run. run reads one Mesaj at a time and prints it, and veriGonder
 * writes one. The durum flag is shared with NgrokDeneme, which clears it and closes the socket to
 * end the loop.
 */
package cynerix;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class Kullanici extends Thread {
    
    /**
     * Only Mesaj and String may appear in the stream. Any other class makes readObject throw
     * InvalidClassException, which is an IOException, so it ends the connection like a drop.
     */
    private static final ObjectInputFilter MESAJ_FILTRESI =
            ObjectInputFilter.Config.createFilter("cynerix.Mesaj;java.lang.String;!*");
    
    private Socket soket; // Bağlı bulunduğunuz kullanıcı
    /**
     * NgrokDeneme sets this false before it closes the socket, so the exception that follows is
     * not reported as the peer leaving.
     */
    private boolean durum = true;
    
    public Kullanici(Socket s, boolean giden) {
        
        this.soket = s;
        
        NgrokDeneme.baglantiYapildi(); // Buttonları güncelle...
        
        // giden is true for the connection opened from the connect button, so the peer is named
        // from the form fields. Otherwise it is named from the accepted socket's remote host and
        // port.
        if(giden)
            NgrokDeneme.yaz(false, true, new Color(0, 130, 0), NgrokDeneme.fieldIpAdres.getText()+":"+NgrokDeneme.sayiVer(NgrokDeneme.fieldPort.getText())+" ile bağlantı kuruldu. Sohbet edebilirsiniz...");
        else 
            NgrokDeneme.yaz(false, true, new Color(0, 130, 0), soket.getInetAddress().getCanonicalHostName()+":"+soket.getPort()+" kullanıcısı sizinle bağlantı kurdu.");
        
        // Started last, so the form is already in the connected state before any message is read.
        this.start();
    }
    
    @Override
    public void run() {
        
        while(durum) {
            try {
                // A fresh stream per message is needed because veriGonder writes each message with
                // its own ObjectOutputStream, and so with its own stream header.
                ObjectInputStream o = new ObjectInputStream(soket.getInputStream());
                o.setObjectInputFilter(MESAJ_FILTRESI);
                Object msgObj = o.readObject();
                if( msgObj instanceof Mesaj ) {
                    Mesaj m = (Mesaj) msgObj;
                    NgrokDeneme.yaz(true, true, new Color(100, 100, 255), m.getRumuz()+" :  ");
                    NgrokDeneme.yaz(false, false, new Color(40, 40, 40), m.getMesaj());
                }
                else {
                    NgrokDeneme.yaz(false, true, Color.red, "Kullanıcıdan gelen veri beklenen tipte değil !");
                }
            }
            catch(IOException ex) {
                // Only a drop by the peer is reported here; a local stop has already cleared
                // durum.
                if(durum)
                    NgrokDeneme.yaz(false, true, Color.ORANGE, "Kullanıcı bağlantıyı kesti...");
                durum = false;
                NgrokDeneme.baglantiKesildi();
            }
            catch(ClassNotFoundException ex) {
                // The loop goes on after this; only an IOException ends it.
                NgrokDeneme.yaz(false, true, Color.red, "Kullanıcıdan gelen veri okunurken ClassNotFoundException hatası ! Teknik detay :  "+ex.getMessage());
            }
        }
        
    }
    
    // Mesajı verilen sokete nesne olarak yazar
    public void veriGonder (Socket soket, Mesaj m){
        
            try{
                
                if(soket != null){
                    ObjectOutputStream yaz = new ObjectOutputStream(soket.getOutputStream());       
                    yaz.writeObject(m);
                }
                else{
                    System.out.println("Soket null");
                }
                
            }      
            catch(Exception ex){
                NgrokDeneme.yaz(false, true, Color.red, "Mesaj gönderilemedi ! Teknik detay :  "+ex.getMessage());
            }
        
    }
    
    // Getter - Setter metodları...
    
    public Socket getSoket() {
        return soket;
    }

    public void setSoket(Socket soket) {
        this.soket = soket;
    }

    public boolean isDurum() {
        return durum;
    }

    public void setDurum(boolean durum) {
        this.durum = durum;
    }

    
    
    
}
