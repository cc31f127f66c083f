/*
 * Plays one MIDI resource through the MIDP media API and reports to itself as a PlayerListener.
 * The expected order is: construct, play, then stop or rewind, and release last; after release the
 * player reference is null. Every media call catches and ignores its exceptions, so a missing file
 * or failed setup leaves the object silent rather than throwing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener{
	Player player;
	InputStream stream;
	boolean looping;
	VolumeControl volume;
	// shared by all instances, so only one track plays at a time
	static boolean playing= false;
	public MusicPlayer(int index,int loopType){
		System.out.println("Music "+index);
		// For index 3 the path is "/sound/3.mid", read from the application's resources.
		String path= "/sound/"+index+".mid";
		try{
			this.stream= this.getClass().getResourceAsStream(path);
			this.player= Manager.createPlayer( this.stream,"audio/midi");
			this.player.realize();
			// In the MIDP media API, -1 loops without end and 1 plays once; an invalid count
			// throws, and that error is ignored by the catch below.
			this.player.setLoopCount(loopType);
			this.player.addPlayerListener(this);
			this.volume= (VolumeControl) this.player.getControl("VolumeControl");
			if( volume != null )
				this.volume.setLevel(20);
		}
		catch(Exception e){ }
	}
	public void playerUpdate(Player player,String event,Object temp){
		// Event names are compared by reference with the listener constants. At end of media the
		// flag is cleared by rewind first, otherwise the replay in play would be blocked.
		if( event == PlayerListener.END_OF_MEDIA ){
			this.rewind();
			if( this.looping )
				this.play( this.looping );
		}
		if( event == PlayerListener.ERROR )
			this.rewind();
	}
	public void play(boolean looping){
		// playing is static, so a track already playing in any instance makes this call do
		// nothing.
		if( this.playing )
			return;
		this.playing= true;
		try{
			this.player.start();
			this.looping= looping;
		}
		catch(Exception e){
			// Clears the flag if start fails, including when setup failed and player is null, so a
			// later play can try again.
			this.playing= false;
		}
	}
	public void stop(){
		try{ this.player.stop(); }
		catch(Exception e){ }
		this.playing= false;
	}
	public void release(){
		try{
			this.player.close();
			this.player= null;
		}
		catch(Exception e){ }
		try{ this.stream.close(); }
		catch(Exception e){ }
		this.playing= false;
	}
	public void rewind(){
		this.playing= false;
		try{ this.player.setMediaTime(0L); }
		catch(Exception e){ }
	}
	public void setVolume(int level){
		try{
			if( this.volume != null )
				this.volume.setLevel(20*level);
		}
		catch(Exception e){ }
	}
}
