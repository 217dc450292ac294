/*
 * Shows an HTML page from a URL in a read-only editor pane inside a scrolling frame, which is
 * disposed when closed. The frame takes half the screen width and 70% of its height, and sits
 * against the top edge in the right half. show_html loads the page and then makes the window
 * visible.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class HTMLView extends JFrame {
	private static final long serialVersionUID = 100L;
	
    private JEditorPane editorPane;    
    private URL emptyURL;

    public HTMLView(String title) {
        super(title);        
        
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		d.width = d.width/2;
		d.height = (int)(d.height*0.7);
        this.setSize(d);
        // d.width already holds half the screen width, so using it as x places the window's left
        // edge at the screen's centre.
        this.setLocation(d.width, 1);
        
        setLayout(new BorderLayout());
        
        ((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(3,3,3,3));            
        
        editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);

        add(new JScrollPane(editorPane), BorderLayout.CENTER);
    }

    public void show_html(URL uHTMLpage) {
    	if (uHTMLpage != null){
	        Cursor cur = this.getCursor();
	
	        // The wait cursor is shown during setPage, and the finally block restores the previous
	        // cursor even if loading fails.
	        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	        try {
	            editorPane.setPage(uHTMLpage);            
	        } catch (IOException e) {
	        	// On a load error the failure is logged and the window is still shown.
	        	MP3_RTP_Streamer.S_out("Error show HTML page '"+uHTMLpage.toString()+"'.", e);
	        } finally {
	        	this.setCursor(cur);
	        }
	        setVisible(true);
    	}
    }
}
