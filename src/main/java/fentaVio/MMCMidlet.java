package fentaVio;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Dies ist die Hauptklasse des Clients (Midlet).
 * Sie beinhaltet das Design des MIDlets.<BR>
 * Es wird dabei die Klasse BlueConnection genutzt, welche die Verbindung
 * herstellt und Suchanfragen startet.
 * Nach Verbindungsaufbau werden die Befehle über die Klasse BlueExchange
 * übertragen.
 */
public class MMCMidlet extends MIDlet implements ItemStateListener, ItemCommandListener, CommandListener,
		ISearchDevices {
	BlueConnection bConn; //Instanz der BlueConnection-Klasse
	BlueExchange exchange; //Instanz der BlueExchange-Klasse
	boolean play = false;
	boolean mute = false;
	boolean showSpeicher = false; //Boolean zum Unterscheiden zwischen einem Suchvorgang und dem Lesen aus dem Speicher

	/**
	 * Zeigt das Verbindungsformular an.
	 */
	private void initialize() {
		Display.getDisplay(this).setCurrent(get_frmConnection());
	}

	Form frmMain;
	Image imgPlay;
	Image imgPlayDown;
	Image imgStop;
	Image imgStopDown;
	ImageItem itmPlay;
	ImageItem itmStop;
	ImageItem imageItem3;
	Command cmdPlay;
	Command cmdStop;
	Form frmConnection;
	Command cmdOK;
	Command cmdCancel;
	StringItem strStatus;
	ChoiceGroup grpDevice;
	Image imgNext;
	Image imgNextDown;
	Image imgPrev;
	Image imgPrevDown;
	ImageItem itmNext;
	ImageItem itmPrev;
	Command cmdPrev;
	Command cmdNext;
	Command itemCommand1;
	Command cmdAuswahl;
	VolumeControl volControl;
	Image imgPause;
	Image imgPauseDown;
	ImageItem itmPause;
	ImageItem itmMute;
	Command itemCommand2;
	Command cmdPause;
	Command cmdMute;
	Image imgMuteDown;
	Image imgMute;
	Command screenCommand1;
	Command cmdVolume;
	Command cmdSuchen;
	Command cmdSuchenConn;
	Command cmdSpeichern;
	Command cmdLoeschen;
	Alert alertInfo;
	Command cmdInfo;
	Command cmdInfo2;
	Command okCommand1;

	/**
	 * Steuerung der Formulare und Commands erfolgt über die commandAction-Methode.
	 * Je nach Formular und Command muss die Aktion durchgeführt werden. 
	 * So wir hier die Formularwahl von frmMain und frmConnection gesteuert.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == frmConnection) {
			if (command == cmdInfo) {
				Display.getDisplay(this).setCurrent(get_alertInfo(),
						get_frmConnection());
			} else if (command == cmdLoeschen) {
				gespeicherteDevicesLoeschen();
			} else if (command == cmdSpeichern) {
				deviceSpeichern();
			} else if (command == cmdSuchenConn) {
				neueSuche();
			}
		} else if (displayable == frmMain) {
			if (command == cmdInfo2) {
				Display.getDisplay(this).setCurrent(get_alertInfo(),
						get_frmMain());
			} else if (command == cmdSuchen) {
				// The connection form is shown first, so that the status text and results of the
				// new search are visible on it.
				Display.getDisplay(this).setCurrent(get_frmConnection());
				neueSuche();
			}
		}
	}

	/**
	 * Bedienung der Buttons und der Geräteauswahl.
	 */
	public void commandAction(Command command, Item item) {
		// Each branch requires both the matching item and its command. A command arriving from
		// another item does nothing.
		if (item == grpDevice) {
			if (command == cmdAuswahl) {
				DoConnect();
			}
		} else if (item == itmMute) {
			if (command == cmdMute) {
				changeIcon("Mute");
			}
		} else if (item == itmNext) {
			if (command == cmdNext) {
				changeIcon("Next");
			}
		} else if (item == itmPause) {
			if (command == cmdPause) {
				changeIcon("Pause");
			}
		} else if (item == itmPlay) {
			if (command == cmdPlay) {
				changeIcon("Play");
			}
		} else if (item == itmPrev) {
			if (command == cmdPrev) {
				changeIcon("Prev");
			}
		} else if (item == itmStop && command == cmdStop) {
			changeIcon("Stop");
		}
	}
	
	private Form get_frmMain() {
		if (frmMain == null) {
			frmMain = new Form(null, new Item[] { get_volControl(), get_itmPlay(),
					get_itmPause(), get_itmStop(), get_itmPrev(),
					get_itmNext(), get_itmMute()});
			frmMain.addCommand(get_cmdSuchen());
			frmMain.addCommand(get_cmdInfo2());
			frmMain.setCommandListener(this);
		}
		return frmMain;
	}

	private Image get_imgPlay() {
		if (imgPlay == null) {
			// If loading fails, the exception is swallowed and null is returned. The field stays
			// null, so the next call tries to load again, and the ImageItem shows no image.
			try {
				imgPlay = Image
						.createImage("/fentaVio/button_play.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgPlay;
	}

	private Image get_imgPlayDown() {
		if (imgPlayDown == null) {
			try {
				imgPlayDown = Image
						.createImage("/fentaVio/button_play_down.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgPlayDown;
	}

	private Image get_imgStop() {
		if (imgStop == null) {
			try {
				imgStop = Image
						.createImage("/fentaVio/button_stop.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgStop;
	}

	private Image get_imgStopDown() {
		if (imgStopDown == null) {
			try {
				imgStopDown = Image
						.createImage("/fentaVio/button_stop_down.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgStopDown;
	}

	/**
	 * Hier sind die ImageItems mit ihren Bildern und 
	 * das  itemCommandAction integriert.
	 */
	private ImageItem get_itmPlay() {
		if (itmPlay == null) {
			itmPlay = new ImageItem("", get_imgPlay(),
					Item.LAYOUT_CENTER | Item.LAYOUT_TOP | Item.LAYOUT_2, null);
			itmPlay.addCommand(get_cmdPlay());
			itmPlay.setItemCommandListener(this);
			itmPlay.setDefaultCommand(get_cmdPlay());
		}
		return itmPlay;
	}

	private ImageItem get_itmStop() {
		if (itmStop == null) {
			itmStop = new ImageItem("", get_imgStop(),
					Item.LAYOUT_CENTER | Item.LAYOUT_TOP
					| Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2, null);
			itmStop.addCommand(get_cmdStop());
			itmStop.setItemCommandListener(this);
			itmStop.setDefaultCommand(get_cmdStop());
		}
		return itmStop;
	}

	private ImageItem get_imageItem3() {
		if (imageItem3 == null) {
			imageItem3 = new ImageItem("imageItem3", get_imgPlay(),
					Item.LAYOUT_DEFAULT, null);
		}
		return imageItem3;
	}

	/**
	 * Diese Methoden erzeugen die Befehlselinstanzen und setzen 
	 * die Beschriftungen der Kommandos.
	 */
	private Command get_cmdPlay() {
		if (cmdPlay == null) {
			cmdPlay = new Command("Play", Command.ITEM, 1);
		}
		return cmdPlay;
	}

	private Command get_cmdStop() {
		if (cmdStop == null) {
			cmdStop = new Command("Stop", Command.ITEM, 1);
		}
		return cmdStop;
	}

	private Form get_frmConnection() {
		if (frmConnection == null) {
			frmConnection = new Form(null, new Item[] { get_strStatus(),
					get_grpDevice() });
			frmConnection.addCommand(get_cmdSuchenConn());
			frmConnection.addCommand(get_cmdSpeichern());
			frmConnection.addCommand(get_cmdLoeschen());
			frmConnection.addCommand(get_cmdInfo());
			frmConnection.setCommandListener(this);
		}
		return frmConnection;
	}

	private Command get_cmdOK() {
		if (cmdOK == null) {
			cmdOK = new Command("Ok", Command.OK, 1);
		}
		return cmdOK;
	}

	private Command get_cmdCancel() {
		if (cmdCancel == null) {
			cmdCancel = new Command("Cancel", Command.CANCEL, 1);
		}
		return cmdCancel;
	}

	private StringItem get_strStatus() {
		if (strStatus == null) {
			strStatus = new StringItem("", "keine Geräte vorhanden");
		}
		return strStatus;
	}

	private ChoiceGroup get_grpDevice() {
		if (grpDevice == null) {
			// EXCLUSIVE allows at most one selected entry. When the list is empty,
			// getSelectedIndex returns -1, which the save and connect paths pass on to elementAt.
			grpDevice = new ChoiceGroup("",Choice.EXCLUSIVE,new String[0],new Image[0]);
			grpDevice.addCommand(get_cmdAuswahl());
			grpDevice.setItemCommandListener(this);
			grpDevice.setDefaultCommand(get_cmdAuswahl());
			grpDevice.setSelectedFlags(new boolean[0]);
		}
		return grpDevice;
	}

	private Image get_imgNext() {
		if (imgNext == null) {
			try {
				imgNext = Image
						.createImage("/fentaVio/button_next.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgNext;
	}

	private Image get_imgNextDown() {
		if (imgNextDown == null) {
			try {
				imgNextDown = Image
						.createImage("/fentaVio/button_next_down.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgNextDown;
	}

	private Image get_imgPrev() {
		if (imgPrev == null) {
			try {
				imgPrev = Image
						.createImage("/fentaVio/button_prev.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgPrev;
	}

	private Image get_imgPrevDown() {
		if (imgPrevDown == null) {
			try {
				imgPrevDown = Image
						.createImage("/fentaVio/button_prev_down.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgPrevDown;
	}

	private ImageItem get_itmNext() {
		if (itmNext == null) {
			itmNext = new ImageItem("", get_imgNext(),
					Item.LAYOUT_CENTER | Item.LAYOUT_TOP | Item.LAYOUT_2, null);
			itmNext.addCommand(get_cmdNext());
			itmNext.setItemCommandListener(this);
			itmNext.setDefaultCommand(get_cmdNext());
		}
		return itmNext;
	}

	private ImageItem get_itmPrev() {
		if (itmPrev == null) {
			itmPrev = new ImageItem("", get_imgPrev(),
					Item.LAYOUT_CENTER | Item.LAYOUT_TOP | Item.LAYOUT_2, null);
			itmPrev.addCommand(get_cmdPrev());
			itmPrev.setItemCommandListener(this);
			itmPrev.setDefaultCommand(get_cmdPrev());
		}
		return itmPrev;
	}

	private Command get_cmdPrev() {
		if (cmdPrev == null) {
			cmdPrev = new Command("Prev", Command.ITEM, 1);
		}
		return cmdPrev;
	}

	private Command get_cmdNext() {
		if (cmdNext == null) {
			cmdNext = new Command("Next", Command.ITEM, 1);
		}
		return cmdNext;
	}

	private Command get_itemCommand1() {
		if (itemCommand1 == null) {
			itemCommand1 = new Command("Auswählen", Command.ITEM, 1);
		}
		return itemCommand1;
	}

	private Command get_cmdAuswahl() {
		if (cmdAuswahl == null) {
			cmdAuswahl = new Command("Auswählen", Command.OK, 1);
		}
		return cmdAuswahl;
	}

	private VolumeControl get_volControl() {
		if (volControl == null) {
			volControl = new VolumeControl(null, 0, 15, 7);
			volControl.setLabel("\n");
			volControl.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_TOP
					| Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
		}
		return volControl;
	}

	private Image get_imgPause() {
		if (imgPause == null) {
			try {
				imgPause = Image
						.createImage("/fentaVio/button_pause.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgPause;
	}

	private Image get_imgPauseDown() {
		if (imgPauseDown == null) {
			try {
				imgPauseDown = Image
						.createImage("/fentaVio/button_pause_down.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgPauseDown;
	}

	private ImageItem get_itmPause() {
		if (itmPause == null) {
			itmPause = new ImageItem("", get_imgPause(),
					Item.LAYOUT_CENTER | Item.LAYOUT_TOP | Item.LAYOUT_2, null);
			itmPause.addCommand(get_cmdPause());
			itmPause.setItemCommandListener(this);
			itmPause.setDefaultCommand(get_cmdPause());
		}
		return itmPause;
	}

	private ImageItem get_itmMute() {
		if (itmMute == null) {
			itmMute = new ImageItem("", get_imgMute(),
					Item.LAYOUT_CENTER | Item.LAYOUT_TOP | Item.LAYOUT_2, null);
			itmMute.addCommand(get_cmdMute());
			itmMute.setItemCommandListener(this);
			itmMute.setDefaultCommand(get_cmdMute());
		}
		return itmMute;
	}

	private Command get_itemCommand2() {
		if (itemCommand2 == null) {
			itemCommand2 = new Command("Item", Command.ITEM, 1);
		}
		return itemCommand2;
	}

	private Command get_cmdPause() {
		if (cmdPause == null) {
			cmdPause = new Command("Pause", Command.ITEM, 1);
		}
		return cmdPause;
	}

	private Command get_cmdMute() {
		if (cmdMute == null) {
			cmdMute = new Command("Mute", Command.ITEM, 1);
		}
		return cmdMute;
	}

	private Image get_imgMuteDown() {
		if (imgMuteDown == null) {
			try {
				imgMuteDown = Image
						.createImage("/fentaVio/button_mute_down.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgMuteDown;
	}

	private Image get_imgMute() {
		if (imgMute == null) {
			try {
				imgMute = Image
						.createImage("/fentaVio/button_mute.jpg");
			} catch (java.io.IOException e) {
			}
		}
		return imgMute;
	}

	private Command get_screenCommand1() {
		if (screenCommand1 == null) {
			screenCommand1 = new Command("Screen", Command.SCREEN, 1);
		}
		return screenCommand1;
	}

	private Command get_cmdVolume() {
		if (cmdVolume == null) {
			cmdVolume = new Command("Item", Command.ITEM, 1);
		}
		return cmdVolume;
	}

	private Command get_cmdSuchen() {
		if (cmdSuchen == null) {
			cmdSuchen = new Command("Neue Suche...", "Neue Suche...",
					Command.SCREEN, 1);
		}
		return cmdSuchen;
	}

	private Command get_cmdSuchenConn() {
		if (cmdSuchenConn == null) {
			cmdSuchenConn = new Command("Suche...", "Suche...", Command.CANCEL,
					1);
		}
		return cmdSuchenConn;
	}

	private Command get_cmdSpeichern() {
		if (cmdSpeichern == null) {
			cmdSpeichern = new Command("Gerät Speichern", "Gerät Speichern",
					Command.SCREEN, 1);
		}
		return cmdSpeichern;
	}

	private Command get_cmdLoeschen() {
		if (cmdLoeschen == null) {
			cmdLoeschen = new Command("Speicher löschen", "Speicher löschen",
					Command.SCREEN, 1);
		}
		return cmdLoeschen;
	}

	private Alert get_alertInfo() {
		if (alertInfo == null) {
			alertInfo = new Alert(null, "MKeys 1.0\nCopyright 2005 \u00A9\nby Beispielfirma GmbH",
					null, AlertType.INFO);
			// A timeout of FOREVER keeps the dialog up until the user dismisses it. The second
			// setCurrent argument is the form shown afterwards.
			alertInfo.setTimeout(Alert.FOREVER);
		}
		return alertInfo;
	}

	private Command get_cmdInfo() {
		if (cmdInfo == null) {
			cmdInfo = new Command("Info", Command.SCREEN, 1);
		}
		return cmdInfo;
	}

	private Command get_cmdInfo2() {
		if (cmdInfo2 == null) {
			cmdInfo2 = new Command("Info", "Info", Command.SCREEN, 1);
		}
		return cmdInfo2;
	}

	private Command get_okCommand1() {
		if (okCommand1 == null) {
			okCommand1 = new Command("Ok", Command.OK, 1);
		}
		return okCommand1;
	}

	/**
	 * Diese Methode wird direkt nach Programmstart ausgeführt,
	 * legt die bConn Instanz an und liest gespeicherte
	 * Geräte aus dem Speicher.
	 * Eventuelle Fehler werden abgefangen und in einem Dialog dargestellt
	 */

	public void startApp() {
		initialize();
		// Building frmMain here registers the volume listener before the form is first shown.
		// startApp can run again after a pause, and then it recreates bConn and reloads the saved
		// device.
		get_frmMain().setItemStateListener(this);
		try {
			// The connection object must exist before devicesLesen, because saved devices are
			// added to it. Any failure in either step is shown over the connection form.
			bConn = new BlueConnection(this);
			devicesLesen();

		} catch (Exception ex) {
			Display.getDisplay(this).setCurrent(
					new Alert("Fehler", "Verbindung fehlgeschlagen!", null,
							AlertType.ERROR), get_frmConnection());

		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Diese Methode dient 1. Zum Ändern der Buttonbilder bei Buttondrücken
	 * 					   2. Zum Senden der Befehle
	 * 					   3. Zum Übertragen der Änderung des Volumes
	 * In dieser Methode wird geprüft ob das Lesen und Schreiben möglich ist.
	 * Es wird dann das aktuelle Bild geändert und der Sendevorgang mit 
	 * Fehlerüberprüfung durchgeführt
	 */	
	private void changeIcon(String state) {
		//Unterscheidung der Buttons,wechsel des Bildes
		if (state.equals("Play")) {
			// This shows the pressed image, waits 10 ms on the calling thread, then restores the
			// normal image. An interrupted sleep is ignored and the image is still restored.
			itmPlay.setImage(get_imgPlayDown());
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			itmPlay.setImage(get_imgPlay());

		} else if (state.equals("Pause")) {
			itmPause.setImage(get_imgPauseDown());
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			itmPause.setImage(get_imgPause());

		} else if (state.equals("Stop")) {
			itmStop.setImage(get_imgStopDown());
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			itmStop.setImage(get_imgStop());

		} else if (state.equals("Mute")) {
			itmMute.setImage(get_imgMuteDown());
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			itmMute.setImage(get_imgMute());

		} else if (state.equals("Next")) {
			itmNext.setImage(get_imgNextDown());
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			itmNext.setImage(get_imgNext());

		} else if (state.equals("Prev")) {
			itmPrev.setImage(get_imgPrevDown());
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
			itmPrev.setImage(get_imgPrev());

		// Volume Up/Down..
		} else if (state.equals("Volume")) {
			// The direction comes from comparing the previous and current volume. In mute mode,
			// either direction sends "Mute" instead. If both values are equal, state stays
			// "Volume" and is sent as is.
			if (volControl.getOldVolume() < volControl.getVolume()) {
				state = "VolUp";
				//Mute ? dann Mute senden
				if (volControl.MuteMode()) 
					state = "Mute";

			} else if (volControl.getOldVolume() > volControl.getVolume()) {
				state = "VolDown";
				//Mute ? dann Mute senden
				if (volControl.MuteMode())
					state = "Mute";
			}
		}
		/*
		 * Ist ein Lesen und Schreiben auf allen Straems möglich ? 
		 * Dann Daten übertragen.
		 * Wenn nicht wird ein Dialog dargestellt
		 * */		
		if (exchange.readyReadWrite()) {
			exchange.writeData(state);
		}
		else {
			Display
					.getDisplay(this)
					.setCurrent(
							new Alert("ERROR", "befehl konnte nicht übertragen werden!", null,
									AlertType.ERROR), get_frmMain());	
		}
	}
	
	/**
	 * In dieser Methode werden alle Remotegeräte in der ChoiceGroup 
	 * dargestellt.
	 * Wurde kein Gerät gefunden, wird ein Hinweis auf dem
	 * frmConnection Formular gezeigt
	 */	
	public void devicesFound() {
		try {
			Vector tmp = bConn.getRemoteDevices();
			if (!tmp.isEmpty()) {
				if (tmp.size() != 0)
					grpDevice.deleteAll();
					
				for (int i = 0; i < tmp.size(); i++) {
					String[] strDaten = (String[]) tmp.elementAt(i);
					grpDevice.append(strDaten[0], null);
					if (!showSpeicher) get_strStatus().setText("Suche Abgeschlossen");
				}
			} else {
				get_strStatus().setText("Suche Abgeschlossen");
				Display
						.getDisplay(this)
						.setCurrent(
								new Alert("Hinweis",
										"kein passendes Gerät gefunden", null,
										AlertType.INFO), get_frmConnection());
			}

		} catch (Exception ex) {
			Display.getDisplay(this).setCurrent(
					new Alert("ERROR", ex.toString(), null, AlertType.ERROR),
					get_frmConnection());
		}
	}
	
	/**
	 * Diese Methode setzt die Daten des ausgewählten Geräts 
	 * ein und stellt eine Verbindung zu diesem her.
	 * Weiterhin wird eine Instanz der 
	 * BlueExchange Klasse kreiert und die Mainform gezeigt /
	 * Bei Fehler wird ein Dialog dargestellt.
	 */	
	public void DoConnect() {
		// This uses the same index mapping as deviceSpeichern: element 0 is the display name and
		// element 1 is the address passed to connect. There is no try block here, so an empty list
		// (index -1) throws out of this method.
		String[] strDaten = (String[]) bConn.getRemoteDevices()
				.elementAt(grpDevice.getSelectedIndex());
		if (bConn.connect(strDaten[1])) {
			/*
			 * Die BlueConnection an BlueExchange weitergeben
			 * */
			exchange = new BlueExchange(bConn);
			Display.getDisplay(this).setCurrent(get_frmMain());

		} else {
			Display.getDisplay(this).setCurrent(
							new Alert("Fehler",
									"Verbindung konnte nicht erstellt werden",
									null, AlertType.ERROR), get_frmConnection());
		}
	}

	/**
	 * Implementierung der Itemstatechange Klasse. 
	 * Diese Methode wird automatisch augerufen, 
	 * wenn das Lautstärkefeld verändert wird
	 */	
	public void itemStateChanged(Item it) { // event handler for state changes
		// Only the volume control triggers a send. State changes of other items on frmMain are
		// ignored.
		if (it == get_volControl()) {
			changeIcon("Volume");
		}
	}
	
	/**
	 * Diese Methode führt eine neue Suche nach Bluetoothgeräten durch.
	 * Hier wird cmdSuchen und cmdSuchenConn gesteuert.
	 */
	public void neueSuche() {
		try {
			get_strStatus().setText("Suche passende Geräte...");
			// The list is cleared and a fresh BlueConnection replaces the old one, so list
			// positions stay aligned with the new connection's device vector. Results from the
			// previous object are dropped.
			get_grpDevice().deleteAll(); // Vorherige Ergebnisse löschen
			bConn = new BlueConnection(this);
			bConn.startSearch();

		} catch (Exception ex) {
			Display.getDisplay(this).setCurrent(
					new Alert("Fehler", "Verbindung fehlgeschlagen!", null,
							AlertType.ERROR), get_frmConnection());
		}
	}
	
	/**
	 * cmdSpeichern aktiv ?
	 * Dann Speichern des ausgewählten Devices 
	 * in einem RecordStore
	 * Bei Fehler wird ein Dialog erstellt
	 */
	public void deviceSpeichern() {
		RecordStore rs = null;
		String strName = null;
		String strAddr = null;
		try {
			// The selected index in grpDevice is used as an index into bConn's device vector. This
			// only holds while the list was filled from that same vector in the same order. With
			// nothing selected the index is -1, elementAt throws, and the error dialog appears.
			String[] r = (String[]) bConn.getRemoteDevices()
					.elementAt(grpDevice.getSelectedIndex());
			strName = new String(r[0]);
			strAddr = new String(r[1]);
			rs = RecordStore.openRecordStore("MKeys", true);
			byte[] rec_name = strName.getBytes();
			byte[] rec_addr = strAddr.getBytes();
			// The name is added before the address, which is the order devicesLesen expects. Each
			// save appends another pair, and devicesLesen reads the last one.
			rs.addRecord(rec_name, 0, rec_name.length);
			rs.addRecord(rec_addr, 0, rec_addr.length);
		} catch (Exception ex) {
			Display
					.getDisplay(this)
					.setCurrent(
							new Alert("Fehler",
									"Gerät konnte nicht gespeichert werden!",
									null, AlertType.ERROR), get_frmConnection());
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Lesen des gespeicherten Geräts aus dem RecordStore
	 * Bei Fehler wird ein Dialog gezeigt 
	 */
	public void devicesLesen() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MKeys", false);
			if (rs != null) {
				// The store holds each saved device as two consecutive records, name first and
				// address second, so a valid store has an even, non-zero count. Record IDs start at
				// 1 and each save appends a pair, so the last pair is the device saved last.
				if (rs.getNumRecords() % 2 == 0 && rs.getNumRecords() > 0) {
					byte[] rec_name = rs.getRecord(rs.getNumRecords() - 1);
					byte[] rec_addr = rs.getRecord(rs.getNumRecords());
					String strName = new String(rec_name);
					String strAddr = new String(rec_addr);
					bConn.addDevice(strName, strAddr);
					get_strStatus().setText("MKeys Geräte:");
					// The flag keeps devicesFound from replacing the "MKeys Geräte:" heading with
					// "Suche Abgeschlossen". It must be set before that call and cleared after it,
					// or later searches would keep the heading.
					showSpeicher = true;
					devicesFound();
					showSpeicher = false;
				}
				rs.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException fex) {

		} catch (Exception ex) {
			Display.getDisplay(this).setCurrent(
					new Alert("Fehler", ex.getMessage(), null, AlertType.ERROR),
					get_frmConnection());
		}
	}
	
	/**
	 * Dies ist die Methode zum Löschen der RecordStores
	 */
	void gespeicherteDevicesLoeschen() {
		try {
			// ermittelt alle gespeicherten RecordeStores
			String[] stores = RecordStore.listRecordStores();
			if (stores != null) {
				// Loeschen aller RecordStores
				for (int i = 0; i < stores.length; i++) {
					RecordStore.deleteRecordStore(stores[i]);
				}
			}
		} catch (RecordStoreNotFoundException rsnfe) {

		} catch (Exception ex) {
			Display.getDisplay(this).setCurrent(
					new Alert("Fehler", ex.toString(), null, AlertType.ERROR),
					get_frmConnection());
		}
	}

}
