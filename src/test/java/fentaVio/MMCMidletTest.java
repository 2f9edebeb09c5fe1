/*
 * Runs MMCMidlet in a headless MicroEmulator against a second BlueCove emulated device that plays
 * the PC side. host() starts that device on its own stack, keeps an SPP service on channel 30 and
 * accepts one connection at a time, splitting each stream into NUL-terminated commands queued in
 * empfangen; only then is the MIDlet launched. Each test creates a fresh MMCMidlet through
 * start(), drives it with commandAction or traverse, and checks the display, the record store or
 * the queued commands. leeren empties record stores and the queue before each test; trennen shuts
 * down a leftover connection afterwards and waits until the server loop has cleared pcIn.
 */
package fentaVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BluetoothConnectionAccess;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Jede Aufgabe des MIDlets in MicroEmulator, mit BlueCoves emuliertem Funk.
 * Der Test spielt selbst die PC-Seite auf einem zweiten emulierten Geraet.
 */
public class MMCMidletTest {
	static LocalDevice pc; // PC-Seite
	/**
	 * The server thread sets pcIn to null only after a connection has ended, so tests poll it to
	 * tell connected from disconnected; volatile because the emulator thread writes it and the
	 * test thread reads it.
	 */
	static volatile InputStream pcIn; // Streams der Verbindung zum MIDlet, solange sie besteht
	static volatile OutputStream pcOut;
	static volatile StreamConnection pcConn;
	/**
	 * Filled by lesen on the server thread and drained by assertEmpfangen; cleared before each
	 * test so commands from an earlier test cannot leak in.
	 */
	static final BlockingQueue<String> empfangen = new LinkedBlockingQueue<String>();
	/**
	 * Set by start(); trennen reads it to find a connection still open after a test.
	 */
	MMCMidlet m;

	@BeforeClass
	public static void host() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		// The Runnable loops forever, and host() afterwards waits for pc to become non-null, so
		// the PC side runs apart from the test thread as a separate device with its own name and
		// address.
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					pc = LocalDevice.getLocalDevice();
					StreamConnectionNotifier notifier;
					do {
						notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101));
					} while (pc.getRecord(notifier).getConnectionURL(0, false).indexOf(":30;") < 0);
					while (true) {
						pcConn = notifier.acceptAndOpen();
						pcOut = pcConn.openOutputStream();
						// pcIn is assigned after pcOut, so a test that sees pcIn non-null can
						// already write to pcOut.
						pcIn = pcConn.openInputStream();
						// Blocks until the MIDlet's stream ends or fails; only then are the
						// streams closed and pcIn cleared, which is what trennen waits for.
						lesen(pcIn);
						pcOut.close();
						pcConn.close();
						pcIn = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Record stores are kept in memory, so leeren only has to delete them between tests.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "fentaVio.MMCMidlet"});
		// erst wenn sein Formular gezeigt ist: jedes MIDlet zeigt auf eigenem Thread, und zwei zugleich
		// verderben MicroEmulators gemeinsames Befehlsmenue
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && pc != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
	}

	/** Liest die Befehle einer Verbindung, jeder endet mit \0. */
	static void lesen(InputStream in) {
		// Bytes collect until a 0 byte, then go out as one string: "Play\0Pause\0" queues "Play"
		// and then "Pause". A last command without a terminator is dropped, and a read error ends
		// the loop silently, as happens when trennen shuts the link down.
		ByteArrayOutputStream befehl = new ByteArrayOutputStream();
		try {
			for (int b; (b = in.read()) != -1;) {
				if (b == 0) {
					empfangen.add(befehl.toString());
					befehl.reset();
				} else {
					befehl.write(b);
				}
			}
		} catch (Exception e) {
		}
	}

	@Before
	public void leeren() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores gives null when no store exists, hence the null check.
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		empfangen.clear();
	}

	@After
	public void trennen() throws Exception {
		if (m != null && m.bConn != null && m.bConn.getConnection() != null) {
			((BluetoothConnectionAccess) m.bConn.getConnection()).shutdown(); // das MIDlet ist weg
			waitFor(() -> pcIn == null);
		}
	}

	/** Startet das MIDlet so, wie der Host es tut, bis das Verbindungsformular zu sehen ist. */
	MMCMidlet start() throws Exception {
		// Calls startApp on a new instance directly; each call replaces m, so later helpers act on
		// the latest instance.
		m = new MMCMidlet();
		m.startApp();
		waitFor(() -> current() == m.frmConnection);
		return m;
	}

	static void speichern(String... records) throws Exception {
		// Records are written in name, address pairs; the byte count uses String.length, which
		// matches here because all test values are ASCII.
		RecordStore rs = RecordStore.openRecordStore("MKeys", true);
		for (int i = 0; i < records.length; i++) {
			rs.addRecord(records[i].getBytes(), 0, records[i].length());
		}
		rs.closeRecordStore();
	}

	static void waitFor(BooleanSupplier bedingung) throws InterruptedException {
		// Polls at most 500 times at 20 ms, about 10 s, and returns without failing on timeout;
		// callers assert afterwards where it matters.
		for (int i = 0; i < 500 && !bedingung.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}

	Displayable current() {
		return Display.getDisplay(m).getCurrent();
	}

	void assertAlert(String text) throws Exception {
		waitFor(() -> current() instanceof Alert);
		Displayable alert = current();
		assertTrue(alert instanceof Alert && ((Alert) alert).getString().startsWith(text));
	}

	void suchen() throws Exception {
		m.commandAction(m.cmdSuchenConn, m.frmConnection);
		sucheAbgeschlossen();
	}

	void sucheAbgeschlossen() throws Exception {
		// Discovery runs asynchronously, and the status text changes to this once the search has
		// finished.
		waitFor(() -> "Suche Abgeschlossen".equals(m.strStatus.getText()));
		assertEquals("Suche Abgeschlossen", m.strStatus.getText());
	}

	void verbunden() throws Exception {
		// Stores the emulated PC as the only pair, so it becomes entry 0 of grpDevice and
		// cmdAuswahl connects to it.
		speichern(pc.getFriendlyName(), pc.getBluetoothAddress());
		start().commandAction(m.cmdAuswahl, m.grpDevice);
		waitFor(() -> current() == m.frmMain);
		assertSame(m.frmMain, current());
	}

	void assertEmpfangen(String... befehle) throws Exception {
		for (int i = 0; i < befehle.length; i++) {
			// Each expected command may take up to 5 s; afterwards 200 ms must pass with nothing
			// queued, so any extra command fails the test.
			assertEquals(befehle[i], empfangen.poll(5, TimeUnit.SECONDS));
		}
		assertNull(empfangen.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void startListetGespeichertesGeraet() throws Exception {
		start();
		assertEquals("keine Geräte vorhanden", m.strStatus.getText());
		speichern("PC"); // ungerade Anzahl: nichts wird gelesen
		assertEquals(0, start().grpDevice.size());
		leeren();
		// With two pairs only one device is listed, the pair stored last.
		speichern("Alt", "0B1000000098", "PC", "0B1000000099"); // zuletzt gespeichert: PC
		start();
		assertEquals("MKeys Geräte:", m.strStatus.getText());
		assertEquals(1, m.grpDevice.size());
		assertEquals("PC", m.grpDevice.getString(0));
	}

	@Test
	public void sucheFindetPc() throws Exception {
		start();
		suchen();
		assertEquals(1, m.grpDevice.size());
		assertEquals(pc.getFriendlyName(), m.grpDevice.getString(0));
		// A device whose name lookup throws is still added when devicesFound is called by hand.
		m.bConn.deviceDiscovered(new RemoteDevice("0B10000000EE") {
			public String getFriendlyName(boolean alwaysAsk) throws IOException {
				throw new IOException("kein Name");
			}
		}, null);
		m.devicesFound();
		assertEquals(2, m.grpDevice.size()); // mit dem Fehlertext als Name
		// Searching again from the main form empties the list, returns to the connection form and
		// finds only the PC, since the injected device was never discoverable.
		m.commandAction(m.cmdSuchen, m.frmMain);
		assertEquals(0, m.grpDevice.size());
		waitFor(() -> current() == m.frmConnection);
		assertSame(m.frmConnection, current());
		sucheAbgeschlossen();
		assertEquals(1, m.grpDevice.size());
		// With the PC hidden the search finds nothing and an alert appears; finally restores GIAC
		// so later tests can still find the PC.
		pc.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		try {
			m.commandAction(m.cmdSuchenConn, m.frmConnection);
			assertAlert("kein passendes Gerät gefunden");
		} finally {
			pc.setDiscoverable(DiscoveryAgent.GIAC);
		}
	}

	@Test
	public void speichernLegtNameUndAdresseAb() throws Exception {
		start().commandAction(m.cmdSpeichern, m.frmConnection);
		// Saving before any search shows this alert; after a search, the name becomes record 1 and
		// the address record 2.
		assertAlert("Gerät konnte nicht gespeichert werden!");
		suchen();
		m.commandAction(m.cmdSpeichern, m.frmConnection);
		RecordStore rs = RecordStore.openRecordStore("MKeys", false);
		assertEquals(2, rs.getNumRecords());
		assertEquals(pc.getFriendlyName(), new String(rs.getRecord(1)));
		assertEquals(pc.getBluetoothAddress(), new String(rs.getRecord(2)));
		rs.closeRecordStore();
	}

	@Test
	public void loeschenEntferntGespeicherteGeraete() throws Exception {
		speichern("PC", "0B1000000099");
		start().commandAction(m.cmdLoeschen, m.frmConnection);
		// Deleting removes the whole store rather than its records, so no store is left to list.
		assertNull(RecordStore.listRecordStores());
		start();
		assertEquals(0, m.grpDevice.size());
		assertEquals("keine Geräte vorhanden", m.strStatus.getText());
	}

	@Test
	public void infoUeberDemGewaehltenFormular() throws Exception {
		start().commandAction(m.cmdInfo, m.frmConnection);
		infoSchliessen(m.frmConnection);
		// Goes to the main form directly, without a connection, to test its own info command.
		Display.getDisplay(m).setCurrent(m.frmMain);
		waitFor(() -> current() == m.frmMain);
		m.commandAction(m.cmdInfo2, m.frmMain);
		infoSchliessen(m.frmMain);
	}

	void infoSchliessen(Displayable formular) throws Exception {
		assertAlert("MKeys 1.0");
		// Dismisses the alert as the user would; the display must then return to the form the info
		// was opened from.
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, current());
		waitFor(() -> current() == formular);
		assertSame(formular, current());
	}

	@Test
	public void auswaehlenVerbindetAufKanal30() throws Exception {
		verbunden();
		assertTrue(m.exchange.readyReadWrite());
		waitFor(() -> pcIn != null);
		assertTrue(pcIn != null); // die PC-Seite hat auf Kanal 30 angenommen
		// Called by hand to close the first connection before the second case; no device has
		// address 0B10000000FF, so connecting fails with an alert.
		trennen();
		leeren();
		speichern("weg", "0B10000000FF");
		start().commandAction(m.cmdAuswahl, m.grpDevice);
		assertAlert("Verbindung konnte nicht erstellt werden");
	}

	@Test
	public void knoepfeSendenBefehle() throws Exception {
		verbunden();
		m.commandAction(m.cmdPlay, m.itmPlay);
		m.commandAction(m.cmdPause, m.itmPause);
		// cmdPlay arriving for itmStop sends nothing, so exactly six commands must follow.
		m.commandAction(m.cmdPlay, m.itmStop); // fremdes Kommando: nichts
		m.commandAction(m.cmdStop, m.itmStop);
		m.commandAction(m.cmdPrev, m.itmPrev);
		m.commandAction(m.cmdNext, m.itmNext);
		m.commandAction(m.cmdMute, m.itmMute);
		assertEmpfangen("Play", "Pause", "Stop", "Prev", "Next", "Mute");
	}

	@Test
	public void lautstaerkeSendetVolUpVolDownUndMute() throws Exception {
		verbunden();
		int[] rechteck = new int[4];
		// One step right reaches 8. Nine steps left send seven VolDown for 8 down to 1, Mute for 1
		// to 0, and nothing at 0. Sixteen steps right send Mute for 0 to 1, fourteen VolUp up to
		// 15, and nothing at 15.
		m.volControl.traverse(Canvas.RIGHT, 0, 0, rechteck);
		assertEmpfangen("VolUp");
		for (int i = 0; i < 9; i++) { // von 8 auf 0, und einmal darueber hinaus
			m.volControl.traverse(Canvas.LEFT, 0, 0, rechteck);
		}
		assertEmpfangen("VolDown", "VolDown", "VolDown", "VolDown", "VolDown", "VolDown", "VolDown", "Mute");
		for (int i = 0; i < 16; i++) { // von 0 auf 15, und einmal darueber hinaus
			m.volControl.traverse(Canvas.RIGHT, 0, 0, rechteck);
		}
		assertEmpfangen("Mute", "VolUp", "VolUp", "VolUp", "VolUp", "VolUp", "VolUp", "VolUp", "VolUp", "VolUp",
				"VolUp", "VolUp", "VolUp", "VolUp", "VolUp");
		int[] vorher = bild(m.volControl);
		// Building a second control with another range must leave the first one's drawing
		// unchanged, so the two do not share state.
		new VolumeControl(null, 0, 4, 2); // ein zweiter Regler mit anderem Bereich
		assertArrayEquals(vorher, bild(m.volControl));
	}

	static int[] bild(VolumeControl regler) {
		// Paints the control into an offscreen 160×20 image and returns its pixels for comparison.
		Image bild = Image.createImage(160, 20);
		regler.paint(bild.getGraphics(), 160, 20);
		int[] rgb = new int[160 * 20];
		bild.getRGB(rgb, 0, 160, 0, 0, 160, 20);
		return rgb;
	}

	@Test
	public void readDataLiefertTextVomPc() throws Exception {
		verbunden();
		pcOut.write("Hallo".getBytes());
		// readData returns the text the PC sent; once the PC side shuts down, it returns the
		// string "-1" for end of stream.
		assertEquals("Hallo", m.exchange.readData(null));
		((BluetoothConnectionAccess) pcConn).shutdown(); // die PC-Seite trennt
		assertEquals("-1", m.exchange.readData(null)); // Ende des Streams
	}
}
