/*
 * Menu action that shuts down the given Server and then ends the JVM with status 0.
 */
package nl.mivefen.signingservice.rpc.service;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nl.mivefen.signingservice.rpc.Server;

public class ExitActionListener implements ActionListener {

	private Server server;
	
	public ExitActionListener(Server server) {
		this.server = server;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		server.shutdown();
		// Runs only after shutdown returns, and System.exit does not return.
		System.exit(0);
	}
	
}
