package nl.mivefen.signingservice;

import java.net.URISyntaxException;

import nl.mivefen.signingservice.rpc.Server;
import nl.mivefen.signingservice.rpc.service.TrayIconGenerator;

/**
 * Starts the local message server and shows the tray icon.
 */
public class Program {

	/**
	 * Port of the message server on localhost, where the signing portal connects.
	 */
	public static final int PORT = 8765;

	public static void main(String[] args) throws URISyntaxException {
		Server server = new Server(PORT);
		server.start();
		new TrayIconGenerator(server).show();
	}
}
