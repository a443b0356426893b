/*
 * A TableLayout that keeps a pool of three-column rows, starting with ten. It hands them out in
 * order and grows the pool on demand, with an optional show-more row kept after them. rows mirrors
 * the child order, and nextRowIndex counts rows handed out since the last hideAllRows.
 * totalRowCount counts every row, including the show-more row.
 */
package com.garrobex.mobile.mail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.garrobex.mobile.altomail.R;

import java.util.ArrayList;

public class CardTableLayout extends TableLayout {

	private ArrayList<TableRow> rows = new ArrayList<TableRow>();
	private TableRow showMoreRow;
	/**
	 * Index of the next pooled row to return. hideAllRows resets it to 0.
	 */
	private int nextRowIndex = 0;
	private int totalRowCount = 0;

	public CardTableLayout(Context context) {
		super(context);
		initRows();
	}

	public CardTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRows();
	}

	private void initRows() {
		for (int i = 0; i < 10; i++) {
			addRow(false);
		}
		totalRowCount = 10;
	}

	public void hideAllRows() {
		for (TableRow row : rows)
			row.setVisibility(View.GONE);

		// Rows are kept and only hidden, so later getNextRow calls reuse them. Since getNextRow
		// does not change visibility, callers must show each returned row again.
		nextRowIndex = 0;
	}

	private TableRow addRow(boolean forceAddView) {
		TableRow row = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.layout_table_3col, null);
		
		if (forceAddView) {
			// Inserting at nextRowIndex places the new row just before the show-more row, which
			// sits last.
			addView(row, nextRowIndex, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			rows.add(nextRowIndex, row);
		} else {
			addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			rows.add(row);
		}

		return row;
	}

	
	public TableRow getNextRow() {
		boolean showMoreButtonExists = showMoreRow != null;
		int rowsAvailable;
		
		// The show-more row is left out of the pool. With ten rows plus show-more, rowsAvailable
		// is 10, so the eleventh call adds a new row before show-more.
		if (showMoreButtonExists)
			rowsAvailable = totalRowCount - 1;
		else
			rowsAvailable = totalRowCount;

		TableRow rowToReturn;
		if (nextRowIndex < rowsAvailable)
			rowToReturn = rows.get(nextRowIndex);
		else {
			rowToReturn = addRow(showMoreButtonExists);
			totalRowCount++;
		}

		nextRowIndex++;

		return rowToReturn;
	}

	public TableRow getShowMoreContentRow() {
		// Created once and appended. Rows added by getNextRow after this point are inserted ahead
		// of it.
		if (showMoreRow == null) {
			showMoreRow = (TableRow) LayoutInflater.from(getContext()).inflate(R.layout.layout_table_2col_drawable, null);
			addView(showMoreRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			rows.add(showMoreRow);
			totalRowCount++;
		}

		return showMoreRow;
	}
}
