/*
 * A Swing desktop tool that converts every .xml file in a chosen input folder with one of four
 * XSLT stylesheets bundled as class resources, writing each result into a chosen output folder.
 * The folder buttons store absolute paths in inPath and outPath, the two checkboxes set the flags
 * that pick the stylesheet, and the options dialog sets a suffix added to each output base name.
 * On Process Files, process walks the folder and calls DomXmlTrans per file, or processOverWrite
 * when the output path equals the input path. Progress and errors are appended to the log area,
 * and the whole run executes synchronously inside the event handler.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class CategoryNChange extends JFrame implements ActionListener, ItemListener {
	
	// Stylesheet Filenames
	// Those stylesheets are loaded as resources relative to this class
	// Change the name of the xsl filename here if the filename changes
	
	private static String xslFNameCatLock = "convertCategory.xsl";			// CatLock w/o Supplier
	/**
	 * Each stylesheet name is resolved by getResourceAsStream relative to this class, which sits
	 * in the default package, so the files are looked up at the classpath root.
	 */
	private static String xslFNameExempt = "convertExemptList.xsl";			// Exemption List 1 - 2
	private static String xslFNameCatLockSupp = "convertCategorySupp.xsl";	// CatLock w/ Supplier
	private static String xslFNameExemptSupp = "convertExemptListSupp.xsl";	// Exemption & Cat Lock w/ Supplier
	private JFileChooser fileDlg;									// file dialog
	private JTextArea ta;
	private JButton inButton;
	private JButton outButton;
	private JButton goButton;
	private JButton suffixButton;
	private JButton okButton;
	private JButton caButton;
	private JTextField suffixTxt;
	private JRadioButton defRButton;										// Default Radio button -> Name the output file same as Input
	private JRadioButton addRButton;										// Add Radio button -> Add the entered suffix to base name
	private JCheckBox exemption;
	private JCheckBox supplierCheck;
	private JDialog dialog;
	private String inPath = "";		// Current INPUT directory path
	private String outPath = "";	// Current OUTPUT directory path
	private String suffix = "";		// Current Default Suffix
	
	/**
	 * The starting flag values match the starting checkbox states set in the constructor
	 * (exemption selected, supplier not), so the stylesheet choice is right before any item event
	 * fires.
	 */
	private boolean exempCheck = true;
	private boolean suppCheck = false;
	
	// FileFilter for XML files
	public DomFileFilter xmlFilter = new DomFileFilter("xml", "XML File *.xml");
    
	/**
	 * A chooser filter that matches files by the text after the last dot, compared
	 * case-insensitively against a lowercase extension.
	 */
	class DomFileFilter extends FileFilter {
		String extension, description;
		public DomFileFilter(String extension, String description) {
			 this.extension = extension;
			 this.description = description;
		}

        public boolean accept(File f){
            // Directories are accepted so the user can still browse into them.
            if (f.isDirectory()){return true;}
            String ext = null;
            String name= f.getName();
            int i = name.lastIndexOf('.');
            // The dot must be neither first nor last: "a.XML" gives "xml" and is accepted, while
            // ".xml" and "a." both give "" and are rejected.
            if(i>0 && i<name.length()-1){ext = name.substring(i+1).toLowerCase();}
            else { ext = "";}
            return ext.equals (extension);
        }
        public String getDescription(){ return description; }
	}
    
	// Apply an XSLT stylesheet to an XML file
	// xslFName - xsl stylesheet to be used in transformation
	// xmlFName - Input Filename
	// outXmlFName - Output Filename
	// Returns false when the transformation fails

	private boolean DomXmlTrans(String xslFName, String xmlFName, String outXmlFName){
		
		InputStream s = null;
		FileOutputStream sr = null;
		
		try{
			s = getClass().getResourceAsStream(xslFName);
			// Use the static TransformerFactory.newInstance() method to instantiate a TransformerFactory.
			TransformerFactory tfactory = TransformerFactory.newInstance();
			// The stylesheet is compiled from the resource stream; a missing resource or a bad
			// stylesheet throws here and the method returns false.
			Transformer serializer = tfactory.newTransformer(new StreamSource(s));
			
			// Set the output method of the Transformer to xml
			Properties oprops = new Properties();
			// Forcing the xml output method overrides whatever method the stylesheet itself
			// declares.
			oprops.put("method", "xml");
			serializer.setOutputProperties(oprops);

			// The output file is created or truncated before the transform runs, so a failed
			// transform can leave a partial file at outXmlFName.
			sr = new FileOutputStream(outXmlFName);
			 
			// Transform the Source XML into the result tree in the file
			serializer.transform(new StreamSource(xmlFName), new StreamResult(sr));
			s.close();
			sr.close();
			return true;
		}catch(Exception e) { e.printStackTrace(); return false;}
		finally{
			// The finally block closes both streams again whatever path was taken, with errors
			// only printed, so no stream stays open when the transform throws.
			if(s!=null){
				try{
					s.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(sr!=null){
				try{
					sr.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows a directory-only chooser starting in the working directory and logs the chosen
	 * absolute path. It returns "" when the user cancels or nothing is selected, and because the
	 * caller assigns the result, cancelling clears a previously chosen folder.
	 */
	private String setIODirectory(String msg){
		String path = "";
		
		// Create a file dialog box
		fileDlg = new JFileChooser(new File(".").getAbsolutePath());
		// Set the dialog appearance - directories only
		fileDlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Open the file dialog box as a modal dialog
		if (fileDlg.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION)	{
			
			File file = fileDlg.getSelectedFile();
            if (file == null){return "";}
			try{
                path = file.getAbsolutePath();
				ta.append(msg + path + "\n");
			}catch (Exception ex) { ex.printStackTrace(); }

			if(inPath!="" && outPath!=""){	goButton.setEnabled(true);	}

		}
        return path;
	}
	 /**
	  * The placeholder text "Insert After" counts as no suffix, so "report.xml" keeps its name
	  * unless real text is typed; typing "_v11" yields "report_v11.xml".
	  */
	 private String getSuffix(){
		if((suffixTxt.getText().startsWith("Insert After"))||(suffixTxt.getText()==null)){
			return "";
		}else { return suffixTxt.getText(); }
	}
	
	
	public void actionPerformed(ActionEvent e) { 
		if(e.getSource()==inButton){
			inPath = setIODirectory("Input Directory: ");
			
		}else if(e.getSource()==outButton){
			outPath = setIODirectory("Output Directory: ");
		
		}else if(e.getSource()==goButton){
			// The two flags select one of four stylesheets: exemption plus supplier gives the
			// exempt-supplier sheet, supplier alone the category-supplier sheet, exemption alone
			// the exempt sheet, and neither the plain category sheet.
			if(inPath!="" && outPath!=""){
				if((exempCheck==true)&&(suppCheck==true)){process(xslFNameExemptSupp, inPath, outPath);}
				else if((exempCheck==false)&&(suppCheck==true)){process(xslFNameCatLockSupp, inPath, outPath);}
				else if((exempCheck==true)&&(suppCheck==false)){process(xslFNameExempt, inPath, outPath);}
				else if((exempCheck==false)&&(suppCheck==false)){process(xslFNameCatLock, inPath, outPath);}
			}else{	ta.append("\nERROR: One of Input/Output Folder has not been set yet.\n");}
		 
		}else if(e.getSource()==suffixButton){	namingOption();	
		
		}else if(e.getSource()==defRButton){	suffixTxt.setEnabled(false); }
		else if(e.getSource()==addRButton){	suffixTxt.setEnabled(true); }
		
		else if(e.getSource()==okButton){ suffix = addRButton.isSelected() ? getSuffix() : ""; dialog.setVisible(false); dialog.dispose(); }
		
		else if(e.getSource()==caButton){ suffix = ""; dialog.setVisible(false); dialog.dispose();  }
	}
	
	/**
	 * Mirrors each checkbox into its flag so actionPerformed can pick the stylesheet without
	 * reading the components.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getItemSelectable();
		
		if(source==exemption){
			if(e.getStateChange()==ItemEvent.DESELECTED){ exempCheck=false; }
			else { exempCheck=true; }
		}
		else if(source==supplierCheck){
			if(e.getStateChange()==ItemEvent.DESELECTED){ suppCheck=false; }
			else { suppCheck=true; }
		}
	}
	/**
	 * Builds a fresh modal dialog on every call, so the radio choice always starts at Same as
	 * Original and the text field at its placeholder. setVisible(true) blocks until OK or Cancel
	 * in actionPerformed disposes it; closing the window instead leaves suffix unchanged.
	 */
	private void namingOption(){
		dialog = new JDialog(this, "Output options", true);
		Container contentPane = dialog.getContentPane();
		
		defRButton =  new JRadioButton("Same as Original");
		defRButton.setSelected(true);
		addRButton =  new JRadioButton("Add to Original Base Name");
		ButtonGroup group= new ButtonGroup();
		group.add(defRButton);
		group.add(addRButton);
		
		// The radio buttons report to this frame, where they enable or disable the suffix field.
		addRButton.addActionListener(this);
		defRButton.addActionListener(this);
		
		JPanel radioPanel = new JPanel(new GridLayout(0, 1));
		radioPanel.add(defRButton);
		radioPanel.add(addRButton);
		
		JPanel namePanel = new JPanel(new FlowLayout());
        	namePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""),
        	BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        	
        	suffixTxt = new JTextField("Insert After");
        	suffixTxt.addActionListener(this);
        	suffixTxt.setEnabled(false);
        	
        	JLabel nameLabel = new JLabel("OriginalName");
        	nameLabel.setFont(new Font("",Font.BOLD,12));
		JLabel suffixLabel = new JLabel(".xml");
        	suffixLabel.setFont(new Font("",Font.BOLD,12));
		namePanel.add(nameLabel);
		namePanel.add(suffixTxt);
		namePanel.add(suffixLabel);
		
		JPanel panel = new JPanel(new BorderLayout());
        	panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("File Naming"),
        	BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		panel.add(radioPanel, BorderLayout.NORTH);
		panel.add(namePanel, BorderLayout.CENTER);
        	
        	JPanel paButton = new JPanel(new FlowLayout());
        	
        	okButton = new JButton("OK");
		caButton = new JButton("Cancel");
		
		okButton.addActionListener(this);
		caButton.addActionListener(this);
		
		paButton.add(okButton);
		paButton.add(caButton);
		
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		contentPane.add(Box.createVerticalGlue());
		contentPane.add(panel);
		contentPane.add(paButton);
		
		okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		contentPane.add(Box.createVerticalStrut(5));
        	dialog.setLocation(getX()+20,getY()+60);
		dialog.setSize(350,250);
		dialog.setVisible(true);
	}
	
	/**
	 * A minimal frame with one OK button that hides and disposes the frame when pressed.
	 */
	class domFrame extends JFrame implements ActionListener{
		
		public domFrame(){
			super("Output Options");
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			
			JButton button = new JButton("OK");
			button.addActionListener(this);
			
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			contentPane.add(Box.createVerticalGlue());
			contentPane.add(button);
			
			button.setAlignmentX(Component.CENTER_ALIGNMENT);
			contentPane.add(Box.createVerticalStrut(5));
		}
		public void actionPerformed(ActionEvent e) { setVisible(false); dispose(); }
	}
	/**
	 * Creates the log area and controls and registers this frame as their listener; the window is
	 * sized and shown by createAndShowGUI.
	 */
	public CategoryNChange() {
		setTitle("IPC175x v1.0 -> v1.1 Conversion tool");
		ta = new JTextArea(10, 25);
        	ta.setEditable(false);
        	ta.setLineWrap(true);
        	ta.setWrapStyleWord(true);
        
        	inButton = new JButton("Select Input Folder");
        	inButton.addActionListener(this);
        	outButton = new JButton("Select Output Folder");
        	outButton.addActionListener(this);
        	goButton =  new JButton("Process Files");
        	goButton.setFont(new Font("",Font.BOLD,12));
        	goButton.addActionListener(this);
		suffixButton = new JButton("Output options ...");
		suffixButton.addActionListener(this);
		
		exemption = new JCheckBox("Convert ExemptionListV1 to EL2006/690/EC");
		exemption.setSelected(true);
		exemption.addItemListener(this);
		supplierCheck = new JCheckBox("Supplier provides Mfr Item Version & Manufacturing Site");
		supplierCheck.setSelected(false);
		supplierCheck.addItemListener(this);
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(inButton);
		buttonPanel.add(outButton);
		buttonPanel.add(goButton);
		
		JPanel suffixPanel = new JPanel(new FlowLayout());
        	suffixPanel.add(exemption);
        	suffixPanel.add(suffixButton);
        	
        	JPanel supplierCheckPanel = new JPanel(new FlowLayout());
        	supplierCheckPanel.add(supplierCheck);
        	
        	JPanel panel = new JPanel(new BorderLayout());
        	panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("IPC175x Conversion tool Change Logs"),
        	BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        	
        	// The log area scrolls both ways and wraps at word boundaries, so long paths stay
        	// readable.
        	panel.add(new JScrollPane(ta, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);
        	getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
        	getContentPane().add(Box.createVerticalGlue());
        	getContentPane().add(buttonPanel);
        	getContentPane().add(suffixPanel);
        	getContentPane().add(supplierCheckPanel);
        	getContentPane().add(panel);
        	getContentPane().add(Box.createVerticalStrut(6));
	}
	
	/**
	 * The source is renamed to name_tmp first so the transform can read it while writing the
	 * original path; the temporary file is deleted afterwards, or renamed back when the transform
	 * fails, so the source is kept.
	 */
	private boolean processOverWrite(String xslFile, String in, String out){
		File fTmp = new File(in + "_tmp");
		File f = new File(in);   
		// If the rename fails, nothing is transformed and the caller logs an error for this file.
		if(!f.renameTo(fTmp)){ return false; }
		boolean saved = DomXmlTrans(xslFile, fTmp.getPath(), out);
		if(saved){ fTmp.delete(); }
		else { f.delete(); fTmp.renameTo(f); }
		return saved;
	}
	
	/**
	 * Output names are the input base name plus suffix plus ".xml". Since the folders are absolute
	 * paths and the suffix applies to every file, in equals out for every file or for none: it
	 * happens only when both folders are the same and the suffix is empty.
	 */
	private void process(String xslFile, String inFile, String outFile){
		try{
			File inFileDir = new File(inFile);
			File outFileDir = new File(outFile);
			
			FilenameFilter xmlFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) { return name.endsWith(".xml"); } };
			// list returns null when the input path is not a readable directory; the loop then
			// throws, the catch prints the trace, and "Done." is still logged.
			String[] tabFiles = inFileDir.list(xmlFilter);
			ta.append("Processing ...\n");
			boolean askOverwrite=true;
			boolean cancelled = false;
			for(int i=0;i<tabFiles.length;i++){
				// The filter guarantees the name ends in ".xml", so cutting at its last occurrence
				// leaves the base name, e.g. "a.xml.xml" gives "a.xml".
				String baseName = tabFiles[i].substring(0, tabFiles[i].lastIndexOf(".xml"));
				String outName = baseName + suffix + ".xml";
				String in = inFileDir + File.separator + tabFiles[i];
				String out = outFileDir + File.separator + outName;
				boolean saved = true;
                
				if(in.equals(out)){
					if(askOverwrite){
						Object[] options = {"Yes", "All", "Cancel"};
						// The custom options are returned by index: Yes is 0 (YES_OPTION), All is
						// 1 (NO_OPTION) and Cancel is 2 (CANCEL_OPTION), while closing the dialog
						// gives CLOSED_OPTION.
						int choice = JOptionPane.showOptionDialog(this, "Do you want to overwrite this file ?",
						"OverWrite Files", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
                        
						if(choice==JOptionPane.YES_OPTION){ saved = processOverWrite(xslFile, in, out);	}
						else if(choice==JOptionPane.NO_OPTION){
							// "All" overwrites this file and clears askOverwrite, so later clashes are
							// overwritten without asking.
							saved = processOverWrite(xslFile, in, out); askOverwrite=false; }
						else if((choice==JOptionPane.CANCEL_OPTION)||(choice==JOptionPane.CLOSED_OPTION))
						{ askOverwrite=false; cancelled=true;
							// Cancel clears askOverwrite and sets cancelled, so no further prompt
							// appears and later clashing files are skipped rather than
							// overwritten.
							ta.append("Choose another Output Folder or other Output options\n"); repaint(); }
                        
					}else { if(cancelled==false){ saved = processOverWrite(xslFile, in, out); }  }
                        
				}else{saved = DomXmlTrans(xslFile, in, out);}
				// While cancelled is set, no Saving or ERROR line is logged for any later file.
				if(cancelled==false){	ta.append(saved ? "Saving: "+ out + "\n" : "ERROR: Could not convert "+ in + "\n"); }
				repaint();
			}
		}catch(Exception e){e.printStackTrace();}
		ta.append("Done.\n");
	}
	
	/**
	 * pack resizes the frame to its preferred size after the 800x600 setSize. The clamped size
	 * then centres it: on a 1920x1080 screen a 600x400 frame lands at (660, 340).
	 */
	private static void centerFrame(JFrame frame){
        	// Determine the screen size
        	Toolkit kit = Toolkit.getDefaultToolkit();
        	Dimension screenSize = kit.getScreenSize();
        
		frame.setSize(800,600);
			
		frame.pack();
        	// get actual size
		Dimension d =frame.getSize();
			
        	// clamp to the screen size
		if( d.height > screenSize.height ) { d.height = screenSize.height; }

		if( d.width > screenSize.width )   { d.width = screenSize.width; }

		frame.setLocation( (screenSize.width - d.width)/2, (screenSize.height - d.height)/2 );
	}

	private static void createAndShowGUI(){
		// If this look and feel cannot be loaded, the trace is printed and the default look and
		// feel stays in effect.
		try{UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");}
		catch(Exception e){e.printStackTrace();}
        
		//Create and set up the window.
		CategoryNChange frame = new CategoryNChange();
		// Closing the main window ends the program, unlike the options dialog, which is only
		// disposed.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
		//Display the window.
        	centerFrame(frame);
		frame.setVisible(true);
	}
    
    public static void main(String[] args) {
		
        // The frame is built and shown on the Swing event thread rather than on the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }
}
