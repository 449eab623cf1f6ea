/*
 * Holds the sound clips of the game, one for each name in sTypes, read from slib as name.wav.
 * A clip whose file is missing stays silent.
 */
package application;

import java.io.File;

import javafx.scene.media.AudioClip;

public class SoundPlayer {

  AudioClip[] clips;


  // *** Constructor ***

  public SoundPlayer (String slib, String[] sTypes) {

    clips= new AudioClip[sTypes.length];
    for (int i= 0; i < sTypes.length; i++) {
      File f= new File(slib+sTypes[i]+".wav");
      if (f.exists())
        clips[i]= new AudioClip(f.toURI().toString());
    } // i

  } // constructor


  public void play (int nr) {

    if (clips[nr] != null)
      clips[nr].play();

  } // play


  public void stopAll () {

    for (AudioClip c: clips)
      if (c != null)
        c.stop();

  } // stopAll


} // SoundPlayer
