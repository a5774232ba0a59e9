import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HSpeed extends MIDlet {

	private RaceCanvas track=null;
    private GameCanvas screen=null;
    public MidiPlayer music=null;  
	public Image image=null;
	
	public HSpeed() {
		try{
			// A failed image load is only printed, and the first canvas is still created and
			// shown.
			image=loadImage("/g.clss");
		}catch(Exception e){
			System.out.println("Audi: "+e);
		}
		screen=new GameCanvas(this, 0);
		Display.getDisplay(this).setCurrent(screen);
	}
	
	public final void startApp() {}
	public final void pauseApp() {}
	public final void destroyApp(boolean unconditional) {}
	public final void exitApp(){
		notifyDestroyed();
	}
	
	public final void vibrate(){
		Display.getDisplay(this).vibrate(800);	
	}
	
	public final void startGame( int musicChoice){
		//remove previous game canvas
		screen.dispose();
		screen=null;
		pauseBriefly();
		//extraemos la musica
		if(musicChoice==1){
				music=new MidiPlayer("/m.mid");
				music.startPlayback();
		}
		
		screen=new GameCanvas(this, 1);
		Display.getDisplay(this).setCurrent(screen);

	}
	
	public final void startTrack( int quality){
		screen.dispose();
		screen=null;
		pauseBriefly();
		track=new RaceCanvas(this, quality);
		Display.getDisplay(this).setCurrent(track);
	}
	
	public final Image loadImage(String resource){
		//cabecera PNG: firma y comienzo del bloque IHDR
		int[] header={137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0};
		// The header bytes are copied in front of the resource bytes, so the decoder sees one
		// contiguous image.
		if (resource!="/d.clss" && resource!="/a.clss"){
			header[15]=82;  
		}else{
			header[18]=1;
		}
		// If the read fails, the array that comes back is partly filled, or empty when the stream
		// could not be opened.
		byte[] data=readBytes(resource, header);
		return Image.createImage(data, 0, data.length);
	}

	/* fuerza el garbage collector y espera 50 ms */
	public static void pauseBriefly(){
		System.gc();
		try {
	    	Thread.sleep(50);
	    } catch(Exception ie) {
	        System.out.println("Sleep: "+ie);
	    }

	}
	
	public final byte[] readBytes(String resource, int[] header){
	InputStream is = getClass().getResourceAsStream(resource);
	DataInputStream dataIs = new DataInputStream(is);
	int length = 0, index=0, offset=0;
	byte[] data=new byte[0];
	try{

			// The first unsigned short in the resource is the payload length and sizes the buffer
			// together with the header.
			length = dataIs.readUnsignedShort();
			if (header!=null){
				data = new byte[header.length+length];
				for (index=0 ; index<header.length; index++){
						data[index]=(byte)header[index];
				}
				offset=index;
			}else{
				data = new byte[length];
			}
			
		    //byte debe leerse al vesre..
		    //se omiten los bytes en las posiciones 9, 151 y 246
			boolean ended=false;
			int value=0;
			int position=0;
			// Bytes are stored from the end backwards: with length=4, the first kept byte goes to
			// offset+3 and the fourth to offset.
			index=length-1;
	
			while (true) {
					value=is.read();
					
				if (value==-1) {
					ended=true;
				}
				// position counts every byte read, including skipped ones, so the skip positions
				// refer to the raw stream.
				if(!ended && position!=9 && position!=151 && position!=246){
					
					data[offset+index]=(byte)value;
					index--;
				
				}
				// End of stream is the only normal exit from the loop; the stream is closed there.
				if(ended){
					dataIs.close();
					break;
				}
				position++;

			}
	
	}catch(Exception e){
		System.out.println("ReadError: "+resource+" "+e);
		try{
			dataIs.close();
		}catch(Exception x){}
	}
	pauseBriefly();
	return data;
	}
	
	//cabecera fija antepuesta a los datos
	public final byte[] readM3GBytes(String resource){
	int[] header={171, 74, 83, 82, 49, 56, 52, 187, 13, 10, 26, 10, 0};
	return readBytes(resource, header);
	}

}
