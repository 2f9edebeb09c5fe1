package fentaVio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class BlueExchange {
    BlueConnection conn;
    private InputStream in;
    private OutputStream out;
    private OutputStreamWriter writer;
    private InputStreamReader reader;
    private boolean readyToReadWrite;

    public BlueExchange(BlueConnection c) {
	conn = c;
	// Hier wird dem writer und dem reader ein Stream zum hin und herschicken der
	// daten zugewiesen
	try {
	    out = conn.getConnection().openOutputStream();
	    in = conn.getConnection().openInputStream();
	    writer = new OutputStreamWriter(out);
	    reader = new InputStreamReader(in);
	    readyToReadWrite = true;
	    
	} catch (Exception e) {
	    readyToReadWrite = false;
	    try {
		if (out != null) out.close();
	    } catch (IOException ioe) {
	    }
	}
    }
    
    boolean readyReadWrite() {
        return readyToReadWrite;
    }
    
    public boolean writeData(String data) {
        try {
            writer.write(data + "\u0000"); // Daten werden geschickt
            writer.flush(); // Der senderbuffer im Telefon wird geleert
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
    public String readData(String data){  
        try{               
        	char []b = new char[50];
	        int n = reader.read(b);
	        if (n < 0) return "-1"; // Ende des Streams
    		return new String(b, 0, n);
        }catch(IOException ex){           
           
        } 
        return "-1";
    }  

}
