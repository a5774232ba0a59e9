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
	
	public final void vibrate2(){
		Display.getDisplay(this).vibrate(800);	
	}
	
	public final void startGame( int difficulty){
		//remove previous game canvas
		screen.dispose();
		screen=null;
		pauseBriefly();
		//extraemos la musica
		if(difficulty==1){
				music=new MidiPlayer("/m.mid");
				music.startPlayback();
		}
		
		screen=new GameCanvas(this, 1);
		Display.getDisplay(this).setCurrent(screen);

	}
	
	public final void startTrack( int trackToLoad){
		screen.dispose();
		screen=null;
		pauseBriefly();
		track=new RaceCanvas(this, trackToLoad);
		Display.getDisplay(this).setCurrent(track);
	}
	
	public final Image loadImage(String film){
		//cabecera PNG: firma y comienzo del bloque IHDR
		int[] imformat={137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0};
		// The header bytes are copied in front of the resource bytes, so the decoder sees one
		// contiguous image.
		if (film!="/d.clss" && film!="/a.clss"){
			imformat[15]=82;  
		}else{
			imformat[18]=1;
		}
		// If the read fails, the array that comes back is partly filled, or empty when the stream
		// could not be opened.
		byte[] data=readBytes(film, imformat);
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
	
	public final byte[] readBytes(String resource, int[] HEADERA){
	InputStream is = getClass().getResourceAsStream(resource);
	DataInputStream dataIs = new DataInputStream(is);
	int chunk = 0, init=0, offset=0;
	byte[] inputA=new byte[0];
	try{

			// The first unsigned short in the resource is the payload length and sizes the buffer
			// together with the header.
			chunk = dataIs.readUnsignedShort();
			if (HEADERA!=null){
				inputA = new byte[HEADERA.length+chunk];
				for (init=0 ; init<HEADERA.length; init++){
						inputA[init]=(byte)HEADERA[init];
				}
				offset=init;
			}else{
				inputA = new byte[chunk];
			}
			
		    //byte debe leerse al vesre..
		    //se omiten los bytes en las posiciones 9, 151 y 246
			boolean reset=false;
			int helper=0;
			int position=0;
			// Bytes are stored from the end backwards: with chunk=4, the first kept byte goes to
			// offset+3 and the fourth to offset.
			init=chunk-1;
	
			while (true) {
					helper=is.read();
					
				if (helper==-1) {
					reset=true;
				}
				// position counts every byte read, including skipped ones, so the skip positions
				// refer to the raw stream.
				if(!reset && position!=9 && position!=151 && position!=246){
					
					inputA[offset+init]=(byte)helper;
					init--;
				
				}
				// End of stream is the only normal exit from the loop; the stream is closed there.
				if(reset){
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
	return inputA;
	}
	
	//cabecera fija antepuesta a los datos
	public final byte[] readImageBytes(String film){
	int[] imformat={171, 74, 83, 82, 49, 56, 52, 187, 13, 10, 26, 10, 0};
	return readBytes(film, imformat);
	}

}
