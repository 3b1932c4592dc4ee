/*
 * Shows the level titles in a list and starts Game for the tapped level, passing that level's
 * title, board and solution as extras. The result Game returns decides whether the list starts the
 * next level, starts the same level again or stays on screen.
 */
package net.selvania.dexev;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The front screen: lists the levels, starts Game on the tapped one and acts on how it ended.
 */
public class LevelList extends ListActivity {
	/**
	 * Parallel arrays: index n holds one level's title, board and solution, and n is also the list
	 * position and the request code.
	 */
	private String[] titles, boards, solutions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titles = getResources().getStringArray(R.array.titles);
		boards = getResources().getStringArray(R.array.boards);
		solutions = getResources().getStringArray(R.array.solutions);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		play(position);
	}

	/** The request code is the level's index, so the result tells which level ended. */
	private void play(int level) {
		Intent i = new Intent(this, Game.class);
		i.putExtra("net.selvania.dexev.Title", titles[level]);
		i.putExtra("net.selvania.dexev.Board", boards[level]);
		i.putExtra("net.selvania.dexev.Solution", solutions[level]);
		startActivityForResult(i, level);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER starts the next level unless this was the last one, and
		// RESULT_FIRST_USER + 1 replays this one. Any other code, such as RESULT_CANCELED, leaves
		// the list showing. For example, with three titles, request code 2 gives 3, which is not
		// below 3, so nothing starts.
		if (resultCode == RESULT_FIRST_USER && requestCode + 1 < titles.length) {
			play(requestCode + 1);
		} else if (resultCode == RESULT_FIRST_USER + 1) {
			play(requestCode);
		}
	}
}
