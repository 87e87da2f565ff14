/*
 * Builds the Swing chat window and keeps all program state in static fields: the one active
 * Kullanici, the listening Sunucu and every form component. The connect and wait buttons check the
 * form, then either open a socket on a background thread or create a Sunucu. baglantiYapildi,
 * baglantiBekleniyor, baglantiKesildi and baglantiBeklemeKesildi switch the form between the idle,
 * waiting and connected states; the last two also close sockets. Kullanici and Sunucu call back
 * into these static methods and into yaz, which appends styled text to the chat pane. Enter in the
 * bottom field echoes a message locally and sends it over the current connection.
 */
package cynerix;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class NgrokDeneme extends JFrame {
    
    /**
     * sunucum is set by the wait button and kullanici by the connect thread or by Sunucu on
     * accept. Both are set back to null by the disconnect methods. Sunucu refuses a second peer
     * while kullanici is non-null.
     */
    public static Sunucu sunucum = null;
    public static Kullanici kullanici = null;
    
    public static JTextPane pane = new JTextPane();
    /**
     * yaz appends styled runs straight into this document, which the pane displays.
     */
    public static StyledDocument paneDoc = NgrokDeneme.pane.getStyledDocument();
    
    
    /**
     * Created in the constructor, because it wraps pane.
     */
    public static JScrollPane scroll = null;
    
    public static JTextField field = new JTextField();

    public static JLabel etiketRumuz = new JLabel("Rumuz");
    public static JLabel etiketIpAdres = new JLabel("İp adres");
    public static JLabel etiketPort = new JLabel("Port");
    
    public static JTextField fieldRumuz = new JTextField("");
    public static JTextField fieldIpAdres = new JTextField();
    public static JTextField fieldPort = new JTextField();
    public static JButton btnBaglan = new JButton("BAĞLAN");
    public static JButton btnBaglantiyiKes = new JButton("BAĞLANTIYI KES");
    
    public static JLabel etiketSunucumPort = new JLabel("Bağlantı Bekleyen Port");
    public static JTextField fieldSunucumPort = new JTextField();
    public static JButton btnBaglantiBekle = new JButton("BAĞLANTI BEKLE");
    public static JButton btnBaglantiBeklemeyiKes = new JButton("BEKLEMEYİ KES");
    
    
    public NgrokDeneme() {
        // With a null layout every component is placed by absolute setBounds. The frame size is
        // therefore fixed and resizing is turned off.
        setLayout(null);
        setSize(540, 420);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setResizable(false);
        
        etiketRumuz.setBounds(10, 10, 60, 30);
        fieldRumuz.setBounds(70, 10, 160, 30);
        
        etiketIpAdres.setBounds(10, 45, 60, 30);
        fieldIpAdres.setBounds(70, 45, 160, 30);
        etiketPort.setBounds(230, 45, 40, 30);
        fieldPort.setBounds(270, 45, 90, 30);
        
        etiketSunucumPort.setBounds(10, 80, 160, 30);
        fieldSunucumPort.setBounds(170, 80, 190, 30);
        
        etiketIpAdres.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        etiketPort.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        etiketRumuz.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        etiketSunucumPort.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        
        fieldIpAdres.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        fieldPort.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        fieldRumuz.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        fieldSunucumPort.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)));
        
        etiketIpAdres.setOpaque(true);
        etiketPort.setOpaque(true);
        etiketRumuz.setOpaque(true);
        etiketSunucumPort.setOpaque(true);
        
        etiketIpAdres.setBackground(Color.DARK_GRAY);
        etiketPort.setBackground(Color.DARK_GRAY);
        etiketRumuz.setBackground(Color.DARK_GRAY);
        etiketSunucumPort.setBackground(Color.DARK_GRAY);

        etiketIpAdres.setForeground(Color.WHITE);
        etiketPort.setForeground(Color.WHITE);
        etiketRumuz.setForeground(Color.WHITE);
        etiketSunucumPort.setForeground(Color.WHITE);
  
        // Each start button shares its bounds with its matching stop button. The state methods
        // show one and hide the other, so each pair takes a single slot.
        btnBaglan.setBounds(375, 45, 135, 30);
        btnBaglantiyiKes.setBounds(375, 45, 135, 30);
        
        btnBaglantiBekle.setBounds(375, 80, 135, 30);        
        btnBaglantiBeklemeyiKes.setBounds(375, 80, 135, 30);
        
        btnBaglan.setFocusPainted(false);
        btnBaglan.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, false));
        btnBaglan.setBackground(new Color(70, 155, 70)); // yeşil
        btnBaglan.setForeground(Color.WHITE);
        btnBaglan.setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        btnBaglantiyiKes.setFocusPainted(false);
        btnBaglantiyiKes.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, false));
        btnBaglantiyiKes.setBackground(new Color(200, 70, 70)); // kırmızı
        btnBaglantiyiKes.setForeground(Color.WHITE);
        btnBaglantiyiKes.setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        btnBaglantiBekle.setFocusPainted(false);
        btnBaglantiBekle.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, false));
        btnBaglantiBekle.setBackground(new Color(70, 70, 200)); // mavi
        btnBaglantiBekle.setForeground(Color.WHITE);
        btnBaglantiBekle.setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        btnBaglantiBeklemeyiKes.setFocusPainted(false);
        btnBaglantiBeklemeyiKes.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, false));
        btnBaglantiBeklemeyiKes.setBackground(new Color(70, 70, 200)); // mavi
        btnBaglantiBeklemeyiKes.setForeground(Color.WHITE);
        btnBaglantiBeklemeyiKes.setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        // At start only the connect and wait buttons show.
        btnBaglantiyiKes.setEnabled(false);
        btnBaglantiyiKes.setVisible(false);
        
        btnBaglantiBeklemeyiKes.setEnabled(false);
        btnBaglantiBeklemeyiKes.setVisible(false);

        add(etiketRumuz);
        add(etiketIpAdres);
        add(etiketPort);
        add(etiketSunucumPort);
        add(fieldRumuz);
        add(fieldIpAdres);
        add(fieldPort);
        add(fieldSunucumPort);
        add(btnBaglan);
        add(btnBaglantiyiKes);
        add(btnBaglantiBekle);
        add(btnBaglantiBeklemeyiKes);
        
        // Not focusable, so the user types only into the bottom field and never into the chat log.
        pane.setFocusable(false);
        pane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        pane.setBorder(BorderFactory.createEmptyBorder(7,7,7,7)); // içerik ile yazı arasındaki mesafe
        
        scroll = new JScrollPane(pane);
        scroll.setBounds(10, 130, 500, 200);
        scroll.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        
        scroll.setBackground(Color.WHITE);
        // Replaces the line border set just above. The empty bottom inset keeps 7 pixels below the
        // last line.
        scroll.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(0,0,7,0)));
        
        add(scroll);
        
        
        field.setBounds(10, 335, 500, 30);
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(5,5,5,5)) );
        
        add(field);
        
        // Form işlemleri
        btnBaglan.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                String ipAdres = fieldIpAdres.getText().trim();
                String port = fieldPort.getText().trim();
                String rumuz = fieldRumuz.getText().trim();
                
                if(ipAdres.equals("") || ipAdres.length() < 7) {
                    JOptionPane.showMessageDialog(null, "İp adres en az 7 karakter olabilir !");
                }
                else if(port.equals("") || port.length() < 1) {
                    JOptionPane.showMessageDialog(null, "Port numarası en az 1 karakter olabilir !");
                }
                else if(sayiVer(port) <= 0 || sayiVer(port) >= 65536) {
                    JOptionPane.showMessageDialog(null, "Port numarası 0'dan büyük 65536' dan küçük bir değer olabilir !");
                }
                else if(rumuz.equals("") || rumuz.length() < 3) {
                    JOptionPane.showMessageDialog(null, "Rumuzunuz en az 3 karakter olabilir !");
                }
                else {
                    
                    yaz(false, true, Color.LIGHT_GRAY, ipAdres+":"+sayiVer(port)+" kullanıcısına bağlanılıyor... [ Ortalama 1 dk sürebilir ]");
                    
                    // The inputs are locked before the thread starts, so a second click cannot
                    // start another attempt. They are unlocked by baglantiYapildi, through the
                    // Kullanici constructor, or by baglantiKesildi on failure.
                    btnBaglan.setEnabled(false);
                    fieldIpAdres.setEnabled(false);
                    fieldPort.setEnabled(false);
                    fieldRumuz.setEnabled(false);
                    // No waiting may start while connecting; baglantiYapildi or baglantiKesildi sets
                    // both again.
                    btnBaglantiBekle.setEnabled(false);
                    fieldSunucumPort.setEnabled(false);
                    
                    // Opening the socket can block for a long time, so it runs off the event
                    // thread. On success the Kullanici constructor switches the form and starts
                    // its own reader thread.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                Socket soket = new Socket(ipAdres, sayiVer(port));
                                kullanici = new Kullanici(soket, true);
                            }
                            catch(Exception ex) {
                                // Any failure lands here, such as an unknown host or a refused
                                // connection, and baglantiKesildi then restores the idle form.
                                yaz(false, true, Color.RED, ipAdres+":"+sayiVer(port)+" bağlantı kurulamadı ! Teknik detay :  "+ex.getMessage());
                                baglantiKesildi();
                            }
                        }
                    };
                    t.start();
                    
                }
            }
            
        });
        
        btnBaglantiyiKes.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                yaz(false, true, Color.ORANGE, "Kullanıcı ile bağlantıyı kestik...");
                // Closing the socket inside baglantiKesildi makes the reader's blocked readObject
                // throw. The reader prints nothing more, because durum was cleared before the
                // close.
                baglantiKesildi();
                
            }
            
        });

        btnBaglantiBekle.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                // Unlike the connect handler, these values are not trimmed, so a port typed as "
                // 8080" parses to 0 and is refused.
                String port = fieldSunucumPort.getText();
                String rumuz = fieldRumuz.getText();
                
                if(port.equals("") || port.length() < 1) {
                    JOptionPane.showMessageDialog(null, "Port numarası en az 1 karakter olabilir !");
                }
                else if(sayiVer(port) <= 0 || sayiVer(port) >= 65536) {
                    JOptionPane.showMessageDialog(null, "Port numarası 0'dan büyük 65536' dan küçük bir değer olabilir !");
                }
                else if(rumuz.equals("") || rumuz.length() < 3) {
                    JOptionPane.showMessageDialog(null, "Rumuzunuz en az 3 karakter olabilir !");
                }
                else {
                    
                    // The Sunucu constructor tries to open the port and starts its accept thread
                    // in either case.
                    sunucum = new Sunucu(sayiVer(port));
                    // durum is false when the port could not be opened; the form then stays as it is.
                    if(sunucum.isDurum())
                        baglantiBekleniyor();
                    else
                        sunucum = null;
                }
                
            }
            
        });
        
        btnBaglantiBeklemeyiKes.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                // Closing the server socket wakes Sunucu's blocked accept with an exception it
                // stays silent about, because durum was cleared first.
                baglantiBeklemeKesildi();
                yaz(false, true, Color.ORANGE, sayiVer(fieldSunucumPort.getText())+" bağlantı beklemeyi kestik...");
                
            }
            
        });
        
        field.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                
                // The text is read and the field cleared at once, so a blank line sends nothing
                // and only clears the field.
                final String ekle = field.getText().trim();
                field.setText("");
                
                if(!ekle.equals("")) {
                    
                    // The nickname is read from the form at send time. It cannot change mid-chat,
                    // because baglantiYapildi disables that field.
                    final Mesaj m = new Mesaj(fieldRumuz.getText(), ekle);
                    
                    // The message is echoed to the local pane in the same form the reader uses, a
                    // bold nickname then the text on the same line, whether or not a peer is
                    // connected.
                    yaz(true, true, new Color(100, 100, 255), m.getRumuz()+" :  ");
                    yaz(false, false, new Color(40, 40, 40), m.getMesaj());

                    // The send runs on its own thread, so a slow socket write does not freeze the
                    // window.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            
                                // Bağlantı yoksa gönderilecek kullanıcı da yok
                                Kullanici hedef = kullanici;
                                // The static field is read once into hedef, so a disconnect that
                                // sets it to null after this check cannot reach the call.
                                if(hedef != null)
                                    hedef.veriGonder(hedef.getSoket(), m);

                        }
                    };

                    t.start();
                    
                }
            }
                
        });
        
        // Shown only after every component and listener is in place.
        setVisible(true);
        
    }
    
    /**
     * Waiting state: the stop-waiting button takes the wait button's slot and every connect input
     * is locked, so no outgoing connection can start while listening.
     */
    public static void baglantiBekleniyor() {
        
        // Formdaki ögeleri sil ve aktif et...
        
        btnBaglantiBekle.setVisible(false);
        btnBaglantiBekle.setEnabled(false);
        btnBaglantiBeklemeyiKes.setVisible(true);
        btnBaglantiBeklemeyiKes.setEnabled(true);
        fieldSunucumPort.setEnabled(false);
        
        btnBaglan.setEnabled(false);
        btnBaglantiyiKes.setEnabled(false);
        
        fieldIpAdres.setEnabled(false);
        fieldPort.setEnabled(false);
        fieldRumuz.setEnabled(false);
        
    }
    
    /**
     * Returns the form to idle like baglantiKesildi, but leaves the visibility of btnBaglan and
     * btnBaglantiyiKes unchanged. It closes any active connection as well as the server. It locks
     * on the same class as baglantiKesildi, so the two never run at once.
     */
    synchronized public static void baglantiBeklemeKesildi() {
        
        // formdaki ögeleri sil ve aktif et tekrar
        btnBaglantiBekle.setVisible(true);
        btnBaglantiBekle.setEnabled(true);
        btnBaglantiBeklemeyiKes.setVisible(false);
        btnBaglantiBeklemeyiKes.setEnabled(false);
        fieldSunucumPort.setEnabled(true);
        
        btnBaglan.setEnabled(true);
        btnBaglantiyiKes.setEnabled(true);
        
        fieldIpAdres.setEnabled(true);
        fieldPort.setEnabled(true);
        fieldRumuz.setEnabled(true);
        
        try {
            
            if(kullanici != null) {
                // durum is cleared before the close, so the reader thread, woken by the closed
                // socket, treats the exception as a local stop.
                kullanici.setDurum(false);
                if(!kullanici.getSoket().isClosed())
                    kullanici.getSoket().close();
            }
            kullanici = null;

            
            if(sunucum != null) {
                // Same order for the server: Sunucu finds durum false when accept fails and leaves
                // its loop without a message.
                sunucum.setDurum(false);
                if(!sunucum.getSoket().isClosed())
                    sunucum.getSoket().close();
            }
            // If a close above throws, the rest of the try is skipped, including this reset, and
            // only the error line is printed.
            sunucum = null;
        }
        catch(IOException ex) {
            yaz(false, true, Color.RED, fieldIpAdres.getText()+":"+sayiVer(fieldPort.getText())+" bağlantı sonlandırılırken bir sorun ile karşılaşıldı ! Teknik detay :  "+ex.getMessage());
        }
    }
    
    /**
     * Connected state: the disconnect button replaces the connect button and every input,
     * including the wait controls, is locked. btnBaglantiBekle stays visible but disabled.
     */
    public static void baglantiYapildi() {
        
        // Formdaki ögeleri sil ve aktif et...
        
        btnBaglantiBekle.setEnabled(false);
        btnBaglantiBekle.setVisible(true);
        btnBaglantiBeklemeyiKes.setEnabled(false);
        btnBaglantiBeklemeyiKes.setVisible(false);
        fieldSunucumPort.setEnabled(false);
        
        btnBaglan.setVisible(false);
        btnBaglan.setEnabled(false);
        btnBaglantiyiKes.setVisible(true);
        btnBaglantiyiKes.setEnabled(true);
        
        fieldIpAdres.setEnabled(false);
        fieldPort.setEnabled(false);
        fieldRumuz.setEnabled(false);
        
    }
    
    /**
     * Called from the button, the connect thread and the reader thread. It also closes the
     * listening server, so after a chat ends, waiting must be started again. Synchronized, so one
     * thread cannot set kullanici or sunucum to null between another's null check and its use.
     */
    synchronized public static void baglantiKesildi() {
        
        // Formdaki ögeleri sil / aktif et tekrar
        
        btnBaglantiBekle.setEnabled(true);
        btnBaglantiBekle.setVisible(true);
        btnBaglantiBeklemeyiKes.setEnabled(false);
        btnBaglantiBeklemeyiKes.setVisible(false);
        fieldSunucumPort.setEnabled(true);
        
        // Idle state: the connect and wait buttons are visible and enabled, and their stop buttons
        // are hidden.
        btnBaglan.setVisible(true);
        btnBaglan.setEnabled(true);
        btnBaglantiyiKes.setVisible(false);
        btnBaglantiyiKes.setEnabled(false);
        
        fieldIpAdres.setEnabled(true);
        fieldPort.setEnabled(true);
        fieldRumuz.setEnabled(true);
        
        try {
            
            // Same close order as in baglantiBeklemeKesildi: each flag is cleared before its
            // socket is closed.
            if(kullanici != null) {
                kullanici.setDurum(false);
                if(!kullanici.getSoket().isClosed())
                    kullanici.getSoket().close();
            }
            kullanici = null;

            if(sunucum != null) {
                sunucum.setDurum(false);
                if(!sunucum.getSoket().isClosed())
                    sunucum.getSoket().close();
            }
            sunucum = null;
        }
        catch(IOException ex) {
            yaz(false, true, Color.RED, fieldIpAdres.getText()+":"+sayiVer(fieldPort.getText())+" bağlantı sonlandırılırken bir sorun ile karşılaşıldı ! Teknik detay :  "+ex.getMessage());
        }
        
    }
    
    /**
     * Parses a decimal int and turns any failure into 0, including empty or null text. Callers
     * rely on 0 being outside the port range to reject bad input.
     */
    public static int sayiVer(String s) {
        int sayi;
        try {
            sayi = Integer.parseInt(s);
        }
        catch(Exception e) {
            sayi = 0;
        }
        return sayi;
    }
    
    /**
     * Appends one styled run to the chat pane. yeniSatir starts it on a new line, except while the
     * pane is empty, so the log never begins with a blank line. Passing false continues the
     * current line, which is how a message's text follows its bold nickname. Synchronized, so runs
     * from different threads do not interleave between the newline and the text.
     */
    synchronized public static void yaz(boolean bold, boolean yeniSatir, Color renk, String metin) {
        try {
            if(yeniSatir && !paneDoc.getText(0, paneDoc.getLength()).equals(""))
                paneDoc.insertString(paneDoc.getLength(), "\n", null);
            
            SimpleAttributeSet set = new SimpleAttributeSet();
            
            if(bold)
                StyleConstants.setBold(set, true);
            
            StyleConstants.setForeground(set, renk);
            paneDoc.insertString(paneDoc.getLength(), metin, set);
            
            // ALWAYS_UPDATE makes the caret follow text inserted from any thread, so the view
            // scrolls to the newest line.
            DefaultCaret caret = (DefaultCaret) pane.getCaret();
            caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
            
        }
        catch(BadLocationException ex) {
            System.err.println("BadLocationException");
        }
    }
    
    public static void main(String[] args) {
        // The constructor builds and shows the window; Swing's event thread keeps the program
        // running after main returns.
        new NgrokDeneme(); // Formu görünür yap
    }
    
}
