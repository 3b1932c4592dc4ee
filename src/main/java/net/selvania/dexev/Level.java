/*
 * Splits an 80-character board into eight mutable rows of ten cells, and keeps the title and
 * solution as given.
 */
package net.selvania.dexev;

/**
 * A level: its title, its board as 8 rows of 10 cells ('0' wall, '9' empty, '1' to '8' pieces)
 * and its solution, two characters a move.
 */
public class Level {
	String title;
	StringBuffer[] board;
	String solution;

	public Level(String title, String board, String solution) {
		this.title = title;
		this.solution = solution;
		this.board = new StringBuffer[8];
		for (int i = 0; i < 8; i++) {
			// Row i takes characters i*10 to i*10+9, so a board shorter than 80 characters throws
			// here.
			this.board[i] = new StringBuffer(board.substring(i * 10, i * 10 + 10));
		}
	}
}
