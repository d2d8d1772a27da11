/*
 * Provides a Swing window that controls a Proxy, with a top panel for the server "host:port" and
 * local port plus a start/stop button, and a center panel that sets a separate relay delay for
 * each direction. The constructor creates one Proxy, and initGUI shares it with every listener
 * through self.proxy. The button first flips the panel's editable state, then runs an enable or
 * disable Runnable supplied by initGUI. Delay listeners skip proxy calls while it is stopped, so a
 * successful engage is followed by lagPanel.setLag() to push the typed values. An error task
 * registered on the proxy shows a dialog, disengages, and makes the inputs editable again.
 */
package garvavo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SkullProxy extends JFrame {
	private String appName = "Skull Proxy";
	private static final String stopped = "(X_x)";
	private static final String error = "(>_<)";
	private static final String unconnected = "('_')";
	private static final String idle = "(-_-)";
	private static final String lowPing = "(^_^)";
	private static final String mediumPing = "(o_O)";
	private static final String highPing = "(*_*)";
	private static final String longIdle = "Zzz(~_~)";
	
	/**
	 * Gives the anonymous listener classes a short way to reach the frame and its proxy field.
	 */
	SkullProxy self = this;
	
	/**
	 * Assigned in the constructor before initGUI runs, because initGUI hands it to LagPanel and
	 * registers the error task on it.
	 */
	Proxy proxy = null; 

	ProxyPanel proxyPanel;
	LagPanel lagPanel;
	JDialog banEvadeMessage;
	
	
	private class LagPanel extends JPanel {
		/**
		 * Stored from the constructor argument, but every listener below goes through self.proxy
		 * instead.
		 */
		private Proxy proxy = null;
		private JCheckBox enableClientLag;
		private JCheckBox enableServerLag;
		private JTextField c2sLagField;
		private JTextField s2cLagField;
		private JSlider c2sLagSlider;
		private JSlider s2cLagSlider;
		
		/**
		 * Re-entrancy guards that stop the field and slider from feeding each other. When the user
		 * types 300 and presses Enter, the field handler sets the slider to 300. The slider's
		 * change listener then returns at once, so it neither rewrites the field nor sends a
		 * second delay to the proxy.
		 */
		private volatile boolean c2sPropertyEdit = false;
		private volatile boolean s2cPropertyEdit = false;
		
		/**
		 * Kept so that setLag and the focus-lost handlers can run the same commit logic as
		 * pressing Enter.
		 */
		private ActionListener c2sGUIAction = null;
		private ActionListener s2cGUIAction = null;
		
		/**
		 * Replays both field handlers with a null event, which sends each ticked direction's typed
		 * delay to the proxy. It must run only after the constructor has assigned both actions, or
		 * it throws a NullPointerException.
		 */
		protected void setLag(){
			c2sGUIAction.actionPerformed(null);
			s2cGUIAction.actionPerformed(null);
		}
		
		public LagPanel(Proxy theProxy){
			
			
			proxy = theProxy;
			
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			
			setBorder(BorderFactory.createTitledBorder(
								BorderFactory.createEtchedBorder(), 
								"Latency Options"));

			// The single constraints object is reused, so each add inherits every setting not
			// changed before it. The rows are: server checkbox, field and "ms" on row 0; slider on
			// row 1; separator on row 2; client checkbox, field and "ms" on row 3; slider on row
			// 4.
			enableServerLag = new JCheckBox("Server -> Client Lag");
			enableServerLag.setToolTipText("Toggle server packet relay delay");
			c.weightx = 0.0; c.weighty = 0.0;
			c.ipady = 4;
			c.ipadx = 4;
			c.gridx = 0; c.gridy = 0;
			c.gridwidth = 1; c.gridheight = 1;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(4, 4, 4, 4);
			add(enableServerLag, c);
			
			JLabel msLabel = new JLabel("ms");
			msLabel.setToolTipText("Milliseconds");
			c.gridx = 2; c.anchor = GridBagConstraints.WEST;
			add(msLabel, c);
			
			s2cLagField = new JTextField("0");
			c.gridx = 1; c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0;
			add(s2cLagField, c);

			s2cLagSlider = new JSlider(0, 1000, 0);
			s2cLagSlider.setMajorTickSpacing(250);
			s2cLagSlider.setMinorTickSpacing(50);
			s2cLagSlider.setPaintTicks(true);
			s2cLagSlider.setPaintLabels(true);
			s2cLagSlider.setToolTipText("<html>Delay after receiving a server packet " +
					"<br>before delivering it to the client.</html>");
			c.gridy = 1; c.gridx = 0;
			c.gridwidth = 3;
			add(s2cLagSlider, c);
			
			c.gridy = 2; 
			add(new JSeparator(), c);
			
			c2sLagSlider = new JSlider(0, 1000, 0);
			c2sLagSlider.setMajorTickSpacing(250);
			c2sLagSlider.setMinorTickSpacing(50);
			c2sLagSlider.setPaintTicks(true);
			c2sLagSlider.setPaintLabels(true);
			c2sLagSlider.setToolTipText("<html>Delay after receiving a client packet " +
					"<br>before delivering it to the server.</html>");
			// Placed on row 4 before its field is placed on row 3; the order of adds does not
			// affect grid position.
			c.weighty = 0; c.gridy = 4; c.gridx = 0;
			c.gridwidth = 3;
			add(c2sLagSlider, c);
			
			
			c2sLagField = new JTextField("0");
			c.gridy = 3; c.gridx = 1;
			c.gridwidth = 1;
			add(c2sLagField, c);
			
			msLabel = new JLabel("ms");
			msLabel.setToolTipText("Milliseconds");
			c.gridx = 2; c.fill = GridBagConstraints.NONE; c.weightx = 0;
			add(msLabel, c);
			
			enableClientLag = new JCheckBox("Client -> Server Lag");
			enableClientLag.setToolTipText("Toggle client packet relay delay");
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;
			add(enableClientLag, c);
			
			// Ticking reads the text field, not the slider; unticking sends 0 to remove the delay.
			// Calls are skipped while proxyState() is STATE_STOPPED.
			enableServerLag.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					if (enableServerLag.isSelected()){
						try {
							int delay = Integer.parseInt(s2cLagField.getText(), 10);
							if (self.proxy.proxyState() != Proxy.STATE_STOPPED)
								self.proxy.serverDelay(delay);
						} catch (Exception exp){}
					} else {
						if (self.proxy.proxyState() != Proxy.STATE_STOPPED)
							self.proxy.serverDelay(0);
					}
				}
			});

			// The slider drives the text field. It changes the proxy's delay only when the server
			// box is ticked and the proxy is not stopped.
			s2cLagSlider.addChangeListener(new ChangeListener(){
				public void stateChanged(ChangeEvent e) {
					if (s2cPropertyEdit) return;
					s2cPropertyEdit = true;
					
					int delay = s2cLagSlider.getValue();
					s2cLagField.setText(delay + "");
					
					if (enableServerLag.isSelected()) {
						if (self.proxy.proxyState() != Proxy.STATE_STOPPED)
							self.proxy.serverDelay(delay);
					}
					
					s2cPropertyEdit = false;
				}
			});
				
			// Text that does not parse as an integer throws inside the try, so the slider and the
			// proxy stay unchanged and the typed text remains. Values outside 0..1000 still reach
			// the proxy, while the slider clamps them. For example, 1500 is sent as a 1500 ms
			// delay, the slider shows 1000, and the guard keeps the field at 1500.
			s2cLagField.addActionListener(
					s2cGUIAction = new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						if (s2cPropertyEdit) return;
						s2cPropertyEdit = true;
						
						try {
							int delay = Integer.parseInt(s2cLagField.getText(), 10);
							if (enableServerLag.isSelected()) {
								if (self.proxy.proxyState() != Proxy.STATE_STOPPED)
									self.proxy.serverDelay(delay);
							}
							s2cLagSlider.setValue(delay);
						} catch (Exception exp) {}
						
						// Runs after the catch, so the guard is released even when parsing fails.
						s2cPropertyEdit = false;
					}
				});
			
			// Commits a typed value when the field loses focus, so pressing Enter is not required.
			s2cLagField.addFocusListener(new FocusAdapter(){
				public void focusLost(FocusEvent e) {
					s2cGUIAction.actionPerformed(null);
				}	
			});
			
			// Works like the server-side handlers above, but for client-to-server traffic through
			// clientDelay.
			enableClientLag.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					if (enableClientLag.isSelected()){
						try {
							int delay = Integer.parseInt(c2sLagField.getText(), 10);
							if (self.proxy.proxyState() != Proxy.STATE_STOPPED)
								self.proxy.clientDelay(delay);
						} catch (Exception exp){}
					} else {
						if (self.proxy.proxyState() != Proxy.STATE_STOPPED)
							self.proxy.clientDelay(0);
					}
				}
			});

			c2sLagSlider.addChangeListener(new ChangeListener(){
				public void stateChanged(ChangeEvent e) {
					if (c2sPropertyEdit) return;
					c2sPropertyEdit = true;
					
					int delay = c2sLagSlider.getValue();
					c2sLagField.setText(delay + "");
					
					if (enableClientLag.isSelected()) {
						if (self.proxy.proxyState() != Proxy.STATE_STOPPED)
							self.proxy.clientDelay(delay);
					}
					
					c2sPropertyEdit = false;
				}
			});
				
			c2sLagField.addActionListener(
					c2sGUIAction = new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						if (c2sPropertyEdit) return;
						c2sPropertyEdit = true;
						
						try {
							int delay = Integer.parseInt(c2sLagField.getText(), 10);
							if (enableClientLag.isSelected()) {
								if (self.proxy.proxyState() != Proxy.STATE_STOPPED)
									self.proxy.clientDelay(delay);
							}
							c2sLagSlider.setValue(delay);
						} catch (Exception exp) {}
						
						c2sPropertyEdit = false;
					}
				});
			
			c2sLagField.addFocusListener(new FocusAdapter(){
				public void focusLost(FocusEvent e) {
					c2sGUIAction.actionPerformed(null);
				}	
			});
		}
		
	}
	
	/**
	 * Its action listener is the start/stop button; the real work is delegated to the two
	 * Runnables.
	 */
	private class ProxyPanel extends JPanel implements ActionListener {
		JTextField serverField;
		JTextField localPortField;
		JButton proxyToggle;
		
		/**
		 * True means the inputs are editable and the button offers "Start Proxy"; false means a
		 * start has been requested.
		 */
		boolean guiState = true;
		
		Runnable enableProxy;
		Runnable disableProxy;
		
		ProxyPanel(Runnable enableProxy, Runnable disableProxy){
			this.enableProxy = enableProxy;
			this.disableProxy = disableProxy;
			
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			
			c.weightx = 0.0; c.weighty = 0.0;
			c.gridx = 0; c.gridy = 0;
			c.gridwidth = 1; c.gridheight = 2;
			c.anchor = GridBagConstraints.EAST;
			
			
			try {
				add(new JLabel(new ImageIcon(
							ImageIO.read(
							this.getClass().getResourceAsStream("img/skullproxy.logo.64.png")))), c);
			} catch (Exception e){}
			
			c.insets = new Insets(4, 4, 4, 4);
			c.gridheight = 1;
			c.gridx = 1; c.gridy = 0;
			JLabel serverLabel = new JLabel("Server : Port");
			serverLabel.setToolTipText("<html><b>Address:Port</b> of Garvavo Server<br>" +
					"eg: <b>127.0.0.1:10666</b> or <b>game.server.com:6660</b></html>");
			add(serverLabel, c);
			
			c.gridy = 1;
			
			JLabel localPortLabel = new JLabel("Local Port");
			localPortLabel.setToolTipText("<html>Local machine <b>Port</b> number" +
					"<br>Local Garvavo Client should connect to localhost:<b>port</b>" +
					"<hr>If both client and server are local this must not match Server:Port</html>");
			add(localPortLabel, c);
				
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridx = 2; c.gridwidth = 2;
			c.weightx = 1.0; 
			c.ipady = 4; c.ipadx = 4;
			serverField = new JTextField("localhost:10666");
			add(serverField, c);
			
			c.gridwidth = 1; c.gridy = 1;
			c.weightx = 0.5; 
			c.fill = GridBagConstraints.HORIZONTAL;
			localPortField = new JTextField("10667");
			add(localPortField, c);
			
			proxyToggle = new JButton("Start Proxy");
			c.gridx = 3; c.gridy = 1;
			c.weightx = 0.5;
			add(proxyToggle, c);
			
			proxyToggle.addActionListener(this);
		}
		
		/**
		 * The state is flipped first, then the new value is read. If it is true, the proxy was
		 * just stopped, so disableProxy runs. The enable Runnable may call guiEditable(true) again
		 * if the start fails.
		 */
		public void actionPerformed(ActionEvent e) {
			guiEditable(!guiState);
			
			if (guiState)
				disableProxy.run();
			else
				enableProxy.run();
		}
		
		public void guiEditable(boolean state){
			guiState = state;
			
			serverField.setEnabled(state);
			localPortField.setEnabled(state);

			if (guiState)
				proxyToggle.setText("Start Proxy");
			else
				proxyToggle.setText("Stop Proxy");
		}
		
		/**
		 * Splits on ":". For example, "localhost:10666" gives host "localhost" and port 10666. A
		 * missing port throws an index error, and a port outside 0..65535 throws from the
		 * InetSocketAddress constructor. Both are caught and return null.
		 */
		InetSocketAddress serverAddress(){
			InetSocketAddress address = null;
			
			try {
				String serverPort = serverField.getText();
				String[] split = serverPort.split(":");
				address = new InetSocketAddress(
									split[0], 
									Integer.parseInt(split[1], 10));
			} catch (Exception e){}
			
			return address;
		}
		
		/**
		 * Returns -1 when the text is not an integer; the range is not checked here.
		 */
		int localPort(){
			int port = -1;
			
			try {
				port = Integer.parseInt(localPortField.getText(), 10);
			} catch (Exception e){
				port = -1;
			}
			
			return port;
		}

		void serverAddress(String server){
			serverField.setText(server);
		}
		
		void localPort(String port){
			localPortField.setText(port);
		}
	}
	
	private void initGUI(){
		
		
		try {
			setIconImage(ImageIO.read(
				this.getClass().getResourceAsStream("img/skullproxy.logo.32.png")));
		} catch (Exception e){}
		
		setLayout(new BorderLayout());
		
		lagPanel = new LagPanel(proxy);
		add(lagPanel, BorderLayout.CENTER);

		// Start action. Invalid input or a failed engage restores the editable state so the user
		// can correct it and retry. Only a successful engage applies the delays.
		proxyPanel = new ProxyPanel(new Runnable(){
										public void run() {
											int localPort = proxyPanel.localPort();
											InetSocketAddress address = proxyPanel.serverAddress();

											// The comparison <= -1 rejects the parse-failure value
											// and also any typed negative port, such as -5.
											if (address == null || localPort <= -1)
										    {
												proxyPanel.guiEditable(true);
										    } else
											if (proxy.engage(localPort, address) ) {
												lagPanel.setLag();
											} else {
												proxyPanel.guiEditable(true);
											}
										}
									},
									new Runnable(){
										public void run() {
											proxy.disengage();
										}
									});
		add(proxyPanel, BorderLayout.NORTH);
		
		// Disengages the proxy before System.exit ends the process.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				proxy.disengage();
				System.exit(0);
			}
		});
		
		JPanel statusPanel = new JPanel();
		statusPanel.add(new JLabel("Copyright 2009 Alex Morgan | v0.2 Alpha"));
		statusPanel.setBorder(
				BorderFactory.createLoweredBevelBorder());
		add(statusPanel, BorderLayout.SOUTH);
		
		// Handler for proxy errors: a modal dialog is shown first, then the proxy is disengaged
		// and the panel returns to "Start Proxy" with editable fields.
		proxy.errorTask(new Runnable(){
			public void run(){
				JOptionPane.showMessageDialog(self, 
						"Clients must use \"localhost\" or \"127.0.0.1\" as the\n" +
						"server address when connecting to Skull-Proxy.", 
						"Connection Problem", JOptionPane.ERROR_MESSAGE);
	
				self.proxy.disengage();
				self.proxyPanel.guiEditable(true);
			}
		});
		
		setTitle(appName);
		// The minimum size is taken from the packed size, so the window cannot shrink below its
		// laid-out preferred size.
		pack(); 
		setMinimumSize(getSize());
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * The Proxy must exist before initGUI, because initGUI passes it to LagPanel and calls
	 * errorTask on it.
	 */
	SkullProxy(){
		proxy = new Proxy();
		initGUI();
	}
	
	public static void main(String[] args) {
		// Sets the look and feel before any component is created; if this fails, the default one
		// is kept.
		try { 
			UIManager.setLookAndFeel( 
					UIManager.getSystemLookAndFeelClassName()); 
		} catch (Exception e) { }
		
		// The frame is built and shown on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new SkullProxy();
			}
		});
	}

}
