/*
 * Listens on one TCP port on its own thread. The first incoming socket becomes a new Kullanici
 * stored in NgrokDeneme.kullanici, and further connections are closed while that one is set. The
 * durum flag reports whether the port opened and also keeps the accept loop running. NgrokDeneme
 * clears it and closes the server socket to stop waiting.
 */
package cynerix;

import java.awt.Color;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class Sunucu extends Thread {
    
    private ServerSocket soket = null;
    /**
     * The wait button also reads this to learn whether the port opened.
     */
    private boolean durum = true;
    
    public Sunucu(int port) {
        
        try {
            // Throws when the port is already bound, for example when a second window on the same
            // host asks for the same port.
            soket = new ServerSocket(port);
            NgrokDeneme.yaz(false, true, new Color(0, 130, 0), NgrokDeneme.fieldSunucumPort.getText()+" portu yeni bağlantı beklemek üzere aktifleştirildi...");
        }
        catch(IOException e) {
            e.printStackTrace();
            // The port could not be opened (e.g. it is already in use): durum false ends run at once
            // and tells the caller that no waiting has started.
            durum = false;
            NgrokDeneme.yaz(false, true, Color.red, port+" portu açılamadı ! Teknik detay :  "+e.getMessage());
        }
        this.start();
    }
    
    @Override
    public void run() {
        
        while(durum) {
            try {
                // Blocks until a peer connects, or until NgrokDeneme closes the server socket,
                // which makes this throw.
                Socket s = soket.accept();
                
                // Only one chat at a time: the first peer becomes the connection, and later ones
                // are logged and closed while it lasts.
                if(NgrokDeneme.kullanici == null)
                    NgrokDeneme.kullanici = new Kullanici(s, false);
                else {
                    NgrokDeneme.yaz(false, true, Color.red, s.getInetAddress().getCanonicalHostName()+":"+s.getPort()+" kullanıcısı sizinle bağlantı kurmaya çalışıyor. Bağlantı mevcut bir bağlantınız olduğu için kabul edilmedi...");
                    s.close();
                }
            }
            catch(IOException e) {
                if(durum) { // no IOException by manually closing
                    NgrokDeneme.yaz(false, true, Color.red, soket.getLocalPort()+" Bağlantı bekleme işleminde IOException hatası ! Teknik detay :  "+e.getMessage());
                    // Ends the loop; the form's state is left as it is.
                    durum = false;
                }
            }
        }
        
    }
    
    // Getter - Setter metodları...
    public ServerSocket getSoket() {
        return soket;
    }

    public void setSoket(ServerSocket soket) {
        this.soket = soket;
    }

    public boolean isDurum() {
        return durum;
    }

    public void setDurum(boolean durum) {
        this.durum = durum;
    }
    
}
