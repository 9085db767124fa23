/*
 * Menu action that opens its fixed URI in the desktop's default browser.
 */
package nl.mivefen.signingservice.rpc.service;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;

public class OpenActionListener implements ActionListener {
	
	private URI uri;
	
	public OpenActionListener(URI uri) {
		this.uri = uri;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Desktop dt = Desktop.getDesktop();
		try {
			dt.browse(this.uri);
		} catch (IOException exception) {
			// A failed browser launch is only printed, so the menu action ends without error.
			exception.printStackTrace();
		}
	}

}
