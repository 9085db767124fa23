package nl.mivefen.signingservice.rpc.service;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;

import nl.mivefen.signingservice.Program;
import nl.mivefen.signingservice.rpc.Server;

import org.apache.log4j.Logger;

/**
 * Creates the tray icon.
 * 
 * The tray icon takes care of the opening of the remote sign app.
 */
public class TrayIconGenerator {

	private static final Logger LOG = Logger.getLogger(TrayIconGenerator.class);

	private TrayIcon trayIcon;
	
	/**
	 * Instantiates this class using a Server instance.
	 * 
	 * @param server the server that is shut down on exit
	 */
	public TrayIconGenerator(Server server) throws URISyntaxException {
		// Without a system tray there is no menu to start signing or exit, so the process stops
		// with exit code 1.
		if (!SystemTray.isSupported()) {
			LOG.error("System tray is not supported !!! ");
			System.exit(1);
		}
		
		Image image = Toolkit.getDefaultToolkit().getImage(Program.class.getClassLoader().getResource("images/icon.png"));

		PopupMenu trayPopupMenu = new PopupMenu();
		MenuItem open = new MenuItem("Sign");
		// The "Sign" item opens the signing site in the default browser.
		ActionListener openListener = new OpenActionListener(new URI("https://xbrl.portal.example/"));
		open.addActionListener(openListener);
		trayPopupMenu.add(open);

		MenuItem close = new MenuItem("Exit");
		ActionListener exitListener = new ExitActionListener(server);
		close.addActionListener(exitListener);
		trayPopupMenu.add(close);

		trayIcon = new TrayIcon(image, "XbrlSigner", trayPopupMenu);
		// Scales the classpath icon to whatever size the tray uses.
		trayIcon.setImageAutoSize(true);		
	}
	
	/**
	 * Shows the tray icon.
	 * 
	 * The tray icon takes care of the opening of the remote sign app.
	 */
	public void show() {
		SystemTray systemTray = SystemTray.getSystemTray();
		try {
			systemTray.add(trayIcon);
		} catch (AWTException awtException) {
			awtException.printStackTrace();
			// Exit code 2 separates a failed tray registration from the missing-tray case, which
			// uses 1.
			System.exit(2);
		}
	}
	
}
