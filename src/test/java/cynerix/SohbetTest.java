/*
 * Drives the chat window end to end from a test thread. The window is opened once and its static
 * fields are shared by every test, so each test starts by clearing the log and resetting the form,
 * and ends by dropping any connection and joining its threads. Buttons are pressed on the event
 * thread, and the remote side is played with plain sockets. Results are checked by polling the log
 * pane and the button states. kosulBekle does the polling for every wait, retrying every 10 ms for
 * up to 10 s, and on timeout it fails with the full log attached.
 */
package cynerix;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Pencere bütün koşu için bir kez main ile açılır; karşı tarafı düz Socket / ServerSocket oynar,
 * her Mesaj için bir nesne akışı başlığıyla.
 */
public class SohbetTest {
    
    /**
     * Runs once for the whole class, so a test cannot assume a fresh window; everything it relies
     * on must be set in temizle.
     */
    @BeforeAll
    public static void pencereyiAc() {
        NgrokDeneme.main(new String[0]);
    }
    
    @BeforeEach
    public void temizle() throws Exception {
        // The log is cleared on the event thread and waited for, so text from an earlier test
        // cannot satisfy a later logBekle.
        SwingUtilities.invokeAndWait(() -> NgrokDeneme.pane.setText(""));
        NgrokDeneme.fieldRumuz.setText("Ali");
        NgrokDeneme.fieldIpAdres.setText("localhost");
    }
    
    @AfterEach
    public void kapat() throws Exception {
        // Running baglantiKesildi on the event thread returns the form to its start state even if
        // the test failed midway.
        SwingUtilities.invokeAndWait(NgrokDeneme::baglantiKesildi);
        // Bir sonraki test başlamadan önceki bağlantının iş parçacıkları bitmeli
        for(Thread t : Thread.getAllStackTraces().keySet())
            if(t.getClass().getName().startsWith("cynerix."))
                t.join(5000);
    }
    
    @Test
    public void mainPencereyiBaslangicDurumundaAcar() {
        boolean acik = false;
        // acik is ORed over every frame, so it becomes true if any NgrokDeneme frame is showing.
        for(Frame f : Frame.getFrames())
            acik |= f instanceof NgrokDeneme && f.isShowing();
        assertTrue(acik);
        baslangicDurumunda();
    }
    
    @Test
    public void baglantiBekleGelenBaglantiyiKabulEder() throws Exception {
        // Kullanımdaki port açılamaz: hata yazılır, form bekleme durumuna geçmez
        try(ServerSocket dolu = new ServerSocket(0)) {
            // The port is still bound by dolu, so the window cannot listen on it and must log the
            // failure without creating a server.
            bekle(dolu.getLocalPort());
            logBekle(dolu.getLocalPort()+" portu açılamadı");
            assertNull(NgrokDeneme.sunucum);
            baslangicDurumunda();
        }
        
        int port = bosPort();
        bekle(port);
        logBekle("portu yeni bağlantı beklemek üzere aktifleştirildi");
        // A bare connect is enough for the window to accept the peer, log it and switch to the
        // connected layout.
        try(Socket karsi = new Socket("localhost", port)) {
            logBekle("kullanıcısı sizinle bağlantı kurdu");
            bagliDurumda();
        }
    }
    
    @Test
    public void beklemeyiKesPortuKapatir() throws Exception {
        int port = bosPort();
        bekle(port);
        // The server reference is kept before the stop click so its thread can be joined
        // afterwards.
        Sunucu sunucu = NgrokDeneme.sunucum;
        tikla(NgrokDeneme.btnBaglantiBeklemeyiKes);
        logBekle(port+" bağlantı beklemeyi kestik");
        baslangicDurumunda();
        // Kapatılan soket, accept içindeki iş parçacığı dönene dek çekirdekte dinlemeyi sürdürür
        sunucu.join(5000);
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }
    
    @Test
    public void baglanKarsiTarafaBaglanir() throws Exception {
        // bosPort leaves nothing listening on this port, so the first connect attempt is refused.
        int port = bosPort();
        NgrokDeneme.fieldPort.setText(""+port);
        tikla(NgrokDeneme.btnBaglan);
        logBekle("localhost:"+port+" bağlantı kurulamadı");
        // btnBaglan is awaited until it is enabled again before the start state is asserted.
        kosulBekle(() -> NgrokDeneme.btnBaglan.isEnabled());
        baslangicDurumunda();
        
        // Now a listener exists on the same port, so the same button succeeds.
        try(ServerSocket ss = new ServerSocket(port); Socket karsi = baglan(ss)) {
            bagliDurumda();
        }
    }
    
    @Test
    public void enterMesajiGosterirVeGonderir() throws Exception {
        try(ServerSocket ss = new ServerSocket(0); Socket karsi = baglan(ss)) {
            // Whitespace-only input still clears the field; the read further down shows nothing
            // was sent.
            yazGonder("   ");
            assertEquals("", NgrokDeneme.field.getText());
            // The log keeps the raw text after "Ali : ", giving "Ali :  merhaba", while the sent
            // Mesaj carries the trimmed "merhaba".
            yazGonder(" merhaba ");
            logBekle("Ali :  merhaba");
            // Boş yazı gönderilmediği için ilk gelen nesne bu mesajdır
            Mesaj m = (Mesaj) oku(karsi);
            assertEquals("Ali", m.getRumuz());
            assertEquals("merhaba", m.getMesaj());
        }
    }
    
    @Test
    public void kullaniciGelenMesajlariGosterir() throws Exception {
        try(ServerSocket ss = new ServerSocket(0); Socket karsi = baglan(ss)) {
            gonder(karsi, new Mesaj("Veli", "selam"));
            logBekle("Veli :  selam");
            // A String passes deserialization but is not a Mesaj: it is only logged, and the
            // following Mesaj shows the connection survived.
            gonder(karsi, "düz yazı");
            logBekle("Kullanıcıdan gelen veri beklenen tipte değil !");
            gonder(karsi, new Mesaj("Veli", "devam"));
            logBekle("Veli :  devam");
            
            // Süzgecin izin vermediği bir sınıf bağlantıyı bitirir
            gonder(karsi, Integer.valueOf(5));
            // read returns -1 once the window closes its socket; the test then waits for the start
            // layout.
            assertEquals(-1, karsi.getInputStream().read());
            kosulBekle(() -> NgrokDeneme.btnBaglan.isVisible());
            baslangicDurumunda();
        }
    }
    
    @Test
    public void baglantiyiKesVeKarsiTarafinKesmesi() throws Exception {
        try(ServerSocket ss = new ServerSocket(0); Socket karsi = baglan(ss)) {
            // A local disconnect must close the socket, so the remote read sees end of stream.
            tikla(NgrokDeneme.btnBaglantiyiKes);
            logBekle("Kullanıcı ile bağlantıyı kestik...");
            assertEquals(-1, karsi.getInputStream().read());
            baslangicDurumunda();
        }
        
        int port = bosPort();
        bekle(port);
        Sunucu sunucu = NgrokDeneme.sunucum;
        // The remote side closes right after being accepted; the window must log it, end its
        // server thread and stop listening.
        try(Socket karsi = new Socket("localhost", port)) {
            logBekle("kullanıcısı sizinle bağlantı kurdu");
        }
        logBekle("Kullanıcı bağlantıyı kesti...");
        sunucu.join(5000);
        baslangicDurumunda();
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }
    
    @Test
    public void ikinciBaglantiKabulEdilmez() throws Exception {
        int port = bosPort();
        bekle(port);
        try(Socket birinci = new Socket("localhost", port)) {
            logBekle("kullanıcısı sizinle bağlantı kurdu");
            // A second peer arriving while one is connected is logged and closed, and the first
            // stays usable.
            try(Socket ikinci = new Socket("localhost", port)) {
                logBekle("Bağlantı mevcut bir bağlantınız olduğu için kabul edilmedi");
                assertEquals(-1, ikinci.getInputStream().read());
            }
            bagliDurumda();
            gonder(birinci, new Mesaj("Veli", "hâlâ buradayım"));
            logBekle("Veli :  hâlâ buradayım");
        }
    }
    
    @Test
    public void formGirdileriDenetlenir() throws Exception {
        // Each block sets one invalid field and checks that field's warning while the others stay
        // valid; " Al " fails because the trimmed nickname has 2 characters.
        NgrokDeneme.fieldPort.setText("80");
        NgrokDeneme.fieldIpAdres.setText("local");
        uyariBekle(NgrokDeneme.btnBaglan, "İp adres en az 7 karakter");
        NgrokDeneme.fieldIpAdres.setText("localhost");
        NgrokDeneme.fieldPort.setText(" ");
        uyariBekle(NgrokDeneme.btnBaglan, "Port numarası en az 1 karakter");
        NgrokDeneme.fieldPort.setText("65536");
        uyariBekle(NgrokDeneme.btnBaglan, "0'dan büyük 65536' dan küçük");
        NgrokDeneme.fieldPort.setText("80");
        NgrokDeneme.fieldRumuz.setText(" Al ");
        uyariBekle(NgrokDeneme.btnBaglan, "Rumuzunuz en az 3 karakter");
        
        NgrokDeneme.fieldRumuz.setText("Ali");
        NgrokDeneme.fieldSunucumPort.setText("");
        uyariBekle(NgrokDeneme.btnBaglantiBekle, "Port numarası en az 1 karakter");
        // "80a" gives the range warning, not the empty warning, because sayiVer turns it into 0,
        // as checked below.
        NgrokDeneme.fieldSunucumPort.setText("80a");
        uyariBekle(NgrokDeneme.btnBaglantiBekle, "0'dan büyük 65536' dan küçük");
        NgrokDeneme.fieldSunucumPort.setText("8080");
        NgrokDeneme.fieldRumuz.setText("Al");
        uyariBekle(NgrokDeneme.btnBaglantiBekle, "Rumuzunuz en az 3 karakter");
        
        // An empty log and a null sunucum show that no warning case started a connection or a
        // server.
        assertEquals("", log());
        assertNull(NgrokDeneme.sunucum);
        baslangicDurumunda();
        
        assertEquals(8080, NgrokDeneme.sayiVer("8080"));
        assertEquals(0, NgrokDeneme.sayiVer("80a"));
    }
    
    // Yardımcı metodlar...
    
    private static void baslangicDurumunda() {
        // Start state: both start buttons are visible and enabled, and both stop buttons are
        // hidden.
        assertTrue(NgrokDeneme.btnBaglan.isVisible() && NgrokDeneme.btnBaglan.isEnabled());
        assertTrue(NgrokDeneme.btnBaglantiBekle.isVisible() && NgrokDeneme.btnBaglantiBekle.isEnabled());
        assertFalse(NgrokDeneme.btnBaglantiyiKes.isVisible());
        assertFalse(NgrokDeneme.btnBaglantiBeklemeyiKes.isVisible());
    }
    
    /**
     * Connected: btnBaglantiBekle is only required to be disabled, not hidden.
     */
    private static void bagliDurumda() {
        assertTrue(NgrokDeneme.btnBaglantiyiKes.isVisible() && NgrokDeneme.btnBaglantiyiKes.isEnabled());
        assertFalse(NgrokDeneme.btnBaglan.isVisible());
        assertFalse(NgrokDeneme.btnBaglantiBekle.isEnabled());
        assertFalse(NgrokDeneme.btnBaglantiBeklemeyiKes.isVisible());
    }
    
    private static int bosPort() throws Exception {
        // Port 0 lets the system pick a free port, which is released when the socket closes.
        try(ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }
    
    private static void bekle(int port) throws Exception {
        NgrokDeneme.fieldSunucumPort.setText(""+port);
        tikla(NgrokDeneme.btnBaglantiBekle);
    }
    
    // BAĞLAN ile testin dinlediği porta bağlanır ve karşı tarafın soketini verir
    private static Socket baglan(ServerSocket ss) throws Exception {
        // The timeouts make accept and later reads fail after 10 s instead of hanging the run.
        ss.setSoTimeout(10000);
        NgrokDeneme.fieldPort.setText(""+ss.getLocalPort());
        tikla(NgrokDeneme.btnBaglan);
        // Accepting happens after the click returns, so the window's connect attempt must not
        // block the event thread until accepted.
        Socket karsi = ss.accept();
        karsi.setSoTimeout(10000);
        logBekle("localhost:"+ss.getLocalPort()+" ile bağlantı kuruldu");
        return karsi;
    }
    
    private static void tikla(JButton b) throws Exception {
        // doClick runs the listeners on the event thread, and invokeAndWait returns only after
        // they finish.
        SwingUtilities.invokeAndWait(b::doClick);
    }
    
    private static void yazGonder(String metin) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            NgrokDeneme.field.setText(metin);
            // postActionEvent fires the field's action listeners just as pressing Enter would.
            NgrokDeneme.field.postActionEvent();
        });
    }
    
    // Nesne tek seferde yazılır: süzgeç reddedince karşı taraf soketi okumanın ortasında kapatır
    private static void gonder(Socket s, Object o) throws Exception {
        ByteArrayOutputStream bayt = new ByteArrayOutputStream();
        // Closing the object stream flushes it into the byte array before the bytes are taken.
        try(ObjectOutputStream out = new ObjectOutputStream(bayt)) {
            out.writeObject(o);
        }
        s.getOutputStream().write(bayt.toByteArray());
    }
    
    private static Object oku(Socket s) throws Exception {
        // Each call builds a new ObjectInputStream, which reads one stream header; it can block
        // for up to the 10 s socket timeout.
        return new ObjectInputStream(s.getInputStream()).readObject();
    }
    
    // Düğmeye basar, çıkan uyarıyı olay iş parçacığında okuyup kapatır ve metnini denetler
    private static void uyariBekle(JButton b, String metin) throws Exception {
        // invokeLater is used because a modal JOptionPane blocks inside doClick until closed;
        // invokeAndWait here would never return.
        SwingUtilities.invokeLater(b::doClick);
        // The one-element array lets the lambda hand the message back out.
        String[] uyari = new String[1];
        kosulBekle(() -> {
            SwingUtilities.invokeAndWait(() -> {
                for(Window w : Window.getWindows())
                    if(w instanceof JDialog && w.isShowing()) {
                        // The option pane is taken to be the first component of the dialog's
                        // content pane.
                        uyari[0] = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage().toString();
                        w.dispose();
                    }
            });
            return uyari[0] != null;
        });
        // The actual warning text becomes the failure message.
        assertTrue(uyari[0].contains(metin), uyari[0]);
    }
    
    private static String log() throws BadLocationException {
        return NgrokDeneme.paneDoc.getText(0, NgrokDeneme.paneDoc.getLength());
    }
    
    private static void logBekle(String metin) throws Exception {
        kosulBekle(() -> log().contains(metin));
    }
    
    private static void kosulBekle(Callable<Boolean> kosul) throws Exception {
        // The deadline is 10 s from now, and the condition is retried every 10 ms until then.
        long son = System.currentTimeMillis() + 10000;
        while(!kosul.call()) {
            if(System.currentTimeMillis() > son)
                fail("Beklenen durum gelmedi. Log :\n"+log());
            Thread.sleep(10);
        }
    }
    
}
