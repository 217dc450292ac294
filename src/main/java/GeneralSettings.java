/*
 * Shows a dialog for editing the BARP broadcast/multicast IP, the BARP port and the HTTP
 * User-Agent string held in MP3_RTP_Streamer. The panel has no layout manager, so
 * calc_preferred_size measures each label, button and sample field text with a Graphics, places
 * every component with setBounds row by row, and stores the dialog's preferred width and height.
 * getPreferredSize and the first paint both run that calculation, and the first paint also
 * positions the dialog next to MP3_RTP_Streamer.rrf and fixes its size. fillGeneralPanel loads the
 * current values into the fields, and the Change button validates them before handing them back to
 * MP3_RTP_Streamer.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

//##############################################################
public class GeneralSettings extends JDialog implements ActionListener{
	private static final long serialVersionUID = 102L;
	/**
	 * textFont is used both to draw and to measure the labels; fieldFont is used for the fields
	 * and for measuring button and field text.
	 */
	Font  textFont = null, 
		  fieldFont = null;        
	Color fieldBgColor = null;
	JPanel jContentPanel = null;
	
	JLabel     l_BARP_IP = null;                   
	JTextField f_BARP_IP = null;                   
	JLabel     l_BARP_port = null;                  
	JTextField f_BARP_port = null;  
	
	JLabel     l_UserAgent = null;                  
	JTextField f_UserAgent = null;  
	
	JButton button_Change = null; 
	JButton button_Cancel = null; 
	
	/**
	 * Stays true until the first paint has sized and placed the dialog; after that, paint only
	 * corrects the bounds.
	 */
	boolean  first_place = true;
	//---------------------------------------
	class generalDialogAdapter extends WindowAdapter
	{
	  public void windowClosing (WindowEvent w)
	  {
	  }
	}	
	//-----------------------------------------------------------------
	private JLabel create_Label(String msg){
		JLabel jl = new JLabel(msg);
		   jl.setFont(textFont);
		   return jl;
	}
	private JTextField create_TextField()
	{
	  JTextField fld = new JTextField();
	  fld.setFont(fieldFont);
	  fld.setBorder(BorderFactory.createLineBorder(Color.black,1));
	  fld.setBackground(fieldBgColor);
	  return fld;
	}	
	private JComboBox create_ComboBox(){
		JComboBox  jb;
		jb = new JComboBox();
		jb.setBackground(fieldBgColor);
		jb.setFont(fieldFont);
		return jb;
	}		
	GeneralSettings (){	   
	   textFont = new Font ("Couner New",Font.BOLD,16);
	   fieldFont = new Font("Serif",  Font.PLAIN,14);
	   fieldBgColor = new Color(179,227,249);

	   jContentPanel = new JPanel();
	   jContentPanel.setLayout(null);

	   // BARP IP Address	   
	   l_BARP_IP = create_Label("BARP IP:");
	   jContentPanel.add(l_BARP_IP,null);	 	   	   	   
	   f_BARP_IP = create_TextField();	   
	   jContentPanel.add(f_BARP_IP,null);

	   // BARP port	   	       
	   l_BARP_port = create_Label("BARP Port:");
	   jContentPanel.add(l_BARP_port,null);	   	   	
	   f_BARP_port = create_TextField();	  
	   jContentPanel.add(f_BARP_port,null);	   
       
	   //User-Agent:	   	       
	   l_UserAgent = create_Label("'User-Agent:' string for HTTP requests:");
	   jContentPanel.add(l_UserAgent,null);	   	   	
	   f_UserAgent = create_TextField();	  
	   jContentPanel.add(f_UserAgent,null);	   	   	   

	   button_Change = new JButton();        
	   button_Change.setText("Change");
       button_Change.addActionListener(this);
       button_Change.setActionCommand("CH_GENERAL");	   
	   jContentPanel.add(button_Change,null);

       button_Cancel = new JButton();        
       button_Cancel.setText("Cancel");
       button_Cancel.addActionListener(this);
       button_Cancel.setActionCommand("Cancel");	   
	   jContentPanel.add(button_Cancel,null);	   

	   this.setTitle("General settings");	   
	   this.setContentPane(jContentPanel);
	   
	   // The adapter's windowClosing does nothing, so closing the window is left to the JDialog
	   // default close operation.
	   addWindowListener(new generalDialogAdapter());
	   this.setLocation(1, 1);
	   // The first paint replaces these bounds with the computed position and preferred size.
	   this.setSize(200, 100); //DUMMY SIZE !!!
	}
	//----------------------------------------
	public void windowClosing (WindowEvent w)
	{
	}	
    //---------------------------------------
	void fillGeneralPanel (){
		 // The fields are empty after construction and keep whatever was last typed, so this must
		 // run before showing the dialog if it is to display the current settings.
		 f_BARP_IP.setText(MP3_RTP_Streamer.get_BARP_IP());
		 f_BARP_IP.setToolTipText("Broadcast/Multicast IP for listening BARP Status");
		 f_BARP_port.setText(MP3_RTP_Streamer.get_BARP_Port());
		 f_BARP_port.setToolTipText("Port for listening BARP Status (0 is disabled)");
		 
		 f_UserAgent.setText(MP3_RTP_Streamer.User_Agent);
		 f_UserAgent.setToolTipText("User-Agent: string which used in HTTP requests");
	}
	//---------------------------------------------------------------------------
	Rectangle2D getActualSize(Graphics g,JLabel l){//get actual sizes of labels
		if ( g != null){
			// Measures the label text in textFont, the font create_Label gives every label. A null
			// Graphics yields a zero rectangle, which leaves the layout as bare margins and gaps.
			FontMetrics fmetrics = g.getFontMetrics(textFont); 
			return fmetrics.getStringBounds(l.getText(), g);
		}else {
			return new Rectangle2D.Double (0,0,0,0);
		}
	}
	//---------------------------------------------------------------------------
	Rectangle2D getActualSize(Graphics g,JCheckBox c){   //get actual sizes of checkbox 
		// Takes the checkbox's minimum size and ignores the Graphics.
		return new Rectangle2D.Double (0,0,Math.round(c.getMinimumSize().width), Math.round(c.getMinimumSize().height));
	}
	//---------------------------------------------------------------------------
	Rectangle2D getActualSize(Graphics g,JButton b){   //get actual sizes of button 
		if ( g != null){
			Rectangle2D r;    
			// Measures the button text in fieldFont, then raises each side to the button's minimum
			// size. For example, text of 40x17 with a 75x26 minimum gives 75x26.
			FontMetrics fmetrics = g.getFontMetrics(fieldFont); 
			r =  fmetrics.getStringBounds(b.getText(), g);

			double newHeight = r.getHeight();
			if (newHeight < b.getMinimumSize().height){
				newHeight = b.getMinimumSize().height;
			}
			double newWidth = r.getWidth();
			if (newWidth < b.getMinimumSize().width){
				newWidth = b.getMinimumSize().width;
			}
            r.setRect(0,0,Math.round(newWidth),Math.round(newHeight)); 
			return r;
		}else {
			return new Rectangle2D.Double (0,0,0,0);
		}
	}
	//---------------------------------------------------------------------------
	Rectangle2D getActualSize(Graphics g,String editFieldString){//get actual sizes of fields 
		if ( g != null){
			FontMetrics fmetrics = g.getFontMetrics(fieldFont);
			Rectangle2D r = fmetrics.getStringBounds(editFieldString, g);
			// Adds 4 px to each side of the text bounds for the border and padding. For example, a
			// 40x17 sample becomes 44x21.
			r.setRect(0,0,Math.round(r.getWidth()+4), Math.round(r.getHeight()+4));
			return r;
		}else {
			return new Rectangle2D.Double (0,0,0,0);
		}
	}
	//---------------------------------------------------------------------------
	Rectangle2D getActualSize(Graphics g,JComboBox comboBox){//get actual combo box sizes
		if ( g != null){
			Rectangle2D r = null;
			double max_width = 0;
			double max_height = 0;
			int i = 0;
			FontMetrics fmetrics = g.getFontMetrics(fieldFont);
			// Keeps the widest and the tallest item text separately and then raises both to the
			// minimum size. Items must be Strings for the cast. With no items r stays null, so a
			// new rectangle is returned.
			for (i = 0 ; i < comboBox.getItemCount();i++){ 
				r = fmetrics.getStringBounds((String)comboBox.getItemAt(i), g);
				max_width = MAX(max_width, r.getWidth());
				max_height = MAX(max_height, r.getHeight());
			}   		
			if (max_height < comboBox.getMinimumSize().height){
				max_height = comboBox.getMinimumSize().height;
			}				   		
			if (max_width < comboBox.getMinimumSize().width){
				   max_width = comboBox.getMinimumSize().width;
			}	   
			if ( r == null){
				return new Rectangle2D.Double (0,0,Math.round(max_width), Math.round(max_height));
			}else {
				r.setRect(0,0,Math.round(max_width), Math.round(max_height));
				return r;
			}
		}else {
			return new Rectangle2D.Double (0,0,0,0);
		}
	}
	//---------------------------------------------------------------------------
	public static int MAX(int a, int b){
		if(a>b)return  a;
			else return  b;
	}
	//---------------------------------------------------------------------------
	public static double MAX(double a, double b){
		if(a>b)return  a;
			else return  b;
	}
	//---------------------------------------------------------------------------
	int getMaxHeight(Rectangle2D[] actualSize){
	   // Returns the largest height, rounded, or 0 for an empty array.
	   double max=0;
	   int i=0;
	   for(i=0; i<actualSize.length;i++){
		   max = MAX(actualSize[i].getHeight(), max);
	   }
	   return (int)Math.round(max);
	}
	//---------------------------------------------------------------------------
	int setVCenterBounds(int x,int y,Component c,Rectangle2D actualSize,int blockHeight){  
		// Centres the component vertically in a row of blockHeight and returns its right edge. For
		// example, y=10, block 26 and height 18 place it at y=14.
		c.setBounds(x, y + (blockHeight- (int)actualSize.getHeight())/2, (int)actualSize.getWidth(),(int)actualSize.getHeight());
		return x+(int)actualSize.getWidth();
	}
	/**
	 * Written by calc_preferred_size and read by getPreferredSize and paint.
	 */
	int preferred_height = 0;
	int preferred_width = 0;
	//----------------------------------------
	public void calc_preferred_size(Graphics g){
		//----- margins -------
		int border_size = 10;
		int l_margin = border_size;  // left margin 
		int r_margin = border_size;  // rigth margin
		int t_margin = border_size;  // top margin
		int b_margin = border_size;  // bottoam margin
		int h_gap = 5;   //horizontal  gap
		int v_gap = 5;   //vertical    gap

		int i = 0;

		Rectangle2D[] l_BARP_IP_actual;      
		Rectangle2D[] f_BARP_IP_actual;      
		Rectangle2D[] l_BARP_Port_actual;    
		Rectangle2D[] f_BARP_Port_actual;   

		Rectangle2D[] l_UserAgent_actual;    
		Rectangle2D[] f_UserAgent_actual;      
      
		Rectangle2D[] button_actual;

		int top_rows_max_width, buttons_row_width;
		int row_height ;

		//------- alloc memory -----
		l_BARP_IP_actual = new Rectangle2D[1];     
		f_BARP_IP_actual = new Rectangle2D[1];     
		l_BARP_Port_actual = new Rectangle2D[1];   
		f_BARP_Port_actual = new Rectangle2D[1];    
      
		l_UserAgent_actual = new Rectangle2D[1];        
		f_UserAgent_actual = new Rectangle2D[1];            
      
		button_actual = new Rectangle2D[2];      
    
		//------ get sizes of all elements
		l_BARP_IP_actual[0]   = getActualSize(g, l_BARP_IP);
		// These sample strings set the field widths: a dotted quad of three-digit groups for the
		// IP and five digits for the port.
		f_BARP_IP_actual[0]   = getActualSize(g, "000.000.000.000");
		l_BARP_Port_actual[0] = getActualSize(g, l_BARP_port );
		f_BARP_Port_actual[0] = getActualSize(g, "00000" );
      
		l_UserAgent_actual[0]   = getActualSize(g, l_UserAgent);
		f_UserAgent_actual[0]   = getActualSize(g, "00000 00000 00000 00000 00000 00000");
      
		button_actual[0]   = getActualSize(g, button_Change);            
		button_actual[1]   = getActualSize(g, button_Cancel); 
           
		//-------- lets build form
		int sum_width=0;
	    int   h = 0; //cuurent X coord
		int   v = 0; //cuurent y coord                  

	    int wd = 0;  
		int buttons_width = 0;    

		// every row gets the height of the tallest element of the first row or of the buttons
		int block_height = MAX(MAX(MAX(getMaxHeight(l_BARP_IP_actual),getMaxHeight(f_BARP_IP_actual)),
		                           MAX(getMaxHeight(l_BARP_Port_actual),getMaxHeight(f_BARP_Port_actual))),
		                       getMaxHeight(button_actual));
		   
	    h = l_margin;
	    v = t_margin;
	    // Each call returns the component's right edge, and adding h_gap starts the next
	    // component. After the port field, r_margin closes the row, so h becomes the row's full
	    // width. For example, widths 70, 130, 85 and 48 give 10+70+5+130+5+85+5+48+10 = 368.
	    h = setVCenterBounds(h,v,l_BARP_IP    ,l_BARP_IP_actual[0]   , block_height) + h_gap;  
	    h = setVCenterBounds(h,v,f_BARP_IP    ,f_BARP_IP_actual[0]   , block_height) + h_gap;  
	    h = setVCenterBounds(h,v,l_BARP_port  ,l_BARP_Port_actual[0] , block_height) + h_gap;      
	    h = setVCenterBounds(h,v,f_BARP_port  ,f_BARP_Port_actual[0] , block_height) + r_margin;              
	    top_rows_max_width = h;
		   
	    h = l_margin;
	    v = v + block_height +  v_gap;  
	    // The second row holds only the User-Agent label, and the dialog width grows if this row
	    // is wider than the first.
	    top_rows_max_width = MAX(setVCenterBounds(h,v,l_UserAgent    ,l_UserAgent_actual[0]   , block_height) + r_margin, top_rows_max_width);  
	    
	    h = l_margin;
	    v = v + block_height +  v_gap;                 
	    // Stretches the User-Agent field from the left margin to the right margin of the widest
	    // row so far, replacing the width taken from its sample text.
	    f_UserAgent_actual[0].setRect(0,0,top_rows_max_width - 2*border_size,f_UserAgent_actual[0].getHeight());
	    top_rows_max_width = 
	    MAX(setVCenterBounds(h,v,f_UserAgent  ,f_UserAgent_actual[0]   , block_height) + r_margin, top_rows_max_width);
	    
	    for(i = 0; i < button_actual.length; i++) buttons_width = buttons_width + (int)button_actual[i].getWidth();
	    buttons_row_width = buttons_width; 
	    
	    buttons_width = buttons_width + h_gap;
	    // The button row needs both widths, one gap between them and both margins. The dialog
	    // widens to this if it is larger than the other rows.
	    buttons_width = buttons_width + l_margin + r_margin;
	    
	    if (buttons_width > top_rows_max_width) {
			top_rows_max_width = buttons_width;
		}
	    
	    //buttons row:  
		h = top_rows_max_width - r_margin;
		i = 0;
			v = v + block_height +  v_gap;                 
			sum_width = 0;
		    // Right-aligns the buttons. Starting from the right margin, it subtracts the last
		    // button's width, the gap and the first button's width. For example, width 400 with
		    // Change 80 and Cancel 70 gives h = 390-70-5-80 = 235, so Change spans 235–315 and
		    // Cancel 320–390.
		    h = h - (int)button_actual[button_actual.length - 1 - i].getWidth();
		    h = h - h_gap;
		    h  = h  - (int)button_actual[i].getWidth(); 
		    sum_width = sum_width + (int)button_actual[i].getWidth();

	    h = setVCenterBounds(h,v,button_Change    ,button_actual[i]   , block_height) + h_gap;                 
	    h = setVCenterBounds(h,v,button_Cancel    ,button_actual[i+1] , block_height);                 
	    
//===================================================================================
	    row_height = v + block_height + b_margin;
		// row_height is the bottom of the button row plus the bottom margin. For example, four
		// rows of 26 with 5 px gaps give 10+3*31+26+10 = 139. The dialog's own minimum height is
		// then added on top of that.
		preferred_height = row_height + getMinimumSize().height; 
		preferred_width = top_rows_max_width;		 		
	}
	//----------------------------------------
	public Dimension getPreferredSize()
	{
	  // getGraphics returns null while the dialog is not displayable, which makes every
	  // measurement zero. Each call also re-runs setBounds on all components. The Graphics
	  // obtained here is disposed afterwards.
	  MP3_RTP_Streamer.S_out("GeneralSettings: getPreferredSize();",null);
	  Graphics g = getGraphics();
      calc_preferred_size(g);	
      if (g != null) g.dispose();
      
	  return new Dimension(preferred_width, preferred_height); 
	}
	//----------------------------------------
	public void paint(Graphics g){		
		int pos_x=10,pos_y=10;	
		
	  // On the first paint, the dialog is centred horizontally over rrf with its top at rrf's
	  // vertical middle. For example, rrf at x=100 and width 800 with a preferred width of 400
	  // gives _x = 300.
	  if (first_place){
		  calc_preferred_size(g); 

	      MP3_RTP_Streamer.S_out("GeneralSettings: window size ("+preferred_width+","+preferred_height+");",null);
		  MP3_RTP_Streamer.S_out("GeneralSettings: get_pos ("+pos_x+","+pos_y+")",null);
		  int _x,_y;	 
		  if (MP3_RTP_Streamer.rrf != null)
		  {
			Rectangle r = MP3_RTP_Streamer.rrf.getBounds();
			_x = (r.width - preferred_width)/2 + r.x;
			_y = r.height/2 + r.y;
			MP3_RTP_Streamer.S_out("GeneralSettings: r.x = " + r.x + "; r.y = " + r.y + ";"+
			                    "r.width = " + r.width + "; r.height = " + r.height + ";",null);
			                    
		  }else{
			_x = 100;
			_y = 100;
		  }		  
		  MP3_RTP_Streamer.S_out("GeneralSettings: pos_x = " + _x + "; pos_y = " + _y + ";",null);		
		  setBounds(_x, _y, preferred_width, preferred_height);
		  // The size is fixed, because the components are placed at absolute positions computed
		  // for exactly this size.
		  setResizable(false); 
		  first_place = false;
	  }else{ // reposition & resize        
		 boolean repaint = false;
		 Rectangle r = getBounds();
	     // Keeps the dialog at least 1 px from the screen's top-left corner and no narrower than
	     // the computed width.
	     if (r.x <= 0) {				
		 	  r.x = 1;
		 	  repaint = true;
	     }	
	     if (r.y <= 0) {				
		 	  r.y = 1;
		 	  repaint = true;
	     }
	     if (r.width < preferred_width ){				
		 	  r.width = preferred_width;
		 	  repaint = true;
	     }	
	     // the height is always forced to the preferred one
	     r.height = preferred_height;
	     repaint = true;
	     if (repaint) setBounds(r);
	  }
	  // Draws the components only after the bounds above have been applied.
	  super.paint(g);
	}	
	//----------------------------------------------------
	public void refresh(){
		// The repaint leads to paint, which reapplies the bounds rules.
		repaint();
	}

	//-----------------------------------------------
    public void actionPerformed(ActionEvent ae) 
    {  	 
      // Cancel only hides the dialog. Nothing is saved, and the typed text stays in the fields.
      if (ae.getActionCommand().compareTo("Cancel") == 0)
        this.setVisible(false);
      else if (ae.getActionCommand().compareTo("CH_GENERAL") == 0){        
        boolean error = false;
        String userAgent = f_UserAgent.getText();
    	// The three checks are independent, so every invalid entry shows its own error dialog in
    	// turn and sets error.
    	if (userAgent.length() == 0){
            error = true;
    		JOptionPane.showMessageDialog(MP3_RTP_Streamer.rrf, "The User-Agent: string can't be empty string!", "BARP Settings", JOptionPane.ERROR_MESSAGE);
    	}     
  	    try{
  	    	// Only parseability is checked, so 0 (which the tooltip describes as disabled) and
  	    	// negative numbers pass. The text itself, not the parsed number, is passed on.
  	    	Integer.parseInt(f_BARP_port.getText());
  	    }catch  (NumberFormatException e){
            error = true;
  	    	JOptionPane.showMessageDialog(MP3_RTP_Streamer.rrf, "BARP Port value is incorrect !", "BARP Settings", JOptionPane.ERROR_MESSAGE);
  	    }
  	    try {
  	        // getByName accepts a literal address or a host name, and a name can cause a lookup.
  	        InetAddress.getByName(f_BARP_IP.getText());
  	    }catch (UnknownHostException e){
            error = true;
  	    	JOptionPane.showMessageDialog(MP3_RTP_Streamer.rrf, "BARP IP addressis incorrect !", "BARP Settings", JOptionPane.ERROR_MESSAGE);
  	    }  	    	  	  
  		if (!error){
	  	    // The User-Agent is stored before the socket is reloaded, so the save that
	  	    // load_BARP_Socket makes carries it. When load_BARP_Socket returns -1, nothing is
	  	    // saved, an error shows and the dialog stays open.
			MP3_RTP_Streamer.User_Agent = userAgent;
	  	    int Rezult = MP3_RTP_Streamer.load_BARP_Socket(f_BARP_IP.getText(), f_BARP_port.getText());
	  	    if ( Rezult == -1 ){ 
	  	    	MP3_RTP_Streamer.S_out("error with modify channel",null); 
	  	    	JOptionPane.showMessageDialog(MP3_RTP_Streamer.rrf, "BARP Socket can't be opened !", "BARP Settings", JOptionPane.ERROR_MESSAGE);
	  	    }else
			this.setVisible(false);    
  		}else{
  	    	// After a validation error the dialog stays open so the values can be corrected.
  	    	this.setVisible(true);
  		}  	    
      }
    }
}
