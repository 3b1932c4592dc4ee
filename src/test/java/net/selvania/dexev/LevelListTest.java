/*
 * Launches the list as the launcher would and checks which level each tap starts and what each
 * Game result starts next. It then plays every level's stored solution through Game and checks
 * that the win dialog appears and the count equals par.
 */
package net.selvania.dexev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LevelListTest {
	static Intent tap(LevelList list, int row) {
		// The click goes through onListItemClick; the intent that play started is returned, or
		// null if none was started.
		shadowOf(list.getListView()).performItemClick(row);
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void tappingALevelStartsGameOnIt() throws Exception {
		LevelList list = Start.launch();
		Intent game = tap(list, 1);
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		assertEquals("Level 2", game.getStringExtra("net.selvania.dexev.Title"));
		assertEquals(list.getResources().getStringArray(R.array.boards)[1], game.getStringExtra("net.selvania.dexev.Board"));
		assertEquals(list.getResources().getStringArray(R.array.solutions)[1],
				game.getStringExtra("net.selvania.dexev.Solution"));
	}

	@Test
	public void nextLevelAndTryAgainStartTheirLevelsAndTheRestStays() throws Exception {
		LevelList levels = Start.launch();
		ShadowActivity list = shadowOf(levels);
		// Passing back the started intent carries its request code, level index 0, into
		// onActivityResult, so RESULT_FIRST_USER starts index 1.
		list.receiveResult(tap(levels, 0), Activity.RESULT_FIRST_USER, new Intent());
		Intent second = list.getNextStartedActivity();
		assertEquals("Level 2", second.getStringExtra("net.selvania.dexev.Title"));
		list.receiveResult(second, Activity.RESULT_FIRST_USER + 1, new Intent());
		assertEquals("Level 2", list.getNextStartedActivity().getStringExtra("net.selvania.dexev.Title"));
		// RESULT_FIRST_USER + 2 and RESULT_CANCELED start nothing. Tapping row 2 takes the only
		// pending start, and next level after the last level starts nothing, so the queue is
		// empty.
		list.receiveResult(second, Activity.RESULT_FIRST_USER + 2, new Intent());
		list.receiveResult(second, Activity.RESULT_CANCELED, null);
		list.receiveResult(tap(levels, 2), Activity.RESULT_FIRST_USER, new Intent());
		assertNull(list.getNextStartedActivity());
	}

	/** Plays each level's solution (row, then column: a-j moves right, A-J left) and wins in par. */
	@Test
	public void everyLevelIsWonByItsSolution() throws Exception {
		LevelList list = Start.launch();
		for (int level = 0; level < 3; level++) {
			Intent intent = tap(list, level);
			Game game = Robolectric.buildActivity(Game.class, intent).setup().get();
			String solution = intent.getStringExtra("net.selvania.dexev.Solution");
			for (int m = 0; m < solution.length(); m += 2) {
				// For example, "6d" gives row 6, column 3 and dir 1, so column 3 moves to column
				// 4.
				int row = solution.charAt(m) - '0', column = Character.toLowerCase(solution.charAt(m + 1)) - 'a';
				int dir = Character.isLowerCase(solution.charAt(m + 1)) ? 1 : -1;
				game.ga.moveFromTo(new int[] { column, row }, new int[] { column + dir, row });
				GameTest.settle();
			}
			GameTest.dialog("You won!");
			// After the last move, the title shows moves made equal to the solution's move count.
			assertEquals(intent.getStringExtra("net.selvania.dexev.Title") + " " + solution.length() / 2 + "/"
					+ solution.length() / 2, game.getTitle().toString());
		}
	}
}
