/*
 * Runs one puzzle level as an Android activity. The board is eight rows of ten characters, held as
 * shared StringBuffer rows in GameAdapter, and BlueDrawable paints it over a background image.
 * Touches and D-pad keys choose a source cell and a side, and moveFromTo hands one-cell horizontal
 * slides to moveBlock. moveBlock runs the slide animation, then gravity and explosions, on a
 * background thread, and posts UI changes back through handler. BlueDrawable.draw records the
 * screen size that touch mapping, the slide animation and the explosion animation all use, so it
 * must run before them.
 */
package net.selvania.dexev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.ArrayList;
import java.util.HashMap;

public class Game extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {
	/**
	 * Keys into soundPoolMap. Only the explosion, win and sling ids are loaded by initSounds.
	 */
	public static final int SOUND_EXPLOSION = 1;
	public static final int SOUND_YOU_WIN = 2;
	public static final int SOUND_YOU_LOSE = 3;
	public static final int SOUND_SLING = 4;
	/**
	 * Side of one board cell in pixels. onCreate recomputes it from the display, and every
	 * cell-to-pixel conversion multiplies by it.
	 */
	int bWidth = 32;
	/**
	 * Factor from source bitmap pixels to on-screen cell size, applied through Matrix.preScale
	 * when drawing.
	 */
	float bscale;
	BitmapDrawable blockDrawable, jewel0Drawable, jewel1Drawable, jewel2Drawable, jewel3Drawable, jewel4Drawable,
			jewel5Drawable, jewel6Drawable, jewel7Drawable, jewel8Drawable;
	BitmapDrawable select, select2;
	private Level currentLevel;

	GameAdapter ga;
	private boolean animation;
	private boolean sound;

	private FrameLayout frameLayout;
	String[] skinnames = { "Jewels", "Blocks" };
	/**
	 * qd is kept so the dialog callback can tell the quit dialog apart from other dialogs.
	 */
	AlertDialog qd = null, sd = null;
	Handler handler;

	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;

	private static int SOUND_POOL_MAX_STREAM = 4;

	private void initSounds() {
		// Plays up to four samples at once on the music stream. The sample ids returned by load
		// are stored under the SOUND_ constants.
		soundPool = new SoundPool(SOUND_POOL_MAX_STREAM, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(SOUND_EXPLOSION, soundPool.load(this, R.raw.explode2, 1));
		soundPoolMap.put(SOUND_YOU_WIN, soundPool.load(this, R.raw.gold, 1));
		soundPoolMap.put(SOUND_SLING, soundPool.load(this, R.raw.sling, 1));
	}

	/**
	 * Looks up the loaded sample for a SOUND_ constant and passes the current music-stream volume
	 * index as both left and right volume, at priority 1, with no loop and normal rate.
	 */
	public void playSound(int sound) {
	    AudioManager amgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    int streamVolume = amgr.getStreamVolume(AudioManager.STREAM_MUSIC);

	    soundPool.play(soundPoolMap.get(sound).intValue(), streamVolume, streamVolume, 1, 0, 1f);

	}
	/**
	 * explode, win and sling play their sound only when the SOUND preference read in onCreate is
	 * on.
	 */
	public void explode(){
		if(sound)playSound(SOUND_EXPLOSION);
	}
	public void win(){
		if(sound)playSound(SOUND_YOU_WIN);
	}
	public void sling(){
		if(sound)playSound(SOUND_SLING);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		// Both preferences default to true when they have never been stored.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		sound = settings.getBoolean("SOUND", true);
		animation = settings.getBoolean("ANIMATION", true);
		initSounds();



		// Every bitmap is decoded before the block size is worked out, because bscale divides by
		// the block bitmap's width.
		blockDrawable = new  BitmapDrawable(this.getResources().openRawResource(R.drawable.w));
		jewel0Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.w2));
		jewel1Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.b1));
		jewel2Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.b2));
		jewel3Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.b3));
		jewel4Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.b4));
		jewel5Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.b5));
		jewel6Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.b6));
		jewel7Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.b7));
		jewel8Drawable = new BitmapDrawable(getResources().openRawResource(R.drawable.b8));
		select = new BitmapDrawable(getResources().openRawResource(R.drawable.select));
		select2 = new BitmapDrawable(getResources().openRawResource(R.drawable.select2));

		Intent i = getIntent();
		// The level's title, board and solution all arrive as string extras on the starting
		// intent.
		currentLevel = new Level(i.getExtras().getString("net.selvania.dexev.Title"), i.getExtras().getString(
				"net.selvania.dexev.Board"), i.getExtras().getString("net.selvania.dexev.Solution"));

		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The board is ten cells wide and eight tall, so the cell size is the smaller of the two
		// fits. For an 800-pixel-high, 480-pixel-wide display: (800-54)/8 = 93 and 480/10 = 48, so
		// bWidth is 48.
		bWidth = Math.min((screenHeight-54) / 8, screenWidth/10);
		// With a 32-pixel block bitmap and bWidth 48, bscale is 1.5.
		bscale = (float) bWidth / blockDrawable.getBitmap().getWidth();
		Log.i("SETUP", "Block size:" + bWidth + " (scale=" + bscale + ")");

		ga = new GameAdapter(this, currentLevel);
		imageView = new ImageView(this);
		BlueDrawable bd = new BlueDrawable(ga);
		imageView.setImageDrawable(bd);

		
		// Views are stacked in the order they are added: the cropped background first, the board
		// view above it, and the inflated button layout on top.
		frameLayout = new FrameLayout(this);
		ImageView fondView = new ImageView(this);
		fondView.setScaleType(ScaleType.CENTER_CROP);
		fondView.setImageDrawable(this.getResources().getDrawable(R.drawable.fond));
		frameLayout.addView(fondView);
		frameLayout.addView(imageView);
		getLayoutInflater().inflate(R.layout.buttons, frameLayout);

		setContentView(frameLayout);
		// The title shows moves made over half the solution string's length. A solution of 8
		// characters shows "0/4".
		setTitle(currentLevel.title + " " + "0/" + Integer.toString(currentLevel.solution.length() / 2));

		imageView.setOnKeyListener(ga);
		fondView.setOnKeyListener(ga);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	/**
	 * Only the quit and undo buttons are handled. The quit dialog uses this activity as its
	 * listener, so both its buttons go to onClick(DialogInterface, int).
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.quitbutton) {
			qd = new AlertDialog.Builder(this).setTitle("Quit?").setMessage("Are you sure you want to abandon this level?")
					.setPositiveButton("Quit", this).setNegativeButton("Continue", this).create();
			qd.show();
		} else if (v.getId() == R.id.undobutton) {
			ga.undo();
		}

	}


	/**
	 * Keyboard or touch cursor in board cells, as {column, row}. It is painted with the select
	 * bitmap.
	 */
	int curseurX=0;
	int curseurY=0;
	private ImageView imageView;

	/**
	 * Converts the touch point into a cell, using the same centring offsets as BlueDrawable.draw.
	 * ScreenWidth and ScreenHeight stay 0 until the first draw. Example: with bWidth 48, width 480
	 * and height 700, dx = 0 and dy = (700-384)/2 = 158. A touch at y = 300 gives py = 300-158-16
	 * = 126, then 126/48 = 2, minus 1, so row 1.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int px, py;
		

			float x = event.getX();
			float y = event.getY();
			Log.i("clic", "------------------------( " + x + ", " + y+")");
			int dy = (ScreenHeight - bWidth*8) / 2;
			int dx = (ScreenWidth - bWidth*10) / 2;
			px=(int)(x-dx);
			py=(int)(y-dy)-16;
			curseurX=px/bWidth;
			curseurY=py/bWidth-1;
			Log.i("CURSEUR", "x="+curseurX+"    y="+curseurY);
			boolean didmove = false;
			// Press stores the pressed cell as the selection. Release tries to move from that
			// selection toward the release cell and then clears it. Any other action only redraws.
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				ga.XY = new int[]{curseurX, curseurY};
				imageView.postInvalidate();
				didmove=true;
			}else{
				if (event.getAction() == MotionEvent.ACTION_UP){
					int[] newXY = new int[]{curseurX, curseurY};
					didmove = ga.moveFromTo(ga.XY, newXY);
					ga.XY=null;
					imageView.postInvalidate();
				}else{
					imageView.postInvalidate();
					didmove=true;
				}
			}
			return didmove;
		
	}



	/**
	 * Keys go to the adapter first. It takes every key while a selection exists. Otherwise the
	 * D-pad moves the cursor, the centre key selects the cursor cell, and back undoes the last
	 * move. These keys return true, so back does not leave the level. Other keys return false and
	 * keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		boolean res=false;
		Log.i("KEYDOWN", "------------------------("+KeyCode+")");
		if (ga.onKey(null, KeyCode, event)){
			imageView.postInvalidate();
			Log.i("GameAdapter", "Catch event ("+KeyCode+")");
			res=true;
		}else{
			if((KeyCode==KeyEvent.KEYCODE_BACK)||(KeyCode==KeyEvent.KEYCODE_DPAD_UP)||(KeyCode==KeyEvent.KEYCODE_DPAD_DOWN)||(KeyCode==KeyEvent.KEYCODE_DPAD_LEFT)||(KeyCode==KeyEvent.KEYCODE_DPAD_RIGHT) || (KeyCode==KeyEvent.KEYCODE_DPAD_CENTER)){
				if(KeyCode==KeyEvent.KEYCODE_DPAD_CENTER){
					if(ga.XY==null){
						ga.XY = new int[]{curseurX, curseurY};
						imageView.postInvalidate();
						res=true;
					}else{
						int[] newXY = new int[]{curseurX, curseurY};
						ga.moveFromTo(ga.XY, newXY);
						ga.XY=null;
						imageView.postInvalidate();
						res=true;						
					}
				}else{
					if(KeyCode==KeyEvent.KEYCODE_DPAD_LEFT){curseurX-=1;}
					if(KeyCode==KeyEvent.KEYCODE_DPAD_RIGHT){ curseurX+=1;}
					if(KeyCode==KeyEvent.KEYCODE_DPAD_UP){ curseurY-=1;}
					if(KeyCode==KeyEvent.KEYCODE_DPAD_DOWN){ curseurY+=1;}
					if(KeyCode==KeyEvent.KEYCODE_BACK){ 
						ga.undo();
					}
					Log.i("CURSEUR", "x="+curseurX+"    y="+curseurY);
					imageView.postInvalidate();
					res=true;
				}
			}
		}
		return res;
	}

	/**
	 * Written by BlueDrawable.draw on every paint and read by the touch, slide and explosion code
	 * to centre the board.
	 */
	private int ScreenHeight, ScreenWidth;
	/**
	 * Paints the board straight from the adapter's rows each time it draws, so edits to board show
	 * up after the next invalidate.
	 */
	private class BlueDrawable extends Drawable {

		protected final GameAdapter adapter;

		private BlueDrawable(GameAdapter ga) {
			adapter = ga;
		}

		@Override
		public void draw(Canvas canvas) {
			// Height comes from the clip bounds and width from the canvas. The board is centred in
			// that area, with dx and dy as the left and top margins.
			ScreenHeight = (canvas.getClipBounds().bottom - canvas.getClipBounds().top);
			ScreenWidth = canvas.getWidth();

			int dy = (ScreenHeight - bWidth*8) / 2;
			int dx = (ScreenWidth - bWidth*10) / 2;

			StringBuffer[] board = adapter.board;
			int i = 0;
			// Darkens only the board rectangle with half-transparent black. save and restore keep
			// that clip from limiting what is drawn next.
			canvas.save();
			canvas.clipRect(dx, dy, dx+bWidth*10, dy+bWidth*8);
			canvas.drawARGB(128, 0, 0, 0);
			canvas.restore();

			// i is incremented before use, so i - 1 is the zero-based row. Row r is drawn at dy +
			// bWidth*r.
			for (StringBuffer sb : board) {
				i++;

				for (int j = 0; j < 10; j++) {


					Matrix m = new Matrix();
					int tx = dx + bWidth * j;
					int ty = dy + bWidth * (i - 1);
					m.setTranslate(tx, ty);

					m.preScale(bscale, bscale);

					char c = sb.charAt(j);
					// Characters with no bitmap, such as the hole '9', are left undrawn, so the
					// dark backdrop shows through.
					Bitmap bitmap = getBitmap(c);

					if (bitmap != null) {
						canvas.drawBitmap(bitmap, m, null);
					}
				}

			}
			// The cursor is always drawn. The second marker is drawn only while the adapter holds
			// a selection.
			int px=curseurX;
			int py=curseurY;
			Matrix m = new Matrix();
			m.setTranslate(bWidth * px+dx, bWidth * py+dy);
			m.preScale(bscale, bscale);
			canvas.drawBitmap(select.getBitmap(), m, null);
			
			if (adapter.XY != null) {
				px = adapter.XY[0];
				py = adapter.XY[1];
				m = new Matrix();
				m.setTranslate(bWidth * px+dx, bWidth * py+dy);
				m.preScale(bscale, bscale);
				canvas.drawBitmap(select2.getBitmap(), m, null);
				
			}

		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * Maps a board character to its bitmap: '0' to '8' to the jewel images and 'B' to the block
	 * image. Any other character gives null.
	 */
	private Bitmap getBitmap(char c) {
		Bitmap bitmap = null;
		switch (c) {
		case '0':
			bitmap = jewel0Drawable.getBitmap();
			break;

		case '1':
			bitmap = jewel1Drawable.getBitmap();
			break;

		case '2':
			bitmap = jewel2Drawable.getBitmap();
			break;

		case '3':
			bitmap = jewel3Drawable.getBitmap();
			break;

		case '4':
			bitmap = jewel4Drawable.getBitmap();
			break;

		case '5':
			bitmap = jewel5Drawable.getBitmap();
			break;

		case '6':
			bitmap = jewel6Drawable.getBitmap();
			break;

		case '7':
			bitmap = jewel7Drawable.getBitmap();
			break;

		case '8':
			bitmap = jewel8Drawable.getBitmap();
			break;

		case 'B':
			bitmap = blockDrawable.getBitmap();
			break;
		}
		return bitmap;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (dialog == qd && which == DialogInterface.BUTTON_POSITIVE) { // quit
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids: 3 is Clear, 1 is Help and 0 is Exit.
		menu.add(Menu.NONE, 3, Menu.NONE, "Clear").setIcon(android.R.drawable.ic_menu_revert);
		menu.add(Menu.NONE, 1, Menu.NONE, "Help").setIcon(android.R.drawable.ic_menu_help);
		menu.add(Menu.NONE, 0, Menu.NONE, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case 3:
			// Clear undoes one snapshot at a time until the stack is empty. That restores the
			// starting board and brings moves back to 0.
			while (ga.undolist.size() > 0) {
				ga.undo();
			}
			frameLayout.postInvalidate();
			break;
		case 2:
			new AlertDialog.Builder(this).setTitle("Hint").setMessage(getResources().getText(R.string.help))
					.show();
			break;

		case 1:
			new AlertDialog.Builder(this).setTitle("Help").setMessage(getResources().getText(R.string.help))
					.show();
			break;

		case 0:
			setResult(RESULT_CANCELED, new Intent());
			finish();
			result = true;
		}
		// Only Exit reports the item as handled.
		return result;
	}

	/**
	 * Holds the game state and rules: the board rows, the undo stack, the move count, the current
	 * selection and the running move thread. It also carries the listener callbacks that start
	 * moves and answer the win dialog.
	 */
	public class GameAdapter implements View.OnTouchListener, DialogInterface.OnClickListener,
			AdapterView.OnItemClickListener, View.OnKeyListener {
		private String solution;

		private Context mContext;
		private StringBuffer[] board;
		private ImageView[][] ivs;
		private int moves;

		private int skin;
		/**
		 * Stack of deep row copies, one pushed before each successful move.
		 */
		private ArrayList<StringBuffer[]> undolist = new ArrayList<StringBuffer[]>();

		private int[] XY; // which block are selected
		/**
		 * The background thread of the last move. The next move joins it so two moves never change
		 * the rows at the same time.
		 */
		private Thread mover; // the last move's animation and gravity thread
		private int[] jewels;

		/**
		 * Explosion frames fi1 to fi15 are loaded into slots 0 to 14, and the last slot stays
		 * null. Their size from the first frame is used to centre each explosion.
		 */
		final BitmapDrawable[] fis = new BitmapDrawable[16];
		int fiheight, fiwidth;

		public GameAdapter(Context c, Level l) {

			for (int i = 1; i < 16; i++) {
				int imageResource = getResources().getIdentifier(getPackageName() + ":drawable/" + "fi" + i,
						null, null);
				fis[i - 1] = new BitmapDrawable(getResources().openRawResource(imageResource));
			}
			fiheight = fis[0].getBitmap().getHeight();
			fiwidth = fis[0].getBitmap().getWidth();

			mContext = c;
			jewels = new int[10];
			board = l.board;

			// board keeps the level's own row array, so moves change the Level's rows in place.
			setSolution(l.solution);

			moves = 0;

			ivs = new ImageView[8][10];

			// The skin is read from its own preference file with a default of 0, and getSkin
			// returns it.
			SharedPreferences prefs = mContext.getSharedPreferences("Annoyed", MODE_PRIVATE);
			skin = prefs.getInt("skin", 0);

		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			Intent i = new Intent();
			i.putExtra("net.selvania.dexev.Score", moves);
			if (which == DialogInterface.BUTTON_POSITIVE) {
				((Activity) mContext).setResult(RESULT_FIRST_USER, i);
			} else if (which == DialogInterface.BUTTON_NEUTRAL) {
				((Activity) mContext).setResult(RESULT_FIRST_USER + 1, i);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				((Activity) mContext).setResult(RESULT_FIRST_USER + 2, i);
			}
			((Activity) mContext).finish();
		}

		/**
		 * Counts every cell that is neither '0' nor '9' and rebuilds the per-digit tally in jewels
		 * on each call. A board of only '0' and '9' gives 0.
		 */
		private int jtot() {
			int tot = 0;
			jewels = new int[10];
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < board[i].length(); j++) {
					char c = board[i].charAt(j);
					if (c!='0' && c!= '9'){
						tot++;
						jewels[Character.getNumericValue(c)]++;
					}
				}
			}
			return tot;
		}

		/**
		 * When nothing countable is left, it waits one second on the calling thread, plays the win
		 * sound, and posts the dialog to the UI thread. The calling thread is the move thread or
		 * the UI thread for undo.
		 */
		private void countEm() {
			if (jtot() == 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Game.this.win();
				final GameAdapter adapter = this;
				handler.post(new Runnable() {

					@Override
					public void run() {
						new AlertDialog.Builder(mContext).setTitle("You won!")
								.setMessage("Would you like to play the next level, try this one again, or go back to the front screen?")
								.setPositiveButton("Next Level", adapter)
								.setNeutralButton("Try Again", adapter)
								.setNegativeButton("Go Back", adapter).show();
					}

				});
			}
		}

		/**
		 * Turns a touch into {column, row} by cell division after a 5-pixel margin, adding the
		 * grid view's top offset to y.
		 */
		private int[] getXY(MotionEvent event) {
			GridView gv = (GridView) ((Activity) mContext).findViewById(R.id.gridview);
			int top = gv.getTop();
			int x, y;
			float fx = event.getX();
			fx -= 5;
			x = (int) (fx / bWidth);
			float fy = event.getY();
			fy += top - 5;
			y = (int) (fy / bWidth);

			int[] ret = { x, y };
			return ret;
		}

		// dir=-1: left, dir=1: right
		private boolean moveBlock(final int[] coord, final int dir) {
			// coord is {column, row}. A row or column outside the board, or a '9' or '0' cell,
			// makes the move fail with false. It waits for the last move's thread to settle the
			// board first.
			if (mover != null) {
				try {
					mover.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			char block;
			final StringBuffer row;
			try {
				row = board[coord[1]];
				block = row.charAt(coord[0]);
			} catch (Exception e1) {
				return false;
			}
			if (block == '9' || block == '0') {
				return false;
			}
			// The move happens only when the neighbour cell on the dir side is the hole '9'.
			if (row.charAt(coord[0] + dir) == '9') {
				// if there is a hole, move block toward it
				this.saveundo();
				Game.this.sling();

				mover = new Thread(new Runnable() {

					@Override
					public void run() {
						// Both cells are blanked to "99" during the slide so the board drawing
						// skips them. Only the moving overlay view shows the piece until the final
						// write puts it in its target cell.
						if(dir==1){
							Bitmap bitmap=getBitmap(row.charAt(coord[0]));
							row.replace(coord[0], coord[0] + 2, "99");
							moveAnim(coord,dir,bitmap);
							row.replace(coord[0], coord[0] + 2, "9" + block);

						}
						else{
							Bitmap bitmap=getBitmap(row.charAt(coord[0]));
							row.replace(coord[0] - 1, coord[0] + 1, "99");
							moveAnim(coord,dir,bitmap);
							row.replace(coord[0] - 1, coord[0] + 1, block + "9");
						}
						// some gravity
						boolean moved = true;
						boolean explode = false;
						while (moved) {
							moved = true;
							while (moved) {
								moved = doGravity();
							}
							// explosions
							moved = doExplosion();
							explode |= moved;
						}
						if (explode) {
							Log.i("EXPLODE", "BOOOOOOOOOOOOOOOOOOOM");
							Game.this.explode();
						}
						// The win check runs only after the board has settled.
						countEm();
						// redraw the board
						imageView.postInvalidate();

					}

				});
				mover.start();

				// The move count and title change at once on the calling thread, while the
				// animation still runs on the mover thread.
				board[coord[1]] = row;
				moves++;
				setTitle(currentLevel.title + " " + Integer.toString(moves) + "/"
						+ Integer.toString(currentLevel.solution.length() / 2));

				return true;

			} else {
				return false;
			}
		}
		/**
		 * Runs on the mover thread and blocks it for 15 steps of 20 ms. Each view change is posted
		 * to handler. Each step shifts the piece by dir*k*bWidth/16. With bWidth 48, step 8 is 24
		 * pixels, half a cell. The last step, k = 14, is 42 pixels.
		 */
		private void moveAnim(final int coord[], final int dir, final Bitmap bitmap){
			
				Matrix m = new Matrix();
				int dy = (ScreenHeight - bWidth*8) / 2;
				int dx = (ScreenWidth - bWidth*10) / 2;
				int tx = dx + bWidth * coord[0];
				int ty = dy + bWidth * coord[1];
				m.setTranslate(tx, ty);
				m.preScale(bscale, bscale);
				final ImageView pieceView = new ImageView(Game.this);				
				pieceView.setScaleType(ScaleType.MATRIX);
				pieceView.setImageMatrix(m);
				pieceView.setImageBitmap(bitmap);
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.invalidate();
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
						frameLayout.addView(pieceView, params);
					}
				});

				
				for (int i = 0; i < 15; i++) {
					final int k=i;
					try {
						Thread.sleep(20);
						handler.post(new Runnable() {
							@Override
							public void run() {
								m.reset();
								int tx = dx + bWidth * coord[0]+dir*(k*bWidth)/16;
								// A vertical shift applies only when dir is 0. Slides always pass
								// 1 or -1, so they only move sideways.
								int ty = dy + bWidth * coord[1]+(dir==0?1:0)*(k*bWidth)/16;
								m.setTranslate(tx, ty);
								m.preScale(bscale, bscale);
								pieceView.setImageMatrix(m);
								pieceView.setImageBitmap(bitmap);
								pieceView.postInvalidate();
							}
						});
							

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						frameLayout.removeView(pieceView);						
					}
				});

			
			
		}
		

		/**
		 * Scans rows from the top and drops each cell other than '0' or '9' into a hole directly
		 * below it. A piece dropped into row i+1 is checked again when that row is scanned, so it
		 * can fall several rows in one pass. Returns whether anything moved.
		 */
		public boolean doGravity() {
			boolean ret = false;
			for (int i = 0; i < board.length - 1; i++) {
				StringBuffer row = board[i];
				StringBuffer rowplus = board[i + 1];

				for (int j = 0; j < row.length(); j++) {
					char block = row.charAt(j);
					if (block != '0' && block != '9') {
						if (rowplus.charAt(j) == '9') {
							row.replace(j, j + 1, "9");
							rowplus.replace(j, j + 1, Character.toString(block));
							ret = true;
						}
					}
				}
				board[i] = row;
				board[i + 1] = rowplus;
			}

			return ret;
		}

		/**
		 * Marks every cell other than '0' or '9' that equals a neighbour to its left, right, above
		 * or below. All marks are collected before any cell is cleared, so every touching pair or
		 * group disappears together. In "9119", columns 1 and 2 both become '9'.
		 */
		public boolean doExplosion() {
			boolean[][] marks = new boolean[board.length][];
			boolean ret = false;
			for (int i = 0; i < board.length; i++) {
				boolean[] row = new boolean[10];

				for (int j = 0; j < 10; j++) {
					if (board[i].charAt(j) != '0' && board[i].charAt(j) != '9') {
						if (j > 0) {
							row[j] |= board[i].charAt(j) == board[i].charAt(j - 1);
						}
						if (j < row.length - 1) {
							row[j] |= board[i].charAt(j) == board[i].charAt(j + 1);
						}
						if (i > 0) {
							row[j] |= board[i].charAt(j) == board[i - 1].charAt(j);
						}
						if (i < board.length - 1) {
							row[j] |= board[i].charAt(j) == board[i + 1].charAt(j);
						}
					}
				}
				marks[i] = row;
			}
			
			for (int i = 0; i < board.length; i++) {
				for (int j = 0; j < 10; j++) {
					if (marks[i][j]) {
						board[i].replace(j, j + 1, "9");
						Log.i("DEXEV", "Explose (" + i + "," + j + ")");
						if(animation){
							// Each cleared cell gets its own animation thread, but only when the
							// ANIMATION preference is on. The board is already cleared whatever
							// that preference is.
							new Thread(new Explode(j, i)).start();
						}
						ret = true;
					}
				}
			}
			return ret;
		}

		/**
		 * A null argument logs the current board.
		 */
		public void logBoard(StringBuffer[] b) {
			if (b == null) {
				b = board;
			}
			for (int i = 0; i < b.length; i++) {
				Log.i("DEXEV", "Board " + i + ": " + b[i]);
			}
		}

		/**
		 * Copies each row into a new StringBuffer. Moves edit rows in place, so sharing the rows
		 * would let later moves change the saved state.
		 */
		public void saveundo() {
			StringBuffer[] saved = new StringBuffer[board.length];
			for (int i = 0; i < board.length; i++) {
				saved[i] = new StringBuffer(board[i]);
			}
			undolist.add(saved);

		}

		public void undo() {

			Log.i("DEXEV", "Undo");
			if (undolist.size() > 0) {
				// Puts the saved rows back into the board array. The snapshot is then popped, so
				// its buffers belong only to the board from then on.
				System.arraycopy(undolist.get(undolist.size() - 1), 0, board, 0, board.length);
				undolist.remove(undolist.size() - 1);
				moves--;
				setTitle(currentLevel.title + " " + Integer.toString(moves) + "/"
						+ Integer.toString(currentLevel.solution.length() / 2));
				countEm();
			} else {
				Log.i("DEXEV", "Nothing to undo");
			}
		}

		public class Explode implements Runnable {
			int x, y;

			public Explode(int x, int y) {
				this.x = x;
				this.y = y;
			}

			/**
			 * Places the frame centred on the cell's column, with its vertical centre at dy +
			 * bWidth*y, the top edge of row y. Then it shows 15 frames 50 ms apart and removes the
			 * view, posting each change to the UI thread.
			 */
			@Override
			public void run() {
				Matrix m = new Matrix();
				int dy = (ScreenHeight - bWidth*8) / 2;
				int dx = (ScreenWidth - bWidth*10) / 2;

				m.setTranslate(bWidth * x +dx + bWidth / 2 - fiwidth / 2,
						bWidth * (y - 1) +dy + bWidth - fiheight / 2);

				final ImageView explosionView = new ImageView(Game.this);
				explosionView.setScaleType(ScaleType.MATRIX);
				explosionView.setImageDrawable(fis[0]);

				handler.post(new Runnable() {
					@Override
					public void run() {
						frameLayout.addView(explosionView);
						explosionView.setImageMatrix(m);
					}
				});

				for (int i = 0; i < 15; i++) {
					final int index = i;
					try {
						Thread.sleep(50);
						handler.post(new Runnable() {
							@Override
							public void run() {
								explosionView.setImageDrawable(fis[index]);
							}
						});

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						frameLayout.removeView(explosionView);
					}
				});
				frameLayout.postInvalidate();
			}

		}

		/*
		 * Click on item selects it.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Log.i("DEXEV", "Item number " + position + " selected");
			// Sets the clicked cell as the selection only when no cell is selected. Position 23
			// becomes {3, 2}.
			if (XY == null) {
				XY = pos2coord(position);
			}

		}

		@Override
		public boolean onKey(View v, int KeyCode, KeyEvent event) {
			if (XY != null) {
				Log.i("DEXEV", "onKey(" + v + "," + KeyCode + "," + event + ")");
				int[] newXY = new int[2];
				newXY[1] = XY[1];
				if (KeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					newXY[0] = XY[0] - 1;
				} else {
					newXY[0] = XY[0] + 1;
				}
				moveFromTo(XY, newXY);
				XY = null;
				return true;
			}
			return false;
		}

		/**
		 * The direction comes from the column change alone and is allowed only when the rows are
		 * equal or one apart. The piece still slides one cell along its own row. From {3,2} to
		 * {6,3}, dir is 1 and the piece tries column 4. The result is true once a direction is
		 * found, whatever moveBlock returns.
		 */
		public boolean moveFromTo(int[] oldXY, int[] newXY) {
			int dir=0;
			if((newXY[1] == oldXY[1]) || (Math.abs((newXY[1] - oldXY[1])) == 1)){
				// we are in same line or adjacent lines
				if(newXY[0] > oldXY[0]){
					dir = 1;
				}else if(newXY[0] < oldXY[0]){
					dir= -1;
				}
			}
			if(dir != 0){
				// right direction -> move the block
				moveBlock(oldXY, dir);
				return true;
			}else{
				return false;
			}		
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean didmove = false;
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				XY = getXY(event);
				didmove=true;
			}else{
				if (event.getAction() == MotionEvent.ACTION_UP){
					int[] newXY = getXY(event);
					didmove = moveFromTo(XY, newXY);					
					XY=null;
				}
			}
			return didmove;
		}

		/**
		 * Ten cells per row, so isEmpty is true only for a board with no rows.
		 */
		public int getCount() {
			return board.length * 10;
		}

		public boolean isEmpty() {
			return getCount() == 0;
		}

		/**
		 * Row-major index with ten columns: x is position % 10 and y is position / 10.
		 */
		public int[] pos2coord(int position) {
			int x, y;
			x = position % 10;
			y = position / 10;
			int[] coord = { x, y };
			return coord;
		}

		public Object getItem(int position) {
			int x, y;
			int[] coord = pos2coord(position);
			x = coord[0];
			y = coord[1];
			return ivs[y][x];
		}

		public long getItemId(int position) {
			int x, y;
			int[] coord = pos2coord(position);
			x = coord[0];
			y = coord[1];
			return ivs[y][x].getId();
		}

		public int getSkin() {
			return skin;
		}

		/**
		 * @param solution
		 *            the solution to set
		 */
		public void setSolution(String solution) {
			this.solution = solution;
		}

		/**
		 * @return the solution
		 */
		public String getSolution() {
			return solution;
		}

	}

}
