/*
 * Shows a modal message window. The static show(text) lazily creates one shared Frame as owner and
 * builds a dialog that lays out the text as one label per segment above a close button. It then
 * sizes the frame to match, centers the dialog on the screen and shows it. Pressing the close
 * button disposes the dialog and hides the shared frame.
 */
package unnamed;

import decoder.Tables;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;

public final class MessageDialog extends Dialog
{
	// frame
	public  static Frame parentFrame;
	/**
	 * action() compares event targets with this button to recognise a close request.
	 */
	public Button closeButton;
    
    public MessageDialog(Frame parent, String text)
	{
		// The third argument makes the dialog modal, so show() blocks the calling thread until the
		// dialog is closed.
		super(parent, vxmPlayer.userAgent, true);
        GridBagLayout gBag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		closeButton = new Button(Tables.get(1406));

		this.setLayout(gBag);
		{
			int    i = 0, start = i;
			String s = text;
			for ( ;; ) 
			{				
				// Splits the text at each occurrence of a table string, moving start one character
				// past each match; a text with no match yields a single label.
				i  = s.indexOf(Tables.get(1120), start );
				String addText;
				if (i >= 0) {
					addText= s.substring(start, i);
					start = i + 1;
				} else { 
				    addText = s.substring(start);
				}
				
				Label addLabel = new Label( Tables.get(1409) + addText );
				// REMAINDER ends the grid row, so each label sits on its own line, anchored to the
				// west.
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.ipady = 0;
				constraints.fill = GridBagConstraints.NONE;
				constraints.weighty = 0.0d;
				constraints.weightx =  0.0d;	
				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridx = 20;
				constraints.ipadx = 5;
				// The last label gets RELATIVE height, and the others get a height of 11.
				if (i < 0) { // last one
				    constraints.gridheight = GridBagConstraints.RELATIVE;
				}else {
					constraints.gridheight = 11;
				}
				gBag.setConstraints(addLabel, constraints);
				this.add(addLabel);
				
				if (i < 0) break;
			}
		}


		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridx = 20;
		constraints.ipady = 0;
		constraints.ipadx = 0;
		constraints.gridheight = 0;
		constraints.weighty = 0.0d;
		constraints.weightx =  0.0d;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(5, 0, 10, 0);
		gBag.setConstraints(closeButton, constraints);
		this.add(closeButton);
	    pack();
	}

    public final boolean action(Event event, Object arg)
    {
		if (event.target.equals(closeButton))
		{
			this.dispose();
			if (MessageDialog.parentFrame != null)
				MessageDialog.parentFrame.hide();
		}
		// Returns true for every event, so none is passed on to the container.
		return true;
    }
    public static final void show (String text )
    {	
        if ( null == MessageDialog.parentFrame ) 
        { 
     		MessageDialog.parentFrame = new Frame(Tables.get(1399)); 
        }
		// display
		MessageDialog dialog = new MessageDialog( MessageDialog.parentFrame , text );
		Dimension eSize = dialog.getSize();
		MessageDialog.parentFrame.setSize(eSize.width, eSize.height);
		
		Dimension d = dialog.getSize();
		Dimension screenSize = dialog.getToolkit().getScreenSize();
		// Centers the dialog on the screen; subtraction binds tighter than the shift, for example
		// (1280 - 300) >> 1 = 490.
		dialog.setLocation( Math.round(screenSize.width - d.width >> 1), Math.round(screenSize.height - d.height >> 1) );
		dialog.pack();
		dialog.toFront();

		dialog.show();
    }
}
