/*
 * Stand-in fuer die PC-Seite von MKeys: das Programm auf dem PC, das die Befehle
 * empfaengt, ist nicht vorhanden. Dieser Ersatz laeuft auf BlueCoves emuliertem Stack,
 * stellt das emulierte Funknetz fuer die anderen JVMs dieses Rechners bereit,
 * bietet einen RFCOMM-Dienst auf Kanal 30 an (den BlueConnection.connect waehlt)
 * und gibt jeden empfangenen Befehl auf einer eigenen Zeile aus.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BlueServer {

	public static void main(String[] args) throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		LocalDevice localDevice = LocalDevice.getLocalDevice();
		localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		System.out.println(localDevice.getFriendlyName() + " " + localDevice.getBluetoothAddress());
		// Der Emulator vergibt die Kanaele ab 1 aufwaerts: Dienste oeffnen, bis Kanal 30 erreicht ist
		StreamConnectionNotifier notifier;
		do {
			notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1101));
		} while (localDevice.getRecord(notifier).getConnectionURL(0, false).indexOf(":30;") < 0);
		System.out.println("Warte auf Kanal 30");
		while (true) {
			StreamConnection conn = notifier.acceptAndOpen();
			System.out.println("Verbunden");
			InputStream in = conn.openInputStream();
			ByteArrayOutputStream befehl = new ByteArrayOutputStream();
			try {
				for (int b; (b = in.read()) != -1;) {
					if (b == 0) { // jeder Befehl endet mit \0
						System.out.println(befehl.toString());
						befehl.reset();
					} else {
						befehl.write(b);
					}
				}
			} catch (Exception e) {
			}
			conn.close();
			System.out.println("Getrennt");
		}
	}
}
