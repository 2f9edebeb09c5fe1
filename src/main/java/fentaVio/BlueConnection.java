package fentaVio;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * BlueConnection stellt alle Funktionen zur Suche und
 * zum Verbinden bereit. 
 *
 */
public class BlueConnection implements DiscoveryListener {
    private static LocalDevice localDevice; //lokale Geraetedaten
    /**
     * Static, so all instances share one connection; each successful connect replaces it.
     */
    private static StreamConnection connection; //Verbindungsobjekt zum Empfangen und Senden
    /**
     * Each entry is a String[2] holding the friendly name, then the Bluetooth address.
     */
    Vector devices=new Vector(); //Vector in dem die gefundenen Geraete gespeichert werden
    DiscoveryAgent agent; //Suchobjekt fuer Geraete
    int i=0; //laufvariable
    int transID; //Transaktions-ID
    ISearchDevices iSearch; 
    private boolean isSearching;

    /**
     * Der Konstruktor der Klasse BlueConnection. Hier werden
     * grundlegende Dinge festgelegt, wie zum  Beispiel, dass 
     * dieses Geraet gefunden werden kann und wie diverse 
     * Objekte genannt werden.
     * @param iSearch Suchinterface
     * @throws Exception
     */
    BlueConnection(ISearchDevices iSearch) throws Exception{
        localDevice = LocalDevice.getLocalDevice();
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        agent = localDevice.getDiscoveryAgent();
        this.iSearch = iSearch;
    }
    
    public boolean isSearchInProgress() {
	return isSearching;
    }

    /**
     * Diese Methode ist das Callback dieser Klasse.
     * Es wird von alleine Aufgerufen, wenn die Suche beendet wurde.
     */
    public void inquiryCompleted(int discType) {
        iSearch.devicesFound();
        // Cleared after the callback, so isSearchInProgress still reports true while devicesFound
        // runs.
        isSearching = false;
    }

    /**
     *  Startet den Prozess, um einen entfernten Geraet zu finden 
     */
    void startSearch() {
        try{
            agent.startInquiry(DiscoveryAgent.GIAC, this); //hier wird gesucht
            // Only set once startInquiry returns; if it throws, the flag stays false and the error
            // is dropped.
            isSearching = true;
        }catch(Exception e){
        }
    }
    
    /**
     * Stoppt die aktuelle Suche nach Bluetooth Geraeten.
     * @return Fehlermeldung
     */
    public String stopSearch(){
	try {
	    agent.cancelInquiry(this);
	} catch (Exception e) {
	    return e.toString();
	}
	
	// Reached only when cancelInquiry did not throw; an empty string means success.
	isSearching = false;
	return "";
    }
    
    /**
     * Die connect Methode verbindet zu einem bestimmten entferntem Geraet 
     * dessen Bluetooth Adresse uebergeben wird.
     */
    boolean connect(String adr){
        try{
            
        // master=false does not require the local device to take the master role on this link.
        connection=(StreamConnection)Connector.open( //Verbindung wird versucht aufzubauen
        "btspp://"+adr+":30;master=false"); 
            return true;
        }catch(Exception e){  
            // Any failure returns false and leaves an earlier connection in the static field.
            return false;
        }        
    }
 
    /**
     * Liefert Vector mit gefundenen Geraeten zurueck und gibt diesen zur Anzeige weiter.
     * @return gefundene Geraete
     */
    Vector getRemoteDevices() {
        return devices;
    }
    
    /**
     * Adds without the address check done in deviceDiscovered.
     */
    void addDevice(String friendlyName, String addr) {
	String d[] = new String[2];
	d[0] = friendlyName;
	d[1] = addr;
	devices.addElement(d);
    }
    
    // Vom Interface vorgeschriebene Methoden, werden nicht genutzt
    public void serviceSearchCompleted(int transID, int respCode) {
    }

    public void servicesDiscovered(int transID, ServiceRecord[] record) {
    }
    
    /**
     * Sobald ein Geraet gefunden wurde, wird diese Methode aufgerufen
     * @param dev device, das gefunden wurde
     * @param devClass Geraetekategorie
     */
    public void deviceDiscovered(RemoteDevice dev, DeviceClass devClass) {
    	 boolean gefunden=false;
        try{
        // false allows a cached name instead of always asking the remote device; on an IOException
        // the error text stands in for the name.
        String name=dev.getFriendlyName(false); //Geraetename
            String addresse=dev.getBluetoothAddress(); //Bluethooth Addresse des gefundenen Geraetes
            
            // Matching by address keeps the first entry, so a later name change is not picked up.
            for(int i=0;i<devices.size();i++){ //ueberpruefung, ob Geraet bereits in der List steht
                String tmp[]=(String[])devices.elementAt(i); //String Element anfordern
                
                if(addresse.equals(tmp[1])){ //wenn die Addressen uebereinstimmen...
                    gefunden=true ; //...wurde das Geraet bereits gefunden
                    break;
                }
            }
            
            if(!gefunden) //Daten des gefundenen Geraetes werden in in der Liste gespeichert (bei eindeutiger Bluethooth Addresse)
                devices.addElement(new String[] {name,addresse});
        }catch(IOException e){
            devices.addElement(new String[] {e.toString(), dev.getBluetoothAddress()});
           
            }
    }
    
    /**
     * erlaubt es anderen Klassen, die connection zu uebernehmen
     * @return Container, in dem sich das Connection Objekt befindet
     */
    StreamConnection getConnection(){
        return connection;
    }
    
}
