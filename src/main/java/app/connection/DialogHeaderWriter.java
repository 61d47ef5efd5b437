/*
 * Shows header and error messages in a Swing error dialog, printing the message to standard output
 * if the dialog cannot be shown.
 */
package app.connection;

import javax.swing.JOptionPane;

import qhs.codec.HeaderWriter;

public class DialogHeaderWriter implements HeaderWriter {

	@Override
	public void writeHeader(String headerName, String headerText) {
		try{
			javax.swing.JOptionPane.showMessageDialog(null,headerName,headerText,JOptionPane.ERROR_MESSAGE);
		}catch(Throwable t){
			System.out.println(headerName);
		}
	}

	@Override
	public void writeError(String text) {
		// The text becomes the dialog message, and the fixed string becomes its title.
		this.writeHeader(text,"错误");
	}

}
