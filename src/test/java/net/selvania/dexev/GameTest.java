/*
 * Drives Game under Robolectric through its board, touches, keys, buttons, menu and dialogs. Each
 * test builds the board from the rows it names and makes moves with ga.moveFromTo, whose cells are
 * {column, row}. It then waits with settle for the threads that a move starts before it reads the
 * private board by reflection. The title "Level 1 m/3" counts moves made against the three moves
 * of the solution extra.
 */
package net.selvania.dexev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Six rows: a wall row, then five empty rows walled at both ends; each test adds its own last
	 * two rows to reach 80 characters.
	 */
	static final String EMPTY = "0000000000" + "0999999990" + "0999999990" + "0999999990" + "0999999990" + "0999999990";
	/**
	 * Row 6 has '1' pieces at columns 3 and 5, and row 7 is all wall; moving column 3 to column 4
	 * makes them touch and empties the board.
	 */
	static final String PAIR = "0991919990" + "0000000000";
	/** Moving the first piece right clears it and its neighbour, and leaves two pieces. */
	static final String ROWS = "0991919120" + "0000000000", AFTER = EMPTY + "0999999120" + "0000000000";

	/** Starts Game as LevelList does, on a board whose last rows are given. */
	static Game start(String rows) {
		// The board is the first 80 - rows.length() characters of EMPTY followed by rows; for
		// PAIR's 20 characters that is all 60 of EMPTY. The solution has three moves, so the title
		// starts at 0/3.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Game.class)
				.putExtra("net.selvania.dexev.Title", "Level 1")
				.putExtra("net.selvania.dexev.Board", EMPTY.substring(0, 80 - rows.length()) + rows)
				.putExtra("net.selvania.dexev.Solution", "6d5e6c");
		return Robolectric.buildActivity(Game.class, i).setup().get();
	}

	static String board(Game game) {
		StringBuilder s = new StringBuilder();
		// Appending the rows in order rebuilds the same 80-character form the tests compare
		// against.
		for (StringBuffer row : (StringBuffer[]) ReflectionHelpers.getField(game.ga, "board")) {
			s.append(row);
		}
		return s.toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the threads that a move runs in Game (slide, settle, explode, win check), then runs what they posted. */
	static void settle() throws InterruptedException {
		// The sleep runs before the first check, so a thread started just before the call gets
		// time to show a Game$ frame; idle then runs what those threads posted to the main looper.
		do {
			Thread.sleep(100);
		} while (Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(Game.class.getName() + "$"))));
		idle();
	}

	static ShadowSoundPool sounds(Game game) {
		return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(game, "soundPool"));
	}

	static AlertDialog dialog(String title) {
		// Checking the title makes a test fail if some other dialog is the latest one.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		return d;
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling runs what the click posted before the caller asserts.
		idle();
	}

	static void key(Game game, int code) {
		// Only ACTION_DOWN is sent, so these tests rely on Game acting on key-down.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void opensTheLevel() {
		Game game = start(PAIR);
		assertEquals("Level 1 0/3", game.getTitle().toString());
		assertEquals(EMPTY + PAIR, board(game));
	}

	@Test
	public void quitButtonAsksBeforeEnding() {
		Game game = start(PAIR);
		game.findViewById(R.id.quitbutton).performClick();
		click(dialog("Quit?"), DialogInterface.BUTTON_NEGATIVE);
		// The negative button keeps the game open; only the positive button finishes it, with
		// RESULT_CANCELED.
		assertFalse(game.isFinishing());
		game.findViewById(R.id.quitbutton).performClick();
		click(dialog("Quit?"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
	}

	@Test
	public void undoButtonTakesBackAMove() throws Exception {
		Game game = start(ROWS);
		// Moves the piece at column 3, row 6 one column right.
		game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 4, 6 });
		settle();
		assertEquals(AFTER, board(game));
		game.findViewById(R.id.undobutton).performClick();
		// Undo is checked without settle, so it restores the board and the count at once.
		assertEquals(EMPTY + ROWS, board(game));
		assertEquals("Level 1 0/3", game.getTitle().toString());
	}

	static void touch(Game game, int action, int column, int row) {
		// Maps a cell to the centre of its square in a 10 by 8 board of b-pixel squares centred on
		// the screen, 16 pixels plus one square lower. With b = 40 on a 480 by 800 screen, column
		// 3, row 6 gives x = 40 + 120 + 20 = 180 and y = 240 + 16 + 280 + 20 = 556.
		int b = game.bWidth;
		int width = ReflectionHelpers.getField(game, "ScreenWidth");
		int height = ReflectionHelpers.getField(game, "ScreenHeight");
		game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (width - b * 10) / 2 + column * b + b / 2,
				(height - b * 8) / 2 + 16 + (row + 1) * b + b / 2, 0));
	}

	@Test
	public void touchSlidesAPieceIntoAnEmptyCellOnly() throws Exception {
		Game game = start(ROWS);
		View decor = game.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(game, MotionEvent.ACTION_DOWN, 3, 6);
		touch(game, MotionEvent.ACTION_UP, 4, 6);
		settle();
		assertEquals(AFTER, board(game));
		assertEquals("Level 1 1/3", game.getTitle().toString());
		assertTrue(sounds(game).wasResourcePlayed(R.raw.sling));
		assertTrue(sounds(game).wasResourcePlayed(R.raw.explode2));
		// These run without settle, so a refused move must leave the board and the count unchanged
		// straight away.
		for (int target : new int[] { 9, 7 }) { // a wall, then an occupied cell
			touch(game, MotionEvent.ACTION_DOWN, 8, 6);
			touch(game, MotionEvent.ACTION_UP, target, 6);
			assertEquals(AFTER, board(game));
			assertEquals("Level 1 1/3", game.getTitle().toString());
		}
	}

	@Test
	public void keysMoveTheCursorThenSelectAndMoveAPiece() throws Exception {
		Game game = start(ROWS);
		// Four right, one left, six down, one up and one down end on column 3, row 6, where ROWS
		// has its first piece. CENTER then picks it, and RIGHT moves it.
		for (int i = 0; i < 4; i++) {
			key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		key(game, KeyEvent.KEYCODE_DPAD_LEFT);
		for (int i = 0; i < 6; i++) {
			key(game, KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(game, KeyEvent.KEYCODE_DPAD_UP);
		key(game, KeyEvent.KEYCODE_DPAD_DOWN);
		key(game, KeyEvent.KEYCODE_DPAD_CENTER);
		key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		settle();
		assertEquals(AFTER, board(game));
		assertEquals("Level 1 1/3", game.getTitle().toString());
	}

	@Test
	public void backUndoesAMoveAndNothingElse() throws Exception {
		Game game = start(ROWS);
		// Back with no move made changes nothing and does not finish the activity.
		key(game, KeyEvent.KEYCODE_BACK);
		assertEquals("Level 1 0/3", game.getTitle().toString());
		game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 4, 6 });
		settle();
		key(game, KeyEvent.KEYCODE_BACK);
		assertEquals(EMPTY + ROWS, board(game));
		assertEquals("Level 1 0/3", game.getTitle().toString());
		assertFalse(game.isFinishing());
	}

	@Test
	public void aSecondMoveWaitsUntilTheFirstHasSettled() throws Exception {
		// Row 6 holds '1' at column 3 and '2' at column 5. Both moves are sent before anything
		// settles.
		Game game = start("0991929990" + "0000000000");
		game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 4, 6 });
		game.ga.moveFromTo(new int[] { 5, 6 }, new int[] { 4, 6 }); // its cell is taken once the first has landed
		settle();
		// Only the first move took effect: '1' now sits at column 4 beside '2' at column 5, and
		// they differ, so nothing clears.
		assertEquals(EMPTY + "0999129990" + "0000000000", board(game));
		assertEquals("Level 1 1/3", game.getTitle().toString());
	}

	static void choose(Game game, String title) {
		// The menu is built by Game's own onCreateOptionsMenu, and items are picked by title, so a
		// renamed item makes choose do nothing.
		Menu menu = new RoboMenu(game);
		game.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				game.onOptionsItemSelected(menu.getItem(i));
			}
		}
	}

	@Test
	public void menuClearsHelpsAndExits() throws Exception {
		Game game = start(ROWS);
		game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 4, 6 });
		settle();
		game.ga.moveFromTo(new int[] { 7, 6 }, new int[] { 6, 6 });
		settle();
		// Clear after two moves restores the starting board and sets the count back to zero.
		choose(game, "Clear");
		assertEquals(EMPTY + ROWS, board(game));
		assertEquals("Level 1 0/3", game.getTitle().toString());
		choose(game, "Help");
		assertEquals(game.getString(R.string.help), shadowOf(dialog("Help")).getMessage().toString());
		choose(game, "Exit");
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
	}

	@Test
	public void clearingTheBoardWinsAndEachChoiceEndsTheLevel() throws Exception {
		// Button k ends the level with RESULT_FIRST_USER + k, which LevelList reads as next level
		// for k = 0 and same level for k = 1. The Score extra is the single move made.
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		for (int k = 0; k < 3; k++) {
			Game game = start(PAIR);
			game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 4, 6 });
			settle();
			assertTrue(sounds(game).wasResourcePlayed(R.raw.gold));
			click(dialog("You won!"), buttons[k]);
			assertTrue(game.isFinishing());
			assertEquals(Activity.RESULT_FIRST_USER + k, shadowOf(game).getResultCode());
			assertEquals(1, shadowOf(game).getResultIntent().getIntExtra("net.selvania.dexev.Score", -1));
		}
	}

	@Test
	public void settingsTurnSoundAndExplosionsOff() throws Exception {
		// Written before start, so the values are already stored when the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit()
				.putBoolean("SOUND", false).putBoolean("ANIMATION", false).commit();
		Game game = start(ROWS);
		final List<View> frames = new ArrayList<View>();
		ViewGroup frameLayout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		frameLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				// Records only ImageViews showing the explosion frame ga.fis[0]; with animation
				// off, none may be added. The cast takes every added child to be an ImageView.
				if (((ImageView) child).getDrawable() == game.ga.fis[0]) {
					frames.add(child);
				}
			}

			public void onChildViewRemoved(View parent, View child) {
			}
		});
		game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 4, 6 });
		settle();
		assertEquals(AFTER, board(game));
		assertTrue(frames.isEmpty());
		assertFalse(sounds(game).wasResourcePlayed(R.raw.sling));
		assertFalse(sounds(game).wasResourcePlayed(R.raw.explode2));
	}

	@Test
	public void gravityDropsPiecesButNotWalls() {
		// Rows 2 to 7 come out as: piece at column 2, row 2 above a wall at column 3, four empty
		// rows, then the wall row.
		Game game = start("0910999990" + EMPTY.substring(10, 50) + "0000000000");
		assertTrue(game.ga.doGravity());
		// One call drops the piece from row 2 to row 6, just above the wall row, and leaves the
		// wall at row 2. The second call finds nothing to move and returns false.
		assertEquals(EMPTY.substring(0, 20) + "0990999990" + EMPTY.substring(10, 40) + "0919999990" + "0000000000", board(game));
		assertFalse(game.ga.doGravity());
	}

	@Test
	public void explosionClearsBothCellsOfEachPairAndNoWall() throws Exception {
		// Row 5 has '2' at column 5. Row 6 has '1','1' at columns 1 and 2, a wall at column 4, '2'
		// at column 5 and '3','4' at columns 7 and 8.
		Game game = start("0999929990" + "0119020340" + "0000000000");
		assertTrue(game.ga.doExplosion());
		// The side-by-side '1' pair and the stacked '2' pair clear, while the walls and the unlike
		// '3','4' stay.
		assertEquals(EMPTY.substring(0, 50) + "0999999990" + "0999090340" + "0000000000", board(game));
		assertFalse(game.ga.doExplosion());
		// Lets the Game threads from the explosion finish before the test ends.
		settle();
	}

	@Test
	public void movesGoLeftOrRightFromAPieceIntoAnEmptyCellOnly() throws Exception {
		Game game = start(ROWS);
		// A target in the same column, or one column over but two rows up, is refused with false.
		assertFalse(game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 3, 5 }));
		assertFalse(game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 4, 4 }));
		// Moves from a wall, an empty cell, column -1 or row 8 must all leave the board and the
		// count untouched.
		for (int[] from : new int[][] { { 0, 6 }, { 2, 6 }, { -1, 6 }, { 3, 8 } }) { // wall, empty, off the board
			game.ga.moveFromTo(from, new int[] { from[0] + 1, from[1] });
		}
		assertEquals(EMPTY + ROWS, board(game));
		assertEquals("Level 1 0/3", game.getTitle().toString());
		// A target one column over but one row up is taken, and after settling the board equals
		// AFTER, the same as a move along row 6.
		assertTrue(game.ga.moveFromTo(new int[] { 3, 6 }, new int[] { 4, 5 }));
		settle();
		assertEquals(AFTER, board(game));
	}
}
