/*
 * Builds the main game window and reacts to its buttons. It works out the resource folders from
 * where the program is run, creates the scene, the top button bar, the navigator, the logo, the
 * board, the score panel, the message line, the background and the video view, then starts play.
 * Layout values are stored in arrays indexed by the scale index six. Index 3 holds the 100%
 * values, and calcCoords derives indices 0–2 from them; init, setWinSize and resizeWindow apply
 * them. Every clickable node shares pressedHandler, which acts on the node id and the mouse
 * button. A finished game runs gameOver, then fadeComplete, which shows a rotating win or lose
 * clip and the statistics dialog.
 */
package application;

import java.awt.Point;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class MainPane extends Pane {
	Stage stage;
	Scene scene;
	Pane root;
	/**
	 * Folder that holds the running code: the code-source path cut at its last separator, set
	 * first thing in init.
	 */
	String currlib;
	/**
	 * Set by setResources. glib and pglib carry a "file:" prefix because they are passed straight
	 * to Image as URLs; the others are plain paths used with File or prefixed later.
	 */
	String gameslib, reslib, proglib, preslib, glib;
	String pglib, bglib, vlib, slib, hlib;
	/**
	 * Initial stage position, applied once in init.
	 */
	Point wPos = new Point(100,100);

	/**
	 * Starts at 3, so setWinSize returns at once when asked for index 3 and the stage keeps its
	 * scene-defined size.
	 */
	int six = 3;							// scale index  (0: 75%, 1: 83%, 2: 91%, 3: 100%)
	double sf = 1.0;						// scale factor
	double[] sfarr = {0.75, 0.8333, 0.9167, 1.0} ;  // scaling factors 

	/**
	 * For most of these arrays only index 3 is written by hand; calcCoords fills 0–2 by
	 * multiplying with sfarr, e.g. sceneW[0] = 1225 × 0.75 = 918.75.
	 */
	double[] sceneW = { .0, .0, .0, 1225.0 };
	double[] sceneH = { .0, .0, .0, 835.0 };
	double[] stageW = { .0, .0, .0, .0 };			//sceneW+16
	double[] stageH = { .0, .0, .0, .0 };			//sceneH+39
	double[] buttY = { .0, .0, .0, 12.0 };
	double[] navX = {.0, .0, .0, 400.0 };			//x coordinate of navPanel
	/**
	 * All four entries are hand-set and calcCoords leaves them alone, as it does scoreY and
	 * videoY.
	 */
	double[] navY = {9.0, 13.0, 21.0, 25.0 };		
	double[] statX = {.0, .0, .0, 875.0 };			//x coordinate of button "Statistics"
	double[] settX = {.0, .0, .0, 945.0 };			//x coordinate of button "Settings"
	double[] aboutX = {.0, .0, .0, 1015.0 };		//x coordinate of button "About"
	double[] exitX = {.0, .0, .0, 1145.0 };			//x coordinate of button "Exit"
	double[] scoreX = {.0, .0, .0, 480.0 };			//x coordinate of scoreboard panel
	double[] scoreY = {501.0, 561.0, 619.0, 675.0 };//y coordinate of scoreboard panel
	double[] videoX = {.0, .0, .0, 502.0 };			//x coordinate of videoboard panel
	double[] videoY = {514.0, 575.0, 635.0, 690.0 };//y coordinate of videoboard panel
	double[] videoW = {.0, .0, .0, 220.0 };			//width  of videoboard panel
	double[] videoH = {.0, .0, .0, 86.0 };			//heigth of videoboard panel
	double[] messW = {.0, .0, .0, 965.0 };			//width  of message panel
	double[] logoX = {.0, .0, .0, 1003.0 };			//x coordinate of logo
	double[] logoY = {.0, .0, .0, 748.0 };			//y coordinate of logo
	double[] boardY = {.0, .0, .0, 74.0 };			//y coordinate of boardPane panel
	int iconsHeight = 74;								//height of iconsPanel (top)
	/**
	 * Natural pixel widths of the loaded button and logo images; every fit width is one of these
	 * times sf.
	 */
	double newW, quitW, statW, settW, helpW, exitW, logoW;

	BoardPane B;
	Game G;
	Texts T = new Texts();

	DialogSettings settingsDlg = null;
	DialogStat statDlg = null;
	DialogAbout aboutDlg = null;
	ScorePanel scorePanel;
	Navigator navPanel;
	Pane iconPanel;
	/**
	 * The ids set on these views are the keys that pressedHandler switches on.
	 */
	ImageView newBtn;		// button id=NEW	
	Image[] quitImg = new Image[2];
	ImageView quitBtn;		// button id=QUIT
	ImageView statBtn;		// button id=STAT
	ImageView settingsBtn;	// button id=SETTINGS
	ImageView aboutBtn;		// button id=ABOUT
	ImageView exitBtn;		// button id=EXIT
	Label message;
	Image logoI;
	ImageView logo;


	Cursor hand = Cursor.HAND;
	Cursor nohand = Cursor.DEFAULT;
	Color textColor = Color.web("#505050");
	Color textBgColor = Color.web("#f0f0f0");
	Font textFont = Font.font ("Trebuchet MS", FontWeight.NORMAL, 14);

	HelpWindow help;
	Image bgi;
	ImageView bgImage = new ImageView();
	String[] bgThumbs;
	/**
	 * Picks background thumbnails: names starting with "tbg", then optional digits, then a "jpg"
	 * ending. setBgImage drops the leading "t" to reach the full image.
	 */
	public class BgFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.matches("tbg[0-9]*.jpg");
		}
	}
	/**
	 * Filled by getBackgrounds in File.list order, which is not guaranteed to be sorted.
	 */
	ArrayList<Image> bgList = new ArrayList<Image>();
	Boolean videoSw = false;

	MediaPlayer mediaPlayer;
	MediaView mediaView;
	Rectangle2D videoSize;
	Media video;
	String[] winClips, loseClips;
	/**
	 * Win clips need exactly two digits after "win"; LoseFilter applies the same rule to "lose".
	 */
	public class WinFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.matches("win[0-9]{2}.mp4");
		}
	}
	public class LoseFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.matches("lose[0-9]{2}.mp4");
		}
	}
	int viw = 0;			// index to winMedia list
	int vil = 0;			// index to loseMedia list
	/**
	 * Flipped only when showVideo gets " ", the request sent by a left click on the score panel;
	 * starting at 1, the first such click plays a win clip.
	 */
	int vt = 1;				// type of last alternated clip: 1 lose, 0 win
	int verr;				// video error code
	boolean testSw = false; // true for testing


	/**
	 * arg must not be null, since equals is called on it. Any exception from init is printed and
	 * swallowed, so the pane can end up partly built.
	 */
	public MainPane(String arg, Stage ps) {
		if (arg.equals("TEST"))
			testSw = true;
		stage = ps;
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}  //constructor

	/**
	 * The order matters: G must exist before setResources reads G.gameslib, the paths must be set
	 * before any image or sound is loaded, and calcCoords must run before setWinSize reads stageW
	 * and stageH.
	 */
	void init() throws Exception {
		root = this;
		setStyle("-fx-background-color: #808080;");
		String s = new File(Main.class.getProtectionDomain().getCodeSource().getLocation()
				.toURI()).getPath(); 
		// Cuts the path at its last separator, e.g. "C:\x\prog\app.jar" gives "C:\x\prog". A path
		// with no separator gives -1, and substring then throws.
		int li = s.lastIndexOf(File.separator);
		currlib = s.substring(0, li);

		G = new Game(this);
		setResources();
		T.setLang(G.lang);
		G.loadCardImages();
		G.loadBackImage();
		G.sound = new SoundPlayer(slib, G.sTypes);

		calcCoords();

		// Passes false so that resizeWindow is skipped while no nodes exist yet; the nodes below
		// are created directly at the scaled positions.
		setWinSize(G.newsix, false);
		scene = new Scene(this, sceneW[six], sceneH[six]);
		scene.getStylesheets().add(getClass().getResource("application.css").toExternalForm());
		stage.setScene(scene);
		stage.setResizable(false);
		stage.setX(wPos.x);
		stage.setY(wPos.y);

		iconPanel = new Pane();
		iconPanel.relocate(.0, .0);
		this.getChildren().add( iconPanel );

		// NEW	
		Image newI = new Image( glib + "btnnew.png" );		
		// Reads the natural width before scaling; at sf 0.75 a 100 px image gets a fit width of
		// 75.
		newW = newI.getWidth(); 
		newBtn = new ImageView( newI );
		newBtn.setPreserveRatio(true);
		newBtn.setFitWidth(newW*sf);
		newBtn.relocate( 25.0, buttY[six] );
		newBtn.setId("NEW");			
		Tooltip.install( newBtn, new Tooltip( T.get(0)));
		newBtn.setCursor( hand );
		newBtn.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler);
		// Hidden at start; newGame shows quitBtn and hides newBtn.
		newBtn.setVisible(false);
		iconPanel.getChildren().add(newBtn);

		// QUIT
		quitImg[0] = new Image( glib + "btnquitE.png" );	
		quitImg[1] = new Image( glib + "btnquitS.png" );	
		// Picks the image by G.lang, so only lang values 0 and 1 are valid. The width always comes
		// from image 0.
		quitBtn = new ImageView(quitImg[G.lang]);
		quitW = quitImg[0].getWidth();
		quitBtn.setPreserveRatio(true);									
		quitBtn.setFitWidth( quitW*sf );
		quitBtn.relocate( 25.0, buttY[six]);
		quitBtn.setId( "QUIT" );			
		Tooltip.install( quitBtn, new Tooltip( T.get(1)));
		quitBtn.setCursor( hand );
		quitBtn.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler);
		quitBtn.setVisible(false);
		iconPanel.getChildren().add(quitBtn);

		// STAT	
		Image statI = new Image(glib + "btnstat.png");
		statW = statI.getWidth();  
		statBtn = new ImageView(statI);
		statBtn.setPreserveRatio(true);
		statBtn.setFitWidth(statW*sf);
		// Small per-button vertical offsets line the differently shaped icons up on buttY.
		statBtn.relocate( statX[six], buttY[six] + 2 );
		statBtn.setId( "STAT" );			
		Tooltip.install( statBtn, new Tooltip( T.get(2)));
		statBtn.setCursor( hand );
		statBtn.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler);
		iconPanel.getChildren().add(statBtn);

		// SETTINGS	
		Image settI = new Image(glib + "btnsettings.png");
		settW = settI.getWidth();   
		settingsBtn = new ImageView(settI);
		settingsBtn.setPreserveRatio(true);
		settingsBtn.setFitWidth( settW*sf );
		settingsBtn.relocate( settX[six], buttY[six] + 2 );
		settingsBtn.setId( "SETTINGS" );			
		Tooltip.install( settingsBtn, new Tooltip( T.get(3)));
		settingsBtn.setCursor( hand );
		settingsBtn.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler);
		iconPanel.getChildren().add(settingsBtn);

		// ABOUT
		Image helpI = new Image(glib + "btnhelp.png");
		helpW = helpI.getWidth();  
		aboutBtn = new ImageView(helpI);
		aboutBtn.setPreserveRatio(true);
		aboutBtn.setFitWidth( helpW*sf );
		aboutBtn.relocate( aboutX[six], buttY[six] );
		aboutBtn.setId( "ABOUT" );			
		Tooltip.install( aboutBtn, new Tooltip( T.get(4)));
		aboutBtn.setCursor( hand );
		aboutBtn.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler);
		iconPanel.getChildren().add(aboutBtn);

		// EXIT
		Image exitI = new Image(glib + "btnexit.png");
		exitW = exitI.getWidth();   
		exitBtn = new ImageView(exitI);
		exitBtn.setPreserveRatio(true);
		exitBtn.setFitWidth( exitW * sf );
		exitBtn.relocate( exitX[six], buttY[six] + 2 );
		exitBtn.setId( "EXIT" );			
		Tooltip.install( exitBtn, new Tooltip( T.get(5)));
		exitBtn.setCursor( hand );
		exitBtn.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler );
		iconPanel.getChildren().add(exitBtn);
		
		// NAVIGATION
		navPanel = new Navigator( this, G );
		navPanel.relocate( navX[six], navY[six] );
		// Hidden at start; gameOver hides it again once undo and redo no longer apply.
		navPanel.setVisible(false);
		iconPanel.getChildren().add(navPanel);

		// LOGO
		logoI = new Image(pglib + "AcesUp.png");
		logoW = logoI.getWidth();
		logo = new ImageView(logoI);
		logo.setPreserveRatio(true);
		logo.setFitWidth(logoW*sf);
		logo.relocate(logoX[six], logoY[six]);
		this.getChildren().add(logo);
		
		// BOARD
		B = new BoardPane(this);
		B.relocate(.0, boardY[six]);
		this.getChildren().add(B);
		// Hands the board back to G once both exist.
		G.B = B;

		// SCOREBOARD
		scorePanel = new ScorePanel( this);
		scorePanel.relocate( scoreX[six], scoreY[six]);
		Tooltip.install( scorePanel, new Tooltip( T.get(96)));
		scorePanel.setId( "SCORE");
		scorePanel.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler);
		this.getChildren().add( scorePanel);

		// MESSAGE
		message = new Label();
		message.setPrefSize(messW[six], 25);
		// Pinned 33 px above the bottom of the scene, e.g. y = 835 − 33 = 802 at 100%.
		message.relocate(10.0, sceneH[six] - 33.0);
		message.setStyle("-fx-border-color: black; -fx-background-color: white");
		message.setFont( textFont );
		message.setPadding(new Insets(0,0,0,10));

		this.getChildren().add(message);

		// BACKGROUND
		getBackgrounds();
		bgImage = new ImageView();
		bgImage.setPreserveRatio(true);							  
		bgImage.relocate(.0, .0);
		bgImage.setId("BG");
		bgImage.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler);
		bgImage.addEventFilter( MouseEvent.MOUSE_RELEASED, releasedHandler);
		setBgImage();
		bgImage.setFitWidth( sceneW[six] );	
		this.getChildren().add(bgImage);
		// The background is added last, so it is sent behind every node added before it.
		bgImage.toBack();

		// media
		mediaView = new MediaView();
		// At 100% the viewport shows only a 220 × 86 region of the clip, starting at its top-left
		// corner.
		videoSize = new Rectangle2D( 0.0, 0.0, videoW[six], videoH[six] );
		mediaView.setViewport( videoSize );
		mediaView.setVisible(false);
		mediaView.setId("VIDEO");
		mediaView.setCursor( hand );
		mediaView.addEventFilter( MouseEvent.MOUSE_PRESSED, pressedHandler);
		this.getChildren().add(mediaView);

		File f = new File(vlib);
		// Clip lists are read once. Each start index is random; when a list is null, its index
		// stays 0. showVideo advances the index before playing.
		winClips = f.list( new WinFilter());
		if (winClips != null)
			viw = G.rn.nextInt(winClips.length);
		loseClips = f.list( new LoseFilter());
		if (loseClips != null)
			vil = G.rn.nextInt(loseClips.length);

		// Called only after the board, the panels and the background all exist.
		G.checkSaved();
		B.spreadCards( true);

	} //init

	//
	// calculate all scaled values 	: *[x] are scaled values
	//
	public void calcCoords() {
		// Window size is scene size plus the frame: 1225 + 16 = 1241 wide and 835 + 39 = 874 high
		// at 100%.
		stageW[3] = sceneW[3]+16;    // sceneW+16
		stageH[3] = sceneH[3]+39;    // sceneH+39

		// Rewrites indices 0–2 from index 3 on every call, e.g. buttY[0] = 12 × 0.75 = 9 and
		// statX[1] = 875 × 0.8333 ≈ 729.1.
		for (int i=0; i<3; i++) {
			double f = sfarr[i];
			sceneW[i] = sceneW[3] * f; // width of scene
			sceneH[i] = sceneH[3] * f; // height of scene
			stageW[i] = sceneW[i]+16; // width of window
			stageH[i] = sceneH[i]+39; // height of window
			buttY[i] = buttY[3] * f;	
			navX[i] = navX[3] * f;
			statX[i] = statX[3] * f;
			settX[i] = settX[3] * f;
			aboutX[i] = aboutX[3] * f;
			exitX[i] = exitX[3] * f;
			logoX[i] = logoX[3] * f;
			logoY[i] = logoY[3] * f;
			messW[i] = messW[3] * f;
			scoreX[i] = scoreX[3] * f;
			videoX[i] = videoX[3] * f;
			videoW[i] = videoW[3] * f;
			videoH[i] = videoH[3] * f;
			boardY[i] = boardY[3] * f;
		}
	} // calcCoords

	/**
	 * Needs G.gameslib to be set first.
	 */
	public void setResources() {
		// reslib contains true resource files (upper)
		// preslib contains master copies (lower)
		// gameslib should contain reslib
		if (!"".equals(G.gameslib)) {
			gameslib = G.gameslib;
			proglib = gameslib + File.separator + "AcesUp";
		} else {
			int li = currlib.lastIndexOf(File.separator);
			gameslib = currlib.substring(0, li);
			proglib = currlib;
		}

		// Files used at run time come from reslib under gameslib; help and the logo come from
		// preslib under proglib.
		String sep = File.separator;
		reslib = gameslib + sep + "resources" + sep;
		preslib = proglib + sep + "res" + sep;

		pglib = "file:" + preslib + "images" + sep;
		hlib = preslib + "help" + sep;

		glib = "file:" + reslib+"images" + sep;
		bglib = reslib + "bg" + sep;
		vlib = reslib + "video" + sep;
		slib = reslib + "sounds" + sep;
	} // setResources

	public void getBackgrounds() {
		File f = new File(bglib);
		bgThumbs = f.list( new BgFilter());
		// Stops at the first thumbnail that fails to load, so bgList can be shorter than bgThumbs.
		for (int i = 0; i < bgThumbs.length; i++) {
			String tbName = "file:" + bglib + bgThumbs[i];
			Image ibgt = new Image( tbName);
			if (ibgt.isError())
				break;
			bgList.add( ibgt);
		}
	} // getBackgrounds

	/**
	 * Loads the background numbered G.newbgnr. If it matches G.bgnr, nothing is done; a number
	 * past the end wraps to 0, e.g. 3 thumbnails and newbgnr 5 give 0. The full image name is the
	 * thumbnail name without its "t", so "tbg2.jpg" loads "bg2.jpg". G.bgnr is updated last, so a
	 * repeat call with the same number does nothing.
	 */
	public void setBgImage() {  
		if (G.newbgnr == G.bgnr)
			return;
		if (G.newbgnr > bgThumbs.length - 1)
			G.newbgnr = 0;

		// drop the leading "t" of the thumbnail name
		String sbg = bgThumbs[G.newbgnr].substring( 1);
		bgi = new Image("file:" + bglib + sbg);
		bgImage.setImage( bgi );
		bgImage.setVisible(true);
		G.bgnr = G.newbgnr;
	} //setBgImage

	/**
	 * The window is created once and reused; setup runs on every call, so it follows the current
	 * language.
	 */
	public void showHelp() {
		if (help == null) 
			help = new HelpWindow(this); 
		help.setup(G.lang);
		help.show();
	}  // showHelp

	public void showMessage( String s) {
		message.setText( s);
	} // showMessage

	public void noMoves() {
		G.playSound( 10, false);
	} // noMoves 

	/**
	 * Game states 2 and 3 choose the sound, the message and the result id. nextInt(100)+1 ranges
	 * over 1..100, so a loss gets sound 6 for 80 of the 100 values and sound 7 for the rest. Any
	 * other state leaves id empty and plays nothing. The state then becomes 9, and the navigator
	 * and the quit button are hidden.
	 */
	public void gameOver() {
		String id = "";
		G.updateScore();
		switch (G.game_state) {
		case 2:		// lost
			id = "L";
			if (G.rn.nextInt(100)+1 <= 80) {
				G.playSound( 6, false);
				showMessage( T.get(9));
			} else {
				G.playSound( 7, false);
				showMessage( T.get(10));
			}
			break;
		case 3:		// won
			id = "W";
			G.playSound( 5, false);
			showMessage( T.get(8));
			break;
		}

		G.recordState();		// put game result in statistics
		G.game_state = 9;
		navPanel.setVisible(false); // no more Undo, Redo
		quitBtn.setVisible(false);
		fadeComplete(id);
	} // gameOver

	/**
	 * "W" and "L" each get a closing message; any other id leaves the current message in place.
	 * showVideo treats any id other than "W" or " " as a lose request.
	 */
	public void fadeComplete( String id) {
		// id: win or lost
		showVideo(id);
		showStat( true, id);  // show win or lost statistics
		switch ( id) {
		case "W": showMessage( T.get(11)); break;
		case "L": showMessage( T.get(12)); break;
		}

	} // fadeComplete

	/**
	 * A call while a clip is playing only stops it and returns. " " alternates win and lose
	 * through vt. The index moves forward before use and wraps: with 3 win clips, viw 2 becomes 0.
	 */
	public void showVideo(String id){
		// id: "W" or "L" or " " means choose one
		String name = vlib;

		if (winClips == null || loseClips == null) {
			System.out.println("No videos");
			return;
		}
		
		if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
			mediaPlayer.stop();
			return;
		}
		if (id.equals(" ")) {
			if (vt == 0) {
				vt = 1;
				id = "L";
			} else {
				vt = 0;
				id = "W";
			}
		}

		if (id.equals("W")) {
			viw++;
			if (viw >= winClips.length)
				viw = 0;
			name += winClips[ viw];
		} else {
			vil++;
			if (vil >= loseClips.length) 
				vil = 0;
			name += loseClips[vil];
		}
		try {
			File vfile = new File( name);
			String url = vfile.toURI().toURL().toString();
			video = new Media( url );
		} catch (Exception e) {
			System.err.println(e.toString());
			return;
		}
		// The clip plays automatically five times; a stop, or the end of each run, goes to
		// videoHandler. A player left from an earlier clip is disposed first.
		if (mediaPlayer != null)
			mediaPlayer.dispose();
		mediaPlayer = new MediaPlayer( video );
	
		mediaPlayer.setAutoPlay(true);
		mediaPlayer.setCycleCount( 5 );
		mediaPlayer.setOnError( videoError );
		mediaPlayer.setOnStopped( videoHandler );
		mediaPlayer.setOnEndOfMedia( videoHandler );

		mediaView.relocate(videoX[six], videoY[six]);
		mediaView.setVisible(true);
		mediaView.setMediaPlayer( mediaPlayer );
		
		// Brought to the front so the clip draws over the score panel it is placed on.
		mediaView.toFront();
	} // showVideo
 
	Runnable videoError = new Runnable() {
		@Override
		public void run() {
			MediaException mex = mediaPlayer.getError();
			System.out.println(String.format("%d Video error: %s ", verr, mex.getType().toString()));
		}
	};

	/**
	 * Hides the view only on a stop, or once the fifth run is reached. Setting mediaPlayer to null
	 * makes the next showVideo start a new clip instead of stopping this one.
	 */
	Runnable videoHandler = new Runnable() { 
		@Override
		public void run() {
			if ( mediaPlayer == null)
				return;
			if (mediaPlayer.getStatus() == MediaPlayer.Status.STOPPED || mediaPlayer.getCurrentCount() == 5) {
				mediaView.setVisible(false);

				mediaPlayer.dispose();
				mediaPlayer = null;
			}
		}
	};

	/**
	 * Moves the score panel, and the clip spot on it, between x 480 and x 40 of the bottom row.
	 */
	public void movePanel() {
		double dx = (scoreX[3] == 480.0) ? -440.0 : 440.0;
		scoreX[3] += dx;
		videoX[3] += dx;
		calcCoords();
		scorePanel.relocate( scoreX[six], scoreY[six]);
		mediaView.relocate( videoX[six], videoY[six]);
	} // movePanel

	/**
	 * Resets G.markNr to -1 before G.initGame.
	 */
	public void newGame() {
		newBtn.setVisible(false);
		quitBtn.setVisible(true);
		G.markNr = -1;
		G.initGame();
	} // newGame


	/**
	 * The dialog is placed at a fixed offset from the stage's top-left corner. Only OK ends the
	 * game, by setting state 2 and starting G.goTimer; Cancel or closing the dialog changes
	 * nothing.
	 */
	public void quitGame() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setContentText( T.get(13) );	
		alert.setX( stage.getX() + 475.0);
		alert.setY( stage.getY() + 335.0);  
		Optional<ButtonType> result = alert.showAndWait();

		if (result.isPresent()) {
			if (result.get() == ButtonType.OK) {
				G.eTimer.stop();
				G.game_state = 2;	// lost
				G.goTimer.play();
			}
		}
	} // quitGame

	/**
	 * The dialog is created on first use and set up again on every call; showSettings and
	 * showAbout work the same way.
	 */
	public void showStat( boolean gameOver, String id) {
		if (statDlg == null ) 
			statDlg = new DialogStat( this);
		statDlg.setup( gameOver, id);
		statDlg.show();
	} // showStat

	private void showSettings() {
		if (settingsDlg == null)
			settingsDlg = new DialogSettings( this);
		settingsDlg.setup( );
		settingsDlg.show();
	} //showSettings

	private void showAbout( ) {
		if (aboutDlg == null)
			aboutDlg = new DialogAbout(this);
		aboutDlg.setup( );
		aboutDlg.show();
	}

	/**
	 * Only state 1 asks whether to save. In any other state the config is written and the program
	 * exits at once. Yes saves and exits, No exits without saving, and Cancel or closing the
	 * dialog returns to the game.
	 */
	public void gameExit() {
		if (G.game_state != 1 ) { // no active game: exit without saving
			G.writeConfig();
			System.exit(0);
		}

		G.updateScore();		

		Alert alert = new Alert( Alert.AlertType.CONFIRMATION);
		alert.setHeaderText(T.get(14));
		alert.setTitle(T.get(15));
		alert.setContentText(T.get(16));
		alert.setX( stage.getX() + 475.0);
		alert.setY( stage.getY() + 335.0);  
	
		ButtonType yesButton = new ButtonType(T.get(17), ButtonBar.ButtonData.YES);
		ButtonType noButton = new ButtonType(T.get(18), ButtonBar.ButtonData.NO);
		ButtonType cancelButton = new ButtonType(T.get(19), ButtonBar.ButtonData.CANCEL_CLOSE);

		alert.getButtonTypes().setAll(yesButton, noButton, cancelButton);

		Optional<ButtonType> result = alert.showAndWait();
		if (result.isPresent() ) {
			if (result.get() == yesButton) {
				// Save game and exit
				G.eTimer.stop(); 
				G.saveGame();
				G.writeConfig();
				System.exit(0);
			} else if (result.get() == noButton) {
				// Exit without saving
				G.writeConfig();
				System.exit(0);
			}
		} 
	} // gameExit

	/**
	 * An unchanged index returns early. Otherwise six and sf are updated, the stage is resized,
	 * and the nodes are moved only when sw is true.
	 */
	public void setWinSize(int ws, Boolean sw) {
		if (ws == six)
			return;
		six = ws;
		sf = sfarr[six];		
		stage.setWidth(stageW[six]);
		stage.setHeight(stageH[six]);
		if (sw) // resize stage
			resizeWindow();	
	} // setwindowsize

	/**
	 * Applies the arrays for the current six to every node. Widths are the natural image widths
	 * times sf, and scorePanel and B get the index so they can resize themselves.
	 */
	private void resizeWindow() {
		bgImage.setFitWidth( sceneW[six] );
		bgImage.setFitHeight( sceneH[six] );
		newBtn.setFitWidth( newW * sf );
		newBtn.relocate( 25.0, buttY[six] - 2.0d );
		quitBtn.setFitWidth( quitW * sf );
		quitBtn.relocate( 25.0, buttY[six] - 1.0d );
		statBtn.setFitWidth( statW * sf );
		statBtn.relocate( statX[six], buttY[six] + 1.0 );
		settingsBtn.setFitWidth( settW * sf );
		settingsBtn.relocate( settX[six], buttY[six]);
		aboutBtn.setFitWidth( helpW * sf );
		aboutBtn.relocate( aboutX[six], buttY[six] );
		exitBtn.setFitWidth( exitW * sf );
		exitBtn.relocate( exitX[six], buttY[six] + 2.0 );
		navPanel.relocate( navX[six], navY[six]);
		scorePanel.relocate( scoreX[six], scoreY[six]);
		mediaView.relocate( videoX[six], videoY[six]);
		scorePanel.setSize( six);

		videoSize = new Rectangle2D(0.0, 0.0, videoW[six], videoH[six]);
		mediaView.setViewport(videoSize);

		message.setPrefSize(messW[six], 25);
		message.relocate(10.0, sceneH[six]-33.0);

		logo.setFitWidth(logoW*sf);
		logo.relocate(logoX[six], logoY[six]);

		B.relocate(.0, boardY[six]);
		B.resizeBoard(six);
	} // resizeWindow

	//----------------------------------------------------------------
	//  Mouse Event handlers
	//----------------------------------------------------------------
	EventHandler<MouseEvent> pressedHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			Node source = (Node) e.getSource();
			String id = source.getId();
			if (e.getButton() == MouseButton.PRIMARY) {
				switch (id) {
				case "NEW":
					newGame();
					break;
				case "QUIT":
					quitGame();
					break;
				case "STAT":
					showStat(false, " ");
					break;
				case "SETTINGS":
					showSettings();
					break;
				case "ABOUT":
					showAbout();
					break;
				case "EXIT":
					gameExit();
					break;
				case "VIDEO":
					mediaPlayer.stop();
					break;
				case "SCORE":
					showVideo(" ");
					break;
				}
			}

			if (e.getButton() == MouseButton.SECONDARY) {
				switch (id) {
				case "BG":
					bgImage.toBack();
					break;
				case "EXIT":
					bgImage.toFront();
					break;
				case "SCORE":
					movePanel();
					break;
				case "ABOUT":
					G.listMoves();
					break;
				}
			}
		} // handle
	}; //pressedHandler

	/**
	 * Acts only on a secondary-button release over the background, which it sends to the back.
	 */
	EventHandler<MouseEvent> releasedHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			Node source = (Node) e.getSource();
			String id = source.getId();
			if (e.getButton() == MouseButton.SECONDARY) {
				switch (id) {
				case "BG":
					bgImage.toBack();
					break;
				}
			} 
		} // handle
	}; //releasedHandler

} // class
