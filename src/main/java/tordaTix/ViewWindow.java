/*
 * Shows the model's graphic (a DrawArea) in a scrolling Swing frame with a read-only status bar,
 * and handles the menu commands that act on it. Items in the New and Object menus go through
 * actionPerformed, which matches their action command and either calls a DrawArea method or sets a
 * DrawArea mode flag (addingCall, movingTask). The File and View items are inner AbstractAction
 * classes that save a GIF, set up the page, print, zoom or close. openWindow and closeWindow swap
 * in a fresh DrawArea or drop it, and keep MainWindow's viewOn flag and view menu in step. Page
 * setup and both print actions share one pageFormat, which is created from the printer's default
 * page the first time it is needed.
 */
package tordaTix;

import common.lqnModel.Task;

import tordaTix.JPM.Encoders.GifEncoder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Window showing the graphical view of the LQN model
 */
public class ViewWindow extends JFrame implements ActionListener {
    // PROPERTIES
	DrawArea draw;
    /**
     * Its viewport holds draw while the window is open and an empty panel after closeWindow.
     */
    JScrollPane drawScrollPane;
	/**
	 * The main window; this class reads its model and writes its taskDialog, viewOn and viewMenu.
	 */
	MainWindow parent;
	private JTextField statusBar;
	/**
	 * Held as fields so code outside createMenu can reach them; createMenu disables the selection,
	 * layer, entry, activity and call items, and also disables the task item when the model has no
	 * processors.
	 */
	JMenu selectionMenu;
	JMenu layerMenu;
	JMenuItem addEntryMenu;
	JMenuItem addTaskMenu;
	JMenuItem moveTaskMenu;
	JMenuItem addCallMenu;
	JMenuItem addActivityMenu;
	
	// saving printer preferences
    // printprefs has pagesize, orientation
    public Properties printprefs = new Properties();
	
	// page properties
    private PageFormat pageFormat;
    
    /**
     *Creates a new view window
     * @param parentFrame the main window
     **/
    ViewWindow(JFrame parentFrame) {
		super();
		
        // The parent frame must be a MainWindow. The cast fails for any other frame, and
        // createMenu below reads parent.model, so this assignment has to come before the menu is
        // built.
        parent = (MainWindow) parentFrame;
		setTitle("LQN Viewer");
        
        //window layout
		printprefs = new Properties();

		setJMenuBar(createMenu());
	    getContentPane().setLayout(new BorderLayout(15,15));

        // This first DrawArea is replaced each time openWindow runs.
        draw  = new DrawArea(parent,this);
	    drawScrollPane = new JScrollPane(draw);
	    drawScrollPane.setBackground(draw.getBackground());
	    drawScrollPane.setOpaque(true);
        //increase the default scrollbar increment
        drawScrollPane.getVerticalScrollBar().setUnitIncrement(90);
        drawScrollPane.getHorizontalScrollBar().setUnitIncrement(40);

	    statusBar = new JTextField();
	    statusBar.setEditable(false);
	    JPanel bottomPanel = new JPanel();
	    // A single-cell grid stretches the status bar across the whole south region.
	    bottomPanel.setLayout(new GridLayout(1,1,1,1));
	    bottomPanel.add(statusBar);
	    getContentPane().add(drawScrollPane, BorderLayout.CENTER);
	    getContentPane().add(bottomPanel,    BorderLayout.SOUTH);
	    // Without this mask, window events would not reach processEvent, and closing the frame
	    // would skip closeWindow.
	    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	    
	    //show everything
	    setSize(550,550);
		setVisible(true);
	}

	/**
     *Set the status bar content
     **/
	public void setStatusText(String text){
    	// The user cannot edit the bar, so only calls like this one and the mode prompts in
    	// actionPerformed change its text.
    	statusBar.setText(text);
    }

	/**
     *Handles the window closing event
     **/
	protected void processEvent(java.awt.AWTEvent e) {
		// closeWindow runs before the event goes on to the normal frame handling, so the parent's
		// flags are reset before that handling.
		if(e.getID()==java.awt.event.WindowEvent.WINDOW_CLOSING) { 
			closeWindow();
		}
		super.processEvent(e);
	}

	/**
     *Event handler
     **/
	public void actionPerformed(java.awt.event.ActionEvent e){
    	// Only events from menu items are handled; the strings must match the action commands set
    	// in createMenu, and each command matches at most one branch.
    	if(e.getSource() instanceof javax.swing.JMenuItem){     		
    		if ("Insert above".equals(e.getActionCommand()))
    			draw.insertLayer(true);
    		if ("Insert below".equals(e.getActionCommand()))
    			draw.insertLayer(false);
    		// The current selection must be a GraphicalEntry (or null) here, or the cast throws;
    		// it is stored as the source entry of the call being drawn.
    		if ("Call".equals(e.getActionCommand())) {
    			setCursor(new Cursor(Cursor.HAND_CURSOR));
    			draw.addingCall = true;
    			statusBar.setText("Click on the target entry");
    			draw.entrySource = (GraphicalEntry) draw.selected;
    		}
    		// The new task is named from the current task count: with 3 tasks it becomes T4. The
    		// task dialog is built once and reused through open on later calls, and draw.addTask
    		// runs only after that call returns.
    		if ("Task".equals(e.getActionCommand())) {
    			setCursor(new Cursor(Cursor.WAIT_CURSOR));
    			Task t = new Task(parent.model);
    			t.setName("T" + (parent.model.getNumberTask()+1));
    			if (parent.taskDialog == null)
    				parent.taskDialog = new TaskDialog(parent,true,t,parent.model);
    			else
    				parent.taskDialog.open(parent.model, t, true);
    			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
       			draw.addTask();
    		}
    		if ("Entry".equals(e.getActionCommand())) {
    			// The wait cursor is shown only for the length of the DrawArea call.
    			setCursor(new Cursor(Cursor.WAIT_CURSOR));
    			draw.addEntry();
    			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    		}
    		if ("Activity".equals(e.getActionCommand())) {
    			setCursor(new Cursor(Cursor.WAIT_CURSOR));
                draw.addActivity();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    		}
    		if ("Edit".equals(e.getActionCommand()))
    			draw.editSelected();
    		// A BadIndexException from the delete is shown in an error dialog instead of being
    		// passed up.
    		if ("Delete".equals(e.getActionCommand())) {
    			try {
    				draw.deleteSelected();
    			}catch(BadIndexException ex){
    				new InfoDialog(this,"ERROR",ex.toString());
    			}
    		}
    		// Sets the move mode and prompts the user; this method leaves the move cursor in
    		// place.
    		if ("Move".equals(e.getActionCommand())) {
    			setCursor(new Cursor(Cursor.MOVE_CURSOR));
    			draw.movingTask = true;
    			statusBar.setText("Click on the layer box where you want to move the task");
    		}
    	}
    }

    /**
     *Builds view menu bar
     **/
	JMenuBar createMenu(){
		// File and View items come from the Action classes below and have Ctrl accelerators; New
		// and Object items send to this class's actionPerformed through their action commands.
		JMenuBar mbar = new JMenuBar();
		// file menu
		JMenu fileMenu = new JMenu("File");
	 	fileMenu.add(new ViewSaveAsGraphicAction()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		fileMenu.addSeparator();
		fileMenu.add(new ViewPageSetUpAction()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
		fileMenu.add(new ViewPrintAction()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
		fileMenu.add(new ViewPrintOnOnePageAction()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_MASK));
		fileMenu.addSeparator();
		fileMenu.add(new ViewCloseAction()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
		mbar.add(fileMenu);
		// new menu
		JMenu newMenu = new JMenu("New");
		layerMenu = new JMenu("Layer");
		JMenuItem menuIt = new JMenuItem("Insert above");
		menuIt.addActionListener(this);
		menuIt.setActionCommand("Insert above");
		layerMenu.add(menuIt);
		menuIt = new JMenuItem("Insert below");
		menuIt.addActionListener(this);
		menuIt.setActionCommand("Insert below");
		layerMenu.add(menuIt);
		newMenu.add(layerMenu);
		addTaskMenu = new JMenuItem("Task");
		addTaskMenu.addActionListener(this);
		addTaskMenu.setActionCommand("Task");
		newMenu.add(addTaskMenu);
		addEntryMenu = new JMenuItem("Entry");
		addEntryMenu.addActionListener(this);
		addEntryMenu.setActionCommand("Entry");
		newMenu.add(addEntryMenu);		
		addActivityMenu = new JMenuItem("Activity");
		addActivityMenu.addActionListener(this);
		addActivityMenu.setActionCommand("Activity");
		newMenu.add(addActivityMenu);
		addCallMenu = new JMenuItem("Call");
		addCallMenu.addActionListener(this);
		addCallMenu.setActionCommand("Call");
		newMenu.add(addCallMenu);
		mbar.add(newMenu);
		// object menu
		selectionMenu = new JMenu("Object");
		menuIt = new JMenuItem("Edit");
		menuIt.addActionListener(this);
		menuIt.setActionCommand("Edit");
		selectionMenu.add(menuIt);
		menuIt = new JMenuItem("Delete");
		menuIt.addActionListener(this);
		menuIt.setActionCommand("Delete");
		selectionMenu.add(menuIt);
		moveTaskMenu = new JMenuItem("Move");
		moveTaskMenu.addActionListener(this);
		moveTaskMenu.setActionCommand("Move");
		selectionMenu.add(moveTaskMenu);
		mbar.add(selectionMenu);		
		// view buttons
		JMenu viewMenu = new JMenu("View");
		viewMenu.add(new ViewFitToWindowAction()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK));
		viewMenu.add(new ViewNormalSizeAction()).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
		mbar.add(viewMenu);
		// disable menu if nothing is selected
		selectionMenu.setEnabled(false);
		addEntryMenu.setEnabled(false);
		addActivityMenu.setEnabled(false);
		addCallMenu.setEnabled(false);
		layerMenu.setEnabled(false);
        if (parent.model.getNumberProcessor() == 0)
        	addTaskMenu.setEnabled(false);
		return mbar;
    }
	
    /**
     *Closes the view window
     **/
	void closeWindow() {
    	// The old DrawArea is taken out of the viewport and draw is set to null, so the actions
    	// that use draw need openWindow to run first; System.gc only requests a collection.
    	setVisible(false);
        drawScrollPane.setViewportView(new JPanel());
        draw = null;
        System.gc();
    	parent.viewOn = false;
    	parent.viewMenu.setEnabled(true);
    	// Un-iconifies the frame so that the next openWindow shows it at normal size.
    	this.setState(Frame.NORMAL);
	}
	
	/**
     *Opens the view window
     **/
    void openWindow() {
        // Each open builds a new DrawArea from the current model, and the main window's view menu
        // stays disabled until closeWindow enables it again.
        draw  = new DrawArea(parent, this);
        drawScrollPane.setViewportView(draw);
    	parent.viewOn = true;
    	parent.viewMenu.setEnabled(false);
    	setSize(550,550);
    	setVisible(true);	
    }
    
    /**
     *Prints this component using the print dialog
     **/
    void printPanel() {
        // DrawArea works out the page count for the current format, and a Book prints it as that
        // many pages of the same format; printing happens only if the user confirms the dialog,
        // and a PrinterException is shown in an error dialog.
        PrinterJob printjob = PrinterJob.getPrinterJob();
        // The printer's default page is used until Page Setup has set a format.
        if (pageFormat == null) pageFormat = printjob.defaultPage();
        int numberOfPages = draw.paginate(pageFormat);
        Book bk = new Book();
        bk.append(draw, pageFormat, numberOfPages);
        printjob.setPageable(bk);
        if (printjob.printDialog()) {
            try {
                printjob.print();
            } catch (PrinterException ex) {
            	new InfoDialog(this,"ERROR",ex.toString());
            }
        }
    }

    /** Save the graphical representation (view window) of the LQN model  */
    class ViewSaveAsGraphicAction extends AbstractAction {
        public ViewSaveAsGraphicAction() {
        	super("Save as GIF...");
        }

        public void actionPerformed(ActionEvent ae) {
            // Renders the model at scale 1 into an offscreen image of its normal size, so the GIF
            // has the same pixel size whatever the current zoom is.
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
            chooser.setMultiSelectionEnabled(false);
            int option = chooser.showSaveDialog(draw);
            if (option == JFileChooser.APPROVE_OPTION) {
                if (chooser.getSelectedFile() != null) {
                    String filename = chooser.getSelectedFile().getPath();
                    Dimension dim = draw.getNormalSize(); 
                    Image image = draw.createImage(dim.width, dim.height); 
                    Graphics g = image.getGraphics();
                    float origScale = draw.getScale(); 
                    draw.setScale(1f); 
                    // drawOnScreen is cleared only during this paint, and the flag and the user's
                    // scale are both restored right after it.
                    draw.drawOnScreen = false;
                    draw.paintComponent(g);
                    draw.drawOnScreen = true;
                    draw.setScale(origScale);
                    FileOutputStream out = null; 
                    try { 
                        // A path that cannot be opened gives FileNotFoundException; an IOException
                        // from the encoder or from close is reported separately, and out is closed
                        // in the finally block whether or not encoding succeeds.
                        out = new FileOutputStream(filename); 
                        try { 
                            GifEncoder encoder = new GifEncoder(image, out); 
                            try {
                                encoder.encode();  
                            } finally {
                                out.close();
                            }
                        } catch (IOException e) { 
                        	new InfoDialog(null,"ERROR",e.toString());
                        }
                    } catch (FileNotFoundException e) { 
                    	new InfoDialog(null,"ERROR",e.toString());
                    } 
                    g.dispose();
                }
            }
        }
    }
    /** Display the page format dialog */
    class ViewPageSetUpAction extends AbstractAction {
        public ViewPageSetUpAction() {
        	super("Page Setup...");
        }

        /**
         * pageDialog returns the format it was given if the user cancels, so a cancel keeps the
         * previous setting.
         */
        public void actionPerformed(ActionEvent ae) {
            PrinterJob printjob = PrinterJob.getPrinterJob();
            if (pageFormat == null) pageFormat = printjob.defaultPage();
            pageFormat = printjob.pageDialog(pageFormat);
        }
    }
    /** Print the view */
    class ViewPrintAction extends AbstractAction {
        public ViewPrintAction() {
        	super("Print...");
        }

        public void actionPerformed(ActionEvent ae) {
        	printPanel();
        }
    }
    /** Print the view on a single page  */
    class ViewPrintOnOnePageAction extends AbstractAction {
        public ViewPrintOnOnePageAction() {
        	super("Print on Single Page...");
        }

        public void actionPerformed(ActionEvent ae) {
            Dimension dim = draw.getNormalSize(); 
            // A zero-sized drawing would make the scale factors below divide by zero, so nothing
            // is printed.
            if (dim.width <= 0 || dim.height <= 0) { return; }
            float printScale = 1f; 
            if (pageFormat == null) { 
                PrinterJob printjob = PrinterJob.getPrinterJob(); 
                pageFormat = printjob.defaultPage(); 
            } 
            // The page is only ever shrunk to fit, never enlarged: a 468x648 imageable area and a
            // 936x648 drawing give factors 0.5 and 1.0, so the scale is 0.5; if both factors are 1
            // or more, the scale stays 1.
            float widthFactor = (float)pageFormat.getImageableWidth() / dim.width;
            float heightFactor = (float)pageFormat.getImageableHeight() / dim.height;
            if (widthFactor < 1f || heightFactor < 1f) { 
                if (widthFactor < heightFactor) { 
                    printScale = widthFactor; 
                } else { 
                    printScale = heightFactor; 
                } 
            } 
            // printPanel runs while the reduced scale is set, and the user's scale is restored
            // afterwards, also when the print dialog is cancelled.
            float origScale = draw.getScale(); 
            draw.setScale(printScale); 
            printPanel();
            draw.setScale(origScale); 
        }
    }
    
    /**  Closes the view window */
    class ViewCloseAction extends AbstractAction {
        public ViewCloseAction() {
        	super("Close");
        }

        public void actionPerformed(ActionEvent ae) {
        	closeWindow();
        }
    }
    /**   Fit view to the given window size (Ctrl-Z) */
    class ViewFitToWindowAction extends AbstractAction {
        public ViewFitToWindowAction() {
        	super("Zoom to Fit");
        }
        public void actionPerformed(ActionEvent ae) {
        	// Passes the viewport's visible size, not the frame's, so the fitted drawing matches
        	// the area inside the scroll pane.
        	draw.scaleToFit(drawScrollPane.getViewport().getExtentSize());
        }
    }

    /**  Fit view back to the normal size (Ctrl-N) */
    class ViewNormalSizeAction extends AbstractAction {
        public ViewNormalSizeAction() {
        	super("Zoom 100%");
        }
        public void actionPerformed(ActionEvent ae) {
        	// Returns the drawing to its unscaled size, which undoes Zoom to Fit.
        	draw.scaleToOriginal();
        }
    }
}
